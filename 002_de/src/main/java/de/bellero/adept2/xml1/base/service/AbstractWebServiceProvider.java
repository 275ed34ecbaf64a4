/*
 * Dispatches SOAP requests at message level to a service delegate picked from the request URL: the
 * last path segment names the service instance and getDelegate resolves it. invoke validates the
 * request against that instance's schema, answers the four operations common to every service
 * (ping, getRelease, getURIs, getServiceInstanceName) itself in the base service namespace, and
 * hands all others to the subclass's invokeMethod, which writes straight into the SOAP body. The
 * protected helpers build response, return and fault elements for those subclasses. Any failure
 * leaves invoke as a WebServiceException.
 */
package de.bellero.adept2.xml1.base.service;

import de.bellero.adept2.base.communication.webservice.WsCsTools;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.ws.WebServiceTools;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Message mode hands invoke the whole SOAP message rather than only the payload.
 */
@ServiceMode(Service.Mode.MESSAGE)
public abstract class AbstractWebServiceProvider<T extends ADEPT2Service> implements Provider<SOAPMessage>
{
    /**
     * Injected by the JAX-WS container; the URL helpers read the servlet request from it, so they
     * work only while a request is being handled.
     */
    @Resource
    protected WebServiceContext wsContext;

    @Override
    public SOAPMessage invoke(SOAPMessage request)
    {
        // Declared outside the try so the catch block can log with it; it stays null if getLogger
        // itself fails.
        Logger logger = null;

        // Also kept outside the try so the error message can name them; operationName is still
        // null there if the failure happens before the operation is read.
        String delegateName = null;
        String operationName = null;

        try
        {
            logger = getLogger();
            delegateName = getServiceInstanceNameFromRequest();

            T delegate = getDelegate(delegateName);
            // A null delegate means the instance name from the URL is not available; this
            // WebServiceException passes through the catch below unchanged.
            if (delegate == null)
            {
                String msg = String.format("The service '%s' is not available yet.", delegateName);
                throw new WebServiceException(msg);
            }

            // The schema is chosen per service instance, so instances of one type may validate
            // against different schemas.
            WsCsTools.logAndValidate(request, getSchema(delegateName, false), logger, false);

            Node methodNode = null;
            try
            {
                methodNode = XMLHelperTools.getElement(request.getSOAPBody().getFirstChild());
            }
            catch (SOAPException se)
            {
                String msg = "The SOAP request does not contain a SOAP body.";
                throw new WebServiceException(msg, se);
            }
            if (methodNode == null)
            {
                String msg = "The SOAP request does not contain a valid operation name.";
                throw new WebServiceException(msg);
            }
            Element params = XMLHelperTools.getElement(methodNode.getFirstChild());

            SOAPMessage response = null;
            try
            {
                operationName = getOperationName(methodNode);

                // Create message
                MessageFactory msgFactory = MessageFactory.newInstance();
                response = msgFactory.createMessage();
                SOAPBody body = response.getSOAPBody();

                // These four operations are served here for every service type; their return
                // elements use the base service namespace rather than getNamespaceURI().
                if ("ping".equals(operationName))
                {
                    long ping = delegate.ping();
                    Element ret = createReturnElement("http://bellero.de/adept2/xml1/base/service", operationName, body);
                    BasicMarshaller.marshalLong(ping, ret);
                }
                else if ("getRelease".equals(operationName))
                {
                    Pair<String, String> pair = delegate.getRelease();
                    Element ret = createReturnElement("http://bellero.de/adept2/xml1/base/service", operationName, body);
                    BasicMarshaller.marshalStringPair(pair, ret, ret);
                }
                else if ("getURIs".equals(operationName))
                {
                    URI[] uris = delegate.getURIs();
                    Element ret = createReturnElement("http://bellero.de/adept2/xml1/base/service", operationName, body);
                    BasicMarshaller.marshalURIArray(uris, ret, ret);
                }
                else if ("getServiceInstanceName".equals(operationName))
                {
                    Element ret = createReturnElement("http://bellero.de/adept2/xml1/base/service", operationName, body);
                    // ret is both parent and nsRoot, so the serv prefix is declared on the return
                    // element itself, which then holds clusterName (when set), nodeName and
                    // serviceInstanceName.
                    ServMarshaller.marshalServiceInstanceName(delegate.getServiceInstanceName(), ret, ret);
                }
                else
                {
                    // Subclass operations create their own response elements in body, for example
                    // through createReturnElement or logAndCreateFaultElement.
                    invokeMethod(delegate, delegateName, operationName, params, body);
                }

            // An operation that wrote nothing still gets an empty operationNameResponse element in
            // the subclass namespace.
            if (!body.hasChildNodes())
            {
                createEmptyResponse(getNamespaceURI(), operationName, body);
            }
        }
            catch (SOAPException se)
            {
                String msg = "There have been problems creating the SOAP response.";
                throw new WebServiceException(msg, se);
            }

            WsCsTools.logAndValidate(response, getSchema(delegateName, true), logger, true);

            return response;
        }
        catch (Throwable t)
        {
            WebServiceException e = null;
            // WebServiceExceptions are rethrown as they are, without logging here; everything
            // else, including Errors, is logged at SEVERE and wrapped.
            if (!(t instanceof WebServiceException))
            {
                String msg = "An unexpected exception occurred when calling the web service operation '%s' in the service instance '/%s/%s'.";
                msg = String.format(msg, operationName, getServiceTypeName(), delegateName);
                if (logger != null)
                {
                    logger.log(Level.SEVERE, msg, t);
                }
                else
                {
                    // No logger available
                    System.err.println(msg);
                    t.printStackTrace();
                }
                e = new WebServiceException(msg, t);
            }
            else
            {
                e = (WebServiceException) t;
            }
            throw e;
        }
    }

