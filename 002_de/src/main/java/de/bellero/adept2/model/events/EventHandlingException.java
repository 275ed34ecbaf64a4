package de.bellero.adept2.model.events;

/**
 * Thrown when an event cannot be handled; a critical one stops the event source.
 */
public class EventHandlingException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; a critical failure stops the event source.
	 */
	private final boolean critical;

	public EventHandlingException(String message, boolean critical)
	{
		super(message);
		this.critical = critical;
	}

	public EventHandlingException(String message, Throwable cause, boolean critical)
	{
		super(message, cause);
		this.critical = critical;
	}

	/** @return whether the failure is critical */
	public boolean isCritical()
	{
		return critical;
	}
}
