package de.bellero.adept2.model.filter;

/**
 * Thrown when a filter cannot be evaluated or transformed by the component it is given to.
 */
public class FilterNotSupportedException extends Exception {

	/**
	 * Bump this when the serialized form of the exception changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public FilterNotSupportedException(String message) {
		super(message);
	}
}
