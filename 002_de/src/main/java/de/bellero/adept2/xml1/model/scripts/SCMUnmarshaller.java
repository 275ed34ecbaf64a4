package de.bellero.adept2.xml1.model.scripts;

import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.util.LinkedHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads objects of type {@link Script} and ScriptException and its subclasses from DOM structures.
 */
public class SCMUnmarshaller {
    /**
     * Unmarshals an XML-existing {@link Script}.
     * 
     * @param node
     *            - The node holding the {@link Script} data
     * 
     * @return The {@link Script} object
     */
    public static Script unmarshalScript(Node node) {
        // The first element is taken as the type without checking its tag; the optional elements
        // that follow are detected by tag name in fixed order.
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        // type
        String type = child.getTextContent();
        child = XMLHelperTools.nextElement(child);

        // name
        String name = null;
        // An optional element out of sequence is not found and will be read as a later field; the
        // last remaining element is always taken as the body.
        if (XMLHelperTools.hasTagName(child, new String[] { "name" })) {
            name = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // inputs
        LinkedHashMap<String, String> inputValues = null;
        if (XMLHelperTools.hasTagName(child, new String[] { "inputValues" })) {
            // LinkedHashMap keeps the input values in document order.
            inputValues = new LinkedHashMap<String, String>();
            BasicUnmarshaller.unmarshalStringMap(inputValues, child);
            child = XMLHelperTools.nextElement(child);
        }

        // extensions
        String extensions = null;
        if (XMLHelperTools.hasTagName(child, new String[] { "extensions" })) {
            extensions = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // body
        String body = child.getTextContent();

        return new Script(type, name, inputValues, extensions, body);
    }

    /**
     * Unmarshals an XML-existing {@link ScriptEnvironmentException}.
     * 
     * @param node
     *            - The node holding the {@link ScriptEnvironmentException} data
     * 
     * @return The {@link ScriptEnvironmentException} object
     */
    public static ScriptEnvironmentException unmarshalScriptEnvironmentException(Node node) {
        // Message is optional and recognised by tag; the next element is then read as scriptType
        // whatever its name.
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        // message
        String message = null;
        if (XMLHelperTools.hasTagName(child, new String[] { "message" })) {
            message = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // script type
        String scriptType = child.getTextContent();
        child = XMLHelperTools.nextElement(child);

        // script name
        String scriptName = null;
        if (XMLHelperTools.hasTagName(child, new String[] { "scriptName" })) {
            scriptName = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // script body
        String scriptBody = child.getTextContent();

        // The message is passed last, after type, name and body.
        return new ScriptEnvironmentException(scriptType, scriptName, scriptBody, message);
    }

    /**
     * Unmarshals an XML-existing {@link ScriptEvaluationException}.
     * 
     * @param node
     *            - The node holding the {@link ScriptEvaluationException} data
     * 
     * @return The {@link ScriptEvaluationException} object
     */
    public static ScriptEvaluationException unmarshalScriptEvaluationException(Node node) {
        // Same layout as the environment exception: optional message, scriptType, optional
        // scriptName, scriptBody.
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        // message
        String message = null;
        if (XMLHelperTools.hasTagName(child, new String[] { "message" })) {
            message = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // script type
        String scriptType = child.getTextContent();
        child = XMLHelperTools.nextElement(child);

        // script name
        String scriptName = null;
        if (XMLHelperTools.hasTagName(child, new String[] { "scriptName" })) {
            scriptName = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // script body
        String scriptBody = child.getTextContent();

        return new ScriptEvaluationException(scriptType, scriptName, scriptBody, message);
    }
}
