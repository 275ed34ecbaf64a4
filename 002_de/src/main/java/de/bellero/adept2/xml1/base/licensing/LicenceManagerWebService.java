package de.bellero.adept2.xml1.base.licensing;

import de.bellero.adept2.base.communication.webservice.WSProviderInitData;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.xml1.base.service.AbstractWebServiceProvider;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.soap.SOAPBody;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * All of the registry state is held in static fields and is shared by every endpoint instance. The
 * HashMap and HashSet fields have no synchronization.
 */
@WebServiceProvider
public class LicenceManagerWebService extends AbstractWebServiceProvider<LicenceManager> {
	/*START_ENDPOINT_DECLARATION*/
    protected static final String ENDPOINT_DECLARATION =
    	"<endpoints xmlns=\"http://java.sun.com/xml/ns/jax-ws/ri/runtime\" version=\"2.0\">" +
		"<endpoint " +
			"name=\"LicenceManager/%1$s\" " +
			"implementation=\"de.bellero.adept2.xml1.base.licensing.LicenceManagerWebService\" " +
			"wsdl=\"WEB-INF/wsdl/base/licensing/Service.wsdl\" " +
			"service=\"{http://bellero.de/adept2/xml1/base/licensing}LicenceManager\" " +
			"port=\"{http://bellero.de/adept2/xml1/base/licensing}LicenceManagerSOAPPort\" " +
			"url-pattern=\"%%s\" " +
		"/></endpoints>";
	/*END_ENDPOINT_DECLARATION*/
    
	/** The {@link Logger} used by this interface. */
    protected static final Logger logger = LoggerTools.getLogger(LicenceManagerWebService.class);
	
    /** The mapping of exported instance names to their instances. */
	static final Map<String, LicenceManager> delegates = new HashMap<String, LicenceManager>();
    
    /** The names of services which have enabled validating requests */
    static final Set<String> valReqServices = new HashSet<String>();
    
    /** The names of services which have enabled validating responses */
    static final Set<String> valRespServices = new HashSet<String>();
    
    /** The XSD schema for validating service instances' requests and responses. */
    static volatile Schema schema = null;

    /** The {@link SessionFactory} to use for the unmarshalling of session tokens. */
	static SessionFactory sf;

    /** 
     * Initialises this {@link LicenceManagerWebService} by extracting the {@link SessionFactory} from
     * the given {@link WSProviderInitData} 
     */
    /*START_INIT*/
    public static void init(WSProviderInitData initData) {
    	// The SessionFactory must be set before any request arrives, because invokeMethod passes
    	// sf to the token unmarshaller.
    	sf = initData.get();
    }
    /*END_INIT*/
    
    /**
     * Prepares the export of a service instance.
     * Returns the JAX-WS endpoint declaration for publishing this web service.
     * 
     * @param simpleServiceName
     * 		This web service provider/endpoint's name for use in the URL. Must already be checked for conformity -- passing in invalid names leads to undefined behaviour in other places.
     * 
     * @return XML declaration of the JAX-WS endpoint that publishes this service.
     */
    /*START_PREPARE_EXPORT*/
    public static String prepareExport(String simpleServiceName) {
    	// %1$s fills in the endpoint name. %%s becomes a literal %s, which is left for the URL
    	// pattern to be filled in later, for example "LicenceManager/foo" followed by
    	// url-pattern="%s".
    	return String.format(ENDPOINT_DECLARATION, simpleServiceName);
    }
    /*END_PREPARE_EXPORT*/
    
