/*
 * Converts session data between the REST layer and the ILM session model. A session token is
 * assembled from the current request's header data, and client session details are mapped in both
 * directions, with the token bytes carried as Base64 text on the REST side.
 */
package de.bellero.ilm.ws.rest.base.sessionmanagement;

import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.util.ParameterException;

import java.io.IOException;
import java.util.Collections;
import java.util.Optional;

public class Transformation
{

	public static SessionToken fromRest(RequestHandler reqHandler) throws ParameterException
	{
		try
		{
			SessionToken ret = new SessionToken();
			ret.sessionId = reqHandler.getSessionId();
			ret.token = reqHandler.getSecurityToken();
			ret.callerUris = reqHandler.getCallerUri();
			ret.attributes = reqHandler.getAddAttributes();
			// A token built from request data has no parent session.
			ret.parentSession = null;
			return ret;
		} catch (de.bellero.adept2.model.communication.webservice.ParameterException pe)
		{
			// Turns the REST layer's ParameterException, raised when header data cannot be read,
			// into the ILM ParameterException that callers declare.
			throw de.bellero.ilm.util.Transformation.toIlm(pe);
		}
	}

	public static de.bellero.ilm.base.sessionmanagement.ClientSessionDetails fromRest(de.bellero.ilm.ws.rest.base.sessionmanagement.ClientSessionDetails restDetails)
	        throws IOException
	{
		de.bellero.ilm.base.sessionmanagement.ClientSessionDetails ilmDetails = new de.bellero.ilm.base.sessionmanagement.ClientSessionDetails();
		ilmDetails.agent = restDetails.agent;
		try
		{
			ilmDetails.token = Base64.decode(restDetails.token, Base64.URL_SAFE);
		} catch (IOException ioe)
		{
			// Only a bad-character failure is retried, because characters that belong only to the
			// standard alphabet are rejected by the URL-safe decoder; any other decoding error
			// propagates.
			if (!ioe.getMessage().startsWith("Bad Base64 input character"))
			{
				throw ioe;
			}
			// fall back to the standard alphabet
			ilmDetails.token = Base64.decode(restDetails.token);
		}
		ObjectTools.transformNullSafe(restDetails.callerUri, u -> ilmDetails.callerUris = Collections.singletonList(u));
		de.bellero.ilm.util.Transformation.toIlm(restDetails.addAttributes, a -> ilmDetails.addAttributes = a);
		return ilmDetails;
	}

	public static ClientSessionDetails toRest(de.bellero.ilm.base.sessionmanagement.ClientSessionDetails ilmDetails)
	        throws IOException
	{
		ClientSessionDetails restDetails = new ClientSessionDetails();
		restDetails.agent = ilmDetails.agent;
		restDetails.token = Base64.encodeBytes(ilmDetails.token, Base64.URL_SAFE);
		// Only the first caller URI is kept, and a null list gives a null callerUri.
		restDetails.callerUri = Optional.ofNullable(ilmDetails.callerUris).map(ul -> ul.get(0)).orElse(null);
		de.bellero.ilm.util.Transformation.toIlm(ilmDetails.addAttributes, a -> restDetails.addAttributes = a);
		return restDetails;
	}
}
