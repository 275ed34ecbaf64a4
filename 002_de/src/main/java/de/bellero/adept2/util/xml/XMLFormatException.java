package de.bellero.adept2.util.xml;

/**
 * Thrown when an XML document cannot be parsed or does not have the expected form.
 */
public class XMLFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public XMLFormatException(String message) {
		super(message);
	}

	/**
	 * @param cause the underlying failure
	 */
	public XMLFormatException(Throwable cause) {
		// With only a cause, Throwable takes the cause's toString() as the message.
		super(cause);
	}

	/**
	 * @param message the detail message
	 * @param cause the underlying failure
	 */
	public XMLFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
