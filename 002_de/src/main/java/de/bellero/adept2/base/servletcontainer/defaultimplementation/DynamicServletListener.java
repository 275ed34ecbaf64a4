package de.bellero.adept2.base.servletcontainer.defaultimplementation;

import de.bellero.adept2.base.servletcontainer.DynamicServlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Tells a {@link DynamicServlet} about the initialisation and destruction of the context of its
 * web application.
 */
public class DynamicServletListener implements ServletContextListener {

	/** The servlet. */
	protected final DynamicServlet servlet;

	/** The URL pattern the servlet is mapped to. */
	protected final String urlMapping;

	/**
	 * @param servlet
	 *            the servlet
	 * @param urlMapping
	 *            the URL pattern the servlet is mapped to
	 */
	public DynamicServletListener(DynamicServlet servlet, String urlMapping) {
		this.servlet = servlet;
		this.urlMapping = urlMapping;
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		servlet.contextInitialized(sce.getServletContext(), urlMapping);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		servlet.contextDestroyed(sce.getServletContext());
	}
}
