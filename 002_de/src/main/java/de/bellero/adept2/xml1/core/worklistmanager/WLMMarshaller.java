/*
 * Turns two worklist-manager values into DOM child elements of a given node, all in the worklist
 * manager namespace. An invalid worklist item state exception becomes optional message and state
 * elements. Absence information becomes fromDate, toDate, absentee and an optional
 * substitutionRule element.
 */
package de.bellero.adept2.xml1.core.worklistmanager;

import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WLMMarshaller {

    /**
     * Marshals a simple exception into the node construct.
     * 
     * @param t the exception
     * @param node the root node
     */
    static public void marshalInvalidWorklistItemStateException(InvalidWorklistItemStateException t, Node node) {
        // Elements must come from the node's owner document to be appended to it; a Document
        // passed as node has no owner document.
        Document doc = node.getOwnerDocument();

        // A null message or state writes no element, so the output may have zero, one or two
        // children.
        if (null != t.getMessage()) {
            Element elt = doc.createElementNS("http://bellero.de/adept2/xml1/core/worklistmanager", "message");
            elt.setTextContent(t.getMessage());
            node.appendChild(elt);
        }
        
        if (null != t.getWorklistItemState()) {
            Element elt = doc.createElementNS("http://bellero.de/adept2/xml1/core/worklistmanager", "state");
            elt.setTextContent(t.getWorklistItemState());
            node.appendChild(elt);
        }
    }
    
    /**
     * Marshals the absence information into the node construct.
     * 
     * @param info the absence information
     * @param node the root node
     * @param nsRoot root element of the Namespace context
     */
    static public void marshalAbsenceInformation(WorklistUpdateManager.AbsenceInformation info, Node node, Element nsRoot) {
        Document doc = node.getOwnerDocument();

        // Children are appended in a fixed order: fromDate, toDate, absentee, then
        // substitutionRule if present.
        Element elt = doc.createElementNS("http://bellero.de/adept2/xml1/core/worklistmanager", "fromDate");
        BasicMarshaller.marshalLong(info.getFromDate(), elt);
        node.appendChild(elt);

        elt = doc.createElementNS("http://bellero.de/adept2/xml1/core/worklistmanager", "toDate");
        BasicMarshaller.marshalLong(info.getToDate(), elt);
        node.appendChild(elt);

        elt = doc.createElementNS("http://bellero.de/adept2/xml1/core/worklistmanager", "absentee");
        // nsRoot is passed on so the agent marshaller has the namespace context for the qualified
        // agent.
        SMMarshaller.marshalQualifiedAgent(info.getAbsentee(), elt, nsRoot);
        node.appendChild(elt);
        
        String rule = info.getSubstitutionRule();
        // Only the substitution rule is optional; the other three elements are always written.
        if (null != rule) {
            elt = doc.createElementNS("http://bellero.de/adept2/xml1/core/worklistmanager", "substitutionRule");
            elt.setTextContent(rule);
            node.appendChild(elt);
        }
    }

}
