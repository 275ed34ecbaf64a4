/*
 * Sends activity state changes to a remote listener as SOAP requests, acting both as the listener
 * and as its own notification object. Each notification method asks the inherited stub support for
 * a request for one operation, appends the parameters as child elements of the operation element
 * in a fixed order, and hands the whole message to invoke. A single schema, loaded lazily under a
 * class lock, is shared by all instances and used for request and/or response validation according
 * to the constructor flags. Failures while building a request are rethrown as unchecked
 * WebServiceException carrying the activity and session ID.
 */
package de.bellero.adept2.xml1.core.runtimemanager;

import de.bellero.adept2.base.communication.webservice.AbstractStub;
import de.bellero.adept2.core.runtimemanager.ActivityStateListener;
import de.bellero.adept2.core.runtimemanager.ActivityStateNotification;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.xml1.model.processmodel.PMMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.ws.WebServiceTools;

import java.net.URI;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ActivityStateListenerWSStub extends AbstractStub implements ActivityStateListener, ActivityStateNotification {

    /**
     * Shared by every stub instance and by both validation directions; it stays null until
     * getSchema first runs, which happens only when some stub is built with at least one
     * validation flag set.
     */
    static Schema schema;

    public ActivityStateListenerWSStub(URI wsURI, boolean validateReqs, boolean validateResps) throws SOAPException,
            SAXException {
        // A false flag passes null for that direction, so no schema is loaded; with both flags
        // true getSchema is called twice but loads only once, and both directions get the same
        // schema object.
        super(wsURI, "http://bellero.de/adept2/xml1/core/runtimemanager", "ActivityStateListener",
                validateReqs ? getSchema() : null, validateResps ? getSchema() : null);
    }

    /*
     * @see de.bellero.adept2.core.runtimemanager.ActivityStateListener#
     * getActivityStateNotification()
     */
    @Override
    public ActivityStateNotification getActivityStateNotification() {
        // Callers that ask this listener for its notification object get the stub itself, so every
        // notification call goes straight out as a SOAP request to the same URI.
        return this;
    }

    /*
     * @see
     * de.bellero.adept2.core.runtimemanager.ActivityStateNotification
     * #activityClosed(de.bellero.adept2.model.processmodel.EBPInstanceReference,
     * java.lang.String)
     */
    @Override
    public void activityClosed(EBPInstanceReference activity, String sessionID) {
        try {
            // Every notification method follows this order: create the request for the named
            // operation, append parameter elements to the operation element, then invoke the full
            // message; children appear in the XML in the order they are added here.
            Pair<SOAPBodyElement, SOAPMessage> request = createRequest("ansActivityClosed");
            SOAPBodyElement op = request.getFirst();

            Element child = op.addChildElement(getQName("activity"));
            // The marshaller fills the just-added activity element and also receives the operation
            // element.
            PMMarshaller.marshalEBPInstanceReference(activity, child, op);

            child = op.addChildElement(getQName("sessionID"));
            // Under DOM rules a null session ID yields an empty sessionID element rather than an
            // exception.
            child.setTextContent(sessionID);

            invoke(request.getSecond());
        } catch (SOAPException se) {
            // Only SOAPException is caught; it is wrapped unchecked because the interface method
            // declares no checked exceptions, and the text names activity and session so the
            // failing call can be traced.
            String msg = "There has been a problem creating the SOAP request for notifying the closing of activity '%s' (session ID: '%s').";
            msg = String.format(msg, activity, sessionID);
            throw new WebServiceException(msg, se);
        }
    }

    /*
     * @see
     * de.bellero.adept2.core.runtimemanager.ActivityStateNotification
     * #activitySuspended(de.bellero.adept2.model.processmodel.
     * EBPInstanceReference, java.lang.String)
     */
    @Override
    public void activitySuspended(EBPInstanceReference activity, String sessionID) {
        try {
            Pair<SOAPBodyElement, SOAPMessage> request = createRequest("ansActivitySuspended");
            SOAPBodyElement op = request.getFirst();

            Element child = op.addChildElement(getQName("activity"));
            PMMarshaller.marshalEBPInstanceReference(activity, child, op);

            child = op.addChildElement(getQName("sessionID"));
            child.setTextContent(sessionID);

            invoke(request.getSecond());
        } catch (SOAPException se) {
            String msg = "There has been a problem creating the SOAP request for notifying the suspending of activity '%s' (session ID: '%s').";
            msg = String.format(msg, activity, sessionID);
            throw new WebServiceException(msg, se);
        }
    }

    /*
     * @see
     * de.bellero.adept2.core.runtimemanager.ActivityStateNotification
     * #activitySuspended(de.bellero.adept2.model.processmodel.
     * EBPInstanceReference, java.lang.String, long)
     */
    @Override
    public void activitySuspended(EBPInstanceReference activity, String sessionID, long timeout) {
        try {
            // The timed suspend uses its own operation name, ansActivitySuspendedTimeout, so the
            // listener can tell it from the plain suspend; it adds a third child after sessionID.
            Pair<SOAPBodyElement, SOAPMessage> request = createRequest("ansActivitySuspendedTimeout");
            SOAPBodyElement op = request.getFirst();

            Element child = op.addChildElement(getQName("activity"));
            PMMarshaller.marshalEBPInstanceReference(activity, child, op);

            child = op.addChildElement(getQName("sessionID"));
            child.setTextContent(sessionID);

            child = op.addChildElement(getQName("timeout"));
            // The timeout goes out as a long in whatever unit the caller gave; nothing here
            // converts or checks it.
            BasicMarshaller.marshalLong(timeout, child);

            invoke(request.getSecond());
        } catch (SOAPException se) {
            String msg = "There has been a problem creating the SOAP request for notifying the timed suspending of activity '%s' (session ID: '%s').";
            msg = String.format(msg, activity, sessionID);
            throw new WebServiceException(msg, se);
        }
    }

    /*
     * @see
     * de.bellero.adept2.core.runtimemanager.ActivityStateNotification
     * #activityResumed(de.bellero.adept2.model.processmodel.EBPInstanceReference
     * , java.lang.String, java.net.URI[])
     */
    @Override
    public void activityResumed(EBPInstanceReference activity, String sessionID, URI[] newListener) {
        try {
            Pair<SOAPBodyElement, SOAPMessage> request = createRequest("ansActivityResumed");
            SOAPBodyElement op = request.getFirst();

            Element child = op.addChildElement(getQName("activity"));
            PMMarshaller.marshalEBPInstanceReference(activity, child, op);

            child = op.addChildElement(getQName("sessionID"));
            child.setTextContent(sessionID);

            // The newListener element is optional: a null array and an empty array both omit it,
            // so the listener cannot tell those two cases apart, while an array with one URI
            // produces one element holding it.
            if (newListener != null && newListener.length > 0) {
                child = op.addChildElement(getQName("newListener"));
                BasicMarshaller.marshalURIArray(newListener, child, op);
            }

            invoke(request.getSecond());
        } catch (SOAPException se) {
            String msg = "There has been a problem creating the SOAP request for notifying the resuming of activity '%s' (session ID: '%s').";
            msg = String.format(msg, activity, sessionID);
            throw new WebServiceException(msg, se);
        }
    }

    /*
     * @see
     * de.bellero.adept2.core.runtimemanager.ActivityStateNotification
     * #activityReset(de.bellero.adept2.model.processmodel.EBPInstanceReference,
     * java .lang.String)
     */
    @Override
    public void activityReset(EBPInstanceReference activity, String sessionID) {
        try {
            Pair<SOAPBodyElement, SOAPMessage> request = createRequest("ansActivityReset");
            SOAPBodyElement op = request.getFirst();

            Element child = op.addChildElement(getQName("activity"));
            PMMarshaller.marshalEBPInstanceReference(activity, child, op);

            child = op.addChildElement(getQName("sessionID"));
            child.setTextContent(sessionID);

            invoke(request.getSecond());
        } catch (SOAPException se) {
            String msg = "There has been a problem creating the SOAP request for notifying the reset of activity '%s' (session ID: '%s').";
            msg = String.format(msg, activity, sessionID);
            throw new WebServiceException(msg, se);
        }
    }

    /*
     * @see
     * de.bellero.adept2.core.runtimemanager.ActivityStateNotification
     * #activitySignalled(de.bellero.adept2.model.processmodel.
     * EBPInstanceReference, java.lang.String, int)
     */
    @Override
    public void activitySignalled(EBPInstanceReference activity, String sessionID, int signal) {
        try {
            Pair<SOAPBodyElement, SOAPMessage> request = createRequest("ansActivitySignalled");
            SOAPBodyElement op = request.getFirst();

            Element child = op.addChildElement(getQName("activity"));
            PMMarshaller.marshalEBPInstanceReference(activity, child, op);

            child = op.addChildElement(getQName("sessionID"));
            child.setTextContent(sessionID);

            child = op.addChildElement(getQName("signal"));
            // The signal is written as an integer after sessionID; any int value, including
            // negatives, is passed through unchanged.
            BasicMarshaller.marshalInteger(signal, child);

            invoke(request.getSecond());
        } catch (SOAPException se) {
            String msg = "There has been a problem creating the SOAP request for notifying the signalling of activity '%s' (session ID: '%s').";
            msg = String.format(msg, activity, sessionID);
            throw new WebServiceException(msg, se);
        }
    }

    /*
     * @see
     * de.bellero.adept2.core.runtimemanager.ActivityStateNotification
     * #activityFailed(de.bellero.adept2.model.processmodel.EBPInstanceReference,
     * java .lang.String, java.lang.String, java.lang.String, long)
     */
    @Override
    public void activityFailed(EBPInstanceReference activity, String sessionID, String errorMessage, String state,
            long errorCode) {
        try {
            Pair<SOAPBodyElement, SOAPMessage> request = createRequest("ansActivityFailed");
            SOAPBodyElement op = request.getFirst();

            Element child = op.addChildElement(getQName("activity"));
            // A failure sends five children in this order: activity, sessionID, errorMessage,
            // state, errorCode.
            PMMarshaller.marshalEBPInstanceReference(activity, child, op);

            child = op.addChildElement(getQName("sessionID"));
            child.setTextContent(sessionID);

            child = op.addChildElement(getQName("errorMessage"));
            child.setTextContent(errorMessage);

            child = op.addChildElement(getQName("state"));
            child.setTextContent(state);

            child = op.addChildElement(getQName("errorCode"));
            // The error code is a long, so it uses the long marshaller like the suspend timeout.
            BasicMarshaller.marshalLong(errorCode, child);

            invoke(request.getSecond());
        } catch (SOAPException se) {
            // Unlike the other methods, this message also reports the error text, state and code;
            // %d matches the long errorCode.
            String msg = "There has been a problem creating the SOAP request for notifying the failing of activity '%s' (session ID: '%s') with error message '%s', state '%s' and error code %d.";
            msg = String.format(msg, activity, sessionID, errorMessage, state, errorCode);
            throw new WebServiceException(msg, se);
        }
    }

    /**
     * @return the singleton listener schema, created on first use
     * @throws SAXException
     */
    private static Schema getSchema() throws SAXException {
        // Locking on the class object makes concurrent stub construction load the schema at most
        // once; later calls only return the cached instance.
        synchronized (ActivityStateListenerWSStub.class) {
            if (schema == null) {
                schema = WebServiceTools.getListenerSchema(ActivityStateListenerWSStub.class);
            }
        }
        return schema;
    }
}
