package de.bellero.adept2.xml1.model.scripts;

import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptException;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes objects of type {@link Script} and {@link ScriptException} to DOM structures.
 */
public class SCMMarshaller {
    /**
     * Writes the {@link Script script} object to an XML representation below the given parent node.
     * 
     * @param script
     *            - The {@link Script script} object
     * @param parent
     *            - The parent node under which the marshalled {@link Script script} shall be attached
     * @param nsRoot
     *            - A DOM Element, e.g. the root element, on which the namespace attribute is set (required)
     */
    public static void marshalScript(Script script, Node parent, Element nsRoot) {
        // The namespace declaration goes on nsRoot, not on parent, so the scm prefix is declared
        // once at the root and reused by all scm elements.
        Document doc = parent.getOwnerDocument();
        nsRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":"
                + "scm", "http://bellero.de/adept2/xml1/model/scripts");

        // type
        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:"
                + "type");
        // Element order here must match the sequence SCMUnmarshaller.unmarshalScript reads: type,
        // optional name, optional inputValues, optional extensions, body.
        child.setTextContent(script.getType());
        parent.appendChild(child);

        // name
        if (null != script.getName()) {
            child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:"
                    + "name");
            child.setTextContent(script.getName());
            parent.appendChild(child);
        }

        // input values
        if (null != script.getInputValues()) {
            child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:"
                    + "inputValues");
            // The map entries are marshalled into the child before it is attached to parent.
            BasicMarshaller.marshalValuesMap(script.getInputValues(), child, nsRoot);
            parent.appendChild(child);
        }

        // extensions
        if (null != script.getExtensions()) {
            child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:"
                    + "extensions");
            child.setTextContent(script.getExtensions());
            parent.appendChild(child);
        }

        // script body
        child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:"
                + "body");
        child.setTextContent(script.getBody());
        parent.appendChild(child);
    }

    /**
     * Writes the {@link ScriptException exception} object to an XML representation below the given parent node.
     * 
     * @param se
     *            - The {@link ScriptException exception} object
     * @param parent
     *            - The parent node under which the marshalled {@link ScriptException exception} shall be attached
     * @param nsRoot
     *            - A DOM Element, e.g. the root element, on which the namespace attribute is set (required)
     */
    public static void marshalScriptException(ScriptException se, Node parent, Element nsRoot) {
        // Order must match the exception unmarshallers: optional message, scriptType, optional
        // scriptName, scriptBody.
        Document doc = parent.getOwnerDocument();
        nsRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":"
                + "scm", "http://bellero.de/adept2/xml1/model/scripts");

        // message
        if (null != se.getMessage()) {
            Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:"
                    + "message");
            child.setTextContent(se.getMessage());
            parent.appendChild(child);
        }

        // script type
        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:"
                + "scriptType");
        child.setTextContent(se.getScriptType());
        parent.appendChild(child);

        // script name
        if (null != se.getScriptName()) {
            child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:"
                    + "scriptName");
            child.setTextContent(se.getScriptName());
            parent.appendChild(child);
        }

        // script body
        child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:"
                + "scriptBody");
        // The scriptBody element carries the value of getScriptBody.
        child.setTextContent(se.getScriptBody());
        parent.appendChild(child);
    }
}
