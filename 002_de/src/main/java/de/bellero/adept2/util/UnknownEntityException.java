package de.bellero.adept2.util;

/**
 * Thrown when a requested entity (e.g. a stored object with a given ID) does not exist.
 */
public class UnknownEntityException extends RuntimeException {

	/**
	 * Unchecked, so methods need not declare it in their throws clauses.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message, naming the entity
	 */
	public UnknownEntityException(String message) {
		super(message);
	}
}
