package de.bellero.adept2.base.javadoc;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.URL;

/**
 * Serves the Javadoc of the server over HTTP; the web service descriptions link to it.
 */
public interface JavadocService extends ADEPT2Service {

	/**
	 * @return the base URL of the Javadoc servlet
	 */
	URL getServletBaseUrl();
}
