/*
 * Describes the initialisation data for a SOAP web service. Because it extends Supplier, get()
 * yields the SessionFactory, alongside accessors for logging, service access, iterator alive-time
 * extension, service URIs and base URL.
 */
package de.bellero.adept2.base.communication.soap;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;

public interface SoapWsInitData extends Supplier<SessionFactory> {

    LogService getLogService();

    ServiceAccess getServiceAccess();

    long getIteratorAliveTimeExtension();

    URI[] getServiceUris();

    URL getBaseUrl();

}
