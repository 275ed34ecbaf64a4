/*
 * Declares the SOAP contract for reading licence information. It adds one operation to the common
 * service operations it inherits, and each call carries the caller's session token.
 */
package de.bellero.ilm.ws.soap.base.licensing;

import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.common.LicenceInformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.soap.base.service.Adept2Service;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

@WebService(targetNamespace = "http://bellero.de/ilm/ws/soap/base/licensing",
				name = "LicenceManager" )
public interface LicenceManager extends Adept2Service {
	
	/**
	 * The session token travels under the part name "session". The call may fail with a
	 * ParameterException instead of returning licence information.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/base/licensing/getLicenceInformation" )	
	public LicenceInformation getLicenceInformation( @WebParam( name = "session" ) SessionToken token ) throws ParameterException ;
	
}
