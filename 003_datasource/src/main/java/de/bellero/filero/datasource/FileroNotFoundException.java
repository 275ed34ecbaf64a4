package de.bellero.filero.datasource;

/**
 * A FILERO-specific exception that shows that something could not be found (for example a record).
 *
 * @see de.bellero.filero.datasource
 */
public class FileroNotFoundException extends FileroException {

	/**
	 * Fixed value so that serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = -4656728353623469111L;


	public FileroNotFoundException(String message) {
		super(message);
	}


	/**
	 * The status code is passed to FileroException unchanged.
	 */
	public FileroNotFoundException(String message, long statusCode) {
		super(message, statusCode);
	}
}
