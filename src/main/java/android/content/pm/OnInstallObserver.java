package android.content.pm;

public interface OnInstallObserver {
	/**
	 * Callback invoked with the installed package name and an integer result code.
	 */
	public void packageInstalled(String name, int returnCode);
}
