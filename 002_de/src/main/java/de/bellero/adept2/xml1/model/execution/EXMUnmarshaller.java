/*
 * Rebuilds execution-model objects (execution contexts, executable instances, activity,
 * lightweight-process and top-level process instances, parameter data contexts, enquiries, two
 * exception types and votes) from W3C DOM elements. Every method walks the child elements of its
 * node and passes the collected values to an ExecutionFactory, or builds the exception or enum
 * directly. Two parsing styles are mixed: fixed positional sequences, where element order matters
 * and a missing required element shifts every later read, and tag-dispatch loops, where order is
 * free and unrecognised tags are skipped. Nested structures go to the SM, CMN, DTM, GLB and PM
 * unmarshallers or to sibling methods here. No state is kept between calls.
 */
package de.bellero.adept2.xml1.model.execution;

import static de.bellero.adept2.util.xml.XMLHelperTools.getElement;
import static de.bellero.adept2.util.xml.XMLHelperTools.hasTagName;
import static de.bellero.adept2.util.xml.XMLHelperTools.nextElement;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.model.datamanagement.DTMUnmarshaller;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only static methods and no fields, so calls carry no shared state and need no particular
 * order.
 */
public class EXMUnmarshaller
{

    /**
     * @param pmf
     *            ProcessModelFactory, must not be null
     * @param ef
     *            ExecutionFactory, must not be null
     * @param node
     *            XML node, must not be null
     * @return the unmarshaled ExecutionContext
     * @throws IOException
     *             if there is an error during unmarshalling
     */
    public static ExecutionContext unmarshalExecutionContext(ProcessModelFactory pmf, ExecutionFactory ef, Node node)
        throws IOException
    {
        // The first element child is read as the acting agent with no tag check, so the agent must
        // come first. Every later child is then matched by tag name in any order.
        Element child = getElement(node.getFirstChild());

        QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(child);
        child = nextElement(child);

        // Each value keeps this default when its element is absent. The factory then receives
        // null, or false for resume, rather than an empty collection.
        ExecutableBusinessProcessInstance ebpInstance = null;
        DataContainer dataContainer = null;
        ExecutionMode executionMode = null;
        boolean resume = false;
        Enquiry currentEnquiry = null;
        Enquiry repliedEnquiry = null;
        Map<String, Set<String>> supportedPlugins = null;
        Map<String, PluginData> pluginDatas = null;
        Map<String, String> userAttributes = null;

        // Unrecognised tags fall through to the advance at the end of the loop and are ignored. A
        // repeated tag overwrites the earlier value, so the last occurrence wins.
        while (child != null)
        {
            if (hasTagName(child, "ebpInstance"))
            {
                // The concrete instance kind comes from the XML Schema instance type attribute,
                // not from the tag name.
                String type = child.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");

                // Matching on the suffix accepts the type with or without a namespace prefix;
                // "x:ActivityInstance" and "ActivityInstance" both match. If the value ends with
                // neither suffix, ebpInstance stays null.
                if (type.endsWith("ActivityInstance"))
                    ebpInstance = unmarshalActivityInstance(pmf, ef, child);
                else if (type.endsWith("LWPInstance"))
                    ebpInstance = unmarshalLWPInstance(pmf, ef, child);
            }
            else if (hasTagName(child, "dataContainer"))
            {
                dataContainer = DTMUnmarshaller.unmarshalDataContainer(child);
            }
            else if (hasTagName(child, "executionMode"))
            {
                executionMode = GLBUnmarshaller.unmarshalExecutionMode(child);
            }
            else if (hasTagName(child, "resume"))
            {
                resume = BasicUnmarshaller.unmarshalBoolean(child);
            }
            else if (hasTagName(child, "currentEnquiry"))
            {
                // Current and replied enquiries share one parser; only the tag decides which slot
                // is filled.
                currentEnquiry = unmarshalEnquiry(ef, child);
            }
            else if (hasTagName(child, "repliedEnquiry"))
            {
                repliedEnquiry = unmarshalEnquiry(ef, child);
            }
            else if (hasTagName(child, "pluginDataContainer"))
            {
                // Supported plugins and plugin data both come from this one container. If the
                // element is absent, both stay null.
                PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
                supportedPlugins = pdc.getSupportedPlugins();
                pluginDatas = pdc.getPluginDatas();
            }
            else if (hasTagName(child, "userAttributes"))
            {
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            }

            child = nextElement(child);
        }

        // Absent elements reach the factory as null. The factory's argument order differs from the
        // order in which elements are recognised.
        return ef.getExecutionContext(agent, ebpInstance, dataContainer, executionMode, resume, currentEnquiry,
                                      repliedEnquiry, supportedPlugins, pluginDatas, userAttributes);
    }

