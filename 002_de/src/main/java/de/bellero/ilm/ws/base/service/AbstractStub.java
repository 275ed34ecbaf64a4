/*
 * Base for stubs that hold a callback object and a logger; both constructor arguments are rejected
 * when null.
 */
package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;

import java.util.logging.Logger;

public class AbstractStub<T> {
    private final T callback;
    private final Logger logger;

    protected AbstractStub(final T callback, final LogService logService) {
	ArgChecks.notNull(callback, "callback");
	ArgChecks.notNull(logService, "logService");

	this.callback = callback;
	// getClass() yields the runtime subclass, so each concrete stub logs under its own class.
	this.logger = logService.getClassSpecificJulLogger(getClass());
    }

    protected T getCallback() {
	return callback;
    }

    protected Logger getLogger() {
	return logger;
    }
}
