/*
 * Installs a package file through the device's DeviceManager and reports the outcome to a listener
 * the caller supplies. getInstance lazily creates one shared helper, and that helper creates its
 * DeviceManager on the first install and reuses it afterwards. The result normally arrives later
 * through an installer observer callback, while anything thrown by the install call itself is
 * reported at once.
 */
package rs.core.ui.updater;

import android.content.pm.IPackageInstallObserver;
import android.device.DeviceManager;
import android.os.RemoteException;

public class ApplicationHelper {

    public interface InstallApplication {
        void onFailInstall(String exceptionMessage, int errorCode);

        void onInstallApplication();
    }

    private static ApplicationHelper _instance;
    private DeviceManager _device;

    public static ApplicationHelper getInstance() {
        if (_instance == null) {
            _instance = new ApplicationHelper();
        }
        return _instance;
    }

    public void installApplication(String pathToApplication, final InstallApplication listener) {
        if (_device == null) {
            _device = new DeviceManager();
        }
        try {
            _device.installApplication(pathToApplication, false, new IPackageInstallObserver.Stub() {
                // Позволяет получить точную информацию о том, что произошло в процессе инсталяции
                @Override
                public void packageInstalled(String packageName, int returnCode) throws RemoteException {
                    // Codes 0 through 4 count as success; any other code reaches onFailInstall,
                    // with the package name passed in the message slot.
                    switch (returnCode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            listener.onInstallApplication();
                            break;
                        default:
                            listener.onFailInstall(packageName, returnCode);
                            break;
                    }
                }
            });
        } catch (NoSuchMethodError e) {
            // NoSuchMethodError is an Error, not an Exception, so the general catch below would
            // not reach it; both paths report code 0.
            listener.onFailInstall(e.getMessage(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailInstall(e.getMessage(), 0);
        }
    }
}
