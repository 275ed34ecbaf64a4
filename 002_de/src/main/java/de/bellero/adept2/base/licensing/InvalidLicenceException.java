package de.bellero.adept2.base.licensing;

/**
 * Signals that the licence is missing, cannot be verified or does not allow the requested use. The
 * error code tells the step of the verification that failed.
 */
public class InvalidLicenceException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/**
	 * @param message
	 *            the detail message
	 */
	public InvalidLicenceException(String message)
	{
		// Error code 0 names no verification step. The licence manager always passes a code built
		// on its base codes, e.g. 20000 for a missing licence.
		this(message, 0);
	}

	/**
	 * @param errorCode
	 *            the error code
	 */
	public InvalidLicenceException(int errorCode)
	{
		this(String.format("The licence is invalid (error code %d).", errorCode), errorCode);
	}

	/**
	 * @param message
	 *            the detail message
	 * @param errorCode
	 *            the error code
	 */
	public InvalidLicenceException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * @return the error code
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
}
