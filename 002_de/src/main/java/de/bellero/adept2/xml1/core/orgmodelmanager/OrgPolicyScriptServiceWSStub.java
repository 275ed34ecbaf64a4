/*
 * SOAP client stub for the org policy script service and its handler. getOrgPolicyScriptHandler
 * returns the stub itself, so one object serves both interfaces. Each call builds a named request
 * with createRequest, marshals its parameters as child elements of the operation element and
 * invokes the endpoint. It then reads the first element under the response's first body child as
 * the return value. A single listener schema is shared by all instances and loaded lazily, and it
 * is used only when request or response validation is switched on.
 */
package de.bellero.adept2.xml1.core.orgmodelmanager;

import de.bellero.adept2.base.communication.webservice.AbstractStub;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptService;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.model.scripts.SCMMarshaller;
import de.bellero.adept2.xml1.model.scripts.SCMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;
import de.bellero.adept2.xml1.util.ws.WebServiceTools;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OrgPolicyScriptServiceWSStub extends AbstractStub implements OrgPolicyScriptService, OrgPolicyScriptHandler {

    /**
     * Shared by every stub instance and filled on first use by getSchema().
     */
    static Schema schema;

    public OrgPolicyScriptServiceWSStub(URI wsURI, boolean validateReqs, boolean validateResps) throws SOAPException, SAXException {
        // The same listener schema serves request and response validation, and null disables
        // validation in that direction. Loading the schema can throw SAXException out of this
        // constructor.
        super(wsURI, "http://bellero.de/adept2/xml1/core/orgmodelmanager", "OrgPolicyScriptService", validateReqs ? getSchema() : null, validateResps ? getSchema() : null);
    }

    @Override
    public OrgPolicyScriptHandler getOrgPolicyScriptHandler() {
        return this;
    }

    @Override
    public List<String> validateScript(Script script) {
        // request validation
        List<String> ret = null;
        Pair<SOAPBodyElement, SOAPMessage> request;
        try {
            // create request body and element
            request = this.createRequest("validateScript");
            SOAPBodyElement op = request.getFirst();
            Element child = op.addChildElement(getQName("script"));
            // marshal script into body
            SCMMarshaller.marshalScript(script, child, op);
        } catch (SOAPException se) {
            String msg = "There has been a problem creating the SOAP request for validating the script '%s'.";
            msg = String.format(msg, script);
            throw new WebServiceException(msg, se);
        }
        // The invoke call sits outside the try, so its failures, including SOAP faults, reach the
        // caller unwrapped.
        SOAPMessage response = this.invoke(request.getSecond());
        try {
            // The body's first child is the response operation element, and its first element
            // child holds the messages. If that element is absent the method returns null, not an
            // empty list, and Arrays.asList yields a fixed-size list.
            Element returnNode = XMLHelperTools.getElement(response.getSOAPBody().getFirstChild().getFirstChild());
            if (returnNode != null) {
                // validation messages
                ret = Arrays.asList(BasicUnmarshaller.unmarshalStringArray(returnNode));
            }
            // else no result, i.e. null
        } catch (SOAPException se) {
            String msg = "There has been a problem retrieving the SOAP body containing the validation of the script '%s'.";
            msg = String.format(msg, script);
            throw new WebServiceException(msg, se);
        }
        return ret;
    }

    @Override
    public String evaluateScript(SessionToken session, Script script) throws ScriptEnvironmentException, ScriptEvaluationException {
        // request evaluation
        String ret = null;
        Pair<SOAPBodyElement, SOAPMessage> request;
        try {
            // create request body and element
            request = this.createRequest("evaluateScript");
            SOAPBodyElement op = request.getFirst();
            Element child = op.addChildElement(getQName("session"));
            // The session token is marshalled before the script, and marshalling it can throw
            // IOException. That case is caught below alongside SOAPException.
            SMMarshaller.marshalSessionToken(session, null, child, op);
            child = op.addChildElement(getQName("script"));
            // marshal script into body
            SCMMarshaller.marshalScript(script, child, op);
        } catch (IOException | SOAPException se) {
            String msg = "There has been a problem creating the SOAP request for evaluating the script '%s'.";
            msg = String.format(msg, script);
            throw new WebServiceException(msg, se);
        }
        try {
            try {
                SOAPMessage response = this.invoke(request.getSecond());
                Element returnNode = XMLHelperTools.getElement(response.getSOAPBody().getFirstChild().getFirstChild());
                if (returnNode != null) {
                    // this is a result string
                    ret = returnNode.getTextContent();
                }
                // else no result, i.e. null
            } catch (SOAPFaultException sfe) {
                // Faults are translated by their detail element. A ScriptEnvironmentException or
                // ScriptEvaluationException detail is rethrown as the matching checked exception.
                // Any other detail becomes a WebServiceException carrying the fault string, and a
                // fault without detail is rethrown as received.
                Pair<String, Element> pair = getException(sfe);
                Element e = pair.getSecond();
                // check if this is an expected exception
                if (null != e) {
                    if (XMLHelperTools.hasTagName(e, "ScriptEnvironmentException")) {
                        throw SCMUnmarshaller.unmarshalScriptEnvironmentException(e);
                    } else if (XMLHelperTools.hasTagName(e, "ScriptEvaluationException")) {
                        throw SCMUnmarshaller.unmarshalScriptEvaluationException(e);
                    } else {
                        String msg = "An unexpected SOAP fault has been received when evaluating the script '%s' without details but the fault string '%s'.";
                        msg = String.format(msg, script, pair.getFirst());
                        throw new WebServiceException(msg);
                    }
                } else {
                    throw sfe;
                }
            }
        } catch (SOAPException se) {
            String msg = "There has been a problem retrieving the SOAP body containing the evaluation of the script '%s'.";
            msg = String.format(msg, script);
            throw new WebServiceException(msg, se);
        }
        return ret;
    }

    /**
     * Loads the schema under the class lock, so stubs built concurrently load it only once. If
     * loading throws, the field stays null and the next call tries again.
     */
    private static Schema getSchema() throws SAXException {
        synchronized (OrgPolicyScriptServiceWSStub.class) {
            if (schema == null)
                schema = WebServiceTools.getListenerSchema(OrgPolicyScriptServiceWSStub.class);
        }
        return schema;
    }
}
