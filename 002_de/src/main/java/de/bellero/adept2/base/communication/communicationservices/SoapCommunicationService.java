/*
 * Provides the SOAP variant of the web service communication service. Its annotation gives
 * defaults for only ServletNamePrefix and WSDirectoryName, and the constructor just delegates to
 * the superclass. createServiceExport builds the SoapServiceExport from the session factory
 * supplier, this service's URIs, the registry, the servlet name prefix, the servlet service, the
 * Javadoc base URL, the class prefix and ITERATOR_ALIVE_TIME_EXTENSION. Unlike the REST variant,
 * it passes no entity logging, gzip or validation settings and declares no AbortServiceException.
 */
package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.soap.SoapServiceExport;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.ServletService;

import java.net.URL;

import org.apache.commons.configuration2.Configuration;

/**
 * {@link AbstractWebServiceCommunicationService} using SOAP-services.
 */
@ConfigurationDescription(properties = {
		@Property(name = "ServletNamePrefix", defaultValue = "BelleRoSOAP",
				description = "The prefix for the name of the web service servlets. This name is part of the URLs of the web services that are exported by the communication service."),
		@Property(name = "WSDirectoryName", defaultValue = "de/bellero/ilm/ws/soap/",
				description = "The name of the directory that houses the SOAP web service classes. This directory is relative to the root of the resource of the AbstractWebServiceCommunicationService-class. Assume this class to be in a Jar-file then the default value of this configuration property represents the directory \""
						+ "de/bellero/ilm/ws/soap/" + "\" in this Jar-file. It needs to end with a \"/\"."), })
public class SoapCommunicationService extends AbstractWebServiceCommunicationService {

	/**
	 * Creates the communication service.
	 * 
	 * @param configuration configuration of this communication service
	 * @param registryWrapper registry wrapper of the instance
	 * @throws ConfigurationException configuration problems
	 */
	public SoapCommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
		super(configuration, registryWrapper);
	}

	/** {@inheritDoc} */
	@Override
	protected ADEPT2ServiceExport createServiceExport(ServletService servletService, URL javadocBaseUrl, String wsClassPrefix) {
		// Passing this::getSessionFactory as a method reference means the session factory is
		// fetched whenever the export asks for it, not once when the export is created.
		return new SoapServiceExport(this::getSessionFactory, getURIs(), registry, WEB_APP_NAME_PREFIX, servletService,
				javadocBaseUrl, wsClassPrefix, ITERATOR_ALIVE_TIME_EXTENSION, this, this);
	}
}
