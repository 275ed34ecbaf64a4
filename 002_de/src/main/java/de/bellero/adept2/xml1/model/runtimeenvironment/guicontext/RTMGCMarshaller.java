/*
 * Writes a TransferableGUIContext as child elements of ctxtNode in the rtmgc namespace and
 * declares that prefix on nsRoot. The same nsRoot is passed to the nested marshallers so they can
 * declare their own prefixes there. Children are appended in a fixed order: activityInstance,
 * ebpIR, sessionID, executionContext, transferredGUIContextID, and then guiContextAttributes only
 * when the map is non-empty. The EBP type of the context's instance reference sets the isTLPI flag
 * that both execution marshallers receive.
 */
package de.bellero.adept2.xml1.model.runtimeenvironment.guicontext;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext;
import de.bellero.adept2.xml1.model.execution.EXMMarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static class providing marshalling methods for all non-persistable (transient and temporary) classes of the
 * runtimeenvironment.guicontext component.
 *
 */
public class RTMGCMarshaller {

    /**
     * Marshal TransferableGUIContext
     *
     * @param session
     *            SessionToken of the current authenticated session
     * @param ctxt
     *            TransferableGUIContext instance to marshal
     * @param ctxtNode
     *            DOM node to append the context to
     * @param nsRoot
     *            root DOM node for namespace specification
     * @param logger
     *            Logger instance
     */
    public static void marshalTransferableGUIContext(SessionToken session, TransferableGUIContext ctxt, Node ctxtNode,
            Element nsRoot, Logger logger) {
        Document doc = ctxtNode.getOwnerDocument();

        // The prefix is declared once on nsRoot instead of on each element, so every
        // rtmgc-prefixed name created below resolves when the document is serialised.
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rtmgc",
                "http://bellero.de/adept2/xml1/model/runtimeenvironment/guicontext");
        EBPInstanceReference ebpIR = ctxt.getEBPInstanceReference();
        // isTLPI is true only for the TLPI type, and the same flag goes to marshalEBPInstance and
        // marshalExecutionContext. ebpIR must be non-null because getType is called on it
        // directly.
        boolean isTLPI = EBPType.TLPI == ebpIR.getType();

        Element tmpNode = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/guicontext",
                "rtmgc:activityInstance");
        // Each element is filled by the delegated marshaller before it is appended, so the order
        // of the appendChild calls fixes the element order in the output.
        EXMMarshaller.marshalEBPInstance(ctxt.getActivityInstance(), isTLPI, tmpNode, nsRoot, logger);
        ctxtNode.appendChild(tmpNode);

        tmpNode = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/guicontext",
                "rtmgc:ebpIR");
        PMMarshaller.marshalEBPInstanceReference(ebpIR, tmpNode, nsRoot);
        ctxtNode.appendChild(tmpNode);

        tmpNode = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/guicontext",
                "rtmgc:sessionID");
        tmpNode.setTextContent(ctxt.getSessionID());
        ctxtNode.appendChild(tmpNode);

        tmpNode = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/guicontext",
                "rtmgc:executionContext");
        EXMMarshaller.marshalExecutionContext(session, ctxt.getExecutionContext(), isTLPI, tmpNode, nsRoot, logger);
        ctxtNode.appendChild(tmpNode);

        tmpNode = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/guicontext",
                "rtmgc:transferredGUIContextID");
        tmpNode.setTextContent(ctxt.getTransferredGUIContextID());
        ctxtNode.appendChild(tmpNode);

        Map<String, String> ctxtAttributes = ctxt.getGUIContextAttributes();

        // When the attribute map is null or empty, the element is left out entirely, so
        // guiContextAttributes is optional in the output.
        if (ctxtAttributes != null && ctxtAttributes.size() > 0) {
            tmpNode = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/guicontext",
                    "rtmgc:guiContextAttributes");
            BasicMarshaller.marshalStringMap(ctxtAttributes, tmpNode, nsRoot);
            ctxtNode.appendChild(tmpNode);
        }
    }

}
