package de.bellero.adept2.model.processmodel;

/**
 * Thrown when an operation is not possible in the current state of a template, e.g. when a
 * template that is not instantiable is to be instantiated.
 */
public class InvalidTemplateStateException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable as long as the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public InvalidTemplateStateException(String message) {
		super(message);
	}
}
