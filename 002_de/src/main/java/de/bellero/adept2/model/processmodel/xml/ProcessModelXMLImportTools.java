/*
 * Rebuilds process-model objects from DOM elements: templates, nodes, activities, edges, data
 * elements, instances, status records and several registry maps. Every parsed value goes to a
 * ProcessModelFactory or an ExecutionFactory, which constructs the objects. Most readers walk an
 * element's children in document order. A fixed run of required children is consumed by position
 * with nextElement, and then a loop accepts optional children by tag name, where a later duplicate
 * overwrites an earlier one. Composite readers call the smaller ones recursively, so getTemplate
 * drives getNode, which reaches getActivity or the process readers, which can call getTemplate
 * again for embedded templates. No state is kept between calls except the shared logger.
 */
package de.bellero.adept2.model.processmodel.xml;

import static de.bellero.adept2.util.xml.XMLHelperTools.getElement;
import static de.bellero.adept2.util.xml.XMLHelperTools.hasTagName;
import static de.bellero.adept2.util.xml.XMLHelperTools.nextElement;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceDeltaLayer;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.LockDescription;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.SerialisableProcessType;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.TemplateInformation;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.XMLDecisionStatement;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.XMLParameter;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All methods are static. Unqualified helpers such as getUserAttributes, getPluginDataContainer,
 * getQualifiedAgent, getConfiguration and getURIs are inherited from XMLImportTools, while
 * getElement, nextElement and hasTagName come from the static imports of XMLHelperTools.
 */
public class ProcessModelXMLImportTools extends XMLImportTools {

  /**
   * Receives the severe messages from getParsedID and from duplicate disabled-connector entries,
   * and the info message when a status lookup does not find exactly one element.
   */
  protected static final Logger logger = LoggerTools.getLogger(ProcessModelXMLImportTools.class);

  /**
   * Returns the ID parsed from a string representing an internal ADEPT ID.
   *
   * @param nodeValue the String representing the internal ADEPT ID.
   * @return the ID parsed from a string representing an internal ADEPT ID.
   */
  private static int getParsedID(String nodeValue) {
    // This 0 is returned when the remaining characters cannot be parsed, after the error is
    // logged, so callers get 0 rather than an exception for a malformed numeric part.
    int id = 0;
    try {
      // The first character is dropped before parsing, so a value like "x17" yields 17. Only
      // NumberFormatException is caught, so a null or empty value still throws.
      id = Integer.parseInt(nodeValue.substring(1));
    } catch (NumberFormatException e) {
      logger.severe("Error parsing ID from value: '" + nodeValue + "'!");
      e.printStackTrace();
    }
    return id;
  }

  /**
   * Reads every child element of the container as a parameter without index information and
   * collects them in a hash set, so the XML order is not kept.
   */
  static Set<ProcessModelParameter> getParameters(ProcessModelFactory factory, Element parametersElement) {
    Set<ProcessModelParameter> parameters = new HashSet<>();
    // The loop is a do-while, so the container is expected to hold at least one parameter element.
    Element child = getElement(parametersElement.getFirstChild());
    do {
      ProcessModelParameter parameter = getParameter(factory, child, false).getParameter();
      parameters.add(parameter);
      child = nextElement(child);
    } while (null != child);
    return parameters;
  }

  /**
   * Returns a two-slot array: slot 0 holds every parameter and slot 1 only those whose indexed
   * child was true, so an indexed parameter appears in both sets.
   */
  static Set<ProcessModelParameter>[] getIndexedParameters(ProcessModelFactory factory, Element parametersElement) {
    // Java does not allow creating an array of a generic type, so a raw Set array is created and
    // filled with two typed sets.
    Set<ProcessModelParameter>[] parameters = new Set[2];
    parameters[0] = new HashSet<>();
    parameters[1] = new HashSet<>();
    Element child = getElement(parametersElement.getFirstChild());
    do {
      XMLParameter parameter = getParameter(factory, child, true);
      if (parameter.isIndexed()) {
        parameters[1].add(parameter.getParameter());
      }
      // Added unconditionally, which keeps slot 1 a subset of slot 0.
      parameters[0].add(parameter.getParameter());
      child = nextElement(child);
    } while (null != child);
    return parameters;
  }

  /**
   * The first five children are read by position without checking their tags: name, description,
   * data type, identifier UUID and optional flag. The children after them are optional and matched
   * by tag in any order.
   */
  static XMLParameter getParameter(ProcessModelFactory factory, Element parameterElement, boolean indexed) {
    String udtName = null;
    boolean virtual = false;
    boolean failure = false;
    String defaultValue = null;
    ChangeableActivityConfiguration configuration = null;
    boolean idx = false;
    PluginDataContainer pdc = null;
    Map<String, String> userAttributes = null;
    Element child = getElement(parameterElement.getFirstChild());
    String name = child.getTextContent();
    child = nextElement(child);
    String description = child.getTextContent();
    child = nextElement(child);
    // valueOf throws IllegalArgumentException if the text is not an AdeptDataType constant name.
    AdeptDataType type = AdeptDataType.valueOf(child.getTextContent());
    child = nextElement(child);
    UUID identifierID = UUID.fromString(child.getTextContent());
    child = nextElement(child);
    boolean optional = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    while (child != null) {
      // The indexed child is recognised only when the caller asked for it. Otherwise it matches no
      // branch and is skipped.
      if (indexed && XMLHelperTools.hasTagName(child, "indexed")) {
        idx = Boolean.parseBoolean(child.getTextContent());
      } else if (hasTagName(child, "udtName") && type.equals(AdeptDataType.USERDEFINED)) {
        udtName = child.getTextContent();
      } else if (hasTagName(child, "isVirtual")) {
        virtual = Boolean.parseBoolean(child.getTextContent());
      } else if (hasTagName(child, "isFailure")) {
        failure = Boolean.parseBoolean(child.getTextContent());
      } else if (hasTagName(child, "defaultValue")) {
        defaultValue = child.getTextContent();
      } else if (hasTagName(child, "configuration")) {
        // Parsed as a changeable activity configuration, unlike the plain Configuration that the
        // process readers use.
        configuration = getChangeableActivityConfiguration(factory, child);
      } else if (hasTagName(child, "pluginDataContainer")) {
        pdc = getPluginDataContainer(factory, child);
      } else if (hasTagName(child, "userAttributes")) {
        userAttributes = XMLImportTools.getUserAttributes(child);
      }
      child = nextElement(child);
    }
    ProcessModelParameter param = factory.createProcessModelParameter(
            name,
            description,
            type,
            udtName,
            identifierID,
            optional,
            virtual,
            failure,
            defaultValue,
            configuration,
            pdc,
            userAttributes
    );
    // The index flag stays false unless indexing was requested and present. getParameters and
    // getNodeParameters unwrap the parameter and drop the flag.
    return new XMLParameter(param, idx);
  }

  /**
   * The numeric ID comes from the id attribute through getParsedID. Type, name and description are
   * positional in that order, and the rest are optional by tag. Absent maps are passed as empty
   * maps, while absent UUIDs and udtName stay null.
   */
  static DataElement getDataElement(Element deElement, ProcessModelFactory factory) {
    String udtName = null;
    UUID iconID = null;
    UUID identifierID = null;
    boolean isPublic = false;
    boolean virtual = false;
    Map<String, Set<String>> supportedPlugins = new HashMap<>();
    Map<String, PluginData> pluginDatas = new HashMap<>();
    Map<String, String> userAttributes = new HashMap<>();
    int id = getParsedID(deElement.getAttribute("id"));
    Element child = getElement(deElement.getFirstChild());
    AdeptDataType type = AdeptDataType.valueOf(child.getTextContent());
    child = nextElement(child);
    String name = child.getTextContent();
    child = nextElement(child);
    String description = child.getTextContent();
    child = nextElement(child);
    while (child != null) {
      if (hasTagName(child, "iconID")) {
        iconID = UUID.fromString(child.getTextContent());
      } else if (hasTagName(child, "identifierID")) {
        identifierID = UUID.fromString(child.getTextContent());
      } else if (hasTagName(child, "isPublic")) {
        isPublic = Boolean.parseBoolean(child.getTextContent());
      } else if (hasTagName(child, "udtName")) {
        udtName = child.getTextContent();
      } else if (hasTagName(child, "pluginDataContainer")) {
        // The plugin container is split into its supported-plugin and plugin-data maps because the
        // factory takes them as separate arguments.
        PluginDataContainer pdc = getPluginDataContainer(factory, child);
        supportedPlugins = pdc.getSupportedPlugins();
        pluginDatas = pdc.getPluginDatas();
      } else if (hasTagName(child, "userAttributes")) {
        userAttributes = getUserAttributes(child);
      } else if (hasTagName(child, "isVirtual")) {
        virtual = Boolean.parseBoolean(child.getTextContent());
      }
      child = nextElement(child);
    }
    return factory.createDataElement(id, name, type, description, udtName, iconID, identifierID, isPublic, virtual, supportedPlugins,
            pluginDatas, userAttributes);
  }

  /**
   * The edge type is required and comes first. edgeCode and userAttributes are optional and are
   * recognised only in that order, so an edgeCode placed after userAttributes is not read.
   */
  static Edge getEdge(Element edgeElement, ProcessModelFactory factory) {
    // Integer.MIN_VALUE, widened to long, is the value passed to the factory when no edgeCode
    // child is present.
    long edgeCode = Integer.MIN_VALUE;
    Map<String, String> userAttributes = new HashMap<>();
    Element child = getElement(edgeElement.getFirstChild());
    EdgeType type = EdgeType.valueOf(child.getTextContent());
    child = nextElement(child);
    if (child != null && hasTagName(child, "edgeCode")) {
      edgeCode = Long.parseLong(child.getTextContent());
      child = nextElement(child);
    }
    if (child != null && hasTagName(child, "userAttributes")) {
      userAttributes = getUserAttributes(child);
    }
    return factory.createEdge(type, edgeCode, userAttributes);
  }

