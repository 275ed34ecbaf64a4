package de.bellero.adept2.base.communication.webservice.servlet;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import com.sun.xml.ws.api.server.BoundEndpoint;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.transport.http.DeploymentDescriptorParser;
import com.sun.xml.ws.transport.http.ResourceLoader;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.ServletModule;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceException;

/**
 * Servlet hosting JAX-WS endpoints (JAX-WS RI) described by an endpoint declaration in the format
 * of <code>sun-jaxws.xml</code>, given as string instead of a file. The declaration contains a
 * placeholder (<code>%s</code>) for the URL pattern, which is filled in with the mapping of the
 * servlet when its context is initialised.
 * <p>
 * A GET request without query (e.g. without <code>?wsdl</code>) is redirected to the Javadoc of
 * the service (of its interface, if known).
 */
public class WsServlet extends HttpServlet implements DynamicServlet {

	private static final long serialVersionUID = 3391528412240738826L;

	/** The logger. */
	protected final transient Logger logger;

	/** The name of the servlet. */
	protected final String servletName;

	/** The base URL of the Javadoc servlet (may be <code>null</code>). */
	protected final URL javadocUrl;

	/** The endpoint declaration with the placeholder for the URL pattern. */
	protected final String endpointDeclaration;

	/** The interface of the service (may be <code>null</code>). */
	protected final Class<? extends ADEPT2Service> serviceInterface;

	/** The JAX-WS RI servlet logic, created when the context is initialised. */
	protected transient WSServletDelegate delegate;

	/**
	 * Creates the servlet.
	 *
	 * @param servletName
	 *            the name of the servlet
	 * @param javadocUrl
	 *            the base URL of the Javadoc servlet (may be <code>null</code>)
	 * @param endpointDeclaration
	 *            the endpoint declaration with a placeholder for the URL pattern
	 */
	public WsServlet(String servletName, URL javadocUrl, String endpointDeclaration) {
		this(servletName, javadocUrl, endpointDeclaration, null);
	}

	/**
	 * Creates the servlet.
	 *
	 * @param servletName
	 *            the name of the servlet
	 * @param javadocUrl
	 *            the base URL of the Javadoc servlet (may be <code>null</code>)
	 * @param endpointDeclaration
	 *            the endpoint declaration with a placeholder for the URL pattern
	 * @param serviceInterface
	 *            the interface of the service (may be <code>null</code>)
	 */
	public WsServlet(String servletName, URL javadocUrl, String endpointDeclaration, Class<? extends ADEPT2Service> serviceInterface) {
		this.logger = LoggerTools.getLogger(this);
		// servletName and endpointDeclaration must not be null; a null Javadoc URL disables the
		// redirect of doGet, and a null interface makes the redirect go to the Javadoc base.
		this.servletName = ArgChecks.notNull(servletName, "servletName");
		this.javadocUrl = javadocUrl;
		this.endpointDeclaration = ArgChecks.notNull(endpointDeclaration, "endpointDeclaration");
		this.serviceInterface = serviceInterface;
	}

	@Override
	public String getServletName() {
		return servletName;
	}