    /**
     * @param pmf
     *            ProcessModelFactory, must not be null
     * @param ef
     *            ExecutionFactory, must not be null
     * @param node
     *            XML node, must not be null
     * @param origTemplate
     *            Template, may be null if the XML contains the template
     * @return the unmarshaled ExecutableInstance
     * @throws IOException
     *             if there is an error during unmarshalling
     */
    static ExecutableInstance unmarshalExecutableInstance(ProcessModelFactory pmf, ExecutionFactory ef, Element node,
                                                          Template origTemplate)
        throws IOException
    {
        // Both IDs are attributes of this element, not children. UUID.fromString throws
        // IllegalArgumentException on malformed text, which escapes instead of the declared
        // IOException.
        UUID instanceID = UUID.fromString(node.getAttribute("id"));
        UUID logID = UUID.fromString(node.getAttribute("logID"));

        // From here the children are read in a fixed order: name, base template ID, creation time,
        // modified flag, template ID, optional template, supervisor, initiator, optional parent
        // reference, optional listeners, any number of instanceNodeData, optional plugin
        // container, optional user attributes.
        Element child = getElement(node.getFirstChild());

        // The instance name is the text of the first child, whatever its tag.
        String instanceName = child.getTextContent();
        child = nextElement(child);

        UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
        child = nextElement(child);

        long creationTime = BasicUnmarshaller.unmarshalLong(child);
        child = nextElement(child);

        boolean modified = BasicUnmarshaller.unmarshalBoolean(child);
        child = nextElement(child);

        // This stored template ID is read before any embedded template and is used only for the
        // check below.
        UUID templateID = BasicUnmarshaller.unmarshalUUID(child);

        // The check applies only when the caller supplies a template. For example, a caller
        // template with ID A and a stored ID B throws before anything else is parsed.
        if (origTemplate != null && !templateID.equals(origTemplate.getID()))
        {
            throw new IllegalArgumentException("The UUIDs of the provided template does not match the stored ID.");
        }

        // After the template ID, the cursor moves to the element that may be an embedded template.
        child = nextElement(child);

        // An embedded template takes precedence over the caller's template. The caller's template
        // is used only when no template element follows.
        Template template = origTemplate;

        // Optional elements advance the cursor only when matched, so the next check tests the same
        // element again.
        if (hasTagName(child, "template"))
        {
            template = PMUnmarshaller.unmarshalTemplate(pmf, child);
            child = nextElement(child);
        }

        // Reached only if the caller passed null and the XML embeds no template. This throws a
        // NullArgumentException although the problem lies in the document.
        if (template == null)
        {
            throw new NullArgumentException(
                "The provided instance file references a template, but the template parameter is null.");
        }

        // Supervisor and initiator are required and positional: the first agent element is always
        // the supervisor.
        QualifiedAgent supervisorAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
        child = nextElement(child);

        QualifiedAgent initiatorAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
        child = nextElement(child);

        EBPInstanceReference parentReference = null;

        if (hasTagName(child, "ebpInstanceReference"))
        {
            parentReference = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, child);
            child = nextElement(child);
        }

        // Listeners stay null when absent, unlike the per-node maps below, which are always
        // created even if no node data follows.
        URI[] instanceStateListeners = null;

        if (hasTagName(child, "instanceStateListener"))
        {
            instanceStateListeners = BasicUnmarshaller.unmarshalURIArray(child);
            child = nextElement(child);
        }

        // Per-node maps keyed by the parsed node ID. A node appears in a map only if its element
        // supplies that part. State and iteration are present for every node that has an
        // instanceNodeData element.
        Map<Integer, NodeState> nodeStates = new HashMap<>();
        Map<Integer, Integer> nodeIterations = new HashMap<>();
        Map<Integer, ExecutionMode> executionModes = new HashMap<>();
        Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<>();
        Map<Integer, QualifiedAgent> nodePerformingAgents = new HashMap<>();
        Map<Integer, List<Enquiry>> currentEnquiries = new HashMap<>();
        Map<Integer, Enquiry> repliedEnquiries = new HashMap<>();
        Map<Integer, URI[]> runtimeManagerURIs = new HashMap<>();

