package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Element;

/**
 * Base class for web service "client stubs" that make remote web service calls easier.
 */
public abstract class AbstractStub implements ADEPT2Service {
  /** Logger for log output. */
  protected final Logger logger;
  /** Namespace URI of the other web service. */
  protected final String namespaceURI;
  /** QName of the other web service. */
  protected final QName serverQname;
  /** Request schema for outgoing requests. */
  protected final Schema reqSchema;
  /** Response schema for incoming responses. */
  protected final Schema respSchema;
  /** Proxy stub for invoking the other web service. */
  protected final Dispatch<SOAPMessage> stub;
  /** Message factory for creating messages. */
  protected final MessageFactory msgFactory;

  /** Specifies the status of the service according to the start time. */
  private final long status;

  /**
   * Creates a new AbstractStub instance.
   * 
   * @param wsURI URI of the other web service
   * @param namespaceURI namespace URI used for all components of the other web service
   * @param name local name of the other web service
   * @param reqSchema schema for requests sent to the other web service
   * @param respSchema schema for responses received from the other web service
   * @throws SOAPException if creating the SOAPMessageFactory fails
   */
  protected AbstractStub(URI wsURI, String namespaceURI, String name, Schema reqSchema, Schema respSchema)
      throws SOAPException {
    logger = LoggerTools.getLogger(this);
    this.namespaceURI = namespaceURI;
    // The service URI doubles as namespace of the service QName, while operations use
    // namespaceURI; both are needed to address the endpoint.
    this.serverQname = new QName(wsURI.toASCIIString(), name);
    this.reqSchema = reqSchema;
    this.respSchema = respSchema;

    // Created once and shared by every request built through this stub.
    msgFactory = MessageFactory.newInstance();

    // The port is added by hand with the SOAP over HTTP binding and the endpoint address, so no
    // WSDL has to be fetched.
    Service service = Service.create(serverQname);
    // create the port and register it with the service
    service.addPort(serverQname, "http://schemas.xmlsoap.org/wsdl/soap/http", wsURI.toString());

    // MESSAGE mode hands over the whole SOAP envelope, so callers build and read complete messages
    // including headers.
    stub = service.createDispatch(serverQname, SOAPMessage.class, Service.Mode.MESSAGE);
    // Recorded after everything else succeeded; ping returns it, so a changed value shows that the
    // stub was recreated.
    status = System.currentTimeMillis();
  }

  /**
   * @param localName local name of the element
   * @return the qname for an element in the namespace of the other web service
   */
  protected QName getQName(String localName) {
    // Uses the namespace given at construction, not the one of the service QName.
    return new QName(namespaceURI, localName);
  }

  /**
   * Creates a SOAPMessage and adds the element for the operation to the SOAP body.
   * 
   * @param operationName localname of the operation
   * @return a pair with the body element for the request and the SOAPMessage
   * @throws SOAPException if creating the message or building the SOAPBodyElement fails
   */
  protected Pair<SOAPBodyElement, SOAPMessage> createRequest(String operationName) throws SOAPException {
    SOAPMessage request = msgFactory.createMessage();
    SOAPBody body = request.getSOAPBody();
    // The operation element is the only child of the body; callers fill it in through the returned
    // pair.
    SOAPBodyElement reqElement = body.addBodyElement(getQName(operationName));
    return new Pair<>(reqElement, request);
  }


  /**
   * Creates a SOAPMessage and adds the element for the operation to the SOAP body.
   * 
   * @param namespaceUri The namespace of the operation.
   * @param operationName localname of the operation
   * @return a pair with the body element for the request and the SOAPMessage
   * @throws SOAPException if creating the message or building the SOAPBodyElement fails
   */
  protected Pair<SOAPBodyElement, SOAPMessage> createRequest(String namespaceUri, String operationName) throws SOAPException {
    SOAPMessage request = msgFactory.createMessage();
    SOAPBody body = request.getSOAPBody();
    // Lets a caller address an operation outside the stub's own namespace.
    QName qName = new QName(namespaceUri, operationName);
    SOAPBodyElement reqElement = body.addBodyElement(qName);
    return new Pair<>(reqElement, request);
  }

  /**
   * Invokes the other web service using the given request message.
   * 
   * @param request request to be sent to the other web service
   * @return response from the other web service
   */
  protected SOAPMessage invoke(SOAPMessage request) {
    // Request and response are logged and checked against their schemas; the last argument tells
    // the helper which direction is being handled.
    WsCsTools.logAndValidate(request, reqSchema, logger, false);
    // Blocks until the response arrives; SOAP faults surface as SOAPFaultException from here.
    SOAPMessage response = stub.invoke(request);
    WsCsTools.logAndValidate(response, respSchema, logger, true);
    return response;
  }

  /**
   * Reads the exception details from the given SOAPFaultException and returns their faultstring and detail node.
   * 
   * @param sfe exception to be examined
   * @return pair consisting of the errormessage and the cause. the fault detail node may be <code>null</code> e.g. if the webservice does not
   *         send detailed cause nodes
   */
  protected Pair<String, Element> getException(SOAPFaultException sfe) {
    String ret1 = null;
    Element ret2 = null;

    SOAPFault fault = sfe.getFault();
    ret1 = fault.getFaultString();
    if (null != fault.getDetail()) {
      // Only the first detail entry is returned and any further entries are dropped.
      Iterator<?> iterator = fault.getDetail().getDetailEntries();
      if (iterator.hasNext()) {
        // The cast assumes the detail entry is a DOM Element.
        ret2 = (Element) iterator.next();
      }
    }

    // Either element may be null: the fault string when the fault has none, the element when no
    // detail entry is present.
    return Pair.pair(ret1, ret2);
  }

  /*****************************************************************************************************************
   * Miscellaneous methods, the default behavior for the ADEPT2Service
   ****************************************************************************************************************/
  /**
   * Returns the time this stub has been created.
   * 
   * @see de.bellero.adept2.base.service.ADEPT2Service#ping()
   */
  @Override
  public long ping() {
    return status;
  }

  @Override
  public SerialisablePair<String, String> getRelease() {
    // The defaults below describe a plain client stub with no release, no exported URIs and no
    // required services.
    return new SerialisablePair<>("<unknown>", "<unknown>");
  }

  @Override
  public SerialisableTriple<String, String, String> getServiceInstanceName() {
    return new SerialisableTriple<>(null, "<unknown>", "<unknown>");
  }

  @Override
  public String[] getStartupRequiredServices() {
    return new String[0];
  }

  @Override
  public String[] getRuntimeRequiredServices() {
    return new String[0];
  }

  @Override
  public URI[] getLocalUris() {
    return new URI[0];
  }

  @Override
  public URI[] getURIs() {
    return new URI[0];
  }

  @Override
  public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {}

  @Override
  public void start() {}

  @Override
  public void preShutdown(boolean emergency) {}

  @Override
  public void shutdown(boolean emergency) {}

}
