/*
 * Rebuilds runtime-environment objects from DOM elements: enum values from element text, a session
 * context, a serialisable data context and two application exception types. Each method walks the
 * child elements of the given node in document order with XMLHelperTools.getElement and
 * nextElement. Leading children are read by position with no tag check, so their order in the XML
 * matters, while optional children are recognised by tag name. unmarshalSimpleSessionContext uses
 * unmarshalSerialisableDataContext for its dataContext child and hands other children to the
 * process model and execution unmarshallers, passing the caller's factories through. Contexts are
 * built through the supplied RuntimeEnvironmentFactory, whereas both exception types are built
 * with their constructors.
 */
package de.bellero.adept2.xml1.model.runtimeenvironment;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.model.execution.EXMUnmarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static class providing unmarshalling methods for all non-persistable (transient and temporary) classes of the
 * Runtimeenvironment component.
 *
 *
 */
public class RTMUnmarshaller {

    /**
     * Unmarshal TaskState
     *
     * @param itemNode
     *            DOM node of the item to unmarshal
     * @return TaskState instance
     */
    public static TaskState unmarshalTaskState(Node itemNode) {
        // Enum.valueOf needs the whole text content to match a constant name exactly, so
        // surrounding whitespace or an unknown name throws IllegalArgumentException.
        return TaskState.valueOf(itemNode.getTextContent());
    }

    /**
     * Unmarshal State
     *
     * @param itemNode
     *            DOM node of the item to unmarshal
     * @return State instance
     */
    public static State unmarshalState(Node itemNode) {
        // Same exact-match rule as unmarshalTaskState, applied to ActivityState.State.
        return State.valueOf(itemNode.getTextContent());
    }

    /**
     * Unmarshal State[]
     *
     * @param listNode
     *            DOM node of the item to unmarshal
     * @return State[] instance
     */
    public static de.bellero.adept2.model.runtimeenvironment.ActivityState.State[] unmarshalStateList(Node listNode) {
        List<State> ret = new ArrayList<>();
        // Every element reached through nextElement is parsed as a State, whatever its tag name;
        // if no element is found the loop is skipped and a zero-length array is returned.
        Element item = XMLHelperTools.getElement(listNode.getFirstChild());
        while (item != null) {
            ret.add(RTMUnmarshaller.unmarshalState(item));
            item = XMLHelperTools.nextElement(item);
        }

        return ret.toArray(new State[ret.size()]);
    }

    /**
     * Unmarshal SessionContext
     *
     * @param refRTMCompFactory
     *            RuntimeEnvironmentFactory reference
     * @param refPMCompFactory
     *            ProcessModelFactory reference
     * @param refEXMCompFactory
     *            ExecutionFactory reference
     * @param ctxtNode
     *            DOM node of the context to unmarshal
     * @return SimpleSessionContext instance
     * @throws IOException
     *             if some part of the context cannot be unmarshalled (e.g. dataContext)
     */
    public static SimpleSessionContext unmarshalSimpleSessionContext(RuntimeEnvironmentFactory refRTMCompFactory,
            ProcessModelFactory refPMCompFactory, ExecutionFactory refEXMCompFactory, Node ctxtNode)
            throws IOException {
        SimpleSessionContext ctxt;
        // The session ID is taken from the first child element by position, with no tag check, so
        // it must come before every optional child.
        Element tmpNode = XMLHelperTools.getElement(ctxtNode.getFirstChild());

        String sessionID = tmpNode.getTextContent();

        tmpNode = XMLHelperTools.nextElement(tmpNode);

        String savepointN = null;
        EBPInstanceReference ebpIRN = null;
        SerialisableDataContext dataContextN = null;
        ActivityInstance activityInstanceN = null;
        // The mode stays PRODUCTION unless a true testMode or viewOnly flag is found. If both are
        // true, the one later in the document wins: testMode true then viewOnly true gives
        // VIEW_ONLY. A false flag leaves the current mode unchanged.
        ExecutionMode executionMode = ExecutionMode.PRODUCTION; // default value if not set

        Enquiry currentEnquiryN = null;
        Enquiry repliedEnquiryN = null;

        // When there is no userAttributes child, the factory receives this immutable empty map
        // rather than null.
        Map<String, String> userAttributes = Collections.emptyMap();

        // The children after the session ID are all optional and may appear in any order. Unknown
        // tags are skipped without error, and a repeated tag overwrites the earlier value.
        while (tmpNode != null) {
            if (XMLHelperTools.hasTagName(tmpNode, "savepoint")) {
                savepointN = tmpNode.getTextContent();
            }
            else if (XMLHelperTools.hasTagName(tmpNode, "ebpIR")) {
                ebpIRN = PMUnmarshaller.unmarshalEBPInstanceReference(refPMCompFactory, tmpNode);
            }
            else if (XMLHelperTools.hasTagName(tmpNode, "dataContext")) {
                dataContextN = unmarshalSerialisableDataContext(refRTMCompFactory, tmpNode);
            }
            else if (XMLHelperTools.hasTagName(tmpNode, "activityInstance")) {
                activityInstanceN = EXMUnmarshaller.unmarshalActivityInstance(refPMCompFactory, refEXMCompFactory,
                        tmpNode);
            }
            else if (XMLHelperTools.hasTagName(tmpNode, "testMode")) {
                if (BasicUnmarshaller.unmarshalBoolean(tmpNode)) {
                    executionMode = ExecutionMode.COMPONENT_TEST;
                }
            }
            else if (XMLHelperTools.hasTagName(tmpNode, "viewOnly")) {
                if (BasicUnmarshaller.unmarshalBoolean(tmpNode)) {
                    executionMode = ExecutionMode.VIEW_ONLY;
                }
            }
            else if (XMLHelperTools.hasTagName(tmpNode, "currentEnquiry")) {
                currentEnquiryN = EXMUnmarshaller.unmarshalEnquiry(refEXMCompFactory, tmpNode);
            }
            else if (XMLHelperTools.hasTagName(tmpNode, "repliedEnquiry")) {
                repliedEnquiryN = EXMUnmarshaller.unmarshalEnquiry(refEXMCompFactory, tmpNode);
            }
            else if (XMLHelperTools.hasTagName(tmpNode, "userAttributes")) {
                userAttributes = BasicUnmarshaller.unmarshalStringMap(tmpNode);
            }

            tmpNode = XMLHelperTools.nextElement(tmpNode);
        }

        // The presence of a savepoint element selects the factory overload; without it the
        // overload that takes no savepoint is used. Every other part that was not found is passed
        // on as null.
        if (savepointN != null) {
            ctxt = refRTMCompFactory.createSimpleSessionContext(sessionID, savepointN, ebpIRN, dataContextN,
                    activityInstanceN, executionMode, currentEnquiryN, repliedEnquiryN, userAttributes);
        }
        else {
            ctxt = refRTMCompFactory.createSimpleSessionContext(sessionID, ebpIRN, dataContextN, activityInstanceN,
                    executionMode, currentEnquiryN, repliedEnquiryN, userAttributes);
        }

        return ctxt;
    }