        // Each instanceNodeData element holds, in this order: state, iteration, optional execution
        // mode, flat lwpInstanceData entries, lwpInstanceDataIteration groups, optional performing
        // agent, currentEnquiries, optional replied enquiry, optional runtime manager.
        while (hasTagName(child, "instanceNodeData"))
        {
            // The node ID comes from an attribute and is parsed by a helper rather than by
            // Integer.parseInt directly.
            int nodeID = XMLHelperTools.getParsedID(child.getAttribute("nodeID"));

            Element nodeDataChild = getElement(child.getFirstChild());
            // State and iteration are mandatory and positional, with no tag check.
            nodeStates.put(nodeID, GLBUnmarshaller.unmarshalNodeState(nodeDataChild));
            nodeDataChild = nextElement(nodeDataChild);

            nodeIterations.put(nodeID, BasicUnmarshaller.unmarshalInteger(nodeDataChild));
            nodeDataChild = nextElement(nodeDataChild);

            if (hasTagName(nodeDataChild, "executionMode"))
            {
                executionModes.put(nodeID, GLBUnmarshaller.unmarshalExecutionMode(nodeDataChild));
                nodeDataChild = nextElement(nodeDataChild);
            }

            // Flat lwpInstanceData entries all belong to the node's current iteration. For
            // example, iteration 3 followed by two entries u1 and u2 gives {3: [u1, u2]} for that
            // node.
            List<UUID> currIt = new ArrayList<>();
            while (hasTagName(nodeDataChild, "lwpInstanceData"))
            {
                currIt.add(BasicUnmarshaller.unmarshalUUID(nodeDataChild));
                nodeDataChild = nextElement(nodeDataChild);
            }
            if (0 < currIt.size())
            {
                Map<Integer, List<UUID>> itMap = new HashMap<>(1);
                // The key is the iteration just stored for this node, so it is never null here.
                itMap.put(nodeIterations.get(nodeID), currIt);
                nodeLwpInstIds.put(nodeID, itMap);
            }

            // Grouped form: each lwpInstanceDataIteration names its own iteration. If a node has
            // both forms, the put below replaces the flat map, so only the grouped data is kept.
            Map<Integer, List<UUID>> itMap = new HashMap<>();
            while (hasTagName(nodeDataChild, "lwpInstanceDataIteration"))
            {
                currIt = new ArrayList<>();
                // first element is the iteration, the following ones are the LWP instance IDs
                Element itChild = getElement(nodeDataChild.getFirstChild());
                // Inside a group, the first element is the iteration number. Every later element
                // is read as a UUID regardless of its tag, until no element sibling remains.
                int iteration = BasicUnmarshaller.unmarshalInteger(itChild);
                itChild = getElement(itChild.getNextSibling());
                while (null != itChild)
                {
                    currIt.add(BasicUnmarshaller.unmarshalUUID(itChild));
                    itChild = getElement(itChild.getNextSibling());
                }
                // A repeated iteration number replaces the list stored earlier for that iteration.
                itMap.put(iteration, currIt);
                nodeDataChild = nextElement(nodeDataChild);
            }
            if (0 < itMap.size())
            {
                nodeLwpInstIds.put(nodeID, itMap);
            }

            if (hasTagName(nodeDataChild, "performingAgent"))
            {
                nodePerformingAgents.put(nodeID, SMUnmarshaller.unmarshalQualifiedAgent(nodeDataChild));
                nodeDataChild = nextElement(nodeDataChild);
            }

            // The currentEnquiries tag repeats, with one enquiry per element. A node with none
            // gets no entry rather than an empty list.
            List<Enquiry> nodeCurrentEnquiries = new ArrayList<>();

            while (hasTagName(nodeDataChild, "currentEnquiries"))
            {
                nodeCurrentEnquiries.add(unmarshalEnquiry(ef, nodeDataChild));
                nodeDataChild = nextElement(nodeDataChild);
            }

            if (nodeCurrentEnquiries.size() > 0)
                currentEnquiries.put(nodeID, nodeCurrentEnquiries);

            if (hasTagName(nodeDataChild, "repliedEnquiry"))
            {
                repliedEnquiries.put(nodeID, unmarshalEnquiry(ef, nodeDataChild));
                nodeDataChild = nextElement(nodeDataChild);
            }
            // The runtime manager is the last part read. The cursor is not advanced here because
            // the outer loop moves on from the whole instanceNodeData element.
            if (hasTagName(nodeDataChild, "runtimeManager"))
            {
                URI[] runtimeManager = BasicUnmarshaller.unmarshalURIArray(nodeDataChild);
                runtimeManagerURIs.put(nodeID, runtimeManager);
            }

            // The cursor advances on the outer element, so any child of instanceNodeData that is
            // not consumed above is ignored.
            child = nextElement(child);
        }

