package de.bellero.adept2.model.activitymodel;

/**
 * Thrown when a branch of the activity repository cannot be released since the inheritance of its entities is in conflict.
 */
public class InheritanceConflictException extends Exception {

	/**
	 * Must stay fixed, or previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new exception.
	 */
	public InheritanceConflictException() {
		super("The branch contains inheritance conflicts.");
	}
}
