/*
 * Forwards execution messages and execution termination to a remote listener over SOAP, serving as
 * both the listener and its notification object. dispatch builds a request with the message,
 * invokes it and turns the first element inside the response operation element into a
 * ReplyMessage, or null when there is none. executionTerminated sends only the session ID and
 * ignores the response. A single schema is loaded lazily under a class lock and shared by all
 * instances for the validation directions the constructor flags enable.
 */
package de.bellero.adept2.xml1.core.runtimeservice;

import de.bellero.adept2.base.communication.webservice.AbstractStub;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageListener;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.runtimeenvironment.messages.execution.MsgExMarshaller;
import de.bellero.adept2.xml1.model.runtimeenvironment.messages.execution.MsgExUnmarshaller;
import de.bellero.adept2.xml1.util.ws.WebServiceTools;

import java.net.URI;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ExecutionMessageListenerWSStub extends AbstractStub implements ExecutionMessageListener,
        ExecutionMessageNotification {

    /**
     * Shared by every instance and by both validation directions; it is loaded only when a stub is
     * built with a validation flag set.
     */
    static volatile Schema schema;

    public ExecutionMessageListenerWSStub(URI wsURI, boolean validateReqs, boolean validateResps) throws SOAPException,
            SAXException {
        // A false flag passes null so that direction is not validated; both flags true reuse the
        // one cached schema.
        super(wsURI, "http://bellero.de/adept2/xml1/core/runtimeservice", "ExecutionMessageListener",
                validateReqs ? getSchema() : null, validateResps ? getSchema() : null);
    }

    /*
     * @see
     * de.bellero.adept2.core.runtimeservice.ExecutionMessageListener#getExecutionMessageNotification
     * ()
     */
    @Override
    public ExecutionMessageNotification getExecutionMessageNotification() {
        // The stub is its own notification object, so the listener's notifications are sent
        // straight as SOAP calls.
        return this;
    }

    /*
     * @see
     * de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification
     * #dispatch(de.bellero.adept2.model.runtimeenvironment.messages.execution.
     * ExecutionMessage)
     */
    @Override
    public ReplyMessage<?> dispatch(ExecutionMessage message) {
        ReplyMessage<?> ret = null;
        // Declared outside the try because it is needed after the build step for invoke.
        Pair<SOAPBodyElement, SOAPMessage> request;
        try {
            request = createRequest("dispatch");
            SOAPBodyElement op = request.getFirst();

            Element child = op.addChildElement(getQName("message"));
            MsgExMarshaller.marshalExecutionMessage(message, child, op);
        } catch (SOAPException se) {
            String msg = "There has been a problem creating the SOAP request for dispatching the execution message with ID '%d' of execution session '%s'.";
            msg = String.format(msg, message.getMessageID(), message.getSessionID());
            // Only request-building failures are caught here; they become unchecked and name the
            // message ID and session.
            throw new WebServiceException(msg, se);
        }

        // Called outside both try blocks, so failures raised by invoke propagate as they are and
        // do not get this method's messages.
        SOAPMessage response = invoke(request.getSecond());

        try {
            // The reply sits two levels below the SOAP body: the body's first child is the
            // operation response element, and that element's first child holds the reply; if the
            // helper yields null, the method returns null, which is what an empty result from the
            // dummy service produces.
            Element returnNode = XMLHelperTools.getElement(response.getSOAPBody().getFirstChild().getFirstChild());
            if (returnNode != null) {
                ret = MsgExUnmarshaller.unmarshalReplyMessage(returnNode);
            }
            return ret;
        } catch (SOAPException se) {
            String msg = "There has been a problem retrieving the SOAP body containing the reply message for the execution message with ID '%d' of execution session '%s'.";
            msg = String.format(msg, message.getMessageID(), message.getSessionID());
            // Only SOAPException from reading the response body is caught; the message ties it to
            // the dispatched message's ID and session.
            throw new WebServiceException(msg, se);
        }
    }

    /*
     * @see
     * de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification
     * #executionTerminated(java.lang.String)
     */
    @Override
    public void executionTerminated(String sessionId) {
        // Sends the session ID as the only child; a null ID yields an empty element under DOM
        // rules, and any response content is ignored.
        try {
            Pair<SOAPBodyElement, SOAPMessage> request = createRequest("executionTerminated");
            SOAPBodyElement op = request.getFirst();

            Element child = op.addChildElement(getQName("sessionID"));
            child.setTextContent(sessionId);

            invoke(request.getSecond());
        } catch (SOAPException se) {
            String msg = "There has been a problem creating the SOAP request for notifying the termination of execution with session ID: '%s'.";
            msg = String.format(msg, sessionId);
            throw new WebServiceException(msg, se);
        }
    }

    /**
     * @return the singleton listener schema, created on first use
     * @throws SAXException
     */
    private static Schema getSchema() throws SAXException {
        // The class lock keeps concurrent construction from loading the schema twice; the volatile
        // field means the value written inside the lock is seen by readers after it.
        synchronized (ExecutionMessageListenerWSStub.class) {
            if (schema == null) {
                schema = WebServiceTools.getListenerSchema(ExecutionMessageListenerWSStub.class);
            }
        }
        return schema;
    }
}