    /**
     * Unmarshal SerialisableDataContext
     *
     * @param refRTMCompFactory
     *            RuntimeEnvironmentFactory reference
     * @param ctxtNode
     *            DOM node of the context to unmarshal
     * @return SerialisableDataContext instance
     * @throws IOException
     *             if some part of the context cannot be unmarshalled
     */
    public static SerialisableDataContext unmarshalSerialisableDataContext(RuntimeEnvironmentFactory refRTMCompFactory,
            Node ctxtNode) throws IOException {
        // The immutability flag must be the first child element, because it is read by position.
        Node tmpNode = XMLHelperTools.getElement(ctxtNode.getFirstChild());

        boolean immutable = BasicUnmarshaller.unmarshalBoolean(tmpNode);
        tmpNode = XMLHelperTools.nextElement(tmpNode);

        Map<String, AdeptDataType> inputParameterTypes;
        Map<String, Serializable> inputParameters;

        // inputParameters is optional, and the cursor moves on only when it is present. When it is
        // absent, tmpNode still points at the element after the flag, so that element can be
        // matched as outputParameters below.
        if (XMLHelperTools.hasTagName(tmpNode, "inputParameters")) {
            Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inputPar = CMNUnmarshaller
                    .unmarshalParameterValues(tmpNode);
            inputParameterTypes = inputPar.getFirst();
            inputParameters = inputPar.getSecond();
            tmpNode = XMLHelperTools.nextElement(tmpNode);
        }
        else {
            // A missing parameter set becomes an empty mutable HashMap rather than null, so the
            // factory always receives maps.
            inputParameterTypes = new HashMap<>();
            inputParameters = new HashMap<>();
        }

        Map<String, AdeptDataType> outputParameterTypes;
        Map<String, Serializable> outputParameters;

        // No advance follows outputParameters, so any children after it are ignored.
        if (XMLHelperTools.hasTagName(tmpNode, "outputParameters")) {
            Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outputPar = CMNUnmarshaller
                    .unmarshalParameterValues(tmpNode);
            outputParameterTypes = outputPar.getFirst();
            outputParameters = outputPar.getSecond();
        }
        else {
            outputParameterTypes = new HashMap<>();
            outputParameters = new HashMap<>();
        }

        // The last three factory arguments are always passed as null here.
        return refRTMCompFactory.createSerialisableDataContext(immutable, inputParameterTypes, inputParameters,
                outputParameterTypes, outputParameters, null, null, null);
    }

    /**
     * Unmarshal ApplicationFailedException
     *
     * @param excNode
     *            DOM node of the exception to unmarshal
     * @return ApplicationFailedException instance
     */
    public static ApplicationFailedException unmarshalApplicationFailedException(Node excNode) {
        String detailedMessageN = null;

        Node tmpNode = XMLHelperTools.getElement(excNode.getFirstChild());

        // The message element is optional and, when present, must come first.
        if (XMLHelperTools.hasTagName(tmpNode, "message")) {
            detailedMessageN = tmpNode.getTextContent();
            tmpNode = XMLHelperTools.nextElement(tmpNode);
        }

        // The state is read by position from the next element without a tag check. If the message
        // is absent, this is the first child element.
        String state = tmpNode.getTextContent();
        tmpNode = XMLHelperTools.nextElement(tmpNode);

        // The error code is parsed by unmarshalInteger and widened to long for the constructor.
        long errorCode = BasicUnmarshaller.unmarshalInteger(tmpNode);

        return new ApplicationFailedException(detailedMessageN, state, errorCode);
    }

    /**
     * Unmarshal ApplicationEnvironmentException
     *
     * @param excNode
     *            DOM node of the exception to unmarshal
     * @return ApplicationEnvironmentException instance
     */
    public static ApplicationEnvironmentException unmarshalApplicationEnvironmentException(Node excNode) {
        String detailedMessageN = null;

        Node tmpNode = XMLHelperTools.getElement(excNode.getFirstChild());

        if (XMLHelperTools.hasTagName(tmpNode, "message")) {
            detailedMessageN = tmpNode.getTextContent();
            tmpNode = XMLHelperTools.nextElement(tmpNode);
        }

        // The layout is the same as for ApplicationFailedException but has no state element: an
        // optional message, then the error code by position.
        long errorCode = BasicUnmarshaller.unmarshalInteger(tmpNode);

        return new ApplicationEnvironmentException(detailedMessageN, errorCode);
    }

}
