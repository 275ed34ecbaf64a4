package de.bellero.filero.datasource;

/**
 * Signalizes that a search expected to find at most one record found several.
 */
public class FileroNonUniqueRecordException extends FileroException {

	private static final long serialVersionUID = 2455962035843096212L;

	/**
	 * @param message the error message in English language
	 */
	public FileroNonUniqueRecordException(String message) {
		// It has no status code and is never temporary, unlike errors reported by the server.
		super(message);
	}
}