    protected abstract T getDelegate(String delegateName);

    protected abstract String getServiceTypeName();

    protected abstract Logger getLogger();

    protected abstract String getNamespaceURI();

    protected abstract Schema getSchema(String serviceInstanceName, boolean response);

    protected abstract void invokeMethod(T delegate, String delegateName, String operationName, Element params, SOAPBody body);

    protected String getServiceTypeNameFromRequest()
    {
        MessageContext mc = wsContext.getMessageContext();
        HttpServletRequest req = (HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST);
        String path = StringTools.trim(req.getRequestURL().toString());
        String ret = null;
        if (path != null)
        {
            // split drops trailing empty strings, so for ".../ctx/OrderService/instA" and
            // ".../ctx/OrderService/instA/" alike the second-to-last segment is OrderService.
            String[] splits = path.split(Pattern.quote("/"));
            return splits[splits.length - 2];
        }
        return ret;
    }

    protected String getServiceInstanceNameFromRequest()
    {
        MessageContext mc = wsContext.getMessageContext();
        HttpServletRequest req = (HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST);
        String path = StringTools.trim(req.getRequestURL().toString());
        String ret = null;
        if (path != null)
        {
            String[] splits = path.split(Pattern.quote("/"));
            // Same split as above; the last segment, instA in that example, is the service
            // instance name passed to getDelegate.
            ret = splits[splits.length - 1];
        }
        return ret;
    }

    protected String getOperationName(Node operation)
    {
        // Falls back to the node name, which may carry a prefix, when the DOM node has no local
        // name.
        String ret = operation.getLocalName();
        if (ret == null)
        {
            ret = operation.getNodeName();
        }
        return ret;
    }

    // --------- static Helpers ---------

    protected static Schema getSchema(Class<? extends AbstractWebServiceProvider<?>> cls) throws SAXException
    {
        // Unlike the listener variant, this loads types.xsd and lets a SAXException reach the
        // caller.
        String rootXSDName = String.format("%s/%s", WebServiceTools.getWSDLLocation(cls), "types.xsd");

        return WebServiceTools.getSchema(cls, rootXSDName);
    }

