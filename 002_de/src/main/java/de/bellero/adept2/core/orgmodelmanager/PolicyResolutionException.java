package de.bellero.adept2.core.orgmodelmanager;

/**
 * Thrown when an org policy cannot be resolved, e.g. because it is invalid or its script fails.
 */
public class PolicyResolutionException extends Exception {

	/**
	 * Fixed at 1; the class adds no fields, so its serialised form holds only the state of
	 * Exception.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public PolicyResolutionException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the underlying failure
	 */
	public PolicyResolutionException(String message, Throwable cause) {
		// The cause is kept so the failure of the script stays visible in the stack trace.
		super(message, cause);
	}
}
