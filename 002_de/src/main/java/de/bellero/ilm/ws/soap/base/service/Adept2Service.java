/*
 * Declares the SOAP operations shared by the service interfaces that extend it. Each operation has
 * its own action URI and declared Bean Validation constraints on its result.
 */
package de.bellero.ilm.ws.soap.base.service;

import de.bellero.ilm.base.service.ServiceInstanceName;
import de.bellero.ilm.base.service.ServiceRelease;

import java.net.URI;
import java.util.List;

import javax.jws.WebMethod;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public interface Adept2Service {

	/**
	 * The declared constraints require the result to be non-null and at least -1.
	 */
	@WebMethod(action = "http://bellero.de/adept2/ilm/ws/soap/base/service/ping")
	@NotNull
	@Min(-1)
	public Long ping();

	@WebMethod(action = "http://bellero.de/adept2/ilm/ws/soap/base/service/getRelease")
	@NotNull
	public ServiceRelease getRelease();

	@WebMethod(action = "http://bellero.de/adept2/ilm/ws/soap/base/service/getServiceInstanceName")
	@NotNull
	public ServiceInstanceName getServiceInstanceName();

	/**
	 * The declared constraint requires the returned URI list to be non-empty.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/base/service/getUris" )
	@NotEmpty
	public List<URI> getUris();
	
}
