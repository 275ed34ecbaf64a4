package de.bellero.adept2.util.xml;

/**
 * Thrown when an XML document has a version that cannot be read (e.g. a format version newer than
 * the one supported). It is no {@link XMLFormatException}: callers catch the two separately, in
 * either order.
 */
public class VersionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message, naming the found and the supported version
	 */
	public VersionException(String message) {
		// Callers tell this apart from XMLFormatException by type, so it must not be made a
		// subclass of it.
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the underlying failure
	 */
	public VersionException(String message, Throwable cause) {
		super(message, cause);
	}
}
