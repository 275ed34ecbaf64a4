/*
 * Rebuilds data containers from DOM elements by walking each element's children in a fixed order
 * with getElement and nextElement. Optional sections are read only when the current child has the
 * expected tag name, and empty maps or null stand in when they are missing. unmarshalDataContainer
 * dispatches on the xsi:type attribute: serialisable containers carry instance fields, session
 * state and savepoints after the parameter sections, while every other type goes to
 * unmarshalInstanceDataContainer. Parameter sections are decoded by CMNUnmarshaller into a pair of
 * type map and value map. Because the cursor advances only after a section is consumed, the
 * children in the XML must appear in the order of the reads.
 */
package de.bellero.adept2.xml1.model.datamanagement;

import static de.bellero.adept2.util.xml.XMLHelperTools.getElement;
import static de.bellero.adept2.util.xml.XMLHelperTools.hasTagName;
import static de.bellero.adept2.util.xml.XMLHelperTools.nextElement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SerialisableDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SimpleInputDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DTMUnmarshaller {

    /**
     * Reads the first child element as one parameter list and wraps its type map and value map,
     * both keyed by parameter name, in a simple input container.
     */
    public static InputDataContainer unmarshalInputDataContainer(Node node) throws IOException {
        Pair<Map<String, AdeptDataType>, Map<String, Serializable>> paramPair = CMNUnmarshaller
                .unmarshalParameterValues(XMLHelperTools.getElement(node.getFirstChild()));
        Map<String, AdeptDataType> types = paramPair.getFirst();
        Map<String, Serializable> parameters = paramPair.getSecond();
        return new SimpleInputDataContainer(types, parameters);
    }

    public static DataContainer unmarshalDataContainer(Element node) throws IOException {
        // The attribute is looked up by the XML Schema instance namespace, so the prefix used in
        // the document does not matter. For example "SerialisableDataContainer" takes the first
        // branch, while "DefaultInstanceDataContainer" and any name not ending in "DataContainer"
        // take the second.
        String type = node.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");

        DataContainer ret;
        // Any type name ending in "DataContainer", except "InstanceDataContainer", is read as a
        // serialisable container. All other types are read as instance data containers.
        if (type.endsWith("DataContainer") && !type.endsWith("InstanceDataContainer")) {
            // child is a cursor over the element children. Each optional block reads it only on a
            // tag match and advances it only after consuming, so a missing section leaves the
            // cursor on the next one.
            Element child = getElement(node.getFirstChild());

            Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inParams;
            if (hasTagName(child, "inputParameters")) {
                inParams = CMNUnmarshaller.unmarshalParameterValues(child);
                child = nextElement(child);
            } else {
                // A missing section yields empty mutable maps rather than null.
                Map<String, AdeptDataType> m1 = new HashMap<>();
                Map<String, Serializable> m2 = new HashMap<>();
                inParams = new Pair<>(m1, m2);
            }

            Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outParams;
            if (hasTagName(child, "outputParameters")) {
                outParams = CMNUnmarshaller.unmarshalParameterValues(child);
                child = nextElement(child);
            } else {
                Map<String, AdeptDataType> m1 = new HashMap<>();
                Map<String, Serializable> m2 = new HashMap<>();
                outParams = new Pair<>(m1, m2);
            }

            Map<String, String> userAttributes;
            if (hasTagName(child, "userAttributes")) {
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
                child = nextElement(child);
            } else {
                userAttributes = new HashMap<String, String>();
            }

            // These four fields are read by position without tag checks, so readOnly, instance
            // UUID, node ID and node iteration must follow the optional sections in exactly this
            // order.
            boolean readOnly = BasicUnmarshaller.unmarshalBoolean(child);
            child = nextElement(child);
            UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
            child = nextElement(child);
            int nodeID = BasicUnmarshaller.unmarshalInteger(child);
            child = nextElement(child);
            int nodeIteration = BasicUnmarshaller.unmarshalInteger(child);
            child = nextElement(child);

            // Unlike the parameter maps, session state and savepoint data stay null when their
            // elements are absent and are passed to the constructor as null.
            byte[] sessionState = null;
            if (hasTagName(child, "currentSessionState")) {
                sessionState = BasicUnmarshaller.unmarshalByteArray(child);
                child = nextElement(child);
            }

            List<String> savepoints = null;
            Map<String, Map<String, Serializable>> spOutparamValues = null;
            Map<String, byte[]> spSessionStates = null;
            if (hasTagName(child, "savepoints")) {
                Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>> sps =
                        unmarshalSavepoints(child);
                savepoints = sps.getFirst();
                spOutparamValues = sps.getSecond();
                spSessionStates = sps.getThird();
            }

            // Constructor order is instance fields, then input types and values, then output types
            // and values, then session and savepoint data, with user attributes last.
            ret = new SerialisableDataContainer(readOnly, instanceID, nodeID, nodeIteration, inParams.getFirst(),
                    inParams.getSecond(), outParams.getFirst(), outParams.getSecond(), sessionState, savepoints,
                    spOutparamValues, spSessionStates, userAttributes);
        } else {
            ret = unmarshalInstanceDataContainer(node);
        }

        return ret;
    }

    /**
     * Reads only the three optional sections it shares with the serialisable layout and ignores
     * any later children. Because nothing is read after userAttributes, the cursor is not advanced
     * past it.
     */
    public static InstanceDataContainer unmarshalInstanceDataContainer(Node node) throws IOException {
        Element child = getElement(node.getFirstChild());

        Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inParams;
        if (hasTagName(child, "inputParameters")) {
            inParams = CMNUnmarshaller.unmarshalParameterValues(child);
            child = nextElement(child);
        } else {
            Map<String, AdeptDataType> m1 = new HashMap<>();
            Map<String, Serializable> m2 = new HashMap<>();
            inParams = new Pair<>(m1, m2);
        }

        Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outParams;
        if (hasTagName(child, "outputParameters")) {
            outParams = CMNUnmarshaller.unmarshalParameterValues(child);
            child = nextElement(child);
        } else {
            Map<String, AdeptDataType> m1 = new HashMap<>();
            Map<String, Serializable> m2 = new HashMap<>();
            outParams = new Pair<>(m1, m2);
        }

        Map<String, String> userAttributes;
        if (hasTagName(child, "userAttributes")) {
            userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
        } else {
            userAttributes = new HashMap<String, String>();
        }

        return new DefaultInstanceDataContainer(inParams.getFirst(), inParams.getSecond(), outParams.getFirst(),
                outParams.getSecond(), userAttributes);
    }

    /**
     * Wraps an existing container with index metadata read from the node; session and
     * dataContainer go to the constructor unchanged. Each of the five sections is optional and
     * keeps its empty default when absent, but the validation flag array is read unconditionally
     * from wherever the cursor ends.
     */
    public static IndexedAccessDataContainer unmarshalIndexedAccessDataContainer(SessionToken session,
            DataContainer dataContainer, Node node) throws InvalidDataContainerException, IOException {

        // The defaults are replaced, not filled, when a section is present.
        Set<String> indexedInParams = new HashSet<String>(0);
        Set<String> optionalIndexedInParams = new HashSet<String>(0);
        Map<String, String> outParamUdtNames = new HashMap<String, String>(0);
        Set<String> mandatoryOutParams = new HashSet<String>(0);
        Map<String, UDTValue> outputParams = new HashMap<String, UDTValue>(0);

        Element child = getElement(node.getFirstChild());
        if (hasTagName(child, "indexedInParams")) {
            indexedInParams = BasicUnmarshaller.unmarshalStringSet(child);
            child = nextElement(child);
        }

        if (hasTagName(child, "optionalIndexedInParams")) {
            optionalIndexedInParams = BasicUnmarshaller.unmarshalStringSet(child);
            child = nextElement(child);
        }

        if (hasTagName(child, "outParamUdtNames")) {
            outParamUdtNames = BasicUnmarshaller.unmarshalStringMap(child);
            child = nextElement(child);
        }

        if (hasTagName(child, "mandatoryOutParams")) {
            mandatoryOutParams = BasicUnmarshaller.unmarshalStringSet(child);
            child = nextElement(child);
        }

        if (hasTagName(child, "outputParams")) {
            Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outputParameter = CMNUnmarshaller.unmarshalParameterValues(child);
            Map<String, AdeptDataType> types = outputParameter.getFirst();
            Map<String, Serializable> values = outputParameter.getSecond();
            // Only names in the type map are copied, and each value is cast to UDTValue. For types
            // {a, b} and values {a=x}, the result is {a=x, b=null}.
            outputParams = new HashMap<String, UDTValue>(types.size());
            for (String name: types.keySet()) {
                outputParams.put(name, (UDTValue)values.get(name));
            }
            child = nextElement(child);
        }

        // Must be the element after all present optional sections, since it is read without a tag
        // check.
        boolean[] validated = BasicUnmarshaller.unmarshalBooleanArray(child);

        return new DefaultIndexedAccessDataContainer(session, dataContainer, indexedInParams, optionalIndexedInParams,
                outParamUdtNames, mandatoryOutParams, outputParams, validated);
    }

    /**
     * Each child of node is one savepoint whose first child holds its name. Names are appended in
     * document order and key the output values and session state of their savepoint. Only the
     * value map of the output parameters is kept, and the types are dropped. A savepoint without
     * either section gets no entry in that map. A duplicate name appears twice in the list, while
     * its later map entries overwrite the earlier ones.
     */
    private static Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>> unmarshalSavepoints(
            Node node) throws IOException {
        List<String> savepoints = new ArrayList<String>();
        Map<String, Map<String, Serializable>> params = new HashMap<String, Map<String, Serializable>>();
        Map<String, byte[]> sessionStates = new HashMap<String, byte[]>();

        Element savepoint = getElement(node.getFirstChild());
        while (savepoint != null) {
            Element child = getElement(savepoint.getFirstChild());
            // Read without a tag check, so the name must be the first child of every savepoint.
            String name = child.getTextContent();
            savepoints.add(name);

            child = nextElement(child);
            if (hasTagName(child, "outputParameters")) {
                Pair<Map<String, AdeptDataType>, Map<String, Serializable>> parameters =
                        CMNUnmarshaller.unmarshalParameterValues(child);
                params.put(name, parameters.getSecond());
                child = nextElement(child);
            }

            if (hasTagName(child, "sessionState")) {
                sessionStates.put(name, BasicUnmarshaller.unmarshalByteArray(child));
            }
            // Moves to the next sibling savepoint; the loop stops once this yields null.
            savepoint = nextElement(savepoint);
        }
        return new Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>>(savepoints, params,
                sessionStates);
    }
}
