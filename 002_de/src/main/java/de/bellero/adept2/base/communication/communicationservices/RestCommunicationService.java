package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.rest.RestServiceExport;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.ServletService;

import java.net.URL;
import java.util.Locale;

import org.apache.commons.configuration2.Configuration;

/**
 * {@link AbstractWebServiceCommunicationService} using REST-services.
 */
@ConfigurationDescription(properties = {
		@Property(name = "ServletNamePrefix", defaultValue = "BelleRoREST",
				description = "The prefix for the name of the web service servlets. This name is part of the URLs of the web services that are exported by the communication service."),
		@Property(name = "WSDirectoryName", defaultValue = "de/bellero/ilm/ws/rest/",
				description = "The name of the directory that houses the SOAP web service classes. This directory is relative to the root of the resource of the AbstractWebServiceCommunicationService-class. Assume this class to be in a Jar-file then the default value of this configuration property represents the directory \""
						+ "de/bellero/ilm/ws/rest" + "\" in this Jar-file. It needs to end with a \"/\"."),
		@Property(name = "LogEntitySize", type = Property.Type.INT, defaultValue = "-1",
				description = "Whether to log requests and responses of the web service servlet. -1 disables logging, 0 logs the headers and a positive integer specifices the amount (in bytes) of the entity payload which to log. Log level will be FINE so configure the logger of this communication service appropriately."),
		@Property(name = "EnableGzip", type = Property.Type.BOOLEAN, defaultValue = "false",
				description = "Whether to enable Gzip compression and uncompression for responses and requests if the client uses and accepts it. Note that compression will lead to logging of compressed payload."),
		@Property(name = "Validate", type = Property.Type.BOOLEAN, defaultValue = "false",
				description = "Whether to validate the beans retrieved from the requests."),
		@Property(name = "ValidationLocale", defaultValue = "en",
				description = "The locale which to use for the validation messages. Use the usual syntax of java.util.Locale#toLanguageTag e. g. \"en-US-x-lvariant-WIN\"."),
		@Property(name = "SuppressServerStack", type = Property.Type.BOOLEAN, defaultValue = "true",
				description = "This property determines whether to suppress the stacks from exceptions occurring on the server side. The stacks will always be logged (in case the logger has the right log level)."),
		@Property(name = "IteratorDefaultCount", type = Property.Type.INT, defaultValue = "50",
				description = "The amount of elements contained in an iteration of an iterator (or other incremental data) in case no amount (count) is specified when retrieving data."),
		@Property(name = "SseReconnectDelay", type = Property.Type.LONG, defaultValue = "-1",
				description = "The delay in milliseconds SSE connections should reconnect (see"
						+ "javax.ws.rs.sse.OutboundSseEvent.Builder#reconnectDelay(long)). A negative value disables this feature."), })
public class RestCommunicationService extends AbstractWebServiceCommunicationService {
	/** Configuration property for logging entities of requests and responses. Optional, integer. */
	protected static final String CONF_LOG_ENTITY_SIZE = "LogEntitySize";
	/** Configuration property for enableing GZip compression and decompression. Optional, boolean value. */
	protected static final String CONF_ENABLE_GZIP = "EnableGzip";
	/** Configuration property for enabling JSR-303 validation. Optional, boolean value. */
	protected static final String CONF_VALIDATE = "Validate";
	/** Configuration property for validation locale if validation is active. Optional, locale. */
	protected static final String CONF_VALIDATION_LOCALE = "ValidationLocale";
	/** Configuration property for suppressing of server part from stack traces. Optional, boolean. */
	protected static final String CONF_SUPRESS_SERVER_STACK = "SuppressServerStack";
	/** Configuration property for the default count (number of elements in iterations). Optional, integer. */
	protected static final String CONF_ITERATOR_DEFAULT_COUNT = "IteratorDefaultCount";
	/** Configuration property for the SSE reconnection delay in milliseconds. Optional, long. */
	protected static final String CONF_SSE_RECONNECT_DELAY = "SseReconnectDelay";

	/** The size of the entity of requests and responses which to log. -1 disables logging, 0 logs only the headers. */
	protected final int LOG_ENTITY_SIZE;
	/** Whether to enable gZipping of requests and responses. */
	protected final boolean ENABLE_GZIP;
	/** The locale which to use during bean validation. NULL if no validation should be done. */
	protected final Locale VALIDATION_LOCALE;
	/** The config for services to use. */
	protected final ServiceResourceConfig srConf;

	/**
	 * Creates the communication service.
	 * 
	 * @param configuration configuration of this communication service
	 * @param registryWrapper registry wrapper of the instance
	 * @throws ConfigurationException configuration problems
	 */
	public RestCommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
		super(configuration, registryWrapper);

		// -1 disables entity logging, 0 logs only the headers, and a positive value is the number
		// of payload bytes logged at level FINE.
		LOG_ENTITY_SIZE = configuration.getInt(CONF_LOG_ENTITY_SIZE);
		ENABLE_GZIP = configuration.getBoolean(CONF_ENABLE_GZIP);

		// The locale also tells the export whether to validate: null turns validation off, so
		// ValidationLocale is read only when Validate is true.
		if (configuration.getBoolean(CONF_VALIDATE))
			VALIDATION_LOCALE = Locale.forLanguageTag(configuration.getString(CONF_VALIDATION_LOCALE));
		else
			VALIDATION_LOCALE = null;

		// Groups the stack suppression, the default iterator count (50 by default), the iterator
		// lifetime extension and the SSE reconnect delay in milliseconds, where a negative value
		// disables it.
		srConf = new ServiceResourceConfig(configuration.getBoolean(CONF_SUPRESS_SERVER_STACK),
				configuration.getInt(CONF_ITERATOR_DEFAULT_COUNT), ITERATOR_ALIVE_TIME_EXTENSION,
				configuration.getLong(CONF_SSE_RECONNECT_DELAY), this);
	}

	/** {@inheritDoc} */
	@Override
	protected ADEPT2ServiceExport createServiceExport(ServletService servletService, URL javadocBaseUrl, String wsClassPrefix)
			throws AbortServiceException {
		// Session factories are fetched through a method reference on each use, not once when the
		// export is created.
		return new RestServiceExport(this::getSessionFactory, getURIs(), registry, WEB_APP_NAME_PREFIX, servletService,
				javadocBaseUrl, wsClassPrefix, LOG_ENTITY_SIZE, ENABLE_GZIP, VALIDATION_LOCALE, srConf, this, this);
	}
}
