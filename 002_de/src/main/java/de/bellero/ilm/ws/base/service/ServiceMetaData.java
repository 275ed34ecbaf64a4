/*
 * Holds what the web service wrappers share: the log service, a supplier of the session factory,
 * the service URIs, a base URL, service access and an iterator alive time extension. Sub-resources
 * reuse their parent's instance, so every wrapper in one tree reads the same values.
 */
package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;
import java.util.logging.Logger;

public class ServiceMetaData {
    protected final LogService logService;
    protected final Supplier<SessionFactory> sfSupplier;
    protected final URI[] serviceUris;
    protected final URL baseUrl;
    protected final ServiceAccess serviceAccess;
    protected final long iteratorAliveTimeExtension;

    public ServiceMetaData(final LogService logService, final Supplier<SessionFactory> sfSupplier,
	    final URI[] serviceUris, final URL baseUrl, final ServiceAccess serviceAccess,
	    final long iteratorAliveTimeExtension) {
	this.logService = ArgChecks.notNull(logService, "logService");
	this.sfSupplier = ArgChecks.notNull(sfSupplier, "sfSupplier");
	// The array is cloned, so later changes to the caller's array do not reach this object.
	this.serviceUris = ArgChecks.notNull(serviceUris, "serviceUris").clone();
	this.baseUrl = ArgChecks.notNull(baseUrl, "baseUrl");
	this.serviceAccess = ArgChecks.notNull(serviceAccess, "serviceAccess");
	// Unlike the other arguments this value is not checked, so any long is accepted.
	this.iteratorAliveTimeExtension = iteratorAliveTimeExtension;
    }

    public LogService getLogService() {
	return logService;
    }

    public Logger getLogger(final Class<?> cls) {
	return logService.getClassSpecificJulLogger(cls);
    }

    /**
     * The supplier is asked on every call rather than once at construction, so a factory it
     * supplies later is also picked up.
     */
    public SessionFactory get() {
	return sfSupplier.get();
    }

    public URI[] getUris() {
	// A fresh clone is returned each time, so callers cannot alter the stored URIs.
	return serviceUris.clone();
    }

    public URL getBaseUrl() {
	return baseUrl;
    }

    public ServiceAccess getServiceAccess() {
	return serviceAccess;
    }

    public long getIteratorAliveTimeExtension() {
	return iteratorAliveTimeExtension;
    }
}
