/*
 * Stand-in for the handheld terminal vendor's system API (android.device.DeviceManager), which
 * only exists on the device. It installs nothing: it reports success (code 1) for an existing
 * non-empty file and INSTALL_FAILED_INVALID_APK (-2) otherwise.
 */
package android.device;

import android.content.pm.IPackageInstallObserver;
import android.os.RemoteException;

import java.io.File;

public class DeviceManager {
    public void installApplication(String path, boolean replace, IPackageInstallObserver observer) throws RemoteException {
        File apk = new File(path);
        observer.packageInstalled(apk.getName(), apk.isFile() && apk.length() > 0 ? 1 : -2);
    }
}
