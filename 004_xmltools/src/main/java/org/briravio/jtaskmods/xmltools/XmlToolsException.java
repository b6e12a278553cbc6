package org.briravio.jtaskmods.xmltools;

/**
 * Checked exception used by the xmltools classes to wrap I/O, encoding, parser and transformer
 * failures.
 */
public class XmlToolsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message message
	 */
	public XmlToolsException(String message) {
		super(message);
	}

	/**
	 * @param message message
	 * @param cause throwable
	 */
	public XmlToolsException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause throwable
	 */
	public XmlToolsException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor
	 */
	public XmlToolsException() {
		super();
	}

}
