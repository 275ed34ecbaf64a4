package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.util.logging.Logger;

/**
 * Base for all web-service resources, holding the wrapped service and the shared metadata.
 */
public class AbstractSubResourceWebService<T> {
    private final T service;

    // ServiceMetaData contains the LogService and the SessionFactory, respectively, which are needed to create a
    // Logger per subclass and to translate SessionToken instances to ADEPT2 sessions, respectively.
    private final ServiceMetaData serviceMetaData;

    private final Logger logger;

    protected AbstractSubResourceWebService(final T service, final AbstractSubResourceWebService<?> parent) {
	// Sub-resources reuse the parent's metadata, so the log service, session factory and URIs are
	// shared across a resource tree.
	this(service, parent.serviceMetaData);
    }

    protected AbstractSubResourceWebService(final T service, final ServiceMetaData serviceMetaData) {
	this.service = service;
	this.serviceMetaData = serviceMetaData;
	// The logger is created for the runtime subclass rather than for this base class.
	logger = serviceMetaData.getLogger(getClass());
    }

    protected T getService() {
	return service;
    }

    public LogService getLogService() {
	return serviceMetaData.getLogService();
    }

    protected Logger getLogger() {
	return logger;
    }

    protected SessionFactory getSessionFactory() {
	// The session factory is fetched from the supplier on every call rather than cached here.
	return serviceMetaData.get();
    }

    protected URI[] getServiceUris() {
	return serviceMetaData.getUris();
    }

    public ServiceMetaData getServiceMetaData() {
	return serviceMetaData;
    }

    public void shutdown() {
	// Feel free to override this method and release any occupied resources.
    }
}
