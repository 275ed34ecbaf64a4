package de.bellero.adept2.base.security;

/**
 * Signals a failed authentication. The exception tells whether the failure may be caused by an
 * attack (e.g. a wrong password) and therefore requires counter measures like delaying further
 * attempts, and whether such counter measures have been taken.
 */
public class AuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction: whether the failure may be an attack never changes afterwards.
	 */
	private final boolean	possibleAttack;
	/**
	 * Not final: a caller sets it after reacting, so passing the exception on does not trigger
	 * counter measures a second time.
	 */
	private boolean			counterMeasuresTaken;

	/**
	 * Creates an exception for a failed authentication that may be an attack.
	 */
	public AuthenticationException()
	{
		super("Authentication failed.");
		// Without any details, the failure is assumed to be a possible attack.
		this.possibleAttack = true;
		this.counterMeasuresTaken = false;
	}

	/**
	 * @param message
	 *            the detail message
	 * @param possibleAttack
	 *            whether the failure may be caused by an attack
	 */
	public AuthenticationException(String message, boolean possibleAttack)
	{
		super(message);
		this.possibleAttack = possibleAttack;
		this.counterMeasuresTaken = false;
	}

	/**
	 * Creates an exception for a failure that is not an attack.
	 * 
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public AuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
		// A failure built from a message and a cause never counts as an attack.
		this.possibleAttack = false;
		this.counterMeasuresTaken = false;
	}

	/**
	 * @param cause
	 *            the cause
	 * @param possibleAttack
	 *            whether the failure may be caused by an attack
	 */
	public AuthenticationException(Throwable cause, boolean possibleAttack)
	{
		super(cause);
		this.possibleAttack = possibleAttack;
		this.counterMeasuresTaken = false;
	}

	/**
	 * @return <code>true</code> if the failure may be caused by an attack
	 */
	public boolean isPossibleAttack()
	{
		return possibleAttack;
	}

	/**
	 * @return <code>true</code> if counter measures are required and have not been taken yet
	 */
	public boolean counterMeasuresRequired()
	{
		// If the failure is no possible attack, counter measures are never required, whatever the
		// flag says.
		return possibleAttack && !counterMeasuresTaken;
	}

	/**
	 * Records that counter measures have been taken.
	 */
	public void counterMeasuresTaken()
	{
		this.counterMeasuresTaken = true;
	}
}
