/*
 * Turns throwables into IlmException responses and ties each one to a server log ID.
 * getServerLogId records a fresh ID for a cause in a shared cache. wrapUnexpectedException later
 * takes that ID out of the cache; if none was recorded, it makes a new ID and logs the exception
 * itself at WARNING. wrapExpectedException always makes a new ID and builds a response with the
 * given status.
 */
package de.bellero.ilm.ws.rest.base.service;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.handling.ExceptionLogger;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.Cache;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.util.WrappingException;

import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 *
 * More specific exception handling implementation according to the BelleRo
 * error concepts.
 *
 */
public class ExceptionHandling implements ExceptionHandler
{
	protected final Logger				logger;
	protected final Random				random;
	protected final Cache<Throwable, UUID>	serverLogIds;
	protected final boolean					suppressServerStack;
	protected RequestHandler				reqHandler;



	public ExceptionHandling(boolean suppressServerStack, RequestHandler reqHandler, LogService logService)
	{
		this.logger = logService.getClassSpecificJulLogger(getClass());

		this.random = new Random();
		// Maps causes to IDs across requests, so every access below is synchronized on it.
		this.serverLogIds = new Cache<>(100L);
		this.suppressServerStack = suppressServerStack;
		this.reqHandler = reqHandler;
	}

	@Override
	public ExceptionHandler.ExpectedException wrapExpectedException(Throwable cause, Response.Status status)
	{
		IlmException wrapped;
		// An IlmException cause is reused and its fields overwritten, while any other throwable is
		// wrapped.
		if (cause instanceof IlmException)
			wrapped = (IlmException) cause;
		else
			wrapped = new WrappingException(cause);

		wrapped.serverLogId = createServerLogId();
		// Stacks are suppressed only when the server is configured to suppress them and the
		// request does not ask to keep them. For example, suppressServerStack true together with
		// keepExceptionStack() true leaves the stack in.
		wrapped.suppressStack = this.suppressServerStack && !this.reqHandler.keepExceptionStack();

		return new ExceptionHandler.ExpectedException(cause, Response.status(status).entity(wrapped).build());
	}

	@Override
	public IlmException wrapUnexpectedException(Throwable cause)
	{
		IlmException ret = new WrappingException(cause);
		ret.suppressStack = this.suppressServerStack && !this.reqHandler.keepExceptionStack();

		synchronized (this.serverLogIds)
		{
			if (this.serverLogIds.containsKey(cause))
			{
				// Removing the entry consumes the ID, so a recorded cause is matched at most once.
				ret.serverLogId = this.serverLogIds.remove(cause);
			}
			else
			{
				// the exception has no server log ID yet, so it has not been
				// logged before; log it now with a new ID
				ret.serverLogId = new UUID(System.currentTimeMillis(), this.random.nextLong());

				String msg = "An unexpected exception occurred that bypassed the exception logging"
						+ " viaRequestEventListener"
						+ ". Apparently it occurred when handling another exception."
						+ " Its serverLogId is '%s'.";

				ExceptionLogger.logException(getClass(), this.logger, Level.WARNING, msg, ret, ret.serverLogId);
			}
		}

		return ret;
	}

	@Override
	public UUID getServerLogId(Throwable cause)
	{
		UUID ret = createServerLogId();

		synchronized (this.serverLogIds)
		{
			this.serverLogIds.put(cause, ret);
		}

		return ret;
	}

	protected UUID createServerLogId()
	{
		// The high 64 bits are the current time in milliseconds and the low 64 bits are random.
		return new UUID(System.currentTimeMillis(), this.random.nextLong());
	}
}
