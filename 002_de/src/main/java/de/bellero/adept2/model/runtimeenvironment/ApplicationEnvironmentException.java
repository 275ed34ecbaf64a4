package de.bellero.adept2.model.runtimeenvironment;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Thrown when the environment of an application (data context, session context, class loading)
 * fails; carries an error code. Unchecked: components and helpers (ActivityData) throw it from
 * any method.
 */
public class ApplicationEnvironmentException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction. Its meaning is up to the code that throws.
	 */
	private final long errorCode;

	public ApplicationEnvironmentException(String message, long errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public ApplicationEnvironmentException(String message, long errorCode, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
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
		// PrintWriter over a Writer adds no buffer, so the text is already in sw without a flush.
		// The trace includes all causes.
		printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
