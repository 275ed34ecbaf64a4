/*
 * Serves a SOAP listener endpoint at message level: invoke validates the request, takes the first
 * element of the SOAP body as the operation, and answers with an operationResponse element holding
 * a return element in the subclass namespace. Subclasses supply the logger, namespace, schemas and
 * invokeMethod, which writes its result into the return element. An empty return element is
 * removed before the response is validated and returned. The static getSchema helper loads
 * listenerTypes.xsd beside the class's WSDL location.
 */
package de.bellero.adept2.xml1.base.service;

import de.bellero.adept2.base.communication.webservice.WsCsTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.util.ws.WebServiceTools;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class provides an abstract web service provider for listener
 * services.
 * 
 */
@ServiceMode(Service.Mode.MESSAGE)
public abstract class AbstractDummyListenerProvider implements Provider<SOAPMessage>
{
    /**
     * Shared by all subclasses; used by the static getSchema helper, which has no instance and so
     * cannot call getLogger.
     */
    protected final static Logger logger = LoggerTools.getLogger(AbstractDummyListenerProvider.class);

    /*
     * (non-Javadoc)
     * 
     * @see javax.xml.ws.Provider#invoke(java.lang.Object)
     */
    @Override
    public SOAPMessage invoke(SOAPMessage request)
    {
        // Request validation uses getSchema(false) and response validation getSchema(true), so
        // subclasses may hand out a different schema per direction.
        WsCsTools.logAndValidate(request, getSchema(false), getLogger(), false);

        Node methodNode = null;
        try
        {
            // Non-element nodes such as whitespace text before the operation element are skipped,
            // so the first element child becomes the method node.
            methodNode = request.getSOAPBody().getFirstChild();
            while (methodNode != null && methodNode.getNodeType() != Node.ELEMENT_NODE)
            {
                methodNode = methodNode.getNextSibling();
            }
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
        // The operation's parameters reach invokeMethod as the first child element of the
        // operation element.
        Element params = XMLHelperTools.getElement(methodNode.getFirstChild());

        SOAPMessage response = null;
        try
        {
            // For a request body element echo the response is echoResponse containing return, both
            // in getNamespaceURI() rather than the request's namespace.
            String methodName = getMethodName(methodNode);

            // Create message
            MessageFactory msgFactory = MessageFactory.newInstance();
            response = msgFactory.createMessage();
            SOAPBody body = response.getSOAPBody();

            /*
             * create RESPONSE and its body (e.g. createRespElement)
             */
            QName respBodyName = getResponseQName(methodName);
            SOAPBodyElement respElement = body.addBodyElement(respBodyName);

            Element returnElement = respElement.addChildElement(getReturnQName(methodName));

            invokeMethod(methodName, params, returnElement);

            // An operation with no result leaves return empty; removing it leaves a bare
            // methodNameResponse element.
            if (!returnElement.hasChildNodes())
            {
                respElement.removeChild(returnElement);
            }
        }
        catch (SOAPException se)
        {
            String msg = "There have been problems creating the SOAP response.";
            throw new WebServiceException(msg, se);
        }

        WsCsTools.logAndValidate(response, getSchema(true), getLogger(), true);

        return response;
    }

    protected abstract Logger getLogger();

    protected abstract String getNamespaceURI();

    protected abstract Schema getSchema(boolean response);

    protected abstract void invokeMethod(String methodName, Element params, Element returnElement);

    protected String getMethodName(Node method)
    {
        // getLocalName is null for nodes created without namespace awareness; the node name, which
        // may carry a prefix, is used instead.
        String ret = method.getLocalName();
        if (ret == null)
        {
            ret = method.getNodeName();
        }
        return ret;
    }

    protected QName getResponseQName(String methodName)
    {
        return getQName(String.format("%s%s", methodName, "Response"));
    }

    protected QName getReturnQName(String methodName)
    {
        // The method name is not used here; every return element has the local name return.
        return getQName("return");
    }

    protected QName getQName(String localName)
    {
        return new QName(getNamespaceURI(), localName);
    }

    // --------- static Helpers ---------

    protected static Schema getSchema(Class<?> cls)
    {
        Schema ret = null;

        try
        {
            // Example: a WSDL location of "wsdl/Listener" gives "wsdl/Listener/listenerTypes.xsd".
            String rootXSDName = String.format("%s/%s", WebServiceTools.getWSDLLocation(cls), "listenerTypes.xsd");

            ret = WebServiceTools.getSchema(cls, rootXSDName);
        }
        catch (SAXException se)
        {
            // A schema that fails to load yields null instead of an exception, so subclass
            // getSchema methods may return null.
            String msg = "Could not load the schema for class '%1$s'. Returning no schema";
            logger.log(Level.WARNING, String.format(msg, cls.getName()), se);
        }
        return ret;
    }

}
