package de.bellero.adept2.base.servletcontainer;

import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Makes an ordinary servlet a {@link DynamicServlet} with the given name. The servlet needs nothing
 * at the initialisation and destruction of its context; everything else is passed to it.
 */
public class DynamicServletWrapper implements DynamicServlet {

	/** The name of the servlet. */
	protected final String servletName;

	/** The wrapped servlet. */
	protected final Servlet servlet;

	/**
	 * @param servletName
	 *            the name of the servlet
	 * @param servlet
	 *            the wrapped servlet
	 */
	public DynamicServletWrapper(String servletName, Servlet servlet) {
		this.servletName = ArgChecks.notNull(servletName, "servletName");
		this.servlet = ArgChecks.notNull(servlet, "servlet");
	}

	@Override
	public String getServletName() {
		return servletName;
	}

	@Override
	public void contextInitialized(ServletContext context, String urlMapping) {
		// the wrapped servlet is initialised by the container with init(ServletConfig)
	}

	@Override
	public void contextDestroyed(ServletContext context) {
		// the wrapped servlet is destroyed by the container with destroy()
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		servlet.init(config);
	}

	@Override
	public ServletConfig getServletConfig() {
		return servlet.getServletConfig();
	}

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		servlet.service(req, res);
	}

	@Override
	public String getServletInfo() {
		return servlet.getServletInfo();
	}

	@Override
	public void destroy() {
		servlet.destroy();
	}
}