  /**
   * Combines the plain edge with source and destination node IDs taken from attributes, each with
   * its first character stripped by getParsedID.
   */
  static StructuredEdge getStructuredEdge(ProcessModelFactory factory, Element edgeElement) {
    Edge edge = getEdge(edgeElement, factory);
    int sourceNodeID = getParsedID(edgeElement.getAttribute("sourceNodeID"));
    int destinationNodeID = getParsedID(edgeElement.getAttribute("destinationNodeID"));
    return factory.createStructuredEdge(edge, sourceNodeID, destinationNodeID);
  }

  /**
   * The access type and optional flag are positional. Only a userAttributes element directly after
   * them is read.
   */
  static DataEdge getDataEdge(ProcessModelFactory factory, Element dataEdgeElement) {
    Map<String, String> userAttributes = new HashMap<>();
    Element child = getElement(dataEdgeElement.getFirstChild());
    AccessType type = AccessType.valueOf(child.getTextContent());
    child = nextElement(child);
    boolean optional = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    if (child != null && hasTagName(child, "userAttributes")) {
      userAttributes = getUserAttributes(child);
    }
    return factory.createDataEdge(type, optional, userAttributes);
  }

  static StructuredDataEdge getStructuredDataEdge(ProcessModelFactory factory, Element dataEdgeElement) {
    DataEdge dataEdge = getDataEdge(factory, dataEdgeElement);
    int nodeID = getParsedID(dataEdgeElement.getAttribute("nodeID"));
    // connectorID is parsed as a plain integer, so unlike the node and data element IDs it carries
    // no leading character to strip.
    int connectorID = Integer.parseInt(dataEdgeElement.getAttribute("connectorID"));
    int dataElementID = getParsedID(dataEdgeElement.getAttribute("dataElementID"));
    return factory.createStructuredDataEdge(dataEdge, nodeID, connectorID, dataElementID);
  }

