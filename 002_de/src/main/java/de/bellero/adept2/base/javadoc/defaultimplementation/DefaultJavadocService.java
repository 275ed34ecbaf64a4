/*
 * Serves a directory of Javadoc HTML over HTTP by deploying a Jetty DefaultServlet as a web
 * application of the ServletService. The constructor reads the directory and application name from
 * the configuration, init() authenticates the service, and start() looks up the ServletService and
 * deploys the servlet. shutdown() undeploys it, but only if start() got as far as a successful
 * deployment. The resulting base URL is the shared state that getServletBaseUrl() returns and
 * shutdown() uses as its marker.
 */
package de.bellero.adept2.base.javadoc.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.javadoc.JavadocService;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.DynamicServletWrapper;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.jetty.servlet.DefaultServlet;

/**
 * Serves the Javadoc of the server from a directory as web application of the
 * {@link ServletService}. The web service descriptions link to it.
 */
@ConfigurationDescription(properties = {
	@Property(name = DefaultJavadocService.CONF_DIRECTORY, defaultValue = "${arflow:arflow.datadir}/javadoc",
		description = "The directory containing the Javadoc (HTML) to serve."),
	@Property(name = DefaultJavadocService.CONF_SERVLET_NAME, defaultValue = "Javadoc",
		description = "The name of the web application serving the Javadoc; it is the path of its URL relative to the base URL of the servlet service.") })
public class DefaultJavadocService extends AbstractAuthenticatedService implements JavadocService {

	/** Configuration property providing the directory of the Javadoc. */
	protected static final String CONF_DIRECTORY = "Directory";

	/** Configuration property providing the name of the web application. */
	protected static final String CONF_SERVLET_NAME = "ServletName";

	/** The directory of the Javadoc. */
	protected final File directory;

	/** The name of the web application. */
	protected final String servletName;

	/** The servlet service the Javadoc is deployed to; set in {@link #start()}. */
	protected ServletService servletService;

	/** The URL of the deployed web application; set in {@link #start()}. */
	protected URL servletBaseUrl;

	/**
	 * Creates the service.
	 *
	 * @param config
	 *            the configuration
	 * @param reg
	 *            the registry
	 * @throws ConfigurationException
	 *             in case of configuration problems
	 */
	public DefaultJavadocService(Configuration config, Registry reg) throws ConfigurationException {
		// ServletService is named by its simple name, the same type key start() uses for its
		// registry lookup.
		super(config, reg, new String[] { ServletService.class.getSimpleName() }, new String[] {}, JavadocService.class);
		// The directory is not checked here; start() only warns about it and never rejects it.
		this.directory = new File(config.getString(CONF_DIRECTORY));
		this.servletName = config.getString(CONF_SERVLET_NAME);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);
		try {
			// A failed authentication aborts init, and the message names this service's URIs so
			// the broken configuration entry can be found.
			authenticateService();
		} catch (AuthenticationException ae) {
			String msg = "Failed to authenticate at the local security manager due to wrong authentication data. "
				+ "Check the configuration of the service '%s'.";
			throw new AbortServiceException(String.format(msg, Arrays.toString(getURIs())), ae);
		}
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();

		SessionToken sessionToken = getSessionFactory().getSessionToken(getURIs());
		// The session token is derived from this service's URIs and is used only for this lookup.
		servletService = registry.getServiceOfType(sessionToken, ServletService.class.getSimpleName(), ServletService.class);

		// A missing directory does not stop deployment, so the service still starts and every
		// request simply finds no page.
		if (!directory.isDirectory() && logger.isLoggable(Level.WARNING)) {
			String msg = "The Javadoc directory '%s' does not exist. The Javadoc servlet will not find any page.";
			logger.warning(String.format(msg, directory.getAbsolutePath()));
		}

		Map<String, String> initParams = new HashMap<>(4);
		// Jetty DefaultServlet settings: files come from the Javadoc directory, directory listings
		// are off, and only the path info is used to resolve a file. This keeps the application
		// name out of the file path.
		initParams.put("resourceBase", directory.getAbsolutePath());
		initParams.put("dirAllowed", Boolean.FALSE.toString());
		initParams.put("pathInfoOnly", Boolean.TRUE.toString());
		try {
			// servletBaseUrl stays null if deployment throws; shutdown() relies on this to skip
			// the undeploy.
			servletBaseUrl = servletService.deployWebApp(servletName, null, new DynamicServletWrapper(servletName, new DefaultServlet()), initParams,
				null, "/*", false);
		} catch (ServletDeploymentException sde) {
			String msg = "Could not deploy the Javadoc servlet '%s'.";
			throw new AbortServiceException(String.format(msg, servletName), sde);
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info(String.format("Serving the Javadoc of '%s' at '%s'.", directory.getAbsolutePath(), servletBaseUrl));
		}
	}

	@Override
	public void shutdown(boolean emergency) {
		if (null != servletBaseUrl) {
			try {
				servletService.undeployWebApp(servletName, servletName);
			} catch (ServletDeploymentException | RuntimeException e) {
				logger.log(Level.WARNING, String.format("Could not undeploy the Javadoc servlet '%s'.", servletName), e);
			}
			// Clearing the URL makes a second shutdown a no-op and makes getServletBaseUrl()
			// return null afterwards.
			servletBaseUrl = null;
		}
		super.shutdown(emergency);
	}

	@Override
	public URL getServletBaseUrl() {
		// This is null before start() succeeds and again after shutdown().
		return servletBaseUrl;
	}
}
