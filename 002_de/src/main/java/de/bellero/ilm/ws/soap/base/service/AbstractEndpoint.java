package de.bellero.ilm.ws.soap.base.service;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

/**
 * Base class for all SOAP implementations of WSs.
 * 
 *
 * @param <S> The service interface.
 * @param <W> The implementing web service.
 */
public abstract class AbstractEndpoint<S extends ADEPT2Service, W extends AbstractRootResourceWebService<S>> {

	static final Logger classLogger = LoggerTools.getLogger( AbstractEndpoint.class );
	
	/**
	 * The JAX-WS runtime injects this context. getInstanceName reads the current request from it,
	 * so it is only meaningful while a call is being handled.
	 */
	@Resource
	WebServiceContext wsContext;
	
	/**
	 * Override this to return the web service to use.
	 * 
	 * @return	The web service.
	 */
	protected W getWebService() {
		// The service is looked up again for each call, from the URL of the request being handled.
		return getWebService( getInstanceName() );
	}
	
	/**
	 * @return A web service of the given instance name.
	 */
	protected abstract W getWebService( String instName );
	
	/**
	 * Override this to return the logger to use.
	 * 
	 * @return	The logger.
	 */
	protected Logger getLogger() {
		return getLogger( getInstanceName() );
	}
	
	/**
	 * @return The logger for the given instance.
	 */
	protected abstract Logger getLogger( String instName );
	
	/**
	 * Retrieves the instance name of the service from the web service context.
	 * 
	 * @return	Instance name of the service from the web service context.
	 */
	protected String getInstanceName() {
		
		// The servlet request is present only when the call arrives through the servlet transport.
		// Without it no instance name can be derived.
		MessageContext mc = wsContext.getMessageContext();
		HttpServletRequest req = (HttpServletRequest) mc.get( MessageContext.SERVLET_REQUEST );
		
		if( null == req ) {			
			String msg = "Could not retrieve HttpServletRequest from message context '%s'. Please check the servlet container and deployment of the WS servlet.";
			msg = String.format( msg, 
					mc );
			
			if( classLogger.isLoggable( Level.WARNING ) ) {
				classLogger.warning( msg );
			}
			
			throw new WebServiceException( msg );
		}
		
		// The instance name is the last path segment of the request URL, which excludes the query
		// string. For example, ".../licensing/main" yields "main".
		StringBuffer reqUrl = req.getRequestURL();
		String path = StringTools.trim( reqUrl.toString() );
		
		if( !StringTools.hasValue( path ) ) {
			
			String msg = "Could not instance name from request URL '%s' from message context '%s'. Please check the servlet container and deployment of the WS servlet.";
			msg = String.format( msg, 
					reqUrl, 
					mc );
			
			if( classLogger.isLoggable( Level.WARNING ) ) {
				classLogger.warning( msg );
			}
			
			throw new WebServiceException( msg );
			
		}
		
		// Pattern.quote keeps "/" literal. Because split drops trailing empty strings, ".../main/"
		// also yields "main".
		String[] splits = path.split( Pattern.quote( "/" ) );
		
		return splits[splits.length - 1];
		
	}
	
}