    /**
     * Exports a {@link LicenceManager} service instance. The {@code simpleServiceName} will become part of the service's URL.
     * 
     * @param simpleServiceName
     * 		The instance name to export. Must already be checked for conformity -- passing in
     * 		invalid names leads to unspecified behaviour in other places.
     * 
     * @param delegate
     * 		The service instance for which the exported services handle their requests.
     * 
     * @param validateRequests whether to validate requests to this service instance against the XML schema or not.
     * 
     * @param validateResponses whether to validate responses of this service instance against the XML schema or not.
     * 
     * @throws AbortServiceException if the schema is required but cannot be loaded
     */ 
    /*START_EXPORT_SERVICE*/
    public static void exportService(String simpleServiceName, LicenceManager delegate, boolean validateRequests, boolean validateResponses) throws AbortServiceException {
		// Registering under an existing name replaces the earlier delegate.
		delegates.put(simpleServiceName, delegate);
		if(!validateRequests && !validateResponses) {
	    	// The schema is shared, so it stays loaded for other instances. Only this instance's
	    	// validation flags are dropped.
	    	valReqServices.remove(simpleServiceName);
	    	valRespServices.remove(simpleServiceName);
		}
		else {
			// ensure that the schemas have been read
			if(schema == null) {
				try {
					Class<LicenceManagerWebService> cls = LicenceManagerWebService.class;
					// The schema is loaded lazily, once, and only when some validation is
					// requested.
					schema = getSchema(cls);
				}
				catch(SAXException saxe) {
					String msg = "Could not load the schema for exporting the licence manager '%s' as web service. Aborting.";
					throw new AbortServiceException(String.format(msg, simpleServiceName), saxe);
				}
			}
			// now link the service instance to the set of validating instances
			if(validateRequests)
				valReqServices.add(simpleServiceName);
			// The name is not removed from the other set here, so an earlier flag stays in place
			// until the instance is re-exported without validation or unregisterService is called.
			if(validateResponses)
				valRespServices.add(simpleServiceName);
		}
    }
    /*END_EXPORT_SERVICE*/

    /**
     * Unregisters a web service instance.
     * 
     * @param simpleServiceName
     * 		The instance name to unregister.
     */
    /*START_UNREGISTER_SERVICE*/
    public static void unregisterService(String simpleServiceName) {
		// Unregistering an unknown name does nothing.
		delegates.remove(simpleServiceName);
		valReqServices.remove(simpleServiceName);
		valRespServices.remove(simpleServiceName);
    }
    /*END_UNREGISTER_SERVICE*/

    /**
     * Shuts down this web service. There is no state to clean up.
     */
    /*START_SHUTDOWN*/
	public static void shutdown() {
		// nothing to do here
	}
    /*END_SHUTDOWN*/

	/*START_GET_DELEGATE*/
	@Override
	protected LicenceManager getDelegate(String simpleServiceName) {
		return delegates.get(simpleServiceName);
	}
	/*END_GET_DELEGATE*/

	/*START_GET_SERVICE_TYPE_NAME*/
	@Override
	protected String getServiceTypeName() {
		return "LicenceManager";
	}
	/*END_GET_SERVICE_TYPE_NAME*/
	
	/*START_GET_LOGGER*/
	@Override
	protected Logger getLogger() {
		return logger;
	}
	/*END_GET_LOGGER*/
    
	/*START_GET_NAMESPACE_URI*/
	@Override
	protected String getNamespaceURI() {
		return "http://bellero.de/adept2/xml1/base/licensing";
	}
	/*END_GET_NAMESPACE_URI*/
	
	/*START_GET_SCHEMA*/
	@Override
	protected Schema getSchema(String simpleServiceName, boolean response) {
		// A schema is returned only if this instance requested validation in that direction.
		Schema ret = null;
		if(response && valRespServices.contains(simpleServiceName)
		|| !response && valReqServices.contains(simpleServiceName)) {
			ret = schema;
		}
		return ret;
	}
	/*END_GET_SCHEMA*/

	/*START_INVOKE_METHOD*/
	@Override
	protected void invokeMethod(LicenceManager delegate, String instanceName, String operationName, Element firstParam, SOAPBody respBody) {
		Element params = firstParam;
		if("getLicenceInformation".equals(operationName)) {
			try {
				// A ClassNotFoundException raised while reading the token is wrapped as an
				// IOException, so the client always receives a basic fault.
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				LicenceInformation licence = delegate.getLicenceInformation(session);
				Element ret = createReturnElement(operationName, respBody);
				// The result element serves as both the parent and the namespace root of the
				// licence.
				LICMarshaller.marshalLicenceInformation(licence, ret, ret, getLogger());
			}
			catch(IOException ioe) {
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch(ClassNotFoundException cnfe) {
				// Only the message is carried over and the cause is dropped.
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else {
			String msg = "The operation '%s' is not valid for the LicenceManager web service.";
			// Unknown operations are not turned into a SOAP fault here; the exception propagates
			// to the framework.
			throw new WebServiceException(String.format(msg, operationName));
		}
	}
	/*END_INVOKE_METHOD*/

}
