/*
 * Base for stubs that need a logger keyed by the runtime class and JSON output; both constructor
 * arguments go through ArgChecks.notNull.
 */
package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.util.function.Supplier;
import java.util.logging.Logger;

public class AbstractStub
{
	protected final Logger				logger;
	protected final Supplier<ObjectMapper>	om;



	protected AbstractStub(Supplier<ObjectMapper> om, LogService logService)
	{
		ArgChecks.notNull(logService, "logService");

		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.om = ArgChecks.notNull(om, "om");
	}

	public <T> String getJsonFor(Class<T> cls, T value) throws IOException
	{
		// Asks the supplier for a mapper on each call and writes value using a writer typed to
		// cls.
		return this.om.get().writerFor(cls).writeValueAsString(value);
	}
}
