/*
 * Exception with a fixed message, which IException.asError rebuilds by class name.
 */
package rs.core;

public class NoError extends Exception {
	private static final long serialVersionUID = -1632160598034719047L;

	public NoError() {
		super("Нет ошибок");
	}

	public NoError(String message) {
		this();
	}
}
