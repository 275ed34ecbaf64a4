package de.bellero.adept2.core.orgmodelmanager;

/**
 * Thrown when an operation on the org model breaks its rules, e.g. when an entity or attribute does
 * not exist, or a relation would create a cycle. It is unchecked, since org model extensions throw
 * it from methods that declare no exceptions.
 */
public class OrgModelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception without a message.
	 */
	public OrgModelException() {
		super();
	}

	/**
	 * @param message the detail message
	 */
	public OrgModelException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the underlying failure
	 */
	public OrgModelException(String message, Throwable cause) {
		// Keeps the underlying failure as cause, so a wrapped data source error keeps its stack
		// trace.
		super(message, cause);
	}
}
