package de.bellero.adept2.model.runtimeenvironment;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Thrown by an application whose execution failed; carries the state in which it failed and an
 * error code. Unchecked: components and event handlers throw it from any method.
 */
public class ApplicationFailedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Free text from the thrower, and it may be null.
	 */
	private final String state;
	private final long errorCode;

	public ApplicationFailedException(String message, String state, long errorCode)
	{
		super(message);
		this.state = state;
		this.errorCode = errorCode;
	}

	public ApplicationFailedException(String message, String state, long errorCode, Throwable cause)
	{
		super(message, cause);
		this.state = state;
		this.errorCode = errorCode;
	}

	/** @return the state in which the application failed */
	public String getState()
	{
		return state;
	}

	/** @return the error code */
	public long getErrorCode()
	{
		return errorCode;
	}

	/** @return the stack trace of this exception and its causes as text */
	public String getCompleteStackTrace()
	{
		StringWriter sw = new StringWriter();
		// PrintWriter over a Writer adds no buffer, so no flush or close is needed. The causes are
		// included because printStackTrace prints them.
		printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
