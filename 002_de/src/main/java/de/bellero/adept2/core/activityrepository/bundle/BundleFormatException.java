package de.bellero.adept2.core.activityrepository.bundle;

/**
 * Signals that a bundle of activity repository entries (an ACB file) has not the expected format.
 */
public class BundleFormatException extends Exception {

	/**
	 * Exceptions are Serializable. The version is fixed so that serialised instances stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            The description of the problem.
	 */
	public BundleFormatException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *            The description of the problem.
	 * @param cause
	 *            The cause.
	 */
	public BundleFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
