package de.bellero.adept2.base.servletcontainer;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * A servlet deployed at runtime as its own web application of the {@link ServletService}. Besides
 * being a servlet, it is told when its servlet context is initialised and destroyed.
 */
public interface DynamicServlet extends Servlet {

	/**
	 * @return the name of the servlet, also used to undeploy it
	 */
	String getServletName();

	/**
	 * Called when the servlet context of the web application has been initialised, before the
	 * servlet gets its first request.
	 *
	 * @param context
	 *            the servlet context
	 * @param urlMapping
	 *            the URL pattern the servlet is mapped to
	 */
	void contextInitialized(ServletContext context, String urlMapping);

	/**
	 * Called when the servlet context of the web application is destroyed.
	 *
	 * @param context
	 *            the servlet context
	 */
	void contextDestroyed(ServletContext context);
}