  /**
   * The UUID comes from the id attribute, and the first two children are ecName and operationName.
   * Every other child is optional and matched by tag. Each locally overridable attribute may carry
   * an origin attribute, which replaces that attribute's default origin when it is non-empty.
   * Decision activities are built in a second step from the plain activity.
   */
  static Activity getActivity(ProcessModelFactory factory, Element activityElement) throws IOException {
    String configurationName = null;
    String name = null;
    String description = null;
    String implementationClass = null;
    Map<ActivityModelEntityType, List<String>> classPath = null;
    ClassLoaderUsage classLoaderUsage = ClassLoaderUsage.NON_SHARED;
    boolean cluSet = false;
    byte[] systemComponentSignature = null;
    // The value passed on when no guiContextID child is present.
    String guiContextID = "NullContext";
    ExecutionControlProperties ecp = null;
    boolean viewOnly = false;
    boolean supportsTestExecution = false;
    UUID iconID = null;
    // Starts from the default origins, and each non-empty origin attribute found below overwrites
    // one entry.
    Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins = LocallyOverrideableActivityAttribute.getDefaultOrigins();
    ActivityConfiguration configuration = null;
    ActivityConfiguration testConfiguration = null;
    ParameterChangePolicy parameterChangePolicy = null;
    Set<ProcessModelParameter> inputParameters = new HashSet<>();
    Set<ProcessModelParameter> outputParameters = new HashSet<>();
    PluginDataContainer pdc = null;
    Map<String, String> userAttributes = new HashMap<>();
    boolean decision = false;
    String decisionParameterName = null;
    ProcessModelParameter decisionParameter = null;
    List<XMLDecisionStatement> decisionStatements = new ArrayList<>();
    UUID id = UUID.fromString(activityElement.getAttribute("id"));
    Element child = getElement(activityElement.getFirstChild());
    String ecName = child.getTextContent();
    child = nextElement(child);
    String operationName = child.getTextContent();
    child = nextElement(child);
    while (child != null) {
      if (hasTagName(child, "configurationName")) {
        configurationName = child.getTextContent();
      } else if (hasTagName(child, "name")) {
        name = child.getTextContent();
      } else if (hasTagName(child, "description")) {
        description = child.getTextContent();
        String origin = child.getAttribute("origin");
        // getAttribute yields an empty string for a missing attribute, so an absent origin keeps
        // the default.
        if (origin.length() > 0) {
          attributeOrigins.put(LocallyOverrideableActivityAttribute.DESCRIPTION, ActivityModelEntityType.valueOf(origin));
        }
      } else if (hasTagName(child, "implementationClass")) {
        implementationClass = child.getTextContent();
        String origin = child.getAttribute("origin");
        if (origin.length() > 0) {
          attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, ActivityModelEntityType.valueOf(origin));
        }
      } else if (hasTagName(child, "classPaths")) {
        classPath = getSeparatedClassPath(child);
      } else if (hasTagName(child, "isSingleton") && !cluSet) {
        if (Boolean.parseBoolean(child.getTextContent())) {
          classLoaderUsage = ClassLoaderUsage.SHARE_ACTIVITY_INSTANCES;
        } else {
          classLoaderUsage = ClassLoaderUsage.NON_SHARED;
        }
        String origin = child.getAttribute("origin");
        if (origin.length() > 0) {
          attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.valueOf(origin));
        }
      } else if (hasTagName(child, "classLoaderUsage")) {
        // Records the explicit value so that any following isSingleton cannot replace it.
        cluSet = true;
        classLoaderUsage = ClassLoaderUsage.valueOf(child.getTextContent());
        String origin = child.getAttribute("origin");
        if (origin.length() > 0) {
          attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.valueOf(origin));
        }
      } else if (hasTagName(child, "systemComponent")) {
        // The system component signature is stored Base64-encoded in the XML and decoded to raw
        // bytes here.
        systemComponentSignature = Base64.decode(child.getTextContent());
        String origin = child.getAttribute("origin");
        if (origin.length() > 0) {
          attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, ActivityModelEntityType.valueOf(origin));
        }
      } else if (hasTagName(child, "guiContextID")) {
        guiContextID = child.getTextContent();
        String origin = child.getAttribute("origin");
        if (origin.length() > 0) {
          attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, ActivityModelEntityType.valueOf(origin));
        }
      } else if (hasTagName(child, "executionControlProperties")) {
        ecp = getExecutionControlProperties(child);
        String origin = child.getAttribute("origin");
        if (origin.length() > 0) {
          attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ActivityModelEntityType.valueOf(origin));
        }
      } else if (hasTagName(child, "supportsViewOnly")) {
        viewOnly = Boolean.parseBoolean(child.getTextContent());
        String origin = child.getAttribute("origin");
        if (origin.length() > 0) {
          attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, ActivityModelEntityType.valueOf(origin));
        }
      } else if (hasTagName(child, "supportsTestExecution")) {
        supportsTestExecution = Boolean.parseBoolean(child.getTextContent());
        String origin = child.getAttribute("origin");
        if (origin.length() > 0) {
          attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, ActivityModelEntityType.valueOf(origin));
        }
      } else if (hasTagName(child, "iconID")) {
        iconID = UUID.fromString(child.getTextContent());
        String origin = child.getAttribute("origin");
        if (origin.length() > 0) {
          attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, ActivityModelEntityType.valueOf(origin));
        }
      } else if (hasTagName(child, "configuration")) {
        configuration = getActivityConfiguration(factory, child);
      } else if (hasTagName(child, "testConfiguration")) {
        testConfiguration = getActivityConfiguration(factory, child);
      } else if (hasTagName(child, "parameterChangePolicy")) {
        parameterChangePolicy = ParameterChangePolicy.valueOf(child.getTextContent());
      } else if (hasTagName(child, "inputParameters")) {
        inputParameters = getParameters(factory, child);
      } else if (hasTagName(child, "outputParameters")) {
        outputParameters = getParameters(factory, child);
      } else if (hasTagName(child, "pluginDataContainer")) {
        pdc = getPluginDataContainer(factory, child);
      } else if (hasTagName(child, "userAttributes")) {
        userAttributes = getUserAttributes(child);
      } else if (hasTagName(child, "decisionParameter")) {
        // Only the parameter name is kept here. It is resolved against the output parameters after
        // the loop, so the two elements may appear in either order.
        decision = true;
        decisionParameterName = child.getTextContent();
      } else if (hasTagName(child, "decisionStatements")) {
        decisionStatements = getDecisionStatements(factory, child);
      }
      child = nextElement(child);
    }
    Activity act = factory.createActivity(id, ecName, operationName, configurationName, name, description, implementationClass, classPath,
            classLoaderUsage, systemComponentSignature, guiContextID, ecp, viewOnly, supportsTestExecution, iconID, attributeOrigins,
            configuration, testConfiguration, parameterChangePolicy, inputParameters, outputParameters, pdc, userAttributes);
    // Entered only when a decisionParameter child was present; otherwise the plain activity is
    // returned as is.
    if (decision) {
      // Picks the output parameter with the matching name. If several match, the last one iterated
      // wins, and if none matches the decision parameter stays null.
      for (ProcessModelParameter p : outputParameters) {
        if (p.getName().equals(decisionParameterName)) {
          decisionParameter = p;
        }
      }
      // Groups statements by edge code: statements with edge codes 1, 1 and 2 yield a map with two
      // statements under 1 and one under 2.
      Map<Long, Collection<DecisionStatement>> decisionMapping = new HashMap<>();
      for (XMLDecisionStatement statement : decisionStatements) {
        Long key = statement.getEdgeCode();
        Collection<DecisionStatement> value;
        if (decisionMapping.containsKey(key)) {
          value = decisionMapping.get(key);
        } else {
          value = new HashSet<>();
        }
        value.add(statement.getStatement());
        decisionMapping.put(key, value);
      }
      // The plain activity is replaced by the decision activity that the factory builds around it.
      act = factory.createDecisionActivity(act, decisionParameter, decisionMapping);
    }
    return act;
  }

  /**
   * Reads consecutive decisionStatement children and stops at the first child with another tag.
   * Each statement takes its edge code from an attribute, and its label, statement text and
   * numeric decision ID from its first three children. pluginDataContainer and userAttributes are
   * optional, but only in that order.
   */
  private static List<XMLDecisionStatement> getDecisionStatements(ProcessModelFactory factory, Element dsListElement) {
    List<XMLDecisionStatement> dsList = new ArrayList<>();
    Element dsChild = getElement(dsListElement.getFirstChild());
    while (dsChild != null && hasTagName(dsChild, "decisionStatement")) {
      // Unlike most readers here, absent plugin maps and user attributes reach the factory as null
      // instead of empty maps.
      Map<String, Set<String>> supportedPlugins = null;
      Map<String, PluginData> pluginDatas = null;
      Map<String, String> userAttributes = null;
      long edgeCode = Long.parseLong(dsChild.getAttribute("edgeCode"));
      Element child = getElement(dsChild.getFirstChild());
      String decisionLabel = child.getTextContent();
      child = nextElement(child);
      String decisionStatement = child.getTextContent();
      child = nextElement(child);
      long decisionID = Long.parseLong(child.getTextContent());
      child = nextElement(child);
      if (hasTagName(child, "pluginDataContainer")) {
        PluginDataContainer pdc = getPluginDataContainer(factory, child);
        supportedPlugins = pdc.getSupportedPlugins();
        pluginDatas = pdc.getPluginDatas();
        child = nextElement(child);
      }
      if (hasTagName(child, "userAttributes")) {
        userAttributes = getUserAttributes(child);
      }
      DecisionStatement statement = factory.createDecisionStatement(decisionLabel, decisionStatement, decisionID, supportedPlugins,
              pluginDatas, userAttributes);
      // The edge code travels alongside the statement so that getActivity can group statements per
      // outgoing edge.
      dsList.add(new XMLDecisionStatement(statement, edgeCode));
      dsChild = nextElement(dsChild);
    }
    return dsList;
  }

  /**
   * The numeric ID comes from the id attribute, the name is the first child, and everything else
   * is optional by tag. The executableBusinessProcess child pulls in an activity or a sub-process
   * through getExecutableBusinessProcess, which is why IOException can propagate.
   */
  static Node getNode(ProcessModelFactory factory, Element nodeElement) throws IOException {
    String description = null;
    String groupName = null;
    String groupExecutionContext = null;
    String staffAssignmentRule = null;
    UUID iconID = null;
    ExecutableBusinessProcess executableBusinessProcess = null;
    boolean autoStart = false;
    Map<AccessType, Map<String, Integer>> parameterConnectorMapping = new HashMap<>();
    Map<AccessType, Set<ProcessModelParameter>> nodeParameters = new HashMap<>();
    Map<String, Set<String>> supportedPlugins = new HashMap<>();
    Map<String, PluginData> pluginDatas = new HashMap<>();
    Map<String, String> userAttributes = new HashMap<>();
    int id = getParsedID(nodeElement.getAttribute("id"));
    Element child = getElement(nodeElement.getFirstChild());
    String name = child.getTextContent();
    child = nextElement(child);
    while (child != null) {
      if (hasTagName(child, "iconID")) {
        iconID = UUID.fromString(child.getTextContent());
      } else if (hasTagName(child, "description")) {
        description = child.getTextContent();
      } else if (hasTagName(child, "staffAssignmentRule")) {
        staffAssignmentRule = child.getTextContent();
      } else if (hasTagName(child, "executableBusinessProcess")) {
        executableBusinessProcess = getExecutableBusinessProcess(factory, child);
      } else if (hasTagName(child, "autoStart")) {
        autoStart = Boolean.parseBoolean(child.getTextContent());
      } else if (hasTagName(child, "connectorParameterMappings")) {
        // Replaces the map initialised above, so absent mappings leave an empty map rather than
        // the per-type tables.
        parameterConnectorMapping = getParameterConnectorMappings(child);
      } else if (hasTagName(child, "nodeParameters")) {
        nodeParameters = getNodeParameters(factory, child);
      } else if (hasTagName(child, "groupName")) {
        groupName = child.getTextContent();
      } else if (hasTagName(child, "groupExecutionContext")) {
        groupExecutionContext = child.getTextContent();
      } else if (hasTagName(child, "pluginDataContainer")) {
        PluginDataContainer pdc = getPluginDataContainer(factory, child);
        supportedPlugins = pdc.getSupportedPlugins();
        pluginDatas = pdc.getPluginDatas();
      } else if (hasTagName(child, "userAttributes")) {
        userAttributes = getUserAttributes(child);
      }
      child = nextElement(child);
    }
    return factory.createNode(id, name, description, staffAssignmentRule, executableBusinessProcess, autoStart, iconID, groupName,
            groupExecutionContext, parameterConnectorMapping, nodeParameters, supportedPlugins, pluginDatas, userAttributes);
  }

  /**
   * Groups parameters by the accessType attribute on each parameter element, and getParameter then
   * parses that element's own children. Access types without any parameter get no entry.
   */
  private static Map<AccessType, Set<ProcessModelParameter>> getNodeParameters(ProcessModelFactory factory, Element nodeParameters) {
    Map<AccessType, Set<ProcessModelParameter>> ret = new HashMap<>();
    Element parameterElement = getElement(nodeParameters.getFirstChild());
    while (parameterElement != null) {
      AccessType accessType = AccessType.valueOf(parameterElement.getAttribute("accessType"));
      Set<ProcessModelParameter> paramSet;
      // Reuses the set of an access type already seen, so parameters of the same type accumulate.
      if (ret.containsKey(accessType)) {
        paramSet = ret.get(accessType);
      } else {
        paramSet = new HashSet<>();
      }
      ProcessModelParameter param = getParameter(factory, parameterElement, false).getParameter();
      paramSet.add(param);
      ret.put(accessType, paramSet);
      parameterElement = nextElement(parameterElement);
    }
    return ret;
  }

  /**
   * Maps each access type to a table from parameter name to connector number, built from three
   * attributes on each child element.
   */
  private static Map<AccessType, Map<String, Integer>> getParameterConnectorMappings(Element pmcMappingsElement) {
    Map<AccessType, Map<String, Integer>> mappings = new HashMap<>();
    // An empty table is created for every AccessType up front, so the lookup below never returns
    // null and callers get an entry even for unused types.
    for (AccessType accessType : AccessType.values()) {
      mappings.put(accessType, new HashMap<String, Integer>());
    }
    Element child = getElement(pmcMappingsElement.getFirstChild());
    while (child != null) {
      int connector = Integer.parseInt(child.getAttribute("connector"));
      String parameter = child.getAttribute("parameterName");
      AccessType accessType = AccessType.valueOf(child.getAttribute("accessType"));
      // A repeated parameter name within the same access type keeps the last connector number.
      mappings.get(accessType).put(parameter, connector);
      child = nextElement(child);
    }
    return mappings;
  }

  /**
   * Dispatches only on the tag of the first child: activity, referencedProcess, embeddedProcess or
   * varParEBP. Any other tag yields null.
   */
  static ExecutableBusinessProcess getExecutableBusinessProcess(ProcessModelFactory factory, Element ebpElement) throws IOException {
    Element child = getElement(ebpElement.getFirstChild());
    if (hasTagName(child, "activity")) {
      return getActivity(factory, child);
    } else if (hasTagName(child, "referencedProcess")) {
      return getReferencedProcess(factory, child);
    } else if (hasTagName(child, "embeddedProcess")) {
      return getEmbeddedProcess(factory, child);
    } else if (hasTagName(child, "varParEBP")) {
      return getVarParEBP(factory, child);
    }
    return null;
  }

  /**
   * templateID, execution control properties and the fork flag are positional. Configurations,
   * parameters, plugin data and user attributes follow by tag in any order.
   */
  static ReferencedProcess getReferencedProcess(ProcessModelFactory factory, Element lwpElement) {
    Configuration configuration = null;
    Configuration testConfiguration = null;
    Set<ProcessModelParameter> inputParameters = new HashSet<>();
    Set<ProcessModelParameter> outputParameters = new HashSet<>();
    PluginDataContainer pdc = null;
    Map<String, String> userAttributes = new HashMap<>();
    Element child = getElement(lwpElement.getFirstChild());
    UUID templateID = UUID.fromString(child.getTextContent());
    child = nextElement(child);
    // The element is handed to the inherited reader by position, without a tag check.
    ExecutionControlProperties ecp = getExecutionControlProperties(child);
    child = nextElement(child);
    boolean fork = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    while (child != null) {
      if (hasTagName(child, "configuration")) {
        configuration = getConfiguration(factory, child);
      } else if (hasTagName(child, "testConfiguration")) {
        testConfiguration = getConfiguration(factory, child);
      } else if (hasTagName(child, "inputParameters")) {
        inputParameters = getParameters(factory, child);
      } else if (hasTagName(child, "outputParameters")) {
        outputParameters = getParameters(factory, child);
      } else if (hasTagName(child, "pluginDataContainer")) {
        pdc = getPluginDataContainer(factory, child);
      } else if (hasTagName(child, "userAttributes")) {
        userAttributes = getUserAttributes(child);
      }
      child = nextElement(child);
    }
    return factory.createReferencedProcess(templateID, fork, configuration, testConfiguration, ecp, inputParameters, outputParameters, pdc,
            userAttributes);
  }

  /**
   * The first child must be the embedded template itself, parsed in full and recursively through
   * getTemplate. parentTemplateID is taken from that template's ID. The separate templateID child,
   * if present, becomes ownInternalID; otherwise ownInternalID stays null.
   */
  static EmbeddedProcess getEmbeddedProcess(ProcessModelFactory factory, Element lwpElement) throws IOException {
    UUID ownInternalID = null;
    Configuration configuration = null;
    Configuration testConfiguration = null;
    ExecutionControlProperties executionControlProperties = null;
    PluginDataContainer pdc = null;
    Map<String, String> userAttributes = new HashMap<>();
    Element child = getElement(lwpElement.getFirstChild());
    Template embeddedTemplate = getTemplate(factory, child);
    child = nextElement(child);
    UUID parentTemplateID = embeddedTemplate.getID();
    while (child != null) {
      if (hasTagName(child, "templateID")) {
        ownInternalID = UUID.fromString(child.getTextContent());
      } else if (hasTagName(child, "configuration")) {
        configuration = getConfiguration(factory, child);
      } else if (hasTagName(child, "testConfiguration")) {
        testConfiguration = getConfiguration(factory, child);
      } else if (hasTagName(child, "executionControlProperties")) {
        executionControlProperties = getExecutionControlProperties(child);
      } else if (hasTagName(child, "pluginDataContainer")) {
        pdc = getPluginDataContainer(factory, child);
      } else if (hasTagName(child, "userAttributes")) {
        userAttributes = getUserAttributes(child);
      }
      child = nextElement(child);
    }
    return factory.createEmbeddedProcess(embeddedTemplate, parentTemplateID, ownInternalID, configuration, testConfiguration,
            executionControlProperties, pdc, userAttributes);
  }

  /**
   * Every child is optional and read by tag. Every value, including the parameter sets and user
   * attributes, defaults to null rather than to an empty collection, unlike the other process
   * readers.
   */
  static VariableParallelismEBP getVarParEBP(ProcessModelFactory factory, Element varParElement) throws IOException {
    LightWeightProcess lwp = null;
    Set<ProcessModelParameter> indexedInputParameters = null;
    Configuration configuration = null;
    Configuration testConfiguration = null;
    ExecutionControlProperties ecp = null;
    Set<ProcessModelParameter> inputParameters = null;
    Set<ProcessModelParameter> outputParameters = null;
    PluginDataContainer pdc = null;
    Map<String, String> userAttributes = null;
    Set<ProcessModelParameter>[] indexedParameters = null;
    Element child = getElement(varParElement.getFirstChild());
    while (child != null) {
      if (hasTagName(child, "executableBusinessProcess")) {
        // Only a referenced or embedded process is accepted as the inner process. Any other tag
        // leaves lwp null.
        Element lwpChild = getElement(child.getFirstChild());
        if (hasTagName(lwpChild, "referencedProcess")) {
          lwp = getReferencedProcess(factory, lwpChild);
        } else if (hasTagName(lwpChild, "embeddedProcess")) {
          lwp = getEmbeddedProcess(factory, lwpChild);
        }
      } else if (hasTagName(child, "configuration")) {
        configuration = getConfiguration(factory, child);
      } else if (hasTagName(child, "testConfiguration")) {
        testConfiguration = getConfiguration(factory, child);
      } else if (hasTagName(child, "executionControlProperties")) {
        ecp = getExecutionControlProperties(child);
      } else if (hasTagName(child, "inputParameters")) {
        // Input parameters are read with index information so that both the full set and the
        // indexed subset are available.
        indexedParameters = getIndexedParameters(factory, child);
      } else if (hasTagName(child, "outputParameters")) {
        outputParameters = getParameters(factory, child);
      } else if (hasTagName(child, "pluginDataContainer")) {
        pdc = getPluginDataContainer(factory, child);
      } else if (hasTagName(child, "userAttributes")) {
        userAttributes = getUserAttributes(child);
      }
      child = nextElement(child);
    }
    // Without an inputParameters child, both input sets stay null.
    if (indexedParameters != null) {
      inputParameters = indexedParameters[0];
      indexedInputParameters = indexedParameters[1];
    }
    return factory.createVariableParallelismEBP(lwp, indexedInputParameters, configuration, testConfiguration, ecp, inputParameters,
            outputParameters, pdc, userAttributes);
  }

  /**
   * Returns an empty string when the version attribute is absent, whereas the lock and mapping
   * version readers below return null.
   */
  static String getTemplateVersion(Element templateElement) {
    if (templateElement.hasAttribute("version")) {
      return templateElement.getAttribute("version");
    }
    return "";
  }

  /**
   * Same contract as getTemplateVersion, applied to an instance element.
   */
  static String getInstanceVersion(Element instanceElement) {
    if (instanceElement.hasAttribute("version")) {
      return instanceElement.getAttribute("version");
    }
    return "";
  }

  /**
   * The order is strict: name, an optional description, process type, supervisor agent, version,
   * the nodes, data elements, edges and data edges containers, start and end node IDs, and one
   * structural data container. Only the children after that are optional and matched by tag. The
   * positional children's tags are not checked, so a reordered element shifts every following
   * read.
   */
  static Template getTemplate(ProcessModelFactory factory, Element templateElement) throws IOException {
    // Defaults to an empty string rather than null when no description child is present.
    String description = "";
    ConfigurationDescription configurationDescription = null;
    Configuration configuration = null;
    Configuration testConfiguration = null;
    Set<ProcessModelParameter> inputParameters = new HashSet<>();
    Set<ProcessModelParameter> outputParameters = new HashSet<>();
    TemplateDeltaLayer deltaLayer = null;
    String instanceNameTemplate = null;
    Map<String, Set<String>> supportedPlugins = new HashMap<>();
    Map<String, PluginData> pluginDatas = new HashMap<>();
    Map<String, String> userAttributes = new HashMap<>();
    UUID id = UUID.fromString(templateElement.getAttribute("id"));
    Element child = getElement(templateElement.getFirstChild());
    String name = child.getTextContent();
    child = nextElement(child);
    // description is the only optional element among the leading positional ones, so the cursor
    // moves only when it was consumed.
    if (hasTagName(child, "description")) {
      description = child.getTextContent();
      child = nextElement(child);
    }
    String processType = child.getTextContent();
    child = nextElement(child);
    QualifiedAgent supervisorAgent = getQualifiedAgent(child);
    child = nextElement(child);
    String version = child.getTextContent();
    child = nextElement(child);
    Collection<Node> nodes = getTemplateNodes(factory, child);
    child = nextElement(child);
    Collection<DataElement> dataElements = getTemplateDataElements(factory, child);
    child = nextElement(child);
    Set<StructuredEdge> edges = getTemplateEdges(factory, child);
    child = nextElement(child);
    Set<StructuredDataEdge> dataEdges = getTemplateDataEdges(factory, child);
    child = nextElement(child);
    // The start and end node IDs are element text here rather than attributes, but they also have
    // their first character stripped by getParsedID.
    int startNodeID = getParsedID(child.getTextContent());
    child = nextElement(child);
    int endNodeID = getParsedID(child.getTextContent());
    child = nextElement(child);
    // The same container is read twice, once for structuralNodeData entries and once for
    // disabledNodeConnectors entries, and each reader skips the other's children.
    Map<Integer, StructuralNodeData> structuralNodeData = getTemplateStructuralNodeData(factory, child);
    Map<Integer, List<Integer>> disabledNodeConnectors = getTemplateDisabledNodeConnectors(child);
    child = nextElement(child);
    while (child != null) {
      if (hasTagName(child, "instanceNameTemplate")) {
        instanceNameTemplate = child.getTextContent();
      } else if (hasTagName(child, "configurationDescription")) {
        configurationDescription = getConfigurationDescription(factory, child);
      } else if (hasTagName(child, "configuration")) {
        configuration = getConfiguration(factory, child);
      } else if (hasTagName(child, "testConfiguration")) {
        testConfiguration = getConfiguration(factory, child);
      } else if (hasTagName(child, "inputParameters")) {
        inputParameters = getParameters(factory, child);
      } else if (hasTagName(child, "outputParameters")) {
        outputParameters = getParameters(factory, child);
      } else if (hasTagName(child, "pluginDataContainer")) {
        PluginDataContainer pdc = getPluginDataContainer(factory, child);
        supportedPlugins = pdc.getSupportedPlugins();
        pluginDatas = pdc.getPluginDatas();
      } else if (hasTagName(child, "userAttributes")) {
        userAttributes = getUserAttributes(child);
      } else if (hasTagName(child, "deltaLayer")) {
        deltaLayer = getTemplateDeltaLayer(factory, child);
      }
      child = nextElement(child);
    }
    return factory.createTemplate(
            id,
            name,
            description,
            configurationDescription,
            configuration,
            testConfiguration,
            processType,
            supervisorAgent,
            version,
            inputParameters,
            outputParameters,
            deltaLayer,
            nodes,
            dataElements,
            edges,
            dataEdges,
            structuralNodeData,
            disabledNodeConnectors,
            startNodeID,
            endNodeID,
            instanceNameTemplate,
            supportedPlugins,
            pluginDatas,
            userAttributes
    );
  }

  /**
   * Returns a new <code>Instance</code> parsed from the provided instance XML-fragment. The template of the instance is either referenced via
   * its ID, stored as delta layer or stored inline.
   *
   * @param factory         the process model factory used to create the instance
   * @param instanceElement the instance XML-fragment to be parsed
   * @param origTemplate    the template referenced by the instance, if known - may be null
   * @return a new <code>Instance</code> parsed from the provided instance XML-fragment.
   * @throws IllegalArgumentException If the ID of the provided template does not match the one referenced inside the instance file.
   * @throws IOException              If parsing the contained template fails.
   * @throws NullArgumentException    If the provided instance file does not reference an inline template and the template parameter is NULL.
   */
  static Instance getInstance(ProcessModelFactory factory, Element instanceElement, Template origTemplate) throws IOException {
    EBPInstanceReference ebpInstanceReference = null;
    Map<Integer, NodeState> nodeStates = new HashMap<>();
    Map<Integer, Integer> nodeIterations = new HashMap<>();
    Map<Integer, ExecutionMode> nodeExecutionModes = new HashMap<>();
    Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<>();
    Map<Integer, QualifiedAgent> activityAgents = new HashMap<>();
    Map<String, Set<String>> supportedPlugins = new HashMap<>();
    Map<String, PluginData> pluginDatas = new HashMap<>();
    Map<String, String> userAttributes = new HashMap<>();
    // Starts as the caller's template and is replaced below when the instance carries its template
    // as a delta layer or inline.
    Template template = origTemplate;
    UUID id = UUID.fromString(instanceElement.getAttribute("id"));
    UUID logID = UUID.fromString(instanceElement.getAttribute("logID"));
    Element child = getElement(instanceElement.getFirstChild());
    // Name, initiator agent, supervisor agent, base template ID, creation time and isModified are
    // positional. Here the initiator comes before the supervisor, the reverse of
    // getExecutableInstance.
    String name = child.getTextContent();
    child = nextElement(child);
    QualifiedAgent initiatorAgent = getQualifiedAgent(child);
    child = nextElement(child);
    QualifiedAgent supervisorAgent = getQualifiedAgent(child);
    child = nextElement(child);
    UUID baseTemplateID = UUID.fromString(child.getTextContent());
    child = nextElement(child);
    long creationTime = Long.parseLong(child.getTextContent());
    child = nextElement(child);
    boolean isModified = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    // The template slot takes one of three forms: a templateID reference that must match
    // origTemplate, a deltaLayer element, or, for any other tag, a full inline template.
    if (hasTagName(child, "templateID")) {
      if (template == null) {
        throw new NullArgumentException("The provided instance file references a template, but the template parameter is null.");
      }
      UUID templateUUID = UUID.fromString(child.getTextContent());
      if (!templateUUID.equals(template.getID())) {
        throw new IllegalArgumentException("The UUIDs of the provided template does not match the stored ID.");
      }
      child = nextElement(child);
    } else if (hasTagName(child, "deltaLayer")) {
      template = getInstanceDeltaLayer(factory, child);
      child = nextElement(child);
    } else {
      template = getTemplate(factory, child);
      child = nextElement(child);
    }
    // The element after the template holds the per-node instance data. Its children are dispatched
    // by tag, and unknown tags are skipped.
    Element elementInstanceDataChild = getElement(child.getFirstChild());
    while (null != elementInstanceDataChild) {
      if (hasTagName(elementInstanceDataChild, "nodeInstanceData")) {
        Integer nodeID = getParsedID(elementInstanceDataChild.getAttribute("nodeID"));
        Element nodeInstanceDataChild = getElement(elementInstanceDataChild.getFirstChild());
        NodeState nodeState = NodeState.valueOf(nodeInstanceDataChild.getTextContent());
        nodeStates.put(nodeID, nodeState);
        nodeInstanceDataChild = nextElement(nodeInstanceDataChild);
        // The iteration is required and directly follows the state. executionMode is optional and
        // comes last.
        Integer iteration = Integer.valueOf(nodeInstanceDataChild.getTextContent());
        nodeIterations.put(nodeID, iteration);
        nodeInstanceDataChild = nextElement(nodeInstanceDataChild);
        if (nodeInstanceDataChild != null && hasTagName(nodeInstanceDataChild, "executionMode")) {
          ExecutionMode executionMode = ExecutionMode.valueOf(nodeInstanceDataChild.getTextContent());
          nodeExecutionModes.put(nodeID, executionMode);
        }
      } else if (hasTagName(elementInstanceDataChild, "activityInstanceData")) {
        Integer nodeID = getParsedID(elementInstanceDataChild.getAttribute("nodeID"));
        Element instanceActivityChild = getElement(elementInstanceDataChild.getFirstChild());
        // Only the first child is read, as the agent recorded for that activity node.
        QualifiedAgent agent = getQualifiedAgent(instanceActivityChild);
        activityAgents.put(nodeID, agent);
      } else if (hasTagName(elementInstanceDataChild, "lwpInstanceData")) {
        int nodeId = getParsedID(elementInstanceDataChild.getAttribute("nodeID"));
        List<UUID> currIt = new ArrayList<UUID>();
        int iteration;
        // An explicit iteration attribute wins. Otherwise the iteration recorded from the node's
        // nodeInstanceData is used, so that element must come earlier for the same node.
        String itRefString = elementInstanceDataChild.getAttribute("iteration");
        if (StringTools.hasValue(itRefString)) {
          iteration = Integer.parseInt(itRefString);
        } else {
          iteration = nodeIterations.get(nodeId).intValue();
        }
        Element instanceLwpChild = getElement(elementInstanceDataChild.getFirstChild());
        // Each child holds one sub-process instance UUID, and the list keeps document order.
        while (instanceLwpChild != null) {
          currIt.add(UUID.fromString(instanceLwpChild.getTextContent()));
          instanceLwpChild = nextElement(instanceLwpChild);
        }
        Map<Integer, List<UUID>> itMap;
        if (nodeLwpInstIds.containsKey(nodeId)) {
          itMap = nodeLwpInstIds.get(nodeId);
        } else {
          // The capacity is only a sizing hint derived from the iteration number.
          itMap = new HashMap<Integer, List<UUID>>(1 + iteration);
          nodeLwpInstIds.put(nodeId, itMap);
        }
        // A second lwpInstanceData for the same node and iteration replaces the earlier list
        // rather than extending it. For example, node 5 at iteration 2 with UUIDs a and b yields
        // an entry for 5 that maps 2 to [a, b].
        itMap.put(iteration, currIt);
      }
      elementInstanceDataChild = nextElement(elementInstanceDataChild);
    }
    // The trailing sections are optional but recognised only in this order: plugin data, user
    // attributes, execution history, change history, instance status and parent reference. An
    // element out of order stops the later checks from matching.
    child = nextElement(child);
    if (child != null && hasTagName(child, "pluginDataContainer")) {
      PluginDataContainer pdc = getPluginDataContainer(factory, child);
      supportedPlugins = pdc.getSupportedPlugins();
      pluginDatas = pdc.getPluginDatas();
      child = nextElement(child);
    }
    if (child != null && hasTagName(child, "userAttributes")) {
      userAttributes = getUserAttributes(child);
      child = nextElement(child);
    }
    if (child != null && hasTagName(child, "executionHistory")) {
      // execution history is skipped
      child = nextElement(child);
    }
    if (child != null && hasTagName(child, "changeHistory")) {
      // change history is skipped
      child = nextElement(child);
    }
    if (child != null && hasTagName(child, "instanceStatus")) {
      // instance status is read separately, skip it here
      child = nextElement(child);
    }

    if (child != null && hasTagName(child, "ebpInstanceReference")) {
      ebpInstanceReference = getEBPInstanceReference(child, factory);
    }
    // The node maps are keyed by node ID as built above. Nodes without data simply have no entry.
    return factory.createInstanceLwpIts(id, logID, name, isModified, baseTemplateID, template, supervisorAgent, initiatorAgent,
            ebpInstanceReference, creationTime, nodeStates, nodeIterations, nodeExecutionModes, nodeLwpInstIds, activityAgents, supportedPlugins,
            pluginDatas, userAttributes);
  }

  /**
   * Returns a new <code>ExecutableInstance</code> parsed from the provided instance XML-fragment.
   *
   * @param factory          the process model factory used to parse the template and the process model elements.
   * @param executionFactory the execution factory used to create the executable instance and its enquiries.
   * @param instanceElement  the instance XML-fragment to be parsed
   * @param origTemplate     the template referenced by the instance, if known - may be null
   * @return a new <code>ExecutableInstance</code> parsed from the provided instance XML-fragment.
   * @throws IOException If parsing the contained template fails.
   */
  static ExecutableInstance getExecutableInstance(ProcessModelFactory factory, ExecutionFactory executionFactory, Element instanceElement,
                                                  Template origTemplate) throws IOException {
    Template template = origTemplate;

    EBPInstanceReference parentReference = null;

    Map<Integer, NodeState> nodeStates = new HashMap<>();
    Map<Integer, ExecutionMode> executionModes = new HashMap<>();
    Map<Integer, Integer> nodeIterations = new HashMap<>();
    Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<>();
    Map<Integer, QualifiedAgent> nodePerformingAgents = new HashMap<>();
    Map<Integer, List<Enquiry>> currentEnquiries = new HashMap<>();
    Map<Integer, Enquiry> repliedEnquiries = new HashMap<>();
    URI[] instanceTerminationCallbackURIs = null;
    Map<Integer, URI[]> runtimeManagerURIs = new HashMap<>();
    Map<String, Set<String>> supportedPlugins = new HashMap<>();
    Map<String, PluginData> pluginDatas = new HashMap<>();
    Map<String, String> userAttributes = new HashMap<>();
    UUID instanceID = UUID.fromString(instanceElement.getAttribute("id"));
    UUID logID = UUID.fromString(instanceElement.getAttribute("logID"));
    // The positional order here is name, base template ID, creation time and modified flag, then
    // the template slot, then the supervisor and initiator agents.
    Element child = getElement(instanceElement.getFirstChild());
    String instanceName = child.getTextContent();
    child = nextElement(child);
    UUID baseTemplateID = UUID.fromString(child.getTextContent());
    child = nextElement(child);
    long creationTime = Long.parseLong(child.getTextContent());
    child = nextElement(child);
    boolean modified = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    // Throws NullArgumentException when a reference is found but no template was supplied, and
    // IllegalArgumentException when the two UUIDs differ.
    if (hasTagName(child, "templateID")) {
      if (template == null) {
        throw new NullArgumentException("The provided instance file references a template, but the template parameter is null.");
      }
      UUID templateUUID = UUID.fromString(child.getTextContent());
      if (!templateUUID.equals(template.getID())) {
        throw new IllegalArgumentException("The UUIDs of the provided template does not match the stored ID.");
      }
      child = nextElement(child);
    } else if (hasTagName(child, "deltaLayer")) {
      template = getInstanceDeltaLayer(factory, child);
      child = nextElement(child);
    } else {
      template = getTemplate(factory, child);
      child = nextElement(child);
    }
    // Unlike getInstance, the agents come after the template slot, with the supervisor first.
    QualifiedAgent supervisorAgent = getQualifiedAgent(child);
    child = nextElement(child);
    QualifiedAgent initiatorAgent = getQualifiedAgent(child);
    child = nextElement(child);
    // The parent reference and the termination callback URIs are both optional and are recognised
    // only in this order.
    if (child != null && hasTagName(child, "ebpInstanceReference")) {
      parentReference = getEBPInstanceReference(child, factory);
      child = nextElement(child);
    }
    if (child != null && hasTagName(child, "instanceTerminationCallback")) {
      instanceTerminationCallbackURIs = getURIs(child);
      child = nextElement(child);
    }
    // There is one instanceNodeData element per node. Inside it the order is fixed: state,
    // iteration, optional executionMode, any number of lwpInstanceData, optional performingAgent,
    // any number of currentEnquiries, optional repliedEnquiry and optional runtimeManager.
    while (child != null && hasTagName(child, "instanceNodeData")) {
      Integer nodeID = getParsedID(child.getAttribute("nodeID"));
      Element nodeDataChild = getElement(child.getFirstChild());
      NodeState nodeState = NodeState.valueOf(nodeDataChild.getTextContent());
      nodeStates.put(nodeID, nodeState);
      nodeDataChild = nextElement(nodeDataChild);
      int nodeIteration = Integer.parseInt(nodeDataChild.getTextContent());
      nodeIterations.put(nodeID, nodeIteration);
      nodeDataChild = nextElement(nodeDataChild);
      if (nodeDataChild != null && hasTagName(nodeDataChild, "executionMode")) {
        ExecutionMode executionMode = ExecutionMode.valueOf(nodeDataChild.getTextContent());
        executionModes.put(nodeID, executionMode);
        nodeDataChild = nextElement(nodeDataChild);
      }
      // Created fresh for each node, so iterations are collected per instanceNodeData element.
      Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>();
      while (null != nodeDataChild && hasTagName(nodeDataChild, "lwpInstanceData")) {
        int iteration;
        // Each lwpInstanceData holds one UUID, and an explicit iteration attribute wins over the
        // node's own iteration. For example, with node iteration 3, entries a and b with iteration
        // 2 plus c without the attribute give a map of 2 to [a, b] and 3 to [c].
        String itString = nodeDataChild.getAttribute("iteration");
        if (StringTools.hasValue(itString)) {
          iteration = Integer.parseInt(itString);
        } else {
          iteration = nodeIteration;
        }
        List<UUID> currIt;
        // Unlike getInstance, repeated entries for one iteration are appended to the existing
        // list.
        if (!itMap.containsKey(iteration)) {
          currIt = new ArrayList<UUID>();
          itMap.put(iteration, currIt);
        } else {
          currIt = itMap.get(iteration);
        }
        currIt.add(UUID.fromString(nodeDataChild.getTextContent()));
        nodeDataChild = nextElement(nodeDataChild);
      }
      // A node without any lwpInstanceData gets no entry instead of an empty map.
      if (0 < itMap.size()) {
        nodeLwpInstIds.put(nodeID, itMap);
      }
      if (nodeDataChild != null && hasTagName(nodeDataChild, "performingAgent")) {
        QualifiedAgent performingAgent = getQualifiedAgent(nodeDataChild);
        nodePerformingAgents.put(nodeID, performingAgent);
        nodeDataChild = nextElement(nodeDataChild);
      }
      List<Enquiry> nodeCurrentEnquiries = new ArrayList<>();
      while (nodeDataChild != null && hasTagName(nodeDataChild, "currentEnquiries")) {
        nodeCurrentEnquiries.add(getEnquiry(executionFactory, nodeDataChild));
        nodeDataChild = nextElement(nodeDataChild);
      }
      // Likewise, only nodes with at least one current enquiry get a list.
      if (nodeCurrentEnquiries.size() > 0) {
        currentEnquiries.put(nodeID, nodeCurrentEnquiries);
      }
      if (nodeDataChild != null && hasTagName(nodeDataChild, "repliedEnquiry")) {
        Enquiry nodeRepliedEnquiry = getEnquiry(executionFactory, nodeDataChild);
        repliedEnquiries.put(nodeID, nodeRepliedEnquiry);
        nodeDataChild = nextElement(nodeDataChild);
      }
      if (nodeDataChild != null && hasTagName(nodeDataChild, "runtimeManager")) {
        // runtimeManager is the last recognised child, and anything after it inside the node
        // element is ignored.
        URI[] runtimeManager = getURIs(nodeDataChild);
        runtimeManagerURIs.put(nodeID, runtimeManager);
      }
      child = nextElement(child);
    }

    // Plugin data must come before user attributes, and nothing after userAttributes is read.
    if (child != null && hasTagName(child, "pluginDataContainer")) {
      PluginDataContainer pdc = getPluginDataContainer(factory, child);
      supportedPlugins = pdc.getSupportedPlugins();
      pluginDatas = pdc.getPluginDatas();
      child = nextElement(child);
    }
    if (child != null && hasTagName(child, "userAttributes")) {
      userAttributes = getUserAttributes(child);
    }
    // The execution factory builds the result. This path therefore also carries enquiries,
    // performing agents and manager URIs, which getInstance does not read.
    return executionFactory.createExecutableInstanceLwpIts(
            instanceID,
            logID,
            instanceName,
            modified,
            baseTemplateID,
            template,
            supervisorAgent,
            initiatorAgent,
            parentReference,
            creationTime,
            nodeStates,
            executionModes,
            nodeIterations,
            nodeLwpInstIds,
            nodePerformingAgents,
            currentEnquiries,
            repliedEnquiries,
            instanceTerminationCallbackURIs,
            runtimeManagerURIs,
            supportedPlugins,
            pluginDatas,
            userAttributes
    );
  }

  /**
   * Returns the ID of the template that is referenced by an instance. In case the instance does not provide a reference, but instead stores the
   * template inline an {@link IllegalArgumentException} is thrown.
   *
   * @param root the root element of the instance document.
   * @return the ID of the referenced template.
   */
  static UUID getTemplateIDFromInstanceElement(Element root) {
    // Relies on the two-argument nextElement to find a templateID element, starting from the
    // root's first child. A null result is treated as an inline template and reported by
    // exception.
    Element templateIDNode = nextElement(root.getFirstChild(), "templateID");
    if (null == templateIDNode) {
      throw new IllegalArgumentException("The template is stored inline.");
    }
    return UUID.fromString(templateIDNode.getTextContent());
  }

  static boolean getIsModifiedFromInstanceElement(Element root) {
    // Uses the same lookup for isModified; a missing element means the document is rejected as an
    // instance.
    Element isModifiedNode = nextElement(root.getFirstChild(), "isModified");
    if (null == isModifiedNode) {
      throw new IllegalArgumentException("Invalid instance: isModified element is missing.");
    }
    return Boolean.parseBoolean(isModifiedNode.getTextContent());
  }

  /**
   * Only children named disabledNodeConnectors are used. Other children in the shared structural
   * container are skipped.
   */
  private static Map<Integer, List<Integer>> getTemplateDisabledNodeConnectors(Element child) {
    Map<Integer, List<Integer>> disabledNodeConnectors = new HashMap<>();
    Element current = getElement(child.getFirstChild());
    while (current != null) {
      if (!hasTagName(current, "disabledNodeConnectors")) {
        current = nextElement(current);
        continue;
      }
      Integer nodeID = getParsedID(current.getAttribute("nodeID"));
      // For a duplicate node ID, the first list is kept and the later one is logged and dropped.
      if (disabledNodeConnectors.containsKey(nodeID)) {
        logger.severe("Duplicate entry for disabled node connectors, ignoring.");
        current = nextElement(current);
        continue;
      }
      List<Integer> connectors = new LinkedList<Integer>();
      Element connectorElement = getElement(current.getFirstChild());
      while (connectorElement != null) {
        // Connector IDs are plain integers without a leading character, so they do not go through
        // getParsedID.
        Integer connectorID = Integer.valueOf(connectorElement.getTextContent());
        connectors.add(connectorID);
        connectorElement = nextElement(connectorElement);
      }
      disabledNodeConnectors.put(nodeID, connectors);
      current = nextElement(current);
    }
    return disabledNodeConnectors;
  }

  /**
   * Only structuralNodeData children are used. disabledNodeConnectors children in the same
   * container are skipped.
   */
  private static Map<Integer, StructuralNodeData> getTemplateStructuralNodeData(ProcessModelFactory factory, Element structuralData) {
    Map<Integer, StructuralNodeData> nodesStruct = new HashMap<>();
    Element child = getElement(structuralData.getFirstChild());
    while (child != null) {
      if (!hasTagName(child, "structuralNodeData")) {
        child = nextElement(child);
        continue;
      }
      // These defaults reach the factory when the optional splitNodeID or correspondingBlockNodeID
      // child is absent.
      int splitNodeID = Integer.MIN_VALUE;
      int correspondingBlockNodeID = 0;
      int nodeID = getParsedID(child.getAttribute("nodeID"));
      Element nodeDataChild = getElement(child.getFirstChild());
      NodeType type = NodeType.valueOf(nodeDataChild.getTextContent());
      nodeDataChild = nextElement(nodeDataChild);
      // Topological and branch IDs are plain integers, while the node references below go through
      // getParsedID.
      int topologicalID = Integer.parseInt(nodeDataChild.getTextContent());
      nodeDataChild = nextElement(nodeDataChild);
      int branchID = Integer.parseInt(nodeDataChild.getTextContent());
      nodeDataChild = nextElement(nodeDataChild);
      // splitNodeID must come before correspondingBlockNodeID. In the reverse order, only
      // correspondingBlockNodeID is read.
      if (nodeDataChild != null && hasTagName(nodeDataChild, "splitNodeID")) {
        splitNodeID = getParsedID(nodeDataChild.getTextContent());
        nodeDataChild = nextElement(nodeDataChild);
      }
      if (nodeDataChild != null && hasTagName(nodeDataChild, "correspondingBlockNodeID")) {
        correspondingBlockNodeID = getParsedID(nodeDataChild.getTextContent());
      }
      StructuralNodeData snd = factory.createStructuralNodeData(nodeID, type, topologicalID, branchID, splitNodeID,
              correspondingBlockNodeID);
      nodesStruct.put(nodeID, snd);
      child = nextElement(child);
    }
    return nodesStruct;
  }

  /**
   * Each child is parsed as a structured data edge with node, connector and data element IDs, and
   * collected in a hash set, so the result has no order.
   */
  private static Set<StructuredDataEdge> getTemplateDataEdges(ProcessModelFactory factory, Element dataEdgesElement) {
    HashSet<StructuredDataEdge> structuredDataEdges = new HashSet<>();
    Element child = getElement(dataEdgesElement.getFirstChild());
    while (null != child) {
      StructuredDataEdge sde = getStructuredDataEdge(factory, child);
      structuredDataEdges.add(sde);
      child = nextElement(child);
    }
    return structuredDataEdges;
  }

  /**
   * Each child becomes a structured edge carrying its source and destination node IDs.
   */
  private static Set<StructuredEdge> getTemplateEdges(ProcessModelFactory factory, Element edgesElement) {
    Set<StructuredEdge> structuredEdges = new HashSet<>();
    Element child = getElement(edgesElement.getFirstChild());
    while (child != null) {
      StructuredEdge sde = getStructuredEdge(factory, child);
      structuredEdges.add(sde);
      child = nextElement(child);
    }
    return structuredEdges;
  }

  /**
   * Each child becomes a data element through getDataElement.
   */
  private static Set<DataElement> getTemplateDataElements(ProcessModelFactory factory, Element dataElementsElement) {
    Set<DataElement> dataElements = new HashSet<>();
    Element child = getElement(dataElementsElement.getFirstChild());
    while (child != null) {
      dataElements.add(getDataElement(child, factory));
      child = nextElement(child);
    }
    return dataElements;
  }

  /**
   * Each child becomes a node through getNode, which may recurse into embedded templates, so
   * IOException can propagate.
   */
  private static Set<Node> getTemplateNodes(ProcessModelFactory factory, Element nodesElement) throws IOException {
    Set<Node> nodes = new HashSet<>();
    Element child = getElement(nodesElement.getFirstChild());
    while (child != null) {
      nodes.add(getNode(factory, child));
      child = nextElement(child);
    }
    return nodes;
  }

  static TemplateDeltaLayer getTemplateDeltaLayer(ProcessModelFactory factory, Element templateDeltaLayerElement) {
    return null;
  }

  static InstanceDeltaLayer getInstanceDeltaLayer(ProcessModelFactory factory, Element instanceDeltaLayerElement) {
    return null;
  }

  /**
   * The order is strict: buildtime state, top-level usage flag, subprocess usage, starter rule,
   * then eight booleans, each optionally followed by its comment element. A comment is recognised
   * by its tag only directly after its flag, while the flags themselves are read by position.
   */
  static TemplateStatus getTemplateStatus(ProcessModelFactory factory, Element templateStatusElement, UUID templateID) {
    String derivableComment = null;
    String tlOutdatedComment = null;
    String spOutdatedComment = null;
    String tlInstantiableComment = null;
    String spInstantiableComment = null;
    String tlInstancesMigratableComment = null;
    String spInstancesMigratableComment = null;
    String tlInstancesChangeableComment = null;
    String spInstancesChangeableComment = null;

    Element child = getElement(templateStatusElement.getFirstChild());
    TemplateBuildtimeState buildtimeState = TemplateBuildtimeState.valueOf(child.getTextContent());
    child = nextElement(child);
    boolean topLevelUsage = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    TemplateUsage subprocessUsage = TemplateUsage.valueOf(child.getTextContent());
    child = nextElement(child);
    String starterRule = child.getTextContent();
    child = nextElement(child);
    boolean derivable = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    // When the comment is absent, the same element is read next as the following flag, so the
    // cursor moves only when a comment was consumed.
    if (hasTagName(child, "isDerivableComment")) {
      derivableComment = child.getTextContent();
      child = nextElement(child);
    }
    boolean tlInstantiable = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    if (hasTagName(child, "isInstantiableComment")) {
      tlInstantiableComment = child.getTextContent();
      child = nextElement(child);
    }
    boolean spInstantiable = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    if (hasTagName(child, "isInstantiableCommentSubProcess")) {
      spInstantiableComment = child.getTextContent();
      child = nextElement(child);
    }
    boolean tlOutdated = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    if (hasTagName(child, "isOutdatedComment")) {
      tlOutdatedComment = child.getTextContent();
      child = nextElement(child);
    }
    boolean spOutdated = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    if (hasTagName(child, "isOutdatedCommentSubProcess")) {
      spOutdatedComment = child.getTextContent();
      child = nextElement(child);
    }
    boolean tlInstancesChangeable = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    if (hasTagName(child, "areInstancesChangeableComment")) {
      tlInstancesChangeableComment = child.getTextContent();
      child = nextElement(child);
    }
    boolean spInstancesChangeable = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    if (hasTagName(child, "areInstancesChangeableCommentSubProcess")) {
      spInstancesChangeableComment = child.getTextContent();
      child = nextElement(child);
    }
    boolean tlInstancesMigratableTo = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    if (hasTagName(child, "areInstancesMigratableToComment")) {
      tlInstancesMigratableComment = child.getTextContent();
      child = nextElement(child);
    }
    boolean spInstancesMigratableTo = Boolean.parseBoolean(child.getTextContent());
    child = nextElement(child);
    // Only this last comment checks for null, because the status may end right after the final
    // flag.
    if (child != null && hasTagName(child, "areInstancesMigratableToCommentSubProcess")) {
      spInstancesMigratableComment = child.getTextContent();
    }

    // The factory expects subprocess usage before the top-level flag, the reverse of their XML
    // order. Each flag is paired with its comment, which stays null when absent.
    return factory.createTemplateStatus(
            templateID,
            buildtimeState,
            subprocessUsage,
            topLevelUsage,
            derivable,
            derivableComment,
            tlOutdated,
            tlOutdatedComment,
            spOutdated,
            spOutdatedComment,
            tlInstantiable,
            tlInstantiableComment,
            spInstantiable,
            spInstantiableComment,
            tlInstancesMigratableTo,
            tlInstancesMigratableComment,
            spInstancesMigratableTo,
            spInstancesMigratableComment,
            tlInstancesChangeable,
            tlInstancesChangeableComment,
            spInstancesChangeable,
            spInstancesChangeableComment,
            starterRule
    );
  }

  /**
   * Migration status is required and comes first. The date, comment, execution status, execution
   * date and execution comment are optional but are recognised only in that order.
   */
  static InstanceStatus getInstanceStatus(ProcessModelFactory factory, Element instanceStatusElement, UUID instanceID) {
    long migrationStatusDate;
    String migrationsStatusComment = null;
    // Stays null when no executionStatus element is present.
    InstanceExecutionStatus executionStatus = null;
    String executionStatusComment = null;
    long executionStatusDate;

    Element child = getElement(instanceStatusElement.getFirstChild());
    InstanceMigrationStatus migrationStatus = InstanceMigrationStatus.valueOf(child.getTextContent());
    child = nextElement(child);
    if (hasTagName(child, "migrationStatusDate")) {
      migrationStatusDate = Long.parseLong(child.getTextContent());
      child = nextElement(child);
    } else {
      migrationStatusDate = -1; // not set
    }

    if (hasTagName(child, "migrationStatusComment")) {
      migrationsStatusComment = child.getTextContent();
      child = nextElement(child);
    }
    if (hasTagName(child, "executionStatus")) {
      executionStatus = InstanceExecutionStatus.valueOf(child.getTextContent());
      child = nextElement(child);
    }
    if (hasTagName(child, "executionStatusDate")) {
      executionStatusDate = Long.parseLong(child.getTextContent());
      child = nextElement(child);
    } else {
      // An absent execution status date becomes 0, whereas an absent migration date becomes -1, so
      // callers must check for different defaults.
      executionStatusDate = 0;
    }
    if (hasTagName(child, "executionStatusComment")) {
      executionStatusComment = child.getTextContent();
    }

    return factory.createInstanceStatus(
            instanceID,
            migrationStatus,
            migrationStatusDate,
            migrationsStatusComment,
            executionStatus,
            executionStatusDate,
            executionStatusComment
    );
  }

  /**
   * Searches by namespace and local name among all descendants of the template element, not only
   * its direct children, and requires exactly one match. Zero or several matches are logged and
   * yield null.
   */
  static TemplateStatus getTemplateStatus(ProcessModelFactory factory, Element templateElement) {
    UUID templateID = UUID.fromString(templateElement.getAttribute("id"));
    NodeList nodeList = templateElement.getElementsByTagNameNS("http://www.bellero.de/adept2/processmodel", "templateStatus");
    if (nodeList.getLength() != 1) {
      logger.info("Found " + nodeList.getLength() + " template status elements," + "expected 1!");
      return null;
    }
    Element templateStatusElement = getElement(nodeList.item(0));

    // The template ID comes from the template's id attribute, not from the status element.
    return getTemplateStatus(factory, templateStatusElement, templateID);
  }

  /**
   * Uses the same lookup for an instance status, the element that getInstance skips over while
   * parsing.
   */
  static InstanceStatus getInstanceStatus(ProcessModelFactory factory, Element instanceElement) {
    UUID instanceID = UUID.fromString(instanceElement.getAttribute("id"));
    NodeList nodeList = instanceElement.getElementsByTagNameNS("http://www.bellero.de/adept2/processmodel", "instanceStatus");
    if (nodeList.getLength() != 1) {
      logger.info("Found " + nodeList.getLength() + " instance status elements," + "expected 1!");
      return null;
    }
    Element instanceStatusElement = getElement(nodeList.item(0));
    return getInstanceStatus(factory, instanceStatusElement, instanceID);
  }

  /**
   * Reads the originator first, then zero or more recipients, the question text, and an optional
   * reply and replier in that order. Recipients are collected in a hash set.
   */
  private static Enquiry getEnquiry(ExecutionFactory factory, Element enquiryChild) {
    Set<QualifiedAgent> recipients;
    String question;
    String reply = null;
    QualifiedAgent replier = null;

    Element child = getElement(enquiryChild.getFirstChild());
    QualifiedAgent originator = getQualifiedAgent(child);
    child = nextElement(child);
    recipients = new HashSet<>();
    // The loop ends at the first child that is not a recipient, and that child is taken by
    // position as the question.
    while (hasTagName(child, "recipients")) {
      recipients.add(getQualifiedAgent(child));
      child = nextElement(child);
    }
    question = child.getTextContent();
    child = nextElement(child);
    if (null != child && hasTagName(child, "reply")) {
      reply = child.getTextContent();
      child = nextElement(child);
    }
    if (null != child && hasTagName(child, "replier")) {
      replier = getQualifiedAgent(child);
    }

    return factory.createEnquiry(originator, recipients, question, reply, replier);
  }

  /**
   * Type, parent instance ID, an optional parentInstanceLogId, base template ID, node ID and node
   * iteration come first. An optional isActivity flag is skipped, then the execution manager URIs
   * are required and the runtime manager URIs are optional.
   */
  public static EBPInstanceReference getEBPInstanceReference(Element ebpInstanceReferenceElement, ProcessModelFactory pmf) {
    UUID superInstanceID;
    UUID superInstanceLogId;
    UUID baseTemplateID;
    int nodeID;
    int nodeIteration;
    URI[] executionManagerURIs;
    URI[] runtimeManagerURIs = null;

    Element child = getElement(ebpInstanceReferenceElement.getFirstChild());
    EBPType type = EBPType.valueOf(child.getTextContent());
    child = nextElement(child);
    superInstanceID = UUID.fromString(child.getTextContent());
    child = nextElement(child);
    // Stays null when the optional log ID element is absent.
    superInstanceLogId = null;
    if (hasTagName(child, "parentInstanceLogId")) {
      superInstanceLogId = UUID.fromString(child.getTextContent());
      child = nextElement(child);
    }
    baseTemplateID = UUID.fromString(child.getTextContent());
    child = nextElement(child);
    // nodeID is parsed as a plain integer, without the leading-character stripping that
    // getParsedID applies elsewhere.
    nodeID = Integer.parseInt(child.getTextContent());
    child = nextElement(child);
    nodeIteration = Integer.parseInt(child.getTextContent());
    child = nextElement(child);
    if (hasTagName(child, "isActivity")) {
      // skipped, the value is not read
      child = nextElement(child);
    }
    executionManagerURIs = getURIs(child);
    child = nextElement(child);
    // Any element after the execution manager URIs is read as runtime manager URIs, without
    // checking its tag.
    if (child != null) {
      runtimeManagerURIs = getURIs(child);
    }

    EBPInstanceReference ebpIR;
    // The factory overload without runtime manager URIs is chosen when none were present.
    if (runtimeManagerURIs != null) {
      ebpIR = pmf.createEBPInstanceReference(type, superInstanceID, superInstanceLogId, baseTemplateID, nodeID, nodeIteration,
              executionManagerURIs, runtimeManagerURIs);
    } else {
      ebpIR = pmf.createEBPInstanceReference(type, superInstanceID, superInstanceLogId, baseTemplateID, nodeID, nodeIteration,
              executionManagerURIs);
    }

    return ebpIR;
  }

  /**
   * Each lock element holds the locked template's UUID, a lock count and the holding agent, in
   * that order. A later entry for the same UUID replaces the earlier one.
   */
  public static Map<UUID, LockDescription> getTemplateLocks(Element root) {
    Map<UUID, LockDescription> res = new HashMap<>();

    Element lockElement = getElement(root.getFirstChild());
    while (null != lockElement) {
      Element child = getElement(lockElement.getFirstChild());
      UUID id = UUID.fromString(child.getTextContent());
      child = nextElement(child);
      int lockCount = Integer.parseInt(child.getTextContent());
      child = nextElement(child);
      QualifiedAgent agent = getQualifiedAgent(child);

      // The cursor advances before the entry is stored, which is harmless because the parsed
      // values are already held in locals.
      lockElement = nextElement(lockElement);
      res.put(id, new LockDescription(agent, lockCount));
    }
    return res;
  }

  /**
   * Returns null when the root has no version attribute.
   */
  public static String getTemplateLocksVersion(Element root) {
    if (!root.hasAttribute("version")) {
      return null;
    }
    return root.getAttribute("version");
  }

  /**
   * Uses the same layout and duplicate handling as getTemplateLocks, applied to instance locks.
   */
  public static Map<UUID, LockDescription> getInstanceLocks(Element root) {
    Map<UUID, LockDescription> res = new HashMap<>();

    Element lockElement = getElement(root.getFirstChild());
    while (null != lockElement) {
      Element child = getElement(lockElement.getFirstChild());
      UUID id = UUID.fromString(child.getTextContent());
      child = nextElement(child);
      int lockCount = Integer.parseInt(child.getTextContent());
      child = nextElement(child);
      QualifiedAgent agent = getQualifiedAgent(child);

      lockElement = nextElement(lockElement);
      res.put(id, new LockDescription(agent, lockCount));
    }
    return res;
  }

  /**
   * Returns null when no version attribute is present, like the other registry version readers.
   */
  public static String getInstanceLocksVersion(Element root) {
    if (!root.hasAttribute("version")) {
      return null;
    }
    return root.getAttribute("version");
  }

  /**
   * Each mapping lists the parent template ID first and the embedded template ID second. The
   * result maps embedded ID to parent ID, so lookups go from an embedded template to its parent.
   */
  public static Map<UUID, UUID> getEmbeddedTemplateMapping(Element root) {
    Map<UUID, UUID> res = new HashMap<>();

    Element mappingElement = getElement(root.getFirstChild());
    while (null != mappingElement) {
      Element child = getElement(mappingElement.getFirstChild());
      UUID parentID = UUID.fromString(child.getTextContent());
      child = nextElement(child);
      UUID embeddedID = UUID.fromString(child.getTextContent());

      mappingElement = nextElement(mappingElement);
      // Keyed by the embedded ID, so a repeated embedded ID keeps the last parent.
      res.put(embeddedID, parentID);
    }
    return res;
  }

  /**
   * Returns null when the mapping root has no version attribute.
   */
  public static String getEmbeddedTemplateMappingVersion(Element root) {
    if (!root.hasAttribute("version")) {
      return null;
    }
    return root.getAttribute("version");
  }

  /**
   * Maps each template ID to its base template ID, in document order. A repeated template ID keeps
   * the last value.
   */
  public static Map<UUID, UUID> getBaseTemplateMapping(Element root) {
    Map<UUID, UUID> res = new HashMap<>();

    Element mappingElement = getElement(root.getFirstChild());
    while (null != mappingElement) {
      Element child = getElement(mappingElement.getFirstChild());
      UUID templateID = UUID.fromString(child.getTextContent());
      child = nextElement(child);
      UUID baseTemplateID = UUID.fromString(child.getTextContent());

      mappingElement = nextElement(mappingElement);
      res.put(templateID, baseTemplateID);
    }
    return res;
  }

  public static String getBaseTemplateMappingVersion(Element root) {
    if (!root.hasAttribute("version")) {
      return null;
    }
    return root.getAttribute("version");
  }

  /**
   * instanceID is optional. A template without it is stored with a null value, which HashMap
   * permits, so containsKey rather than get tells an absent template apart.
   */
  public static Map<UUID, UUID> getAdhocTemplateMapping(Element root) {
    Map<UUID, UUID> res = new HashMap<>();

    Element mappingElement = getElement(root.getFirstChild());
    while (null != mappingElement) {
      Element child = getElement(mappingElement.getFirstChild());
      UUID templateID = UUID.fromString(child.getTextContent());
      child = nextElement(child);
      UUID instanceID = null;
      if (null != child && hasTagName(child, "instanceID")) {
        instanceID = UUID.fromString(child.getTextContent());
      }

      mappingElement = nextElement(mappingElement);
      res.put(templateID, instanceID);
    }
    return res;
  }

  public static String getAdhocTemplateMappingVersion(Element root) {
    if (!root.hasAttribute("version")) {
      return null;
    }
    return root.getAttribute("version");
  }

  /**
   * Each item gives a process type name and its root template UUID. The pairs are collected in a
   * hash set.
   */
  public static Set<SerialisableProcessType> getProcessTypes(Element root) {
    Set<SerialisableProcessType> res = new HashSet<>();

    Element itemElement = getElement(root.getFirstChild());
    while (null != itemElement) {
      Element child = getElement(itemElement.getFirstChild());
      String name = child.getTextContent();
      child = nextElement(child);
      UUID rootTemplateID = UUID.fromString(child.getTextContent());

      itemElement = nextElement(itemElement);
      res.add(new SerialisableProcessType(name, rootTemplateID));
    }
    return res;
  }

  public static String getProcessTypesVersion(Element root) {
    if (!root.hasAttribute("version")) {
      return null;
    }
    return root.getAttribute("version");
  }

  /**
   * Each item holds the template ID, an optional parent ID, creation and modification times, an
   * internal version, a container of child template IDs, and then any number of elements that each
   * list process manager URIs.
   */
  public static Map<UUID, TemplateInformation> getTemplateInformations(Element root) {
    Map<UUID, TemplateInformation> res = new HashMap<>();

    Element itemElement = getElement(root.getFirstChild());
    while (null != itemElement) {
      Element child = getElement(itemElement.getFirstChild());
      UUID templateID = UUID.fromString(child.getTextContent());
      child = nextElement(child);
      UUID parentTemplateID = null;
      if (hasTagName(child, "parentTemplateID")) {
        parentTemplateID = UUID.fromString(child.getTextContent());
        child = nextElement(child);
      }
      // The times are parsed as long values. A missing parentTemplateID does not disturb the
      // order, because the cursor moved only when it was read.
      long creationTime = Long.parseLong(child.getTextContent());
      child = nextElement(child);
      long modificationTime = Long.parseLong(child.getTextContent());
      child = nextElement(child);
      String internalVersion = child.getTextContent();
      child = nextElement(child);
      List<UUID> childIDs = new ArrayList<UUID>();
      // The child ID container is positional, and each of its child elements contains one UUID.
      if (child.hasChildNodes()) {
        Element cur = getElement(child.getFirstChild());
        while (null != cur) {
          UUID id = UUID.fromString(cur.getTextContent());
          childIDs.add(id);
          cur = nextElement(cur);
        }
      }
      child = nextElement(child);
      List<List<URI>> processManagers = new ArrayList<List<URI>>();
      // Every remaining sibling is treated as one process manager group, regardless of its tag
      // name.
      while (null != child) {
        Element cur = getElement(child.getFirstChild());
        List<URI> uris = new ArrayList<URI>();
        while (null != cur) {
          // URI.create throws IllegalArgumentException for text that is not valid URI syntax.
          URI uri = URI.create(cur.getTextContent());
          uris.add(uri);
          cur = nextElement(cur);
        }
        processManagers.add(uris);
        child = nextElement(child);
      }

      TemplateInformation ti = new TemplateInformation(parentTemplateID, creationTime, modificationTime, internalVersion);
      ti.childTemplateIDs.addAll(childIDs);
      for (List<URI> uris : processManagers) {
        // Each URI group is copied into an array before being added to deployedProcessManagers.
        URI[] u = new URI[uris.size()];
        uris.toArray(u);
        ti.deployedProcessManagers.add(u);
      }

      itemElement = nextElement(itemElement);
      res.put(templateID, ti);
    }
    return res;
  }

  /**
   * Returns null when the root has no version attribute.
   */
  public static String getTemplateInformationsVersion(Element root) {
    if (!root.hasAttribute("version")) {
      return null;
    }
    return root.getAttribute("version");
  }

}
