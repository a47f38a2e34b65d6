/*
 * Declares a callback that reports a package install by name and int return code, with a
 * Binder-based Stub.
 */
package android.content.pm;

import android.os.Binder;
import android.os.RemoteException;

public interface IPackageInstallObserver {
	public void packageInstalled(String name, int returnCode) throws RemoteException;

	public static abstract class Stub extends Binder implements IPackageInstallObserver {
	}
}
