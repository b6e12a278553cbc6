package org.briravio.jtaskmods.webservicetools.ops;

/**
 * Checked exception thrown by the OPS client and its callers on input, connection and
 * request failures.
 */
public class OpsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message 
	 */
	public OpsException(String message) {
		super(message);
	}

	/**
	 * @param message 
	 * @param cause 
	 */
	public OpsException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause 
	 */
	public OpsException(Throwable cause) {
		// With only a cause, getMessage() returns the cause's toString(), or null when the cause
		// is null.
		super(cause);
	}
}
