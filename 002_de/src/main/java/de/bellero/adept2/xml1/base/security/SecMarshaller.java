package de.bellero.adept2.xml1.base.security;

import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serialization methods for objects from the package
 * de.bellero.adept2.base.security
 * 
 */
public class SecMarshaller
{
    /**
     * Generic marshaller method for AuthenticationExceptions.
     * 
     * @param ae
     *            The marshalled object
     * @param parent
     *            the structure will be appended to this parent in the DOM
     *            representation of the SOAP message
     * @param nsRoot
     *            root element of the XML structure. Namespace definitions to be
     *            used in the XML structure must be added to this element.
     */
    public static void marshalAuthenticationException(AuthenticationException ae, Node parent, Element nsRoot)
    {
        // The prefix is declared on nsRoot rather than on each child so every "sec:" element below
        // resolves to the same namespace once the message is serialized.
        Document doc = parent.getOwnerDocument();
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:".concat("sec"), "http://bellero.de/adept2/xml1/base/security");
        // A null message is omitted entirely; the two boolean flags that follow are always
        // written.
        if (ae.getMessage() != null)
        {
            Node node = doc.createElementNS("http://bellero.de/adept2/xml1/base/security", "sec:".concat("message"));
            node.setTextContent(ae.getMessage());
            parent.appendChild(node);
        }
        Node node = doc.createElementNS("http://bellero.de/adept2/xml1/base/security", "sec:".concat("possibleAttack"));
        // Both flags are written even when false, so a reader can rely on possibleAttack and
        // countMeasReq being present.
        BasicMarshaller.marshalBoolean(ae.isPossibleAttack(), node);
        parent.appendChild(node);
        node = doc.createElementNS("http://bellero.de/adept2/xml1/base/security", "sec:".concat("countMeasReq"));
        BasicMarshaller.marshalBoolean(ae.counterMeasuresRequired(), node);
        parent.appendChild(node);
    }

    /**
     * Generic marshaller method for PasswordPolicyExceptions.
     * 
     * @param ppe
     *            the marshalled object
     * @param parent
     *            the structure will be appended to this parent in the DOM
     *            representation of the SOAP message
     * @param nsRoot
     *            root element of the XML structure. Namespace definitions to be
     *            used in the XML structure must be added to this element.
     */
    public static void marshalSecurityException(PasswordPolicyException ppe, Node parent, Element nsRoot)
    {
        // Nothing at all is written for a null message, not even the namespace declaration, so the
        // parent may stay empty.
        if (ppe.getMessage() != null)
        {
            Document doc = parent.getOwnerDocument();
            // The prefix is declared only when an element actually uses it.
            nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:".concat("sec"), "http://bellero.de/adept2/xml1/base/security");
            Node message = doc.createElementNS("http://bellero.de/adept2/xml1/base/security", "sec:".concat("message"));
            message.setTextContent(ppe.getMessage());
            parent.appendChild(message);
        }
    }
}
