package de.bellero.adept2.xml1.core.processimagerenderer;

import de.bellero.adept2.base.communication.webservice.WSProviderInitData;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.service.AbstractWebServiceProvider;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.graphical.GRPMarshaller;
import de.bellero.adept2.xml1.model.graphical.GRPUnmarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.soap.SOAPBody;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Implementation of a JAX-WS webservice provider that enables ADEPT2 to export all process image renderer services as
 * separate web services. For this, the class generates for each process image renderer service instance an user
 * interface where each operation is mapped separately.
 */
@WebServiceProvider
public class ProcessImageRendererWebService
    extends AbstractWebServiceProvider<ProcessImageRenderer> {
  // <editor-fold defaultstate="collapsed" desc="attributes">
  /**
   * This constant serves to create the endpoint declaration file for the JAX-WS implementation. The first placeholder
   * has to be filled with the name of the associated ProcessImageRenderer service and the second one with the complete
   * URL of the web service instance.
   */
  protected static final String ENDPOINT_DECLARATION = "<endpoints xmlns=\"http://java.sun.com/xml/ns/jax-ws/ri/runtime\" version=\"2.0\">"
      + "<endpoint name=\"ProcessImageRenderer/%1$s\" implementation=\"de.bellero.adept2.xml1.core.processimagerenderer.ProcessImageRendererWebService\" wsdl=\"WEB-INF/wsdl/core/processimagerenderer/Service.wsdl\" service=\"{http://bellero.de/adept2/xml1/core/processimagerenderer}ProcessImageRenderer\" port=\"{http://bellero.de/adept2/xml1/core/processimagerenderer}ProcessImageRendererSOAPPort\" url-pattern=\"%%s\" />"
      + "</endpoints>";
  /**
   * logger for this class
   */
  protected static final Logger logger = LoggerTools.getLogger(ProcessImageRendererWebService.class);
  /**
   * Process image renderers exported by this class
   */
  static final Map<String, ProcessImageRenderer> delegates = new HashMap<>();
  /**
   * Contains the simple names of all process image renderer services of which request messages shall be validated
   * against the schema.
   */
  static final Set<String> valReqServices = new HashSet<>();
  /**
   * Contains the simple names of all process image renderer services of which response messages shall be validated
   * against the schema.
   */
  static final Set<String> valRespServices = new HashSet<>();
  /**
   * If at least one service that shall validate its request and/or response messages against the connector schema has
   * already been registered for export, this field points to an instance of {@link Schema}. Otherwise, it is null.
   */
  static volatile Schema schema;
  /**
   * Session factory that is used by all exported instances of process image renderers in order to internally create
   * session tokens from the bytes received via SOAP
   */
  static SessionFactory sf;
  /**
   * Used for creating graphical model objects.
   */
  static GraphicalModelFactory gmf;
  /**
   * Used for creating process model objects.
   */
  static ProcessModelFactory pmf;
  /**
   * Registry of the ADEPT2 runtime environment (used to obtain the graphical and process model factories).
   */
  static Registry registry;
  /**
   * Contains all URIs under which the exported process image renderer instances shall listen for incoming service
   * requests.
   */
  static URI[] uris;

  // </editor-fold>

  /**
   * This method is called by the initialization routine of the ADEPT2 runtime environment which wants to export process
   * image renderers. The parameter provides access to all relevant initialization data, from the provided instance of
   * {@link WSProviderInitData} by calling its method {@link WSProviderInitData#get()} an instance of the class
   * {@link SessionFactory} can be retrieved via which session tokens can be created internally after receiving SOAP
   * requests.
   * 
   * @param initData contains all relevant data needed for initialize a process image renderer as web service
   * @throws ServiceNotKnownException if one of the services required for (un)marshalling XML data (typically the
   *           graphical or process model factory) was not known
   */
  public static void init(WSProviderInitData initData)
      throws ServiceNotKnownException {
    // Must run before any exportService or request handling, since every operation unmarshals its
    // session token through sf and its options or models through gmf and pmf.
    sf = initData.get();
    registry = initData.getRegistry();
    uris = initData.getServiceURIs();

    // initialize the graphical and process model factories
    gmf = registry.getModelFactory("GraphicalModelFactory",
        GraphicalModelFactory.class);
    // If either factory is not registered, ServiceNotKnownException propagates and the fields set
    // before this point stay assigned.
    pmf = registry.getModelFactory("ProcessModelFactory",
        ProcessModelFactory.class);
  }

  // just returns the endpoint declaration for this service
  public static String prepareExport(String simpleServiceName) {
    // The %%s in the template survives this format as a literal %s, so the returned declaration
    // still has the URL placeholder for a second String.format. For example, "Default" yields name
    // "ProcessImageRenderer/Default" and url-pattern "%s".
    return String.format(ENDPOINT_DECLARATION, simpleServiceName);
  }

  /**
   * This method is called by the initialization routine of the ADEPT2 runtime environment which wants to export an
   * instance of a process image renderer service as web service. Having received this method call, the passed instance
   * of {@link ProcessImageRenderer} can be made accessible via web service. The JAX-WS implementation is able to
   * determine the correct processImageRenderer dynamically. The routine of the ADEPT2 runtime service that calls this
   * method is responsible for modifying the modification schema in case validation of requests and/or responses to/from
   * the new service shall take place (according to the configuration).
   * 
   * @param simpleServiceName provides the ADEPT2-internal name of the process image renderer service to be exported &
   *          must not be null
   * @param delegate contains that instance of the process image renderer that shall be accessible as web service & must
   *          not be null
   * @param validateRequests if true, whenever SOAP requests for the process image renderer are received, these requests
   *          will be validated against the applicable ADEPT2 connector schema; a value of false means that no
   *          validation takes place
   * @param validateResponses if true, whenever SOAP responses from the process image renderer shall be sent, these
   *          responses will be validated against the applicable ADEPT2 connector schema; a value of false means that no
   *          validation takes place
   * @throws AbortServiceException if the applicable schema cannot be loaded
   */
  public static void exportService(String simpleServiceName,
      ProcessImageRenderer delegate, boolean validateRequests,
      boolean validateResponses)
      throws AbortServiceException {
    // A second export under the same name replaces the earlier delegate. The validation set
    // entries for that name from an earlier export are only removed when exporting without validation.
    delegates.put(simpleServiceName, delegate);

    // deal with the schema
    if (validateRequests || validateResponses) {
      // The schema is loaded once and then shared by every exported service that validates, so
      // later exports reuse it instead of loading it again.
      if (schema == null)
        try {
          schema = getSchema(ProcessImageRendererWebService.class);
        } catch (SAXException saxe) {
          String msg = "Could not load the schema for exporting the "
              + "process imager renderer '%s' as web service."
              + " Aborting.";
          // The delegate has already been put in the map at this point, so it stays registered
          // even though the export is aborted.
          throw new AbortServiceException(String.format(msg, simpleServiceName), saxe);
        }
      // The service name is recorded separately for requests and responses, and getSchema consults
      // exactly these two sets.
      if (validateRequests)
        valReqServices.add(simpleServiceName);
      if (validateResponses)
        valRespServices.add(simpleServiceName);
    } else {
      valReqServices.remove(simpleServiceName);
      valRespServices.remove(simpleServiceName);
    }
  }

  /**
   * This method is called by the ADEPT2 runtime environment if a previously exported process image renderer gets
   * unregistered. The routine of the ADEPT2 runtime service that calls this method is responsible for modifying the
   * modification schema in case validation has been activated previously (and now needs to be deactivated because the
   * renderer should be unregistered).
   * 
   * @param simpleServiceName the service name of the process image renderer that shall be unregistered
   */
  public static void unregisterService(String simpleServiceName) {
    // Removing a name that is absent is harmless. The shared schema stays loaded even when no
    // validating service remains.
    delegates.remove(simpleServiceName);
    valReqServices.remove(simpleServiceName);
    valRespServices.remove(simpleServiceName);
  }

  public static void shutdown() {
    // there is no specific shutdown behavior necessary
  }

  /**
   * Returns null for a name that was never exported or has already been unregistered.
   */
  @Override
  protected ProcessImageRenderer getDelegate(String simpleServiceName) {
    return delegates.get(simpleServiceName);
  }

  /**
   * Provides a Logger for debugging/information purposes
   * 
   * @return logger for this class
   */
  @Override
  protected Logger getLogger() {
    return logger;
  }

  /**
   * Provides the name that shall be part of error messages
   * 
   * @return the name under which services of this type are visible from outside the ADEPT2 runtime environment
   */
  @Override
  protected String getServiceTypeName() {
    // This must match the "ProcessImageRenderer/" prefix of the endpoint name in
    // ENDPOINT_DECLARATION.
    return "ProcessImageRenderer";
  }

  /**
   * Provides the namespace URI to which qualified WS-input elements shall belong. This method must provide the same
   * namespace that is used in the schema under which the web service has been registered at the WS container (its XML
   * validation would throw an exception otherwise).
   * 
   * @return the applicable namespace
   */
  @Override
  protected String getNamespaceURI() {
    // This must equal the namespace of the service and port in ENDPOINT_DECLARATION, or the
    // container's validation rejects the input elements.
    return "http://bellero.de/adept2/xml1/core/processimagerenderer";
  }

  /**
   * Depending on the parameters, this method provides access to the schema against which incoming and/or outgoing WS
   * messages shall be validated. In case this functionality should be turned off, the method implementation must return
   * null.
   * 
   * @param simpleServiceName tells for which web service a schema shall be returned & must not be null
   * @param response defines whether the schema is needed for validating response (if true) or request (if false)
   *          messages
   * @return the schema against which messages shall be validated or null in case no validation shall be done
   */
  @Override
  protected Schema getSchema(String simpleServiceName, boolean response) {
    // Null means no validation. This holds when the name is in neither set for the requested
    // direction, and also when the shared schema has not been loaded.
    Schema ret = null;
    if ((response && valRespServices.contains(simpleServiceName))
        || (!response && valReqServices.contains(simpleServiceName)))
      ret = schema;
    return ret;
  }

  /**
   * This method is called when a SOAP based service request is received via the web service. The method then is
   * responsible for calling the right method on the delegate object, turning exceptions into SOAP faults and returning
   * the result appropriately.
   * 
   * @param delegate contains the delegate for performing the request & is not null
   * @param instanceName specifies for which service instance the call was made
   * @param operationName stores the requested service operation
   * @param firstParam contains the first XML element containing data for the server operation. Further parameters can
   *          be accessed by calling the methods of {@link XMLHelperTools}
   * @param respBody points to the SOAP object that shall be filled with the result from the operation invokation
   */
  @Override
  protected void invokeMethod(ProcessImageRenderer delegate, String instanceName,
      String operationName, Element firstParam, SOAPBody respBody) {
    // store the first passed XML parameter -> the further parameters will
    // be retrieved from this one
    Element params = firstParam;

    // All four operations read the same positional layout: a session token, then a template or
    // instance identifier or model, then optional render options. The order of the nextElement
    // calls has to match that element order.
    if ("getTemplate".equals(operationName)) {
      try {
        // the first parameter is a byte[] representing a session token
        SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf,
            params);
        // the second element is the UUID of the template to be returned
        params = XMLHelperTools.nextElement(params);
        UUID templateID = BasicUnmarshaller.unmarshalUUID(params);
        // the third element is the rendering data (optional)
        params = XMLHelperTools.nextElement(params);
        RenderOptions options = null;
        // Render options are optional, so the third element is checked by its tag name. When it is
        // absent or has another name, options stay null and are passed to the renderer as null.
        if (XMLHelperTools.hasTagName(params, new String[] { "renderOptions" }))
          options = GRPUnmarshaller.unmarshalRenderOptions(gmf, params);

        // delegate to the process image renderer
        ProcessImageData pid = delegate.getTemplate(session, templateID,
            options);

        // marshal the result
        Element ret = createReturnElement(operationName, respBody);
        // The same element is passed as both the parent and the target, so the image data is
        // written directly into the return element.
        GRPMarshaller.marshalProcessImageData(pid, ret, ret);
      } catch (ClassNotFoundException cnfe) {
        // ClassNotFoundException is wrapped as an IOException so that the fault uses the same
        // basic exception format in the basic namespace. Only the message carries over, not the
        // cause.
        IOException ioe = new IOException(cnfe.getMessage());
        Element ret = logAndCreateFaultElement(ioe, instanceName,
            "http://bellero.de/adept2/xml1/basic", operationName, respBody);
        BasicMarshaller.marshalBasicException(ioe, ret, ret);
      } catch (IOException e) {
        // marshal & wrap the exception
        Element ret = logAndCreateFaultElement(e, instanceName,
            "http://bellero.de/adept2/xml1/basic", operationName, respBody);
        BasicMarshaller.marshalBasicException(e, ret, ret);
      }
    } else if ("getInstance".equals(operationName)) {
      try {
        // the first parameter is a byte[] representing a session token
        SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf,
            params);
        // the second element is the UUID of the instance to be returned
        params = XMLHelperTools.nextElement(params);
        UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);
        // the third element is the rendering data (optional)
        params = XMLHelperTools.nextElement(params);
        RenderOptions options = null;
        if (XMLHelperTools.hasTagName(params, new String[] { "renderOptions" }))
          options = GRPUnmarshaller.unmarshalRenderOptions(gmf, params);

        // delegate to the process image renderer
        ProcessImageData pid = delegate.getInstance(session, instanceID,
            options);

        // marshal the result
        Element ret = createReturnElement(operationName, respBody);
        GRPMarshaller.marshalProcessImageData(pid, ret, ret);
      } catch (ClassNotFoundException cnfe) {
        IOException ioe = new IOException(cnfe.getMessage());
        Element ret = logAndCreateFaultElement(ioe, instanceName,
            "http://bellero.de/adept2/xml1/basic", operationName, respBody);
        BasicMarshaller.marshalBasicException(ioe, ret, ret);
      } catch (IOException e) {
        // marshal & wrap the exception
        Element ret = logAndCreateFaultElement(e, instanceName,
            "http://bellero.de/adept2/xml1/basic", operationName, respBody);
        BasicMarshaller.marshalBasicException(e, ret, ret);
      }
    } else if ("renderTemplate".equals(operationName)) {
      try {
        // the first parameter is a byte[] representing a session token
        SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf,
            params);
        // the second element is the template to be rendered
        params = XMLHelperTools.nextElement(params);
        Template template = PMUnmarshaller.unmarshalTemplate(pmf, params);
        // the third element is the rendering data (optional)
        params = XMLHelperTools.nextElement(params);
        RenderOptions options = null;
        if (XMLHelperTools.hasTagName(params, new String[] { "renderOptions" }))
          options = GRPUnmarshaller.unmarshalRenderOptions(gmf, params);

        // delegate to the process image renderer
        ProcessImageData pid = delegate.renderTemplate(session, template,
            options);

        // marshal the result
        Element ret = createReturnElement(operationName, respBody);
        GRPMarshaller.marshalProcessImageData(pid, ret, ret);
      } catch (ClassNotFoundException cnfe) {
        IOException ioe = new IOException(cnfe.getMessage());
        Element ret = logAndCreateFaultElement(ioe, instanceName,
            "http://bellero.de/adept2/xml1/basic", operationName, respBody);
        BasicMarshaller.marshalBasicException(ioe, ret, ret);
      } catch (IOException e) {
        // marshal & wrap the exception
        Element ret = logAndCreateFaultElement(e, instanceName,
            "http://bellero.de/adept2/xml1/basic", operationName, respBody);
        BasicMarshaller.marshalBasicException(e, ret, ret);
      }
    } else if ("renderInstance".equals(operationName)) {
      try {
        // the first parameter is a byte[] representing a session token
        SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf,
            params);
        // the second element is the instance to be rendered
        params = XMLHelperTools.nextElement(params);
        // The third argument is passed as null here.
        Instance instance = PMUnmarshaller.unmarshalInstance(pmf, params, null);
        // the third element is the rendering data (optional)
        params = XMLHelperTools.nextElement(params);
        RenderOptions options = null;
        if (XMLHelperTools.hasTagName(params, new String[] { "renderOptions" }))
          options = GRPUnmarshaller.unmarshalRenderOptions(gmf, params);

        // delegate to the process image renderer
        ProcessImageData pid = delegate.renderInstance(session, instance,
            options);

        // marshal the result
        Element ret = createReturnElement(operationName, respBody);
        GRPMarshaller.marshalProcessImageData(pid, ret, ret);
      } catch (ClassNotFoundException cnfe) {
        IOException ioe = new IOException(cnfe.getMessage());
        Element ret = logAndCreateFaultElement(ioe, instanceName,
            "http://bellero.de/adept2/xml1/basic", operationName, respBody);
        BasicMarshaller.marshalBasicException(ioe, ret, ret);
      } catch (IOException e) {
        // marshal & wrap the exception
        Element ret = logAndCreateFaultElement(e, instanceName,
            "http://bellero.de/adept2/xml1/basic", operationName, respBody);
        BasicMarshaller.marshalBasicException(e, ret, ret);
      }
    } else {
      // An unknown operation becomes a WebServiceException instead of a marshalled basic fault
      // element.
      String msg = "The operation '%s' is not valid for the ProcessImageRenderer web service.";
      throw new WebServiceException(String.format(msg, operationName));
    }
  }
}
