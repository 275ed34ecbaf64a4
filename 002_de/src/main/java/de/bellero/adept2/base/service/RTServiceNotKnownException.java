package de.bellero.adept2.base.service;

/**
 * Unchecked wrapper of a {@link ServiceNotKnownException} for operations that cannot declare the
 * checked exception.
 */
public class RTServiceNotKnownException extends ADEPT2ServiceException
{
	private static final long serialVersionUID = 1L;

	private final ServiceNotKnownException wrapped;

	/**
	 * @param snke
	 *            the wrapped exception
	 */
	public RTServiceNotKnownException(ServiceNotKnownException snke)
	{
		// A null argument gives a null message and a null cause instead of failing.
		super(null != snke ? snke.getMessage() : null, snke);
		// The wrapped exception is kept with its checked type, so callers can rethrow it without a
		// cast.
		this.wrapped = snke;
	}

	/**
	 * @return the wrapped checked exception
	 */
	public ServiceNotKnownException getWrappedException()
	{
		return wrapped;
	}
}