	@Override
	public void contextInitialized(final ServletContext context, String urlMapping) {
		// String.format interprets the whole declaration, so a literal percent sign in it must be
		// written as %%. A failure here is outside the try below and is not wrapped.
		String declaration = String.format(endpointDeclaration, urlMapping);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("Parsing the endpoint declaration of servlet '%s':%n%s", servletName, declaration));
		}

		// Falls back to the loader of this class when the thread has no context loader, as the
		// parser needs one to load the endpoint classes.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (null == cl) {
			cl = getClass().getClassLoader();
		}

		// getBoundEndpoints always returns this same list, so endpoints added while parsing are
		// visible through the module.
		final List<BoundEndpoint> endpoints = new ArrayList<>();
		final ServletModule module = new ServletModule() {

			@Override
			public List<BoundEndpoint> getBoundEndpoints() {
				return endpoints;
			}

			@Override
			public String getContextPath() {
				return context.getContextPath();
			}
		};
		final com.sun.xml.ws.api.ResourceLoader apiLoader = new com.sun.xml.ws.api.ResourceLoader() {

			@Override
			public URL getResource(String resource) throws MalformedURLException {
				// Resources the JAX-WS runtime asks for by name are looked up under /WEB-INF/ of
				// the servlet context.
				return context.getResource("/WEB-INF/" + resource);
			}
		};
		Container container = new Container() {

			@Override
			public <S> S getSPI(Class<S> spiType) {
				// SPI lookups are answered in this order: the servlet context itself, the module,
				// the resource loader; any other type goes to the default container.
				if (spiType.isInstance(context)) {
					return spiType.cast(context);
				}
				// isAssignableFrom also answers a request for a supertype of ServletModule with
				// this module.
				if (spiType.isAssignableFrom(ServletModule.class)) {
					return spiType.cast(module);
				}
				if (spiType.isAssignableFrom(com.sun.xml.ws.api.ResourceLoader.class)) {
					return spiType.cast(apiLoader);
				}
				return super.getSPI(spiType);
			}
		};
		ResourceLoader loader = new ResourceLoader() {

			@Override
			public URL getResource(String path) throws MalformedURLException {
				return context.getResource(path);
			}

			@Override
			public URL getCatalogFile() throws MalformedURLException {
				return context.getResource("/WEB-INF/jax-ws-catalog.xml");
			}

			@Override
			public Set<String> getResourcePaths(String path) {
				return context.getResourcePaths(path);
			}
		};

		try {
			// The filled-in declaration is parsed from its UTF-8 bytes, with servletName passed to
			// the parser along with it.
			DeploymentDescriptorParser<ServletAdapter> parser = new DeploymentDescriptorParser<>(cl, loader, container,
				new ServletAdapterList(context));
			List<ServletAdapter> adapters = parser.parse(servletName,
				new ByteArrayInputStream(declaration.getBytes(GlobalProperties.getUtf8Charset())));
			// the adapters have added themselves to the bound endpoints of the module
			delegate = new WSServletDelegate(adapters, context);
		} catch (MalformedURLException | RuntimeException e) {
			// On failure delegate stays null, so every later request ends in the ServletException
			// of getDelegate.
			String msg = "The web service endpoints of servlet '%s' cannot be created.";
			msg = String.format(msg, servletName);
			logger.log(Level.SEVERE, msg, e);
			throw new WebServiceException(msg, e);
		}
	}

	@Override
	public void contextDestroyed(ServletContext context) {
		if (null != delegate) {
			// Each endpoint is disposed in its own try, so one failing dispose neither stops the
			// others nor keeps the delegate from being destroyed.
			for (ServletAdapter adapter : delegate.adapters) {
				try {
					adapter.getEndpoint().dispose();
				} catch (RuntimeException re) {
					logger.log(Level.WARNING, String.format("Disposing the endpoint '%s' failed.", adapter.getName()), re);
				}
			}
			delegate.destroy();
			// Cleared so later requests fail in getDelegate and a second call does nothing.
			delegate = null;
		}
	}

	/**
	 * @return the delegate, if the endpoints have been created
	 */
	protected WSServletDelegate getDelegate() throws ServletException {
		// The field is read once, so the value checked is the value returned even if
		// contextDestroyed clears the field meanwhile.
		WSServletDelegate ret = delegate;
		if (null == ret) {
			String msg = "The web service endpoints of servlet '%s' are not available.";
			throw new ServletException(String.format(msg, servletName));
		}
		return ret;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Only a GET with no query string is redirected, and only with a Javadoc URL; "?wsdl" and
		// other queries go to the endpoints.
		if (null == req.getQueryString() && null != javadocUrl) {
			resp.sendRedirect(getJavadocPage().toString());
			return;
		}
		getDelegate().doGet(req, resp, getServletContext());
	}

	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		getDelegate().doHead(req, resp, getServletContext());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		getDelegate().doPost(req, resp, getServletContext());
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		getDelegate().doPut(req, resp, getServletContext());
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		getDelegate().doDelete(req, resp, getServletContext());
	}

	/**
	 * @return the Javadoc page of the service interface, or the Javadoc base if it is unknown
	 */
	protected URL getJavadocPage() throws MalformedURLException {
		String base = javadocUrl.toString();
		// The trailing slash keeps the last path segment when the page is resolved relative to the
		// base.
		if (!base.endsWith("/")) {
			base = base + "/";
		}
		if (null == serviceInterface) {
			return new URL(base);
		}
		return new URL(new URL(base), serviceInterface.getName().replace('.', '/').replace('$', '.') + ".html");
	}
}
