package de.bellero.adept2.base.servletcontainer;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.URL;
import java.util.Map;

/**
 * A servlet container service hosting dynamically deployed web applications, one servlet each.
 */
public interface ServletService extends ADEPT2Service {

	/**
	 * @return the base URL of the servlet container; web applications are deployed relative to it
	 */
	URL getBaseURL();

	/**
	 * Deploys a servlet as web application mapped to all paths of its context.
	 *
	 * @param hierarchicalContext
	 *            the context path of the web application
	 * @param servlet
	 *            the servlet
	 * @param contextAttrs
	 *            attributes of the servlet context (may be <code>null</code>)
	 * @return the URL of the web application
	 * @throws ServletDeploymentException
	 *             if the deployment fails
	 */
	URL deployWebApp(String hierarchicalContext, DynamicServlet servlet, Map<String, Object> contextAttrs)
		throws ServletDeploymentException;

	/**
	 * Deploys a servlet as web application.
	 *
	 * @param hierarchicalContext
	 *            the context path of the web application
	 * @param baseClass
	 *            a class whose package directory becomes the base resource of the web application
	 *            (may be <code>null</code>)
	 * @param servlet
	 *            the servlet
	 * @param initParams
	 *            the init parameters of the servlet (may be <code>null</code>)
	 * @param contextAttrs
	 *            attributes of the servlet context (may be <code>null</code>)
	 * @param urlMapping
	 *            the URL pattern of the servlet, <code>null</code> for <code>/</code>
	 * @return the URL of the web application
	 * @throws ServletDeploymentException
	 *             if the deployment fails
	 */
	URL deployWebApp(String hierarchicalContext, Class<?> baseClass, DynamicServlet servlet, Map<String, String> initParams,
		Map<String, Object> contextAttrs, String urlMapping) throws ServletDeploymentException;

	/**
	 * Deploys a servlet as web application.
	 *
	 * @param hierarchicalContext
	 *            the context path of the web application
	 * @param baseClass
	 *            a class whose package directory becomes the base resource of the web application
	 *            (may be <code>null</code>)
	 * @param servlet
	 *            the servlet
	 * @param initParams
	 *            the init parameters of the servlet (may be <code>null</code>)
	 * @param contextAttrs
	 *            attributes of the servlet context (may be <code>null</code>)
	 * @param urlMapping
	 *            the URL pattern of the servlet, <code>null</code> for <code>/</code>
	 * @param asyncSupported
	 *            whether the servlet supports asynchronous processing
	 * @return the URL of the web application
	 * @throws ServletDeploymentException
	 *             if the deployment fails
	 */
	URL deployWebApp(String hierarchicalContext, Class<?> baseClass, DynamicServlet servlet, Map<String, String> initParams,
		Map<String, Object> contextAttrs, String urlMapping, boolean asyncSupported) throws ServletDeploymentException;

	/**
	 * Removes a deployed web application.
	 *
	 * @param hierarchicalContext
	 *            the context path the web application has been deployed with
	 * @param servletName
	 *            the name of its servlet
	 * @throws ServletDeploymentException
	 *             if there is no such web application or stopping it fails
	 */
	void undeployWebApp(String hierarchicalContext, String servletName) throws ServletDeploymentException;
}
