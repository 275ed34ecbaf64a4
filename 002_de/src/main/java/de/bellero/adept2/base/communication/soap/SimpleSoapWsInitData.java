/*
 * Bundles the values a SOAP web service needs at initialisation and hands them out through the
 * SoapWsInitData accessors. The session factory is not stored: each get() call asks the supplier
 * again. So callers receive whatever the supplier yields at that moment, not a value fixed at
 * construction.
 */
package de.bellero.adept2.base.communication.soap;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;

public class SimpleSoapWsInitData implements SoapWsInitData {

    protected final Supplier<SessionFactory> sfSupplier;
    protected final LogService logService;
    protected final ServiceAccess serviceAccess;
    protected final long iteratorAliveTimeExtension;
    protected final URI[] serviceUris;
    protected final URL webAppBaseUrl;

    protected SimpleSoapWsInitData(Supplier<SessionFactory> sfSupplier, LogService logService,
	    ServiceAccess serviceAccess, long iteratorAliveTimeExtension, URI[] serviceUris, URL webAppBaseUrl) {
	this.sfSupplier = sfSupplier;
	this.logService = logService;
	this.serviceAccess = serviceAccess;
	this.iteratorAliveTimeExtension = iteratorAliveTimeExtension;
	// The array is copied here and again in getServiceUris, so neither the caller's original nor a
	// returned array can alter the stored URIs. A null array fails here with NullPointerException.
	this.serviceUris = serviceUris.clone();
	this.webAppBaseUrl = webAppBaseUrl;
    }

    @Override
    public SessionFactory get() {
	return this.sfSupplier.get();
    }

    @Override
    public LogService getLogService() {
	return this.logService;
    }

    @Override
    public ServiceAccess getServiceAccess() {
	return this.serviceAccess;
    }

    @Override
    public long getIteratorAliveTimeExtension() {
	return this.iteratorAliveTimeExtension;
    }

    @Override
    public URI[] getServiceUris() {
	return this.serviceUris.clone();
    }

    @Override
    public URL getBaseUrl() {
	return this.webAppBaseUrl;
    }

}