    protected Element createReturnElement(String operationName, SOAPBody body)
    {
        // Uses the subclass namespace, for operations handled by invokeMethod.
        return createReturnElement(getNamespaceURI(), operationName, body);
    }

    protected Element createReturnElement(String namespaceURI, String operationName, SOAPBody body)
    {
        try
        {
            // For operationName "deploy" this adds deployResponse to the body and returns its new
            // child return, both in namespaceURI.
            String respName = String.format("%s%s", operationName, "Response");
            QName elementName = new QName(namespaceURI, respName);
            SOAPBodyElement respElement = body.addBodyElement(elementName);

            elementName = new QName(namespaceURI, "return");
            return respElement.addChildElement(elementName);
        }
        catch (SOAPException se)
        {
            String msg = "There have been problems creating the SOAP response/return element.";
            // The cause is logged here and also wrapped in the thrown WebServiceException, which
            // invoke passes on unchanged.
            getLogger().log(Level.INFO, msg, se);
            throw new WebServiceException(msg, se);
        }
    }

    protected Element logAndCreateFaultElement(Throwable throwable, String simpleInstanceName, String namespaceURI, String operationName,
            SOAPBody body)
    {
        // Checked exceptions are treated as regular faults and logged only at INFO, with the path
        // /serviceType/instance.operation.
        String msg = "A checked exception occured in the web service call '/%s/%s.%s'.";
        msg = String.format(msg, getServiceTypeName(), simpleInstanceName, operationName);

        getLogger().log(Level.INFO, msg, throwable);

        return createFaultElement(throwable.getMessage(), throwable, namespaceURI, body);
    }

    /**
     * Variant with a caller-given message, which becomes the fault string in place of
     * throwable.getMessage().
     */
    protected Element logAndCreateFaultElement(String message, Throwable throwable, String simpleInstanceName, String namespaceURI,
            String operationName, SOAPBody body)
    {
        String msg = "A checked exception occured in the web service call '/%s/%s.%s' having the following special message: %s";
        msg = String.format(msg, getServiceTypeName(), simpleInstanceName, operationName, message);

        getLogger().log(Level.INFO, msg, throwable);

        return createFaultElement(message, throwable, namespaceURI, body);
    }

    protected void createEmptyResponse(String namespaceURI, String operationName, SOAPBody body)
    {
        try
        {
            // Adds only operationNameResponse, with no return child, as the result of operations
            // without a return value.
            String respName = String.format("%s%s", operationName, "Response");
            QName elementName = new QName(namespaceURI, respName);
            body.addBodyElement(elementName);
        }
        catch (SOAPException se)
        {
            String msg = "There have been problems creating the empty response/return element.";
            getLogger().log(Level.INFO, msg, se);
            throw new WebServiceException(msg, se);
        }
    }

    // --------- private Helpers ---------

    private Element createFaultElement(String message, Throwable throwable, String namespaceURI, SOAPBody body)
    {
        try
        {
            // Adds a SOAP Fault to the body; the returned detail entry is named after the
            // exception's simple class name, for example ServiceNotKnownException, so callers
            // append the exception's data to it.
            SOAPFault fault = body.addFault();
            if (message != null)
            {
                // When the message is null the simple class name becomes the fault string instead.
                fault.setFaultString(message);
            }
            else
            {
                fault.setFaultString(throwable.getClass().getSimpleName());
            }
            QName elementName = new QName(namespaceURI, throwable.getClass().getSimpleName());

            return fault.addDetail().addDetailEntry(elementName);
        }
        catch (SOAPException se)
        {
            String msg = "There have been problems creating the SOAP fault element.";
            getLogger().log(Level.INFO, msg, se);
            throw new WebServiceException(msg, se);
        }
    }

}
