/*
 * Converts DOM elements of the process-model XML into model objects: templates with their nodes,
 * edges and data, executable business processes, parameters, decision statements, template and
 * instance references, statuses and instances. Every object is built by passing the parsed values
 * to the caller's ProcessModelFactory. All methods are static and keep no state between calls, so
 * the only thing shared is the factory argument. Each single-object parser reads its required
 * children in a fixed position order, then loops over the remaining children and matches optional
 * ones by tag name. List and set parsers walk the element children and hand each one to a
 * single-object parser. Nesting runs template, then node, then EBP, then activity, referenced,
 * embedded or variable-parallelism process, and an embedded process recurses back into the
 * template parser; leaf values go through BasicUnmarshaller, GLBUnmarshaller, CMNUnmarshaller and
 * SMUnmarshaller.
 */
package de.bellero.adept2.xml1.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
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
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Unmarshalls the Process Model
 */
public class PMUnmarshaller {

  /**
   * Unmarshals a list of EBP instance references
   * 
   * @param pmf
   *          The ProcessModelFactory
   * @param node
   *          The node containing the references
   * @return The list of instance references
   */
  public static Collection<EBPInstanceReference> unmarshalEBPInstanceReferenceList(ProcessModelFactory pmf,
      Element node) {
    // The list is filled in document order, so callers see the references in the order of the
    // child elements. The loop ends when the helper returns null, so a container without element
    // children gives an empty list.
    Collection<EBPInstanceReference> activities = new ArrayList<>();
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      activities.add(unmarshalEBPInstanceReference(pmf, child));
    }
    return activities;
  }

  /**
   * Unmarshals a EBP instance reference
   * 
   * @param pmf
   *          The ProcessModelFactory
   * @param node
   *          The node containing the references
   * @return The instance reference
   */
  public static EBPInstanceReference unmarshalEBPInstanceReference(ProcessModelFactory pmf, Node node) {
    // The first five children are positional and carry no tag check: EBP type, instance ID,
    // instance log ID, base template ID and node ID. Each one is read from whatever element
    // follows the previous one, so reordering them in the XML would feed, for example, a UUID
    // element to the integer parser.
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    EBPType type = GLBUnmarshaller.unmarshalEBPType(child);
    child = XMLHelperTools.nextElement(child);
    UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
    child = XMLHelperTools.nextElement(child);
    UUID instanceLogId = BasicUnmarshaller.unmarshalUUID(child);
    child = XMLHelperTools.nextElement(child);
    UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
    child = XMLHelperTools.nextElement(child);
    int nodeID = BasicUnmarshaller.unmarshalInteger(child);
    child = XMLHelperTools.nextElement(child);
    // Defaults for the optional tail are iteration 0, an empty emURIs array and a null rmURIs. A
    // missing rmURIs element can therefore be told apart from an empty one, while a missing emURIs
    // looks exactly like an empty list.
    int iteration = 0;
    URI[] emURIs = new URI[0];
    URI[] rmURIs = null;
    // The tail is matched by tag name, so iteration, emURIs and rmURIs may come in any order.
    // Unknown tags are skipped, and a repeated tag overwrites the value read earlier.
    for (; child != null; child = XMLHelperTools.nextElement(child)) {
      if (XMLHelperTools.hasTagName(child, "iteration")) {
        iteration = BasicUnmarshaller.unmarshalInteger(child);
      } else if (XMLHelperTools.hasTagName(child, "emURIs")) {
        emURIs = BasicUnmarshaller.unmarshalURIArray(child);
      } else if (XMLHelperTools.hasTagName(child, "rmURIs")) {
        rmURIs = BasicUnmarshaller.unmarshalURIArray(child);
      }
    }
    return pmf.createEBPInstanceReference(type, instanceID, instanceLogId, baseTemplateID, nodeID, iteration, emURIs,
        rmURIs);
  }

  /**
   * Unmarshals the process model parameters.
   * 
   * @param pmf
   *        The ProcesModelFactory
   * @param node
   *        The xml node containing the parameters.
   * @return The set of process model parameters of that xml node
   */
  public static Set<ProcessModelParameter> unmarshalPMParameters(final ProcessModelFactory pmf, final Node node) {
    // Delegates to the indexed variant and keeps only the full set, so the indexed flags are
    // parsed but not returned here. Callers that need them, such as the variable-parallelism
    // branch of unmarshalEBP, call unmarshalIndexedPMParameters directly.
    return unmarshalIndexedPMParameters(pmf, node).getFirst();
  }

  /**
   * Unmarshals the process model parameters. The second value of the pair
   * contains the indexed PM parameters.
   * 
   * @param pmf
   *        The ProcesModelFactory
   * @param node
   *        The xml node containing the parameters.
   * @return The set of process model parameters of that xml node and the
   *         indexed process model parameters of that xml node.
   */
  public static Pair<Set<ProcessModelParameter>, Set<ProcessModelParameter>> unmarshalIndexedPMParameters(
      final ProcessModelFactory pmf, final Node node) {

    // Both results are HashSets, so the XML order of the parameters is lost, and parameters that
    // are equal by their own equals collapse into one entry. Every parameter goes into the first
    // set, and only those flagged indexed also go into the second, so the second is always a
    // subset of the first. Example: three parameter elements where only the second has indexed set
    // to true give a first set of three and a second set holding just that second parameter.
    Set<ProcessModelParameter> params = new HashSet<>();
    Set<ProcessModelParameter> indexedParams = new HashSet<>();

    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      Pair<ProcessModelParameter, Boolean> param = unmarshalIndexedPMParameter(pmf, child);
      params.add(param.getFirst());
      if (param.getSecond()) {
        indexedParams.add(param.getFirst());
      }
    }
    return new Pair<>(params, indexedParams);
  }

  /**
   * Unmarshals a process model parameter.
   * 
   * @param factory
   *        The ProcessModelFactory to create the parameter.
   * @param node
   *        The xml node containing the parameter.
   * @return The unmarshalled parameter.
   */
  static ProcessModelParameter unmarshalPMParameter(ProcessModelFactory factory, Node node) {
    // Same reduction as unmarshalPMParameters but for a single element: the indexed flag is read
    // and dropped. unmarshalNodeParameters uses this form.
    return unmarshalIndexedPMParameter(factory, node).getFirst();
  }

  /**
   * Unmarshalls a process model parameter. The second value indicates if it is
   * indexed.
   * 
   * @param factory
   *        The ProcessModelFactory to create the parameter.
   * @param node
   *        The xml node containing the parameter.
   * @return The unmarshalled parameter and the indexed flag.
   */
  static Pair<ProcessModelParameter, Boolean> unmarshalIndexedPMParameter(ProcessModelFactory factory, Node node) {
    // Name, description and data type are positional and required, in that order. Name and
    // description are taken as the raw text content of their elements.
    Element child = XMLHelperTools.getElement(node.getFirstChild());

    String name = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    String description = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    ProcessConstants.AdeptDataType dataType = GLBUnmarshaller.unmarshalAdeptDataType(child);

    // Defaults used when an optional element is absent: no identifier, not optional, not indexed,
    // not virtual, not a failure parameter, and null for the UDT name, default value,
    // configuration and plugin container. User attributes default to an immutable empty map, so
    // code that later tries to add to that map would fail.
    UUID identifierID = null;
    boolean optional = false;
    boolean indexed = false;
    String udtName = null;
    boolean isVirtual = false;
    boolean isFailure = false;
    String defaultValue = null;
    ActivityConfiguration conf = null;
    PluginDataContainer pdc = null;
    Map<String, String> userAttributes = Collections.emptyMap();

    child = XMLHelperTools.nextElement(child);
    // The optional elements are matched by tag in any order. Unknown tags are ignored, and a tag
    // that appears twice keeps its last value.
    while (child != null) {
      if (XMLHelperTools.hasTagName(child, "identifierID")) {
        identifierID = BasicUnmarshaller.unmarshalUUID(child);
      } else if (XMLHelperTools.hasTagName(child, "optional")) {
        optional = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "indexed")) {
        indexed = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "udtName")) {
        udtName = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "virtual")) {
        isVirtual = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "failure")) {
        isFailure = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "defaultValue")) {
        defaultValue = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "configuration")) {
        conf = CMNUnmarshaller.unmarshalActivityConfiguration(factory, child);
      } else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
        pdc = CMNUnmarshaller.unmarshalPluginDataContainer(factory, child);
      } else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
        userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
      }
      child = XMLHelperTools.nextElement(child);
    }

    // The indexed flag is not among the factory arguments. It reaches callers only through the
    // second value of the returned pair.
    ProcessModelParameter param = factory.createProcessModelParameter(name, description, dataType, udtName,
        identifierID, optional, isVirtual, isFailure, defaultValue, conf, pdc, userAttributes);
    return new Pair<>(param, indexed);
  }

  /**
   * Creates a list of decision statements
   * 
   * @param pmf
   *          The ProcesModelFactory
   * @param node
   *          The xml node containing the statements.
   * @return The list of decision statements of that xml node.
   */
  public static List<DecisionStatement> unmarshalDecisionStatements(ProcessModelFactory pmf, Node node) {
    // Each statement is parsed with its edge code and the code is then dropped. The list keeps the
    // document order of the statement elements.
    List<DecisionStatement> statements = new ArrayList<>();
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      statements.add(unmarshalDecisionStatement(pmf, child));
    }
    return statements;
  }

  /**
   * Creates a list of decision statements with edge codes
   * 
   * @param pmf
   *          The ProcesModelFactory
   * @param node
   *          The xml node containing the statements.
   * @return The list of decision statements and their edge codes of that xml
   *         node.
   */
  public static List<Pair<DecisionStatement, Long>> unmarshalEdgeCodeDecisionStatements(ProcessModelFactory pmf,
      Node node) {
    // Keeps the edge code next to each statement. unmarshalActivity uses these codes to group the
    // statements of a decision activity by edge.
    List<Pair<DecisionStatement, Long>> statements = new ArrayList<>();
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      statements.add(unmarshalEdgeCodeDecisionStatement(pmf, child));
    }
    return statements;
  }

  /**
   * Creates a decision statement
   * 
   * @param pmf
   *          The Factory
   * @param node
   *          the Xml node containing the statement
   * @return the decision statement
   */
  private static DecisionStatement unmarshalDecisionStatement(ProcessModelFactory pmf, Element node) {
    // Thin wrapper that drops the edge code from the pair.
    return unmarshalEdgeCodeDecisionStatement(pmf, node).getFirst();
  }

  /**
   * Unmarshal a decision statement together with an edge code of a decision
   * edge.
   * 
   * @param pmf
   *          The ProcessModelFactory
   * @param node
   *          The xml node containing the statements
   * @return the decision statement with its edge code.
   */
  private static Pair<DecisionStatement, Long> unmarshalEdgeCodeDecisionStatement(ProcessModelFactory pmf,
      Element node) {
    // Unlike the template and node parsers, the plugin maps and user attributes here stay null
    // rather than empty when their elements are absent. edgeCode also stays null when the
    // attribute is missing, and that null becomes a map key later in unmarshalActivity.
    Map<String, Set<String>> supportedPlugins = null;
    Map<String, PluginData> pluginDatas = null;
    Map<String, String> userAttributes = null;
    Long edgeCode = null;
    // The edge code comes from an attribute on the statement element, not from a child element.
    // Long.valueOf throws NumberFormatException for text that is not a decimal long; for example,
    // edgeCode="3" gives 3L.
    if (node.hasAttribute("edgeCode")) {
      edgeCode = Long.valueOf(node.getAttribute("edgeCode"));
    }
    // Label, statement text and numeric ID are positional and required, in that order.
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    String label = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    String statement = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    long id = BasicUnmarshaller.unmarshalLong(child);

    child = XMLHelperTools.nextElement(child);
    // The optional tail has a fixed order: pluginDataContainer first, then userAttributes. The
    // cursor advances only past a container that is present, so userAttributes is found either
    // way. A container placed after userAttributes would never be examined.
    if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
      PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
      supportedPlugins = pdc.getSupportedPlugins();
      pluginDatas = pdc.getPluginDatas();
      child = XMLHelperTools.nextElement(child);
    }
    if (XMLHelperTools.hasTagName(child, "userAttributes")) {
      userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
    }
    return new Pair<>(pmf.createDecisionStatement(label, statement, id, supportedPlugins, pluginDatas, userAttributes),
        edgeCode);
  }

  /**
   * Unmarshals a template
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node containing the data
   * @return the parsed template
   * @throws IOException
   *           if an error occurs
   */
  public static Template unmarshalTemplate(final ProcessModelFactory pmf, final Element node) throws IOException {
    // The template ID is taken from the id attribute. UUID.fromString throws
    // IllegalArgumentException unless that attribute holds a well-formed UUID string.
    UUID id = UUID.fromString(node.getAttribute("id"));
    // Elements up to the structural container are positional: name, optional description, process
    // type, supervisor agent, version, node list, data element list, edge set, data edge set,
    // start node ID, end node ID. Only description is checked by tag, so every other element must
    // be present and in this order.
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    String name = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    // Description defaults to an empty string when the element is missing. In that case the cursor
    // is not advanced, and the same element is then read as the process type.
    String description = "";
    if (XMLHelperTools.hasTagName(child, "description")) {
      description = child.getTextContent();
      child = XMLHelperTools.nextElement(child);
    }
    String processType = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    QualifiedAgent supervisorAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
    child = XMLHelperTools.nextElement(child);
    String version = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    // Node parsing can reach unmarshalEBP and, through an embedded process, unmarshalTemplate
    // again. This is why IOException is declared along the whole chain.
    Collection<de.bellero.adept2.model.processmodel.Node> nodes = unmarshalNodeList(pmf, child);
    child = XMLHelperTools.nextElement(child);
    Collection<DataElement> dataElements = unmarshalDataElementList(pmf, child);
    child = XMLHelperTools.nextElement(child);
    Set<StructuredEdge> edges = unmarshalEdgeSet(pmf, child);
    child = XMLHelperTools.nextElement(child);
    Set<StructuredDataEdge> dataEdges = unmarshalDataEdgeSet(pmf, child);
    child = XMLHelperTools.nextElement(child);
    int startNodeID = XMLHelperTools.getParsedID(child);
    child = XMLHelperTools.nextElement(child);
    int endNodeID = XMLHelperTools.getParsedID(child);
    child = XMLHelperTools.nextElement(child);
    // The same element feeds both structural node data and disabled node connectors. Each of the
    // two parsers walks all children of that element and keeps only entries with its own tag, so
    // the two kinds may be interleaved. The cursor moves on only after both have read it.
    Map<Integer, ProcessModelFactory.StructuralNodeData> structuralNodeData = unmarshalStructuralNodeData(pmf, child);
    Map<Integer, List<Integer>> disabledNodeConnectors = unmarshalDisabledNodeConnectors(child);
    child = XMLHelperTools.nextElement(child);
    // Defaults for the optional tail: null for the instance name template, configuration
    // description, both configurations and the delta layer. Parameters, plugin maps and user
    // attributes start as empty mutable collections, so the factory never receives null for those.
    String instanceNameTemplate = null;
    ConfigurationDescription configurationDescription = null;
    Configuration configuration = null;
    Configuration testConfiguration = null;
    Set<ProcessModelParameter> inputParameters = new HashSet<>();
    Set<ProcessModelParameter> outputParameters = new HashSet<>();
    Map<String, Set<String>> supportedPlugins = new HashMap<>();
    Map<String, PluginData> pluginDatas = new HashMap<>();
    Map<String, String> userAttributes = new HashMap<>();
    TemplateDeltaLayer deltaLayer = null;

    // Optional template elements are matched by tag in any order. Unknown tags are skipped, and a
    // repeated tag replaces the earlier value.
    while (child != null) {
      if (XMLHelperTools.hasTagName(child, "instanceNameTemplate")) {
        instanceNameTemplate = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "configurationDescription")) {
        configurationDescription = CMNUnmarshaller.unmarshalConfigurationDescription(pmf, child);
      } else if (XMLHelperTools.hasTagName(child, "configuration")) {
        configuration = CMNUnmarshaller.unmarshalConfiguration(pmf, child);
      } else if (XMLHelperTools.hasTagName(child, "testConfiguration")) {
        testConfiguration = CMNUnmarshaller.unmarshalConfiguration(pmf, child);
      } else if (XMLHelperTools.hasTagName(child, "inputParameters")) {
        inputParameters = unmarshalPMParameters(pmf, child);
      } else if (XMLHelperTools.hasTagName(child, "outputParameters")) {
        outputParameters = unmarshalPMParameters(pmf, child);
      } else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
        PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
        supportedPlugins = pdc.getSupportedPlugins();
        pluginDatas = pdc.getPluginDatas();
      } else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
        userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
      } else if (XMLHelperTools.hasTagName(child, "deltaLayer")) {
        deltaLayer = unmarshalTemplateDeltaLayer(pmf, child);
      }
      child = XMLHelperTools.nextElement(child);

    }

    // Everything gathered above goes into a single factory call. Start and end node IDs and the
    // structural maps are passed as parsed, and no check against the node list is made here.
    return pmf.createTemplate(id, name, description, configurationDescription, configuration, testConfiguration,
        processType, supervisorAgent, version, inputParameters, outputParameters, deltaLayer, nodes, dataElements,
        edges, dataEdges, structuralNodeData, disabledNodeConnectors, startNodeID, endNodeID, instanceNameTemplate,
        supportedPlugins, pluginDatas, userAttributes);
  }

  /**
   * Creates a node list
   * 
   * @param pmf
   *          The ProcesModelFactory
   * @param node
   *          The xml node containing the nodes.
   * @return The list of nodes of that xml node.
   */
  static Collection<de.bellero.adept2.model.processmodel.Node> unmarshalNodeList(ProcessModelFactory pmf,
      Element node) throws IOException {
    // Nodes are collected in document order. Each one may contain a nested business process, which
    // is why this list parser can throw IOException.
    Collection<de.bellero.adept2.model.processmodel.Node> nodes = new ArrayList<>();
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      nodes.add(unmarshalNode(pmf, child));
    }
    return nodes;
  }

  /**
   * Creates a single node.
   * 
   * @param pmf
   *          The ProcesModelFactory
   * @param node
   *          The xml node containing the node.
   * @return The node of that xml node.
   */
  static de.bellero.adept2.model.processmodel.Node unmarshalNode(ProcessModelFactory pmf, Element node)
      throws IOException {
    // The node ID comes from the id attribute through getParsedID, and the first child must be the
    // name. Every later child is optional and matched by tag.
    int id = XMLHelperTools.getParsedID(node.getAttribute("id"));
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    String name = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    // Defaults for a node: null icon, description, group data, staff rule and EBP, autoStart
    // false. The connector mapping, parameters, plugin maps and user attributes start empty, so a
    // node without those elements still gets non-null maps.
    UUID iconID = null;
    String description = null;
    String groupName = null;
    String groupExecutionContext = null;
    String staffAssignmentRule = null;
    ExecutableBusinessProcess ebp = null;
    boolean autoStart = false;
    Map<ActivityConstants.AccessType, Map<String, Integer>> parameterConnectorMapping = new HashMap<>();
    Map<ActivityConstants.AccessType, Set<ProcessModelParameter>> nodeParameters = new HashMap<>();
    Map<String, Set<String>> supportedPlugins = new HashMap<>();
    Map<String, PluginData> pluginDatas = new HashMap<>();
    Map<String, String> userAttributes = new HashMap<>();

    // Optional node elements may appear in any order. Unknown tags are ignored, and a repeated tag
    // keeps its last value.
    while (child != null) {
      if (XMLHelperTools.hasTagName(child, "iconID")) {
        iconID = BasicUnmarshaller.unmarshalUUID(child);
      } else if (XMLHelperTools.hasTagName(child, "description")) {
        description = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "staffAssignmentRule")) {
        staffAssignmentRule = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "executableBusinessProcess")) {
        // The nested EBP element is dispatched on its xsi:type. If the type matches none of the
        // known suffixes, ebp ends up null.
        ebp = unmarshalEBP(pmf, child);
      } else if (XMLHelperTools.hasTagName(child, "autoStart")) {
        autoStart = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "connectorParameterMappings")) {
        // When present, this replaces the empty default with a map that holds an entry for every
        // access type. Without the element, the map has no keys at all.
        parameterConnectorMapping = unmarshalParameterConnectorMapping(child);
      } else if (XMLHelperTools.hasTagName(child, "nodeParameters")) {
        // Replaces the empty default with a map that has keys only for the access types that
        // actually occur.
        nodeParameters = unmarshalNodeParameters(pmf, child);
      } else if (XMLHelperTools.hasTagName(child, "groupName")) {
        groupName = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "groupExecutionContext")) {
        groupExecutionContext = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
        PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
        supportedPlugins = pdc.getSupportedPlugins();
        pluginDatas = pdc.getPluginDatas();
      } else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
        userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
      }
      child = XMLHelperTools.nextElement(child);
    }

    // The node is created through the factory with all parsed values, including a null EBP when
    // the node had no executableBusinessProcess element.
    return pmf.createNode(id, name, description, staffAssignmentRule, ebp, autoStart, iconID, groupName,
        groupExecutionContext, parameterConnectorMapping, nodeParameters, supportedPlugins, pluginDatas,
        userAttributes);
  }

  /**
   * unmarshal the ebp
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node to read
   * @return the EBP
   */
  static ExecutableBusinessProcess unmarshalEBP(ProcessModelFactory pmf, Element node) throws IOException {
    // ret stays null when the xsi:type attribute ends in none of Activity, ReferencedProcess,
    // EmbeddedProcess or VarParEBP. The caller then receives null.
    ExecutableBusinessProcess ret = null;
    ActivityConstants.ActivityModelEntityType ecpOrigin = null;
    Configuration configuration = null;
    Configuration testConfiguration = null;
    Set<ProcessModelParameter> inputParameters = new HashSet<>();
    Pair<Set<ProcessModelParameter>, Set<ProcessModelParameter>> indexedParameters = null;
    Set<ProcessModelParameter> outputParameters = new HashSet<>();
    PluginDataContainer pdc = null;
    Map<String, String> userAttributes = new HashMap<>();

    // The concrete kind is chosen from the xsi:type attribute in the XML Schema instance
    // namespace. It is tested with endsWith, so a namespace prefix before the type name does not
    // matter; for example, a value like x:Activity selects the activity branch.
    String type = node.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
    // EBP type and execution control properties are the two fixed leading children shared by all
    // kinds.
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    EBPType ebpType = GLBUnmarshaller.unmarshalEBPType(child);
    child = XMLHelperTools.nextElement(child);
    ExecutionControlProperties ecp = CMNUnmarshaller.unmarshalExecCtrlProp(child);
    // For activities only, the execution-control element may carry an origin attribute naming an
    // ActivityModelEntityType constant. ecpOrigin stays null when the attribute has no value, and
    // valueOf throws IllegalArgumentException for an unknown name.
    if (type.endsWith("Activity")) {
      String origin = child.getAttribute("origin");
      if (StringTools.hasValue(origin)) {
        ecpOrigin = ActivityConstants.ActivityModelEntityType.valueOf(origin);
      }
    }
    child = XMLHelperTools.nextElement(child);
    // The configuration is optional. Activities read the activity-specific flavour, and
    // unmarshalActivity later casts these values to ActivityConfiguration, so this branch choice
    // and the later cast must stay in step.
    if (XMLHelperTools.hasTagName(child, "configuration")) {
      if (!type.endsWith("Activity")) {
        configuration = CMNUnmarshaller.unmarshalConfiguration(pmf, child);
      } else {
        configuration = CMNUnmarshaller.unmarshalActivityConfiguration(pmf, child);
      }
      child = XMLHelperTools.nextElement(child);
    }
    // testConfiguration uses the same activity-or-plain choice and the same optional handling as
    // configuration.
    if (XMLHelperTools.hasTagName(child, "testConfiguration")) {
      if (!type.endsWith("Activity")) {
        testConfiguration = CMNUnmarshaller.unmarshalConfiguration(pmf, child);
      } else {
        testConfiguration = CMNUnmarshaller.unmarshalActivityConfiguration(pmf, child);
      }
      child = XMLHelperTools.nextElement(child);
    }

    // A VarParEBP keeps the full/indexed pair and leaves inputParameters as the empty default set.
    // Every other kind fills inputParameters and leaves the pair null, and unmarshalVarParEBP
    // reads the pair directly.
    if (XMLHelperTools.hasTagName(child, "inputParameters")) {
      if (!type.endsWith("VarParEBP")) {
        inputParameters = unmarshalPMParameters(pmf, child);
      } else {
        indexedParameters = unmarshalIndexedPMParameters(pmf, child);
      }
      child = XMLHelperTools.nextElement(child);
    }

    // outputParameters, pluginDataContainer and userAttributes must follow in this order. Each is
    // optional, and the cursor advances only past an element that is present.
    if (XMLHelperTools.hasTagName(child, "outputParameters")) {
      outputParameters = unmarshalPMParameters(pmf, child);
      child = XMLHelperTools.nextElement(child);
    }

    if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
      pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
      child = XMLHelperTools.nextElement(child);
    }

    if (XMLHelperTools.hasTagName(child, "userAttributes")) {
      userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
      child = XMLHelperTools.nextElement(child);
    }

    // After the shared prefix, child points at the first type-specific element, which becomes the
    // start for the sub-parser. Only activities read an id attribute from the EBP element itself.
    // The Activity suffix is tested first and VarParEBP last.
    if (type.endsWith("Activity")) {
      UUID id = UUID.fromString(node.getAttribute("id"));
      ret = unmarshalActivity(pmf, child, id, ebpType, ecp, ecpOrigin, (ActivityConfiguration) configuration,
          (ActivityConfiguration) testConfiguration, inputParameters, outputParameters, pdc, userAttributes);
    } else if (type.endsWith("ReferencedProcess")
        || type.endsWith("EmbeddedProcess")) {
      ret = unmarshalLWP(pmf, child, type, ebpType, ecp, configuration, testConfiguration, inputParameters,
          outputParameters, pdc, userAttributes);
    } else if (type.endsWith("VarParEBP")) {
      ret = unmarshalVarParEBP(pmf, child, ebpType, ecp, configuration, testConfiguration, indexedParameters,
          outputParameters, pdc, userAttributes);
    }

    return ret;
  }

  /**
   * Unmarshals a activity from the given xml
   * 
   * @param pmf
   *          the ProcessModelFactory
   * @param node
   *          the xml node
   * @param id
   *          the ID of the activity
   * @param ebpType
   *          the type of the EBP
   * @param ecp
   *          the execution control properties
   * @param ecpOrigin
   *          the ECP origin
   * @param configuration
   *          the configuration
   * @param testConfiguration
   *          the test configuration
   * @param inputParameters
   *          the input parameters
   * @param outputParameters
   *          the output parameters
   * @param pdc
   *          the pluginDataContainer
   * @param userAttributes
   *          the user attributes
   * @return the unmarshalled activity instance
   */
  private static Activity unmarshalActivity(ProcessModelFactory pmf, Element node, UUID id, EBPType ebpType,
      ExecutionControlProperties ecp, ActivityConstants.ActivityModelEntityType ecpOrigin,
      ActivityConfiguration configuration, ActivityConfiguration testConfiguration,
      Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
      PluginDataContainer pdc, Map<String, String> userAttributes) throws IOException {
    // Every locally overrideable attribute starts with origin ATD. The execution-control origin is
    // then replaced with the value read in unmarshalEBP, which is null when no origin attribute
    // was present.
    Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> origins = new HashMap<>();
    for (ActivityConstants.LocallyOverrideableActivityAttribute loaa : ActivityConstants.LocallyOverrideableActivityAttribute
        .values()) {
      origins.put(loaa, ActivityConstants.ActivityModelEntityType.ATD);
    }
    origins.put(ActivityConstants.LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ecpOrigin);

    boolean decision = false;
    String decisionParameterName = null;
    ProcessModelParameter decisionParameter = null;
    List<Pair<DecisionStatement, Long>> decisionStatements = new ArrayList<>();

    /* basic attributes */
    Element child = node;
    String ecName = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    String operationName = child.getTextContent();
    child = XMLHelperTools.nextElement(child);

    // Defaults when an element is absent: empty implementation class, NON_SHARED class loader
    // usage, gui context "NullContext", no signature, no icon, and both flags false.
    String configurationName = null;
    String name = null;
    String description = null;
    String implementationClass = "";
    Map<ActivityConstants.ActivityModelEntityType, List<String>> classPath = null;
    ClassLoaderUsage classLoaderUsage = ClassLoaderUsage.NON_SHARED;
    byte[] systemComponentSignature = null;
    String guiContextID = "NullContext";
    boolean viewOnly = false;
    boolean supportsTestExecution = false;
    UUID iconID = null;
    ParameterChangePolicy parameterChangePolicy = null;

    // Activity elements are matched by tag in any order. For each attribute that can be locally
    // overridden, setOrigin reads origin information from the same element and updates that
    // attribute's entry in origins. configurationName, name, classPaths, parameterChangePolicy and
    // the decision elements leave origins untouched.
    while (child != null) {
      if (XMLHelperTools.hasTagName(child, "configurationName")) {
        configurationName = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "name")) {
        name = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "description")) {
        description = child.getTextContent();
        CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.DESCRIPTION, child);
      } else if (XMLHelperTools.hasTagName(child, "implementationClass")) {
        implementationClass = child.getTextContent();
        CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS,
            child);
      } else if (XMLHelperTools.hasTagName(child, "classPaths")) {
        classPath = CMNUnmarshaller.unmarshalSeparatedClassPaths(child);
      } else if (XMLHelperTools.hasTagName(child, "classLoaderUsage")) {
        classLoaderUsage = CMNUnmarshaller.unmarshalClassLoaderUsage(child);
        CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE,
            child);
      } else if (XMLHelperTools.hasTagName(child, "systemComponent")) {
        systemComponentSignature = BasicUnmarshaller.unmarshalByteArray(child);
        CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT,
            child);
      } else if (XMLHelperTools.hasTagName(child, "guiContextID")) {
        guiContextID = child.getTextContent();
        CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID,
            child);
      } else if (XMLHelperTools.hasTagName(child, "supportsViewOnly")) {
        viewOnly = BasicUnmarshaller.unmarshalBoolean(child);
        CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY,
            child);
      } else if (XMLHelperTools.hasTagName(child, "supportsTestExecution")) {
        supportsTestExecution = BasicUnmarshaller.unmarshalBoolean(child);
        CMNUnmarshaller.setOrigin(origins,
            ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, child);
      } else if (XMLHelperTools.hasTagName(child, "iconID")) {
        iconID = BasicUnmarshaller.unmarshalUUID(child);
        CMNUnmarshaller.setOrigin(origins, ActivityConstants.LocallyOverrideableActivityAttribute.ICON_ID, child);
      } else if (XMLHelperTools.hasTagName(child, "parameterChangePolicy")) {
        parameterChangePolicy = CMNUnmarshaller.unmarshalParameterChangePolicy(child);
      } else if (XMLHelperTools.hasTagName(child, "decisionParameter")) {
        // Only a decisionParameter element switches the activity into decision mode. Parsed
        // decisionStatements have effect only when this flag is set.
        decision = true;
        decisionParameterName = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "decisionStatements")) {
        decisionStatements = unmarshalEdgeCodeDecisionStatements(pmf, child);
      }
      child = XMLHelperTools.nextElement(child);
    }

    /* create activity */
    Activity act = pmf.createActivity(id, ecName, operationName, configurationName, name, description,
        implementationClass, classPath, classLoaderUsage, systemComponentSignature, guiContextID, ecp, viewOnly,
        supportsTestExecution, iconID, origins, configuration, testConfiguration, parameterChangePolicy,
        inputParameters, outputParameters, pdc, userAttributes);

    // The decision parameter is looked up by name among the output parameters. It stays null if no
    // output parameter has that name.
    if (decision) {
      for (ProcessModelParameter p : outputParameters) {
        if (p.getName().equals(decisionParameterName)) {
          decisionParameter = p;
        }
      }
      // Statements are grouped by edge code. Example: codes 1, 1 and 2 give {1: {s1, s2}, 2:
      // {s3}}. Statements without an edgeCode attribute share the null key, which HashMap accepts.
      // Each group is a HashSet, so equal statements within one code collapse.
      Map<Long, Collection<DecisionStatement>> decisionMapping = new HashMap<>();
      for (Pair<DecisionStatement, Long> statement : decisionStatements) {
        Long key = statement.getSecond();
        Collection<DecisionStatement> value;
        if (decisionMapping.containsKey(key)) {
          value = decisionMapping.get(key);
        } else {
          value = new HashSet<>();
        }
        value.add(statement.getFirst());
        decisionMapping.put(key, value);
      }
      // The decision activity is built from the plain activity created above, so the plain one
      // must be created first.
      act = pmf.createDecisionActivity(act, decisionParameter, decisionMapping);
    }

    return act;
  }

  /**
   * Unmarshals a light weight process, i.e. a referenced or an embedded
   * process.
   */
  private static LightWeightProcess unmarshalLWP(ProcessModelFactory pmf, Element node, String type, EBPType ebpType,
      ExecutionControlProperties ecp, Configuration configuration, Configuration testConfiguration,
      Set<ProcessModelParameter> inputConfiguration, Set<ProcessModelParameter> outputConfiguration,
      PluginDataContainer pdc, Map<String, String> userAttributes) throws IOException {
    // Chooses the concrete lightweight process by the same xsi:type suffix tests used in
    // unmarshalEBP. It returns null if neither matches, which cannot happen on the path from
    // unmarshalEBP.
    LightWeightProcess ret = null;

    if (type.endsWith("ReferencedProcess")) {
      ret = unmarshalReferencedProcess(pmf, node, ebpType, ecp, configuration, testConfiguration, inputConfiguration,
          outputConfiguration, pdc, userAttributes);
    } else if (type.endsWith("EmbeddedProcess")) {
      ret = unmarshalEmbeddedProcess(pmf, node, ebpType, ecp, configuration, testConfiguration, inputConfiguration,
          outputConfiguration, pdc, userAttributes);
    }
    return ret;
  }

  /**
   * Unmarshalls a referenced process.
   */
  private static ReferencedProcess unmarshalReferencedProcess(ProcessModelFactory pmf, Element node, EBPType type,
      ExecutionControlProperties ecp, Configuration configuration, Configuration testConfiguration,
      Set<ProcessModelParameter> inputConfiguration, Set<ProcessModelParameter> outputConfiguration,
      PluginDataContainer pdc, Map<String, String> userAttributes) {
    // A referenced process carries two positional elements: the referenced template's UUID, then
    // the fork flag.
    Element child = node;
    UUID templateID = BasicUnmarshaller.unmarshalUUID(child);
    child = XMLHelperTools.nextElement(child);
    boolean fork = BasicUnmarshaller.unmarshalBoolean(child);

    return pmf.createReferencedProcess(templateID, fork, configuration, testConfiguration, ecp, inputConfiguration,
        outputConfiguration, pdc, userAttributes);
  }

  /**
   * Unmarshalls a embedded process
   */
  private static EmbeddedProcess unmarshalEmbeddedProcess(ProcessModelFactory pmf, Element node, EBPType type,
      ExecutionControlProperties ecp, Configuration configuration, Configuration testConfiguration,
      Set<ProcessModelParameter> inputConfiguration, Set<ProcessModelParameter> outputConfiguration,
      PluginDataContainer pdc, Map<String, String> userAttributes) throws IOException {
    // The first type-specific element of an embedded process is a complete template element,
    // parsed by a recursive call to unmarshalTemplate.
    Element child = node;
    Template embeddedTemplate = unmarshalTemplate(pmf, child);
    child = XMLHelperTools.nextElement(child);
    // The embedded template carries the parent template ID; the optional templateID follows it.
    UUID parentTemplateID = embeddedTemplate.getID();
    // ownInternalID stays null when no templateID element follows the embedded template.
    UUID ownInternalID = null;
    if (XMLHelperTools.hasTagName(child, "templateID")) {
      ownInternalID = BasicUnmarshaller.unmarshalUUID(child);
    }

    return pmf.createEmbeddedProcess(embeddedTemplate, parentTemplateID, ownInternalID, configuration,
        testConfiguration, ecp, pdc, userAttributes);
  }

  /**
   * Unmarshals a Variable Parallelism EBP.
   * 
   * @param inputParameters
   *        the first element in the pair contains the entire input parameters.
   *        The second value contains the indexed parameters. The indexed
   *        parameters are restricted by the entire input parameters, i.e. they
   *        are subsets of the entire input parameters.
   */
  private static VariableParallelismEBP unmarshalVarParEBP(ProcessModelFactory pmf, Element node, EBPType type,
      ExecutionControlProperties ecp, Configuration configuration, Configuration testConfiguration,
      Pair<Set<ProcessModelParameter>, Set<ProcessModelParameter>> inputParameters,
      Set<ProcessModelParameter> outputParameters, PluginDataContainer pdc, Map<String, String> userAttributes)
          throws IOException {
    // The type-specific part is itself a complete EBP element, parsed by a recursive unmarshalEBP
    // and cast to LightWeightProcess. The pair's second set becomes the indexed parameters, and
    // its first set becomes the full input parameters.
    Element child = node;
    LightWeightProcess lwp = (LightWeightProcess) unmarshalEBP(pmf, child);
    return pmf.createVariableParallelismEBP(lwp, inputParameters.getSecond(), configuration, testConfiguration, ecp,
        inputParameters.getFirst(), outputParameters, pdc, userAttributes);
  }

  /**
   * Unmarshals the parameter/connector mapping and returns the parameter
   * connector mapping for this node.
   * 
   * @param node
   *          The xml representation of the parameter connector mapping for this
   *          node.
   * @return The parameter connector mapping for this node
   */
  private static Map<ActivityConstants.AccessType, Map<String, Integer>> unmarshalParameterConnectorMapping(
      Element node) {
    // Every access type gets an empty inner map up front, so the get call in the loop always finds
    // a map.
    Map<ActivityConstants.AccessType, Map<String, Integer>> mappings = new HashMap<>();
    for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
      mappings.put(accessType, new HashMap<String, Integer>());
    }
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      // Each child carries its connector number and access type as attributes and the parameter
      // name as text. parseInt throws NumberFormatException, and valueOf throws
      // IllegalArgumentException, on bad attribute values. The same parameter name under the same
      // access type keeps the last connector read.
      int connector = Integer.parseInt(child.getAttribute("connector"));
      ActivityConstants.AccessType accessType = ActivityConstants.AccessType
          .valueOf(child.getAttribute("accessType"));
      String parameter = child.getTextContent();
      mappings.get(accessType).put(parameter, connector);
    }
    return mappings;
  }

  /**
   * Unmarshals the parameter list of the node and returns them in a Map,
   * sorting the parameters by the access type.
   * 
   * @param pmf
   *          The process model Factory.
   * @param node
   *          The xml representation of the parameter of this node.
   * @return The parameter of this node, sorted by the access type.
   */
  private static Map<ActivityConstants.AccessType, Set<ProcessModelParameter>> unmarshalNodeParameters(
      ProcessModelFactory pmf, Element node) {
    // Unlike the connector mapping, access types with no parameters get no key. The get-or-create
    // followed by put makes a new set visible in the map the first time an access type appears.
    Map<ActivityConstants.AccessType, Set<ProcessModelParameter>> ret = new HashMap<>();

    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      ActivityConstants.AccessType accessType = ActivityConstants.AccessType
          .valueOf(child.getAttribute("accessType"));
      Set<ProcessModelParameter> paramSet;
      if (ret.containsKey(accessType)) {
        paramSet = ret.get(accessType);
      } else {
        paramSet = new HashSet<>();
      }
      paramSet.add(unmarshalPMParameter(pmf, child));
      ret.put(accessType, paramSet);
    }

    return ret;
  }

  /**
   * Creates a data element list
   * 
   * @param pmf
   *          The ProcesModelFactory
   * @param node
   *          The xml node containing the data elements.
   * @return The data elements of that xml node
   */
  static Collection<DataElement> unmarshalDataElementList(ProcessModelFactory pmf, Element node) {
    // Data elements are collected in document order into a list.
    Collection<DataElement> dataElements = new ArrayList<>();
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      dataElements.add(unmarshalDataElement(pmf, child));
    }
    return dataElements;
  }

  /**
   * Creates data element.
   * 
   * @param pmf
   *          The Factory
   * @param node
   *          The xml node containing the element
   * @return The data element
   */
  static DataElement unmarshalDataElement(ProcessModelFactory pmf, Element node) {
    // The ID comes from the id attribute. Then data type, name and description are positional, in
    // that order, which differs from the parameter layout where the name comes first.
    int id = XMLHelperTools.getParsedID(node.getAttribute("id"));
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    ProcessConstants.AdeptDataType type = GLBUnmarshaller.unmarshalAdeptDataType(child);
    child = XMLHelperTools.nextElement(child);
    String name = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    String description = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    UUID iconID = null;
    UUID identifierID = null;
    boolean isPublic = false;
    String udtName = null;
    Map<String, Set<String>> supportedPlugins = new HashMap<>();
    Map<String, PluginData> pluginDatas = new HashMap<>();
    Map<String, String> userAttributes = new HashMap<>();
    boolean virtual = false;
    // Optional data-element children are matched by tag in any order. Unknown tags are skipped,
    // and a repeated tag keeps its last value.
    while (child != null) {
      if (XMLHelperTools.hasTagName(child, "iconID")) {
        iconID = BasicUnmarshaller.unmarshalUUID(child);
      } else if (XMLHelperTools.hasTagName(child, "identifierID")) {
        identifierID = BasicUnmarshaller.unmarshalUUID(child);
      } else if (XMLHelperTools.hasTagName(child, "public")) {
        isPublic = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "udtName")) {
        udtName = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
        PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
        supportedPlugins = pdc.getSupportedPlugins();
        pluginDatas = pdc.getPluginDatas();
      } else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
        userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
      } else if (XMLHelperTools.hasTagName(child, "virtual")) {
        virtual = BasicUnmarshaller.unmarshalBoolean(child);
      }
      child = XMLHelperTools.nextElement(child);
    }

    return pmf.createDataElement(id, name, type, description, udtName, iconID, identifierID, isPublic, virtual,
        supportedPlugins, pluginDatas, userAttributes);
  }

  /**
   * Creates the edge set.
   * 
   * @param pmf
   *          The ProcesModelFactory
   * @param node
   *          The xml node containing the edges.
   * @return The edge set of that xml node
   */
  static Set<StructuredEdge> unmarshalEdgeSet(ProcessModelFactory pmf, Element node) {
    // Edges are gathered into a HashSet, so document order is lost and equal edges collapse.
    Set<StructuredEdge> edges = new HashSet<>();
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      edges.add(unmarshalStructuredEdge(pmf, child));
    }
    return edges;
  }

  /**
   * Creates edge
   * 
   * @param pmf
   *          the Factory
   * @param node
   *          the xml node containing the edge
   * @return the edge
   */
  static StructuredEdge unmarshalStructuredEdge(ProcessModelFactory pmf, Element node) {
    // The edge body is read from child elements. Source and destination node IDs come from
    // attributes on the same element.
    Edge edge = unmarshalEdge(pmf, node);
    int sourceNodeID = XMLHelperTools.getParsedID(node.getAttribute("sourceNodeID"));
    int destinationNodeID = XMLHelperTools.getParsedID(node.getAttribute("destinationNodeID"));
    return pmf.createStructuredEdge(edge, sourceNodeID, destinationNodeID);
  }

  /**
   * Creates edge
   * 
   * @param pmf
   *          The Factory
   * @param node
   *          The xml node containing the edge
   * @return The edge
   */
  static Edge unmarshalEdge(ProcessModelFactory pmf, Element node) {
    // The edge type is positional. When the optional edgeCode element is missing,
    // Integer.MIN_VALUE, widened to long, is passed instead. Optional userAttributes follow;
    // without them an empty map is used.
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    ProcessConstants.EdgeType type = GLBUnmarshaller.unmarshalEdgeType(child);
    child = XMLHelperTools.nextElement(child);
    long edgeCode = Integer.MIN_VALUE;
    if (XMLHelperTools.hasTagName(child, "edgeCode")) {
      edgeCode = BasicUnmarshaller.unmarshalLong(child);
      child = XMLHelperTools.nextElement(child);
    }
    Map<String, String> userAttributes = new HashMap<>();
    if (XMLHelperTools.hasTagName(child, "userAttributes")) {
      userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
    }
    return pmf.createEdge(type, edgeCode, userAttributes);
  }

  /**
   * Creates the data edge set.
   * 
   * @param pmf
   *          the factory to use for creation
   * @param node
   *          The xml node containing the edges.
   * @return The set of data edges
   */
  static Set<StructuredDataEdge> unmarshalDataEdgeSet(ProcessModelFactory pmf, Element node) {
    // Data edges go into a HashSet, so equal edges collapse and order is lost.
    Set<StructuredDataEdge> edges = new HashSet<>();
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      edges.add(unmarshalStructuredDataEdge(pmf, child));
    }
    return edges;
  }

  /**
   * Creates structured data edge
   * 
   * @param pmf
   *          the Factory
   * @param node
   *          the xml node containing the edge
   * @return the data edge
   */
  static StructuredDataEdge unmarshalStructuredDataEdge(ProcessModelFactory pmf, Element node) {
    // connectorID is parsed with plain Integer.parseInt, while the node and data element IDs go
    // through XMLHelperTools.getParsedID.
    DataEdge dataEdge = unmarshalDataEdge(pmf, node);
    int nodeID = XMLHelperTools.getParsedID(node.getAttribute("nodeID"));
    int connectorID = Integer.parseInt(node.getAttribute("connectorID"));
    int dataElementID = XMLHelperTools.getParsedID(node.getAttribute("dataElementID"));
    return pmf.createStructuredDataEdge(dataEdge, nodeID, connectorID, dataElementID);
  }

  /**
   * Creates the data edge
   * 
   * @param pmf
   *          the Factory
   * @param node
   *          the xml node containing the data edge
   * @return the data edge
   */
  static DataEdge unmarshalDataEdge(ProcessModelFactory pmf, Element node) {
    // Access type and the optional flag are positional and required. A userAttributes element may
    // follow; without it an empty map is used.
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    ActivityConstants.AccessType type = GLBUnmarshaller.unmarshalAccessType(child);
    child = XMLHelperTools.nextElement(child);
    boolean optional = BasicUnmarshaller.unmarshalBoolean(child);
    child = XMLHelperTools.nextElement(child);
    Map<String, String> userAttributes = new HashMap<>();
    if (XMLHelperTools.hasTagName(child, "userAttributes")) {
      userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
    }
    return pmf.createDataEdge(type, optional, userAttributes);
  }

  /**
   * Unmarshals the structural data of the nodes.
   * 
   * @param pmf
   *          The Factory
   * @param node
   *          the xml node to unmarshal
   * @return the structural node data mapped by node ID
   */
  private static Map<Integer, ProcessModelFactory.StructuralNodeData> unmarshalStructuralNodeData(
      ProcessModelFactory pmf, Element node) {

    // Only children tagged structuralNodeData are read, and anything else, such as
    // disabled-connector entries, is skipped. A nodeID seen twice is overwritten by the later
    // entry, which differs from the disabled-connector parser where the first entry wins.
    Map<Integer, ProcessModelFactory.StructuralNodeData> nodesStruct = new HashMap<>();
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    while (child != null) {
      if (!XMLHelperTools.hasTagName(child, "structuralNodeData")) {
        child = XMLHelperTools.nextElement(child);
        continue;
      }
      int nodeID = XMLHelperTools.getParsedID(child.getAttribute("nodeID"));
      // start unmarshal structural node data of node with ID=nodeID
      Element nodeDataChild = XMLHelperTools.getElement(child.getFirstChild());
      // unmarshal node type
      ProcessConstants.NodeType type = GLBUnmarshaller.unmarshalNodeType(nodeDataChild);
      // Node type, topological ID and branch ID are positional inside each entry. splitNodeID and
      // correspondingBlockNodeID follow as optional elements in that order.
      nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
      // unmarshal topological ID
      int topologicalID = BasicUnmarshaller.unmarshalInteger(nodeDataChild);
      nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
      // unmarshal branch ID
      int branchID = BasicUnmarshaller.unmarshalInteger(nodeDataChild);
      nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);

      // unmarshal split node ID (if available)
      int splitNodeID = Integer.MIN_VALUE;
      // Without a splitNodeID element the value stays Integer.MIN_VALUE.
      if (XMLHelperTools.hasTagName(nodeDataChild, "splitNodeID")) {
        splitNodeID = XMLHelperTools.getParsedID(nodeDataChild.getTextContent());
        nodeDataChild = XMLHelperTools.nextElement(nodeDataChild);
      }

      // unmarshal corresponding nodes of block nodes (if available)
      int correspondingBlockNodeID = 0;
      // Without this element the corresponding block node ID stays 0. It is the last field, so the
      // inner cursor is not advanced.
      if (XMLHelperTools.hasTagName(nodeDataChild, "correspondingBlockNodeID")) {
        correspondingBlockNodeID = XMLHelperTools.getParsedID(nodeDataChild.getTextContent());
      }

      // create structural node data of node with ID=nodeID
      ProcessModelFactory.StructuralNodeData snd = pmf.createStructuralNodeData(nodeID, type, topologicalID, branchID,
          splitNodeID, correspondingBlockNodeID);
      nodesStruct.put(nodeID, snd);
      // The outer cursor advances only after the entry is stored, so each entry is read exactly
      // once.
      child = XMLHelperTools.nextElement(child);
    }
    return nodesStruct;
  }

  /**
   * Unmarshals disabled node connectors.
   * 
   * @param node
   *          The xml node containing the connectors
   * @return the disabled node connectors
   */
  private static Map<Integer, List<Integer>> unmarshalDisabledNodeConnectors(Element node) {

    // Only children tagged disabledNodeConnectors count. A second entry for the same nodeID is
    // logged at severe level and skipped, so the first entry wins. Connector numbers keep their
    // document order; for example, children 2 and 0 give the list [2, 0].
    Map<Integer, List<Integer>> dnc = new HashMap<>();
    Element current = XMLHelperTools.getElement(node.getFirstChild());
    while (current != null) {
      if (!XMLHelperTools.hasTagName(current, "disabledNodeConnectors")) {
        current = XMLHelperTools.nextElement(current);
        continue;
      }
      int nodeID = XMLHelperTools.getParsedID(current.getAttribute("nodeID"));
      if (dnc.containsKey(nodeID)) {
        LoggerTools.getLogger(PMUnmarshaller.class)
            .severe("Duplicate entry for disabled node connectors, ignoring.");
        current = XMLHelperTools.nextElement(current);
        continue;
      }
      List<Integer> connectors = new LinkedList<>();
      for (Node child = XMLHelperTools.getElement(current.getFirstChild()); child != null; child = XMLHelperTools
          .nextElement(child)) {
        connectors.add(BasicUnmarshaller.unmarshalInteger(child));
      }
      dnc.put(nodeID, connectors);
      current = XMLHelperTools.nextElement(current);
    }
    return dnc;
  }

  /**
   * Unmarshals a template delta layer
   * 
   * @param pmf
   *          the process model factory
   * @param child
   *          the node
   * @return the template delta layer
   */
  private static TemplateDeltaLayer unmarshalTemplateDeltaLayer(ProcessModelFactory pmf, Element child) {
    // TODO implement
    return null;
  }

  /**
   * Unmarshals an array of templates
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node with all templates
   * @return the array of templates
   */
  public static Template[] unmarshalTemplateArray(ProcessModelFactory pmf, Node node) throws IOException {
    // Templates are parsed one by one, and the array keeps their document order.
    List<Template> ret = new ArrayList<>();
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      ret.add(unmarshalTemplate(pmf, child));
    }
    return ret.toArray(new Template[ret.size()]);
  }

  /**
   * Collects one template reference per element child in document order; an empty container gives
   * an empty list.
   */
  public static Collection<TemplateReference> unmarshalTemplateReferenceList(ProcessModelFactory pmf, Node node) {
    Collection<TemplateReference> ret = new ArrayList<>();
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      ret.add(unmarshalTemplateReference(pmf, child));
    }
    return ret;
  }

  /**
   * Unmarshals a template reference
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node with all the data
   * @return the template reference
   */
  public static TemplateReference unmarshalTemplateReference(ProcessModelFactory pmf, Node node) {
    // Fixed leading order: template UUID, process type, version, name, description, supervisor.
    // This differs from the order used in a full template element.
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    UUID templateID = BasicUnmarshaller.unmarshalUUID(child);
    child = XMLHelperTools.nextElement(child);
    String processType = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    String version = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    String name = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    String description = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    QualifiedAgent supervisor = SMUnmarshaller.unmarshalQualifiedAgent(child);
    child = XMLHelperTools.nextElement(child);
    // Parameter sets default to immutable empty sets. Plugin maps and user attributes stay null
    // when their elements are absent.
    Set<ProcessModelParameter> inParams = Collections.emptySet();
    Set<ProcessModelParameter> outParams = Collections.emptySet();

    Map<String, Set<String>> supportedPlugins = null;
    Map<String, PluginData> pluginDatas = null;
    Map<String, String> userAttributes = null;

    // All status flags default to false, and usage and buildtime state default to null.
    boolean tlUsable = false;
    ProcessConstants.TemplateUsage usageAsSubprocess = null;
    ProcessConstants.TemplateBuildtimeState buildtimeState = null;
    boolean derivable = false;
    boolean spOutdated = false;
    boolean tlOutdated = false;
    boolean spInstantiable = false;
    boolean tlInstantiable = false;
    boolean spMigratable = false;
    boolean tlMigratable = false;
    boolean spChangeable = false;
    boolean tlChangeable = false;

    // Optional elements are matched by tag in any order. The tags tlMigratableTo and
    // spMigratableTo set tlMigratable and spMigratable.
    while (child != null) {
      if (XMLHelperTools.hasTagName(child, "inputParameters")) {
        inParams = unmarshalPMParameters(pmf, child);
      } else if (XMLHelperTools.hasTagName(child, "outputParameters")) {
        outParams = unmarshalPMParameters(pmf, child);
      } else if (XMLHelperTools.hasTagName(child, "topLevelUsable")) {
        tlUsable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "usageAsSubprocess")) {
        usageAsSubprocess = GLBUnmarshaller.unmarshalTemplateUsage(child);
      } else if (XMLHelperTools.hasTagName(child, "buildtimeState")) {
        buildtimeState = GLBUnmarshaller.unmarshalTemplateBuildtimeState(child);
      } else if (XMLHelperTools.hasTagName(child, "derivable")) {
        derivable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "tlOutdated")) {
        tlOutdated = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "spOutdated")) {
        spOutdated = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "tlInstantiable")) {
        tlInstantiable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "spInstantiable")) {
        spInstantiable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "tlMigratableTo")) {
        tlMigratable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "spMigratableTo")) {
        spMigratable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "tlChangeable")) {
        tlChangeable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "spChangeable")) {
        spChangeable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
        PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
        supportedPlugins = pdc.getSupportedPlugins();
        pluginDatas = pdc.getPluginDatas();
      } else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
        userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
      }
      child = XMLHelperTools.nextElement(child);
    }
    return pmf.createTemplateReference(templateID, processType, version, name, description, supervisor, inParams,
        outParams, supportedPlugins, pluginDatas, userAttributes, tlUsable, usageAsSubprocess, buildtimeState,
        derivable, spOutdated, tlOutdated, spInstantiable, tlInstantiable, spMigratable, tlMigratable, spChangeable,
        tlChangeable);
  }

  /**
   * Unmarshals a template status
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node to read from
   * @return the template status
   */
  public static TemplateStatus unmarshalTemplateStatus(ProcessModelFactory pmf, Element node) {
    // Delegates with a null ID, so the template ID comes only from a templateID attribute on the
    // element.
    return unmarshalTemplateStatus(pmf, node, null);
  }

  /**
   * Unmarshals a template status
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node to read from
   * @param origTemplateID
   *          the template ID
   * @return the template status
   */
  public static TemplateStatus unmarshalTemplateStatus(ProcessModelFactory pmf, Element node, UUID origTemplateID) {
    // Three cases. With a templateID attribute, the node itself is the status element and the
    // attribute gives the ID. Without it but with origTemplateID, the node is treated as a
    // wrapper, and the first templateStatus element in the process-model namespace below it is
    // read under the given ID; item(0) yields null if none exists. With neither, the node's own
    // children are read and the ID stays null.
    UUID templateID = origTemplateID;
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    if (node.hasAttribute("templateID")) {
      templateID = UUID.fromString(node.getAttribute("templateID"));
    } else if (origTemplateID != null) {
      // search for node
      Node status = node.getElementsByTagNameNS("http://bellero.de/adept2/xml1/model/processmodel",
          "templateStatus").item(0);
      child = XMLHelperTools.getElement(status.getFirstChild());
    }
    // Buildtime state, top-level usability, subprocess usage, starter rule and derivable flag are
    // positional and required, in that order.
    ProcessConstants.TemplateBuildtimeState buildtimeState = GLBUnmarshaller.unmarshalTemplateBuildtimeState(child);
    child = XMLHelperTools.nextElement(child);
    boolean tlUsable = BasicUnmarshaller.unmarshalBoolean(child);
    child = XMLHelperTools.nextElement(child);
    ProcessConstants.TemplateUsage usageAsSubprocess = GLBUnmarshaller.unmarshalTemplateUsage(child);
    child = XMLHelperTools.nextElement(child);
    String starterRule = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    boolean derivable = BasicUnmarshaller.unmarshalBoolean(child);
    child = XMLHelperTools.nextElement(child);
    // Every remaining flag defaults to false and every comment to null.
    String derivableComment = null;
    boolean tlInstantiable = false;
    String tlInstantiableComment = null;
    boolean spInstantiable = false;
    String spInstantiableComment = null;
    boolean tlOutdated = false;
    String tlOutdatedComment = null;
    boolean spOutdated = false;
    String spOutdatedComment = null;
    boolean tlInstanceChangeable = false;
    String tlInstanceChangeableComment = null;
    boolean spInstanceChangeable = false;
    String spInstanceChangeableComment = null;
    boolean tlMigratableTo = false;
    String tlMigratableToComment = null;
    boolean spMigratableTo = false;
    String spMigratableToComment = null;

    // Flags and comments are matched by tag in any order. Each flag and its comment are separate
    // elements, so either may appear without the other.
    while (child != null) {
      if (XMLHelperTools.hasTagName(child, "derivableComment")) {
        derivableComment = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "tlInstantiable")) {
        tlInstantiable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "tlInstantiableComment")) {
        tlInstantiableComment = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "spInstantiable")) {
        spInstantiable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "spInstantiableComment")) {
        spInstantiableComment = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "tlOutdated")) {
        tlOutdated = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "tlOutdatedComment")) {
        tlOutdatedComment = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "spOutdated")) {
        spOutdated = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "spOutdatedComment")) {
        spOutdatedComment = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "tlInstanceChangeable")) {
        tlInstanceChangeable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "tlInstanceChangeableComment")) {
        tlInstanceChangeableComment = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "spInstanceChangeable")) {
        spInstanceChangeable = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "spInstanceChangeableComment")) {
        spInstanceChangeableComment = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "tlMigratableTo")) {
        tlMigratableTo = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "tlMigratableToComment")) {
        tlMigratableToComment = child.getTextContent();
      } else if (XMLHelperTools.hasTagName(child, "spMigratableTo")) {
        spMigratableTo = BasicUnmarshaller.unmarshalBoolean(child);
      } else if (XMLHelperTools.hasTagName(child, "spMigratableToComment")) {
        spMigratableToComment = child.getTextContent();
      }

      child = XMLHelperTools.nextElement(child);
    }

    // The factory gets every value, including the null ID from the third case described above.
    return pmf.createTemplateStatus(templateID, buildtimeState, usageAsSubprocess, tlUsable, derivable, derivableComment,
        tlOutdated, tlOutdatedComment, spOutdated, spOutdatedComment, tlInstantiable, tlInstantiableComment,
        spInstantiable, spInstantiableComment, tlMigratableTo, tlMigratableToComment, spMigratableTo,
        spMigratableToComment, tlInstanceChangeable, tlInstanceChangeableComment, spInstanceChangeable,
        spInstanceChangeableComment, starterRule);
  }

  /**
   * Unmarshals an array of template statuses
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node to read from
   * @return the array of template statuses
   */
  public static TemplateStatus[] unmarshalTemplateStatusArray(ProcessModelFactory pmf, Node node) {
    // Each entry is parsed with a null original ID, so each status element needs its own
    // templateID attribute to get a non-null ID.
    List<TemplateStatus> ret = new ArrayList<>();
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      ret.add(unmarshalTemplateStatus(pmf, child, null));
    }
    return ret.toArray(new TemplateStatus[ret.size()]);
  }

  /**
   * Unmarshalls a instance
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node to read from
   * @param origTemplate
   *          the template
   * @return the instance
   */
  public static Instance unmarshalInstance(ProcessModelFactory pmf, Element node, Template origTemplate)
      throws IOException {
    // ID and log ID come from attributes. Name, initiator, supervisor, base template ID, creation
    // time, modified flag and template ID follow as positional children, in that order.
    UUID id = UUID.fromString(node.getAttribute("id"));
    UUID logID = UUID.fromString(node.getAttribute("logID"));
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    String name = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    QualifiedAgent initiatorAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
    child = XMLHelperTools.nextElement(child);
    QualifiedAgent supervisorAgent = SMUnmarshaller.unmarshalQualifiedAgent(child);
    child = XMLHelperTools.nextElement(child);
    UUID baseTemplateID = BasicUnmarshaller.unmarshalUUID(child);
    child = XMLHelperTools.nextElement(child);
    long creationTime = BasicUnmarshaller.unmarshalLong(child);
    child = XMLHelperTools.nextElement(child);
    boolean isModified = BasicUnmarshaller.unmarshalBoolean(child);
    child = XMLHelperTools.nextElement(child);
    UUID templateID = BasicUnmarshaller.unmarshalUUID(child);

    // A template passed in by the caller must have the same ID as the one stored in the instance.
    // Otherwise IllegalArgumentException is thrown before anything else is read.
    if (origTemplate != null && !templateID.equals(origTemplate.getID())) {
      throw new IllegalArgumentException("The UUIDs of the provided template does not match the stored ID.");
    }

    child = XMLHelperTools.nextElement(child);
    // An inline template element takes precedence over the caller's template. Only the caller's
    // template was compared against the stored ID above.
    Template template = origTemplate;
    if (XMLHelperTools.hasTagName(child, "template")) {
      template = unmarshalTemplate(pmf, child);
      child = XMLHelperTools.nextElement(child);
    }

    // With no inline template and no caller template, parsing stops with NullArgumentException.
    if (template == null) {
      throw new NullArgumentException(
          "The provided instance file references a template, but the template parameter is null.");
    }

    // child is the instance data container. Its children are three kinds of entries, told apart by
    // tag.
    Element instData = XMLHelperTools.getElement(child.getFirstChild());
    Map<Integer, ProcessConstants.NodeState> nodeStates = new HashMap<>();
    Map<Integer, Integer> nodeIterations = new HashMap<>();
    Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModes = new HashMap<>();
    Map<Integer, QualifiedAgent> activityAgents = new HashMap<>();
    Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<>();
    // Each branch ends with continue, so an entry is handled by at most one branch, and unknown
    // tags fall through without effect.
    for (; instData != null; instData = XMLHelperTools.nextElement(instData)) {
      if (XMLHelperTools.hasTagName(instData, "nodeInstanceData")) {
        // Node state and iteration are positional, and executionMode is optional. Nodes without it
        // get no entry in the execution mode map.
        int nodeID = XMLHelperTools.getParsedID(instData.getAttribute("nodeID"));
        Element instDataChild = XMLHelperTools.getElement(instData.getFirstChild());
        nodeStates.put(nodeID, GLBUnmarshaller.unmarshalNodeState(instDataChild));
        instDataChild = XMLHelperTools.nextElement(instDataChild);
        nodeIterations.put(nodeID, BasicUnmarshaller.unmarshalInteger(instDataChild));
        instDataChild = XMLHelperTools.nextElement(instDataChild);
        if (XMLHelperTools.hasTagName(instDataChild, "executionMode")) {
          nodeExecutionModes.put(nodeID, GLBUnmarshaller.unmarshalExecutionMode(instDataChild));
        }
        continue;
      }
      if (XMLHelperTools.hasTagName(instData, "activityInstanceData")) {
        Element instDataChild = XMLHelperTools.getElement(instData.getFirstChild());
        // The first child of an activity entry is the agent assigned to that activity node.
        activityAgents.put(XMLHelperTools.getParsedID(instData.getAttribute("nodeID")),
            SMUnmarshaller.unmarshalQualifiedAgent(instDataChild));
        continue;
      }
      if (XMLHelperTools.hasTagName(instData, "lwpInstanceData")) {
        int nodeId = XMLHelperTools.getParsedID(instData.getAttribute("nodeID"));
        List<UUID> currIt = new ArrayList<>();
        // The iteration comes from the attribute when it has a value. Otherwise it comes from the
        // node's entry in nodeIterations, so that node's nodeInstanceData must appear earlier, or
        // the unboxing of a missing entry throws NullPointerException.
        String itRefString = instData.getAttribute("iteration");
        int iteration;
        if (StringTools.hasValue(itRefString)) {
          iteration = Integer.parseInt(itRefString);
        } else {
          iteration = nodeIterations.get(nodeId);
        }

        // Each child of the entry is one UUID, kept in document order for this iteration.
        for (Element instDataChild = XMLHelperTools.getElement(instData.getFirstChild()); instDataChild != null; instDataChild = XMLHelperTools
            .nextElement(instDataChild)) {
          currIt.add(BasicUnmarshaller.unmarshalUUID(instDataChild));
        }

        Map<Integer, List<UUID>> itMap;
        if (nodeLwpInstIds.containsKey(nodeId)) {
          itMap = nodeLwpInstIds.get(nodeId);
        } else {
          // The inner map is sized for iterations 0 through iteration; for example, iteration 3
          // gives capacity 4. Entries are keyed node, then iteration; a repeated node and
          // iteration pair replaces the earlier list.
          itMap = new HashMap<>(1 + iteration);
          nodeLwpInstIds.put(nodeId, itMap);
        }
        itMap.put(iteration, currIt);
      }
    }

    // After the data container come, in this order, an optional plugin container, optional user
    // attributes, an optional instanceStatus and an optional EBP instance reference.
    child = XMLHelperTools.nextElement(child);
    Map<String, Set<String>> supportedPlugins = new HashMap<>();
    Map<String, PluginData> pluginDatas = new HashMap<>();
    if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
      PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
      supportedPlugins = pdc.getSupportedPlugins();
      pluginDatas = pdc.getPluginDatas();
      child = XMLHelperTools.nextElement(child);
    }

    Map<String, String> userAttributes = new HashMap<>();
    if (XMLHelperTools.hasTagName(child, "userAttributes")) {
      userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
      child = XMLHelperTools.nextElement(child);
    }
    // The instanceStatus element is stepped over here. unmarshalInstanceStatus can find it by tag
    // name in the same namespace when called with an instance ID.
    if (XMLHelperTools.hasTagName(child, "instanceStatus")) {
      child = XMLHelperTools.nextElement(child);
    }
    EBPInstanceReference ebpInstanceReference = null;
    if (XMLHelperTools.hasTagName(child, "ebpInstanceReference")) {
      ebpInstanceReference = unmarshalEBPInstanceReference(pmf, child);
    }

    // Plugin maps and user attributes passed here are empty rather than null when their elements
    // are missing.
    return pmf.createInstanceLwpIts(id, logID, name, isModified, baseTemplateID, template, supervisorAgent,
        initiatorAgent, ebpInstanceReference, creationTime, nodeStates, nodeIterations, nodeExecutionModes,
        nodeLwpInstIds, activityAgents, supportedPlugins, pluginDatas, userAttributes);
  }

  /**
   * Unmarshals a instance delta layer
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node to read from
   * @return the instance delta layer
   */
  public static InstanceDeltaLayer unmarshalInstanceDeltaLayer(ProcessModelFactory pmf, Element node) {
    // TODO implement
    return null;
  }

  /**
   * Unmarshals a list of instance references
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node to read from
   * @return the list of instance references
   */
  public static Collection<InstanceReference> unmarshalInstanceReferenceList(ProcessModelFactory pmf, Node node) {
    // One instance reference per element child, kept in document order.
    List<InstanceReference> ret = new ArrayList<>();
    for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools
        .nextElement(child)) {
      ret.add(unmarshalInstanceReference(pmf, child));
    }
    return ret;
  }

  /**
   * Unmarshals an instance reference
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node to read from
   * @return the instance reference
   */
  public static InstanceReference unmarshalInstanceReference(ProcessModelFactory pmf, Node node) {
    // Instance ID, log ID, name, modified flag, nested template reference, supervisor, initiator
    // and creation time are positional. Note that the supervisor comes before the initiator here,
    // the reverse of the full instance element.
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    UUID instanceID = BasicUnmarshaller.unmarshalUUID(child);
    child = XMLHelperTools.nextElement(child);
    UUID instanceLogID = BasicUnmarshaller.unmarshalUUID(child);
    child = XMLHelperTools.nextElement(child);
    String name = child.getTextContent();
    child = XMLHelperTools.nextElement(child);
    boolean isModified = BasicUnmarshaller.unmarshalBoolean(child);
    child = XMLHelperTools.nextElement(child);
    TemplateReference template = unmarshalTemplateReference(pmf, child);
    child = XMLHelperTools.nextElement(child);
    QualifiedAgent supervisor = SMUnmarshaller.unmarshalQualifiedAgent(child);
    child = XMLHelperTools.nextElement(child);
    QualifiedAgent initiator = SMUnmarshaller.unmarshalQualifiedAgent(child);
    child = XMLHelperTools.nextElement(child);
    long creationTime = BasicUnmarshaller.unmarshalLong(child);
    child = XMLHelperTools.nextElement(child);
    // The parent instance ID is optional and stays null when absent. The execution status after it
    // is required.
    UUID parentInstanceID = null;
    if (XMLHelperTools.hasTagName(child, "parentInstanceID")) {
      parentInstanceID = BasicUnmarshaller.unmarshalUUID(child);
      child = XMLHelperTools.nextElement(child);
    }
    ProcessConstants.InstanceExecutionStatus executionStatus = GLBUnmarshaller.unmarshalInstanceExecutionStatus(child);
    child = XMLHelperTools.nextElement(child);
    // Plugin maps and user attributes stay null when their elements are absent.
    Map<String, Set<String>> supportedPlugins = null;
    Map<String, PluginData> pluginData = null;

    if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
      PluginDataContainer pdc = CMNUnmarshaller.unmarshalPluginDataContainer(pmf, child);
      supportedPlugins = pdc.getSupportedPlugins();
      pluginData = pdc.getPluginDatas();
      child = XMLHelperTools.nextElement(child);
    }
    Map<String, String> userAttributes = null;
    if (XMLHelperTools.hasTagName(child, "userAttributes")) {
      userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
    }

    return pmf.createInstanceReference(instanceID, instanceLogID, name, isModified, template, supervisor, initiator,
        creationTime, parentInstanceID, executionStatus, supportedPlugins, pluginData, userAttributes);
  }

  /**
   * Unmarshals an instance status
   * 
   * @param pmf
   *          the process model factory
   * @param node
   *          the node to read from
   * @param origInstanceID
   *          the instance ID
   * @return the instance status
   */
  public static InstanceStatus unmarshalInstanceStatus(ProcessModelFactory pmf, Element node, UUID origInstanceID) {
    // Same three cases as the template status: an instanceID attribute means the node is the
    // status element; otherwise a given ID makes the method look up the first instanceStatus
    // element below the node; with neither, the node's own children are read and the ID is null.
    UUID instanceID = origInstanceID;
    Element child = XMLHelperTools.getElement(node.getFirstChild());
    if (node.hasAttribute("instanceID")) {
      instanceID = UUID.fromString(node.getAttribute("instanceID"));
    } else if (origInstanceID != null) {
      // search for node
      Node status = node.getElementsByTagNameNS("http://bellero.de/adept2/xml1/model/processmodel",
          "instanceStatus").item(0);
      child = XMLHelperTools.getElement(status.getFirstChild());
    }
    ProcessConstants.InstanceMigrationStatus migrationStatus = GLBUnmarshaller
        .unmarshalInstanceMigrationStatus(child);

    // The migration status date defaults to -1 when its element is missing, while the execution
    // status date defaults to 0.
    child = XMLHelperTools.nextElement(child);
    long migrationStatusDate;
    if (XMLHelperTools.hasTagName(child, "migrationStatusDate")) {
      migrationStatusDate = BasicUnmarshaller.unmarshalLong(child);
      child = XMLHelperTools.nextElement(child);
    } else {
      migrationStatusDate = -1;
    }
    String migrationStatusComment = null;
    if (XMLHelperTools.hasTagName(child, "migrationStatusComment")) {
      migrationStatusComment = child.getTextContent();
      child = XMLHelperTools.nextElement(child);
    }
    // The execution status is required and must follow the optional migration date and comment.
    ProcessConstants.InstanceExecutionStatus executionStatus = GLBUnmarshaller.unmarshalInstanceExecutionStatus(child);
    child = XMLHelperTools.nextElement(child);
    long executionStatusDate;
    if (XMLHelperTools.hasTagName(child, "executionStatusDate")) {
      executionStatusDate = BasicUnmarshaller.unmarshalLong(child);
      child = XMLHelperTools.nextElement(child);
    } else {
      executionStatusDate = 0;
    }
    // The execution comment is the last optional element, so the cursor is not advanced after it.
    String executionStatusComment = null;
    if (XMLHelperTools.hasTagName(child, "executionStatusComment")) {
      executionStatusComment = child.getTextContent();
    }

    return pmf.createInstanceStatus(instanceID, migrationStatus, migrationStatusDate, migrationStatusComment,
        executionStatus, executionStatusDate, executionStatusComment);
  }
}
