package de.bellero.adept2.model.datamanagement;

/**
 * Thrown when a user-defined function is called that is not registered.
 */
public class UDFNotRegisteredException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new exception.
	 */
	public UDFNotRegisteredException() {
		// The message is fixed and never names the function.
		super("The user-defined function is not registered.");
	}
}