        // These maps default to empty rather than null, unlike unmarshalExecutionContext, where a
        // missing plugin container leaves both null.
        Map<String, Set<String>> supportedPlugins = new HashMap<>();
        Map<String, PluginData> pluginDatas = new HashMap<>();

        if (hasTagName(child, "pluginDataContainer"))
        {
            PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
            supportedPlugins = pdc.getSupportedPlugins();
            pluginDatas = pdc.getPluginDatas();

            child = nextElement(child);
        }

        Map<String, String> userAttributes = new HashMap<>();

        // User attributes are the last element read. Anything after it is ignored.
        if (hasTagName(child, "userAttributes"))
        {
            userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
        }

          // Absent optional maps reach the factory as empty maps. The listener array and the
          // parent reference may be null.
          return ef.createExecutableInstanceLwpIts(instanceID, logID, instanceName, modified, baseTemplateID,
                                                 template, supervisorAgent, initiatorAgent, parentReference,
                    creationTime, nodeStates, executionModes, nodeIterations, nodeLwpInstIds,
                    nodePerformingAgents, currentEnquiries, repliedEnquiries, instanceStateListeners,
                                                 runtimeManagerURIs, supportedPlugins, pluginDatas, userAttributes);
    }

    /**
     * @param pmf
     *            ProcessModelFactory, must not be null
     * @param ef
     *            ExecutionFactory, must not be null
     * @param node
     *            XML node, must not be null
     * @return the unmarshaled ActivityInstance
     * @throws IOException
     *             if there is an error during unmarshalling
     */
    public static ActivityInstance unmarshalActivityInstance(ProcessModelFactory pmf, ExecutionFactory ef, Node node)
        throws IOException
    {
        // Every overrideable attribute starts with origin ATD. Only the eight tags that call
        // setOrigin below can change an entry, based on the element it receives.
        Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = new HashMap<>();
        for (LocallyOverrideableActivityAttribute loaa : LocallyOverrideableActivityAttribute.values())
        {
            origins.put(loaa, ActivityModelEntityType.ATD);
        }

        Element child = getElement(node.getFirstChild());

        String typeName = null;
        String templateVersion = null;
        String templateName = null;
        String instanceName = null;
        String name = null;
        String description = null;
        UUID iconId = null;
        ExecutionControlProperties ecp = null;
        ActivityConfiguration conf = null;
        // Parameter sets and user attributes default to empty immutable collections, not null.
        // Class loader usage defaults to NON_SHARED and view-only support to false.
        Set<ProcessModelParameter> inParams = Collections.<ProcessModelParameter>emptySet();
        Set<ProcessModelParameter> outParams = Collections.<ProcessModelParameter>emptySet();
        ParameterDataContext dataContext = null;
        String groupName = null;
        String groupExecutionContext = null;
        PluginDataContainer pdc = null;
        Map<String, String> userAttributes = Collections.<String, String>emptyMap();

        UUID id = null;
        String ecName = null;
        String opName = null;
        String confName = null;
        String actName = null;
        String implClass = null;
        Map<ActivityModelEntityType, List<String>> classPaths = null;
        ClassLoaderUsage classLoaderUsage = ClassLoaderUsage.NON_SHARED;
        byte[] systemComponent = null;
        String guiContextID = null;
        boolean supportsViewOnly = false;

        boolean decision = false;
        String decisionParameterName = null;
        List<DecisionStatement> decisionStatements = Collections.emptyList();

        // Free-order loop. Unknown tags are skipped, and a repeated tag overwrites the earlier
        // value.
        while (child != null)
        {
            // typeName, templateVersion, templateName, instanceName and name are separate tags,
            // each kept as raw text content.
            if (hasTagName(child, "typeName"))
            {
                typeName = child.getTextContent();
            }
            else if (hasTagName(child, "templateVersion"))
            {
                templateVersion = child.getTextContent();
            }
            else if (hasTagName(child, "templateName"))
            {
                templateName = child.getTextContent();
            }
            else if (hasTagName(child, "instanceName"))
            {
                instanceName = child.getTextContent();
            }
            else if (hasTagName(child, "name"))
            {
                name = child.getTextContent();
            }
            else if (hasTagName(child, "description"))
            {
                description = child.getTextContent();
                // The origin is recorded only for description, icon ID, execution control
                // properties, implementation class, class loader usage, system component, GUI
                // context ID and view-only support.
                CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.DESCRIPTION, child);
            }
            else if (hasTagName(child, "iconID"))
            {
                iconId = BasicUnmarshaller.unmarshalUUID(child);
                CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.ICON_ID, child);
            }
            else if (hasTagName(child, "execCtrlProp"))
            {
                ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
                CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES,
                                          child);
            }
            else if (hasTagName(child, "configuration"))
            {
                conf = CMNUnmarshaller.unmarshalActivityConfiguration(pmf, child);
            }
            else if (hasTagName(child, "inputParameters"))
            {
                inParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
            }
            else if (hasTagName(child, "outputParameters"))
            {
                outParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
            }
            else if (hasTagName(child, "dataContext"))
            {
                // The data context is parsed by this class's own method, not by a helper
                // unmarshaller.
                dataContext = unmarshalParameterDataContext(ef, child);
            }
            else if (hasTagName(child, "groupName"))
            {
                groupName = child.getTextContent();
            }
            else if (hasTagName(child, "groupExecutionContext"))
            {
                groupExecutionContext = child.getTextContent();
            }
            else if (hasTagName(child, "pluginDataContainer"))
            {
                pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
            }
            else if (hasTagName(child, "userAttributes"))
            {
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            }
            else if (hasTagName(child, "id"))
            {
                // The activity's own ID, the names and the class data after it are not tracked by
                // origin, except the implementation class.
                id = BasicUnmarshaller.unmarshalUUID(child);
            }
            else if (hasTagName(child, "ecName"))
            {
                ecName = child.getTextContent();
            }
            else if (hasTagName(child, "opName"))
            {
                opName = child.getTextContent();
            }
            else if (hasTagName(child, "confName"))
            {
                confName = child.getTextContent();
            }
            else if (hasTagName(child, "actName"))
            {
                actName = child.getTextContent();
            }
            else if (hasTagName(child, "implClass"))
            {
                implClass = child.getTextContent();
                CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, child);
            }
            else if (hasTagName(child, "classPaths"))
            {
                // Class paths are kept per model entity type. They stay null when absent, while
                // classLoaderUsage keeps its default.
                classPaths = CMNUnmarshaller.unmarshalSeparatedClassPaths(child);
            }
            else if (hasTagName(child, "classLoaderUsage"))
            {
                classLoaderUsage = CMNUnmarshaller.unmarshalClassLoaderUsage(child);
                CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, child);
            }
            else if (hasTagName(child, "systemComponent"))
            {
                // The system component is kept as a raw byte array, with its origin recorded.
                systemComponent = BasicUnmarshaller.unmarshalByteArray(child);
                CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, child);
            }
            else if (hasTagName(child, "guiContextID"))
            {
                guiContextID = child.getTextContent();
                CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, child);
            }
            else if (hasTagName(child, "supportsViewOnly"))
            {
                supportsViewOnly = BasicUnmarshaller.unmarshalBoolean(child);
                CMNUnmarshaller.setOrigin(origins, LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, child);
            }
            else if (hasTagName(child, "decisionParameter"))
            {
                // Only the presence of this element switches the result to a decision activity.
                // The statements are read separately and may appear before or after it.
                decisionParameterName = child.getTextContent();
                decision = true;
            }
            else if (hasTagName(child, "decisionStatements"))
            {
                decisionStatements = PMUnmarshaller.unmarshalDecisionStatements(pmf, child);
            }

            child = nextElement(child);
        }

        // The plain activity is always built first. A decision activity is built from it rather
        // than parsed separately.
        ActivityInstance act = ef.createActivityInstance(id, typeName, templateVersion, templateName, instanceName,
                                                         ecName, opName, confName, actName, name, description,
                                                         implClass, classPaths, classLoaderUsage, systemComponent,
                                                         guiContextID, ecp, supportsViewOnly, iconId, origins, conf,
                                                         inParams, outParams, dataContext, groupName,
                                                         groupExecutionContext, pdc, userAttributes);

        if (decision)
        {
            ProcessModelParameter decisionParameter = null;

            // The decision parameter is looked up by name among the output parameters only, and
            // the first match is used. If none matches, null is passed to the factory.
            for (ProcessModelParameter p : outParams)
            {
                if (p.getName().equals(decisionParameterName))
                {
                    decisionParameter = p;
                    break;
                }
            }

            // The decision instance returned by the factory replaces the plain one as the result.
            act = ef.createDecisionActivityInstance(act, decisionParameter, decisionStatements);
        }

        return act;
    }

    /**
     * @param pmf
     *            ProcessModelFactory, must not be null
     * @param ef
     *            ExecutionFactory, must not be null
     * @param node
     *            XML node, must not be null
     * @return the unmarshaled LightWeightProcessInstance
     * @throws IOException
     *             if there is an error during unmarshalling
     */
    static LightWeightProcessInstance unmarshalLWPInstance(ProcessModelFactory pmf, ExecutionFactory ef, Node node)
        throws IOException
    {
        // Uses the same free-order loop as the activity parser, without origin tracking or
        // implementation data, but adds template ID, fork and embedded flags.
        Element child = getElement(node.getFirstChild());

        String typeName = null;
        String templateVersion = null;
        String templateName = null;
        String instanceName = null;
        String name = null;
        String description = null;
        UUID iconId = null;
        ExecutionControlProperties ecp = null;
        ActivityConfiguration conf = null;
        Set<ProcessModelParameter> inParams = Collections.<ProcessModelParameter>emptySet();
        Set<ProcessModelParameter> outParams = Collections.<ProcessModelParameter>emptySet();
        ParameterDataContext dataContext = null;
        String groupName = null;
        String groupExecutionContext = null;
        PluginDataContainer pdc = null;
        Map<String, String> userAttributes = Collections.<String, String>emptyMap();
        UUID templateId = null;
        // Fork and embedded default to false when their elements are absent. The template ID stays
        // null.
        boolean fork = false;
        boolean isEmbedded = false;

        while (child != null)
        {
            if (hasTagName(child, "typeName"))
            {
                typeName = child.getTextContent();
            }
            else if (hasTagName(child, "templateVersion"))
            {
                templateVersion = child.getTextContent();
            }
            else if (hasTagName(child, "templateName"))
            {
                templateName = child.getTextContent();
            }
            else if (hasTagName(child, "instanceName"))
            {
                instanceName = child.getTextContent();
            }
            else if (hasTagName(child, "name"))
            {
                name = child.getTextContent();
            }
            else if (hasTagName(child, "description"))
            {
                description = child.getTextContent();
            }
            else if (hasTagName(child, "iconID"))
            {
                iconId = BasicUnmarshaller.unmarshalUUID(child);
            }
            else if (hasTagName(child, "execCtrlProp"))
            {
                ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
            }
            else if (hasTagName(child, "configuration"))
            {
                conf = CMNUnmarshaller.unmarshalActivityConfiguration(pmf, child);
            }
            else if (hasTagName(child, "inputParameters"))
            {
                inParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
            }
            else if (hasTagName(child, "outputParameters"))
            {
                outParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
            }
            else if (hasTagName(child, "dataContext"))
            {
                dataContext = unmarshalParameterDataContext(ef, child);
            }
            else if (hasTagName(child, "groupName"))
            {
                groupName = child.getTextContent();
            }
            else if (hasTagName(child, "groupExecutionContext"))
            {
                groupExecutionContext = child.getTextContent();
            }
            else if (hasTagName(child, "pluginDataContainer"))
            {
                pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
            }
            else if (hasTagName(child, "userAttributes"))
            {
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            }
            else if (hasTagName(child, "templateID"))
            {
                templateId = BasicUnmarshaller.unmarshalUUID(child);
            }
            else if (hasTagName(child, "fork"))
            {
                fork = BasicUnmarshaller.unmarshalBoolean(child);
            }
            else if (hasTagName(child, "embedded"))
            {
                isEmbedded = BasicUnmarshaller.unmarshalBoolean(child);
            }

            child = nextElement(child);
        }

        // Absent parameter sets and user attributes reach the factory as empty collections. Every
        // other absent value is null.
        return ef.createLightWeightProcessInstance(templateId, typeName, templateVersion, templateName, instanceName,
                                                   name, description, iconId, ecp, conf, inParams, outParams,
                                                   dataContext, groupName, groupExecutionContext, pdc, userAttributes,
                                                   fork, isEmbedded);
    }

    /**
     * @param pmf
     *            ProcessModelFactory, must not be null
     * @param ef
     *            ExecutionFactory, must not be null
     * @param node
     *            XML node, must not be null
     * @return the unmarshaled ExecutableBusinessProcessInstance
     * @throws IOException
     *             if there is an error during unmarshalling
     */
    static ExecutableBusinessProcessInstance unmarshalTLPInstance(ProcessModelFactory pmf, ExecutionFactory ef,
                                                                  Node node) throws IOException
    {
        // Uses the same tag set as the lightweight-process parser minus fork and embedded. The
        // result is a top-level process instance built by the factory.
        Element child = getElement(node.getFirstChild());

        String typeName = null;
        String templateVersion = null;
        String templateName = null;
        String instanceName = null;
        String name = null;
        String description = null;
        UUID iconId = null;
        ExecutionControlProperties ecp = null;
        ActivityConfiguration conf = null;
        Set<ProcessModelParameter> inParams = Collections.<ProcessModelParameter>emptySet();
        Set<ProcessModelParameter> outParams = Collections.<ProcessModelParameter>emptySet();
        ParameterDataContext dataContext = null;
        String groupName = null;
        String groupExecutionContext = null;
        PluginDataContainer pdc = null;
        Map<String, String> userAttributes = Collections.<String, String>emptyMap();
        UUID templateId = null;

        while (child != null)
        {
            if (hasTagName(child, "typeName"))
            {
                typeName = child.getTextContent();
            }
            else if (hasTagName(child, "templateVersion"))
            {
                templateVersion = child.getTextContent();
            }
            else if (hasTagName(child, "templateName"))
            {
                templateName = child.getTextContent();
            }
            else if (hasTagName(child, "instanceName"))
            {
                instanceName = child.getTextContent();
            }
            else if (hasTagName(child, "name"))
            {
                name = child.getTextContent();
            }
            else if (hasTagName(child, "description"))
            {
                description = child.getTextContent();
            }
            else if (hasTagName(child, "iconID"))
            {
                iconId = BasicUnmarshaller.unmarshalUUID(child);
            }
            else if (hasTagName(child, "execCtrlProp"))
            {
                ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
            }
            else if (hasTagName(child, "configuration"))
            {
                conf = CMNUnmarshaller.unmarshalActivityConfiguration(pmf, child);
            }
            else if (hasTagName(child, "inputParameters"))
            {
                inParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
            }
            else if (hasTagName(child, "outputParameters"))
            {
                outParams = PMUnmarshaller.unmarshalPMParameters(pmf, child);
            }
            else if (hasTagName(child, "dataContext"))
            {
                dataContext = unmarshalParameterDataContext(ef, child);
            }
            else if (hasTagName(child, "groupName"))
            {
                groupName = child.getTextContent();
            }
            else if (hasTagName(child, "groupExecutionContext"))
            {
                groupExecutionContext = child.getTextContent();
            }
            else if (hasTagName(child, "pluginDataContainer"))
            {
                pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
            }
            else if (hasTagName(child, "userAttributes"))
            {
                userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            }
            else if (hasTagName(child, "templateID"))
            {
                templateId = BasicUnmarshaller.unmarshalUUID(child);
            }

            child = nextElement(child);
        }

        // The template ID may be null if no templateID element was present.
        return ef.createTopLevelProcessInstance(templateId, typeName, templateVersion, templateName, instanceName, name,
                                                description, iconId, ecp, conf, inParams, outParams, dataContext,
                                                groupName, groupExecutionContext, pdc, userAttributes);
    }

    /**
     * @param ef
     *            ExecutionFactory, must not be null
     * @param pdc
     *            XML node, must not be null
     * @return the unmarshaled ParameterDataContext
     * @throws IOException
     *             if there is an error during unmarshalling
     */
    public static ParameterDataContext unmarshalParameterDataContext(ExecutionFactory ef, Node pdc) throws IOException
    {
        // One helper call yields both maps: the data types and the values, split from a pair.
        Pair<Map<String, AdeptDataType>, Map<String, Serializable>> paramPair = CMNUnmarshaller.unmarshalParameterValues(pdc);

        Map<String, AdeptDataType> types = paramPair.getFirst();
        Map<String, Serializable> parameters = paramPair.getSecond();

        // Only types and values come from the XML. The three trailing arguments are always passed
        // as null.
        return ef.createParameterDataContext(types, parameters, null, null, null);
    }

    /**
     * @param ef
     *            ExecutionFactory, must not be null
     * @param node
     *            XML node, must not be null
     * @return the unmarshaled Enquiry
     */
    public static Enquiry unmarshalEnquiry(ExecutionFactory ef, Node node)
    {
        // Originator, question and recipients are read positionally with no tag check, so they
        // must come first and in that order.
        Element child = getElement(node.getFirstChild());

        QualifiedAgent originator = SMUnmarshaller.unmarshalQualifiedAgent(child);
        child = nextElement(child);

        String question = child.getTextContent();
        child = nextElement(child);

        Set<QualifiedAgent> recipients = SMUnmarshaller.unmarshalQualifiedAgentSet(child);
        // Replier and reply stay null for an unanswered enquiry. The loop below fills them in any
        // order and ignores other tags.
        QualifiedAgent replier = null;
        String reply = null;

        child = nextElement(child);

        while (child != null)
        {
            if (hasTagName(child, "replier"))
            {
                replier = SMUnmarshaller.unmarshalQualifiedAgent(child);
            }
            else if (hasTagName(child, "reply"))
            {
                reply = child.getTextContent();
            }

            child = nextElement(child);
        }

        // The factory takes recipients before the question, which differs from the XML order.
        return ef.createEnquiry(originator, recipients, question, reply, replier);
    }

    /**
     * @param node
     *            XML node, must not be null
     * @return the unmarshaled AgentUnknownException
     */
    public static AgentUnknownException unmarshalAgentUnknownException(Node node)
    {
        // The agent is the first element, read positionally.
        Element child = getElement(node.getFirstChild());

        QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(child);
        child = nextElement(child);

        URI[] rmURIs = null;
        // The second element, if any, is read as a URI array without a tag check. With no second
        // element, the exception carries null URIs.
        if (child != null)
        {
            rmURIs = BasicUnmarshaller.unmarshalURIArray(child);
        }

        return new AgentUnknownException(agent, rmURIs);
    }

    /**
     * @param node
     *            XML node, must not be null
     * @return the unmarshaled InvalidActivityStateException
     */
    public static InvalidActivityStateException unmarshalInvalidActivityStateException(Node node)
    {
        // The message is the text of the first element. State and agent follow in any order and
        // may be absent, leaving null.
        Element child = getElement(node.getFirstChild());

        String msg = child.getTextContent();
        child = nextElement(child);

        NodeState activityState = null;
        QualifiedAgent agent = null;

        while (child != null)
        {
            if (hasTagName(child, "activityState"))
            {
                activityState = GLBUnmarshaller.unmarshalNodeState(child);
            }
            else if (hasTagName(child, "agent"))
            {
                agent = SMUnmarshaller.unmarshalQualifiedAgent(child);
            }

            child = nextElement(child);
        }

        // Builds the exception directly rather than through a factory.
        return new InvalidActivityStateException(msg, activityState, agent);
    }

    /**
     * The element's whole text must exactly match a Vote constant name; case and surrounding
     * whitespace count. Otherwise Enum.valueOf throws IllegalArgumentException.
     */
    public static Vote unmarshalVote(Node node)
    {
        return Vote.valueOf(node.getTextContent());
    }

}
