/*
 * Exposes the licence operation and the common service operations over SOAP by forwarding each
 * call to a LicenceManagerWebService picked per request. init must run first so that
 * serviceMetaData exists. exportService then wraps a delegate in a web service and stores it, with
 * a logger, in a static map keyed by simple service name, and unregisterService removes that
 * entry. At request time the base class works out the instance name, and getWebService and
 * getLogger look that name up in the shared map.
 */
package de.bellero.ilm.ws.soap.base.licensing;

import com.sun.xml.ws.developer.SchemaValidation;

import de.bellero.adept2.base.communication.soap.SoapWsInitData;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.service.ServiceInstanceName;
import de.bellero.ilm.base.service.ServiceRelease;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.common.LicenceInformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.licensing.LicenceManagerWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.soap.base.service.AbstractEndpoint;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;
import javax.xml.ws.WebServiceException;

@WebService(endpointInterface = "de.bellero.ilm.ws.soap.base.licensing.LicenceManager",
		targetNamespace = "http://bellero.de/ilm/ws/soap/base/licensing",
		serviceName = "LicenceManager",
		portName = "LicenceManagerSOAPPort")
@SchemaValidation
public class LicenceManagerSoap extends AbstractEndpoint<de.bellero.adept2.base.licensing.LicenceManager, LicenceManagerWebService> implements LicenceManager {

	/**
	 * Class-wide logger. It is written alongside each instance's logger and is the fallback when
	 * an instance name has no entry in the map.
	 */
	static final Logger classLogger = LoggerTools.getLogger(LicenceManagerSoap.class);
	
	/**
	 * Shared by every endpoint object and request thread. The synchronized wrapper makes each
	 * single get, put or remove atomic. Exporting a second time under the same name replaces the
	 * earlier pair.
	 */
	static final Map< String, Pair<LicenceManagerWebService, Logger> > delegates = Collections.synchronizedMap( new HashMap<>() );
	
	/**
	 * Null until init runs. exportService calls getLogger on it, so init must be called before any
	 * service is exported.
	 */
	static ServiceMetaData serviceMetaData;
	
	/**
	 * Call this at startup to configure web services for this class.
	 * 
	 * @param initData	The web service initialization data.
	 */
	public static void init( SoapWsInitData initData ) {
		serviceMetaData = new ServiceMetaData( initData.getLogService(),
												initData, 
												initData.getServiceUris(), 
											    initData.getBaseUrl(),
												initData.getServiceAccess(),
												initData.getIteratorAliveTimeExtension() );
	}
	
	public static void exportService( String simpleServiceName, de.bellero.adept2.base.licensing.LicenceManager delegate ) {
		
		LicenceManagerWebService webService = new LicenceManagerWebService( delegate, serviceMetaData );
		Logger logger = serviceMetaData.getLogger( LicenceManagerSoap.class );
		delegates.put( simpleServiceName, Pair.pair( webService, logger ) );
		
		
		// The message is only formatted when FINE is enabled on either logger, and it is then
		// written to both.
		if( logger.isLoggable( Level.FINE ) || classLogger.isLoggable( Level.FINE ) ) {
			
			String msg = "Created and registered SOAP web service '%s' for '%s'.";
			msg = String.format( msg, 
					simpleServiceName, 
					de.bellero.adept2.base.licensing.LicenceManager.class );
			
			logger.fine( msg );
			classLogger.fine( msg );
			
		}
		
	}
	
	public static void unregisterService( String simpleServiceName ) {
		
		Pair<?, Logger> pair = delegates.remove( simpleServiceName );
		
		// pair is null when the name was never exported. In that case the message still goes to
		// the class logger if that logger allows FINE.
		if( ( null != pair && pair.getSecond().isLoggable( Level.FINE  ) ) || classLogger.isLoggable( Level.FINE ) ) {
			
			String msg = "Unregistered SOAP web service '%s' for '%s'.";
			msg = String.format( msg, 
					simpleServiceName, 
					de.bellero.adept2.base.licensing.LicenceManager.class );
			
			if( null != pair ) {				
				pair.getSecond().fine( msg );
			}
			
			classLogger.fine( msg );
			
		}
		
	}
	
	@Override
	protected LicenceManagerWebService getWebService( String instName ) {
		
		Pair<LicenceManagerWebService, ?> pair = delegates.get( instName );
		
		// An unknown instance name fails the request with a WebServiceException instead of
		// returning null to the caller.
		if( null == pair ) {
			
			String msg = "Could not retrieve SOAP web service for instance '%s' of '%s'. Make sure to export the corresponding service.";
			msg = String.format( msg,
					instName,
					de.bellero.adept2.base.licensing.LicenceManager.class );
			
			if( classLogger.isLoggable( Level.INFO ) ) {
				classLogger.info( msg );				
			}
			
			throw new WebServiceException( msg );		
		}
		
		return pair.getFirst();
		
	}

	@Override
	protected Logger getLogger( String instName ) {
		
		Logger ret = classLogger;
		
		Pair<?, Logger> pair = delegates.get( instName );
		
		// Unlike getWebService, a missing entry is not an error here: the class logger is returned
		// in its place.
		if( null == pair ) {
			
			String msg = "Could not retrieve logger for SOAP web service for instance '%s' of '%s'. Make sure to export the corresponding service properly. Using this class logger instead.";
			msg = String.format( msg, 
					instName, 
					de.bellero.adept2.base.licensing.LicenceManager.class );
			
			if( classLogger.isLoggable( Level.INFO ) ) {
				classLogger.info( msg );				
			}
			
		} else {
			
			ret = pair.getSecond();
			
		}
		
		return ret;
		
	}

	/**
	 * Each operation resolves the web service again from the current request, so one endpoint
	 * object serves all exported instances.
	 */
	@Override
	public Long ping() {
		return getWebService().ping();
	}
	
	@Override
	public ServiceRelease getRelease() {
		return getWebService().getRelease();
	}
	
	@Override
	public ServiceInstanceName getServiceInstanceName() {
		return getWebService().getServiceInstanceName();
	}
	
	@Override
	public List<URI> getUris() {
		return getWebService().getUris();
	}

	@Override
	public LicenceInformation getLicenceInformation( SessionToken session ) throws ParameterException {
		return getWebService().getLicenceInformation( session );
	}
	
}
