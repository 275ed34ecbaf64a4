/*
 * Builds executable activity instances for four kinds of process node: plain dummy activities, XOR
 * decision activities, start nodes and end nodes. Each method takes a display name from the node
 * (or a fallback) and turns the node's read and write data elements in the Template into
 * ProcessModelParameter sets. It wraps the node in a DefaultPluginDataContainer and hands
 * everything, with fixed execution-context strings, to ExecutionFactory.createActivityInstance.
 * Start and end instances also get an instance data container parameter added by hand, and the
 * decision variant wraps its result in a decision activity instance. The only state is the two
 * factories fixed at construction, so calls need no order.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.components;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.CommonConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation constructing special activity instances for implementation classes which are available in the core.
 */
public class DefaultADEPT2DefaultComponentFactory implements ADEPT2DefaultComponentFactory
{
  /**The process model factory*/
  public final ProcessModelFactory processModelFactory;
  /**The execution factory*/
  public final ExecutionFactory executionFactory;

  /**
   * Creates an instance for this factory
   * 
   * @param processModelFactory
   *          the process model factory
   * @param executionFactory
   *          the factory for process model instances
   */
  public DefaultADEPT2DefaultComponentFactory(final ProcessModelFactory processModelFactory, final ExecutionFactory executionFactory)
  {
    // processModelFactory builds every parameter and the decision configuration, and
    // executionFactory builds every returned instance; both are final and shared by all four
    // methods.
    this.processModelFactory= processModelFactory;
    this.executionFactory= executionFactory;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory#getDummyActivityInstance(de.bellero.adept2.model.processmodel.Template,
   * de.bellero.adept2.model.processmodel.Node,de.bellero.adept2.model.execution.ParameterDataContext, java.lang.String,
   * de.bellero.adept2.model.common.PluginData)
   */
  @Override
  public ExecutableBusinessProcessInstance getDummyActivityInstance(final Template process, final Node activityNode,
      ParameterDataContext startActivityInputParemeter, String processInstanceName, final PluginData translationData)
  {
    // Set true only when the node reads or writes at least one data element. It then picks
    // "de.bellero.form.GeneratedForm" over "NULL" as the ecName and is passed as the boolean flag
    // after the context name in createActivityInstance.
    boolean hasParameters= false;
    // just take the new (dummy) node name
    String name= null;
    // Both a null and an empty name trigger the fallback; a node with ID 7 and no name becomes
    // "Node #7".
    if (activityNode.getName() != null && activityNode.getName().length() > 0)
    {
      name= activityNode.getName();
    }
    else
    {
      name= "Node #" + activityNode.getID();
    }

    // create instance
    int activityNodeID= activityNode.getID();

    // HashSets keep no order, and the parameter order seen by the instance does not follow the
    // data element array.
    Set<ProcessModelParameter> inputParameters= new HashSet<ProcessModelParameter>();
    Set<ProcessModelParameter> outputParameters= new HashSet<ProcessModelParameter>();

    // input parameters
    int[] dataElements= process.getDataElementsForNode(activityNodeID, ActivityConstants.AccessType.READ);
    // For each data element the node reads, the DataElement supplies name, description, type, UDT
    // name and identifier, while the optionality comes from the node's READ data edge to that
    // element. An empty array skips the loop and leaves hasParameters false.
    for (int dataElementIndex= 0; dataElementIndex < dataElements.length; ++dataElementIndex)
    {
      int dataElement= dataElements[dataElementIndex];
      DataElement me= process.getDataElement(dataElement);
      DataEdge edge= process.getDataEdge(activityNodeID, dataElement, ActivityConstants.AccessType.READ);
      // The three arguments after the edge's optional flag are the element's virtual flag, a
      // constant false and four nulls, so dummy parameters carry no activity configuration.
      ProcessModelParameter p=
          processModelFactory.createProcessModelParameter(me.getName(), me.getDescription(), me.getDataType(),
              me.getUDTName(), me.getIdentifierID(), edge.isOptional(), me.isVirtual(), false, null, null, null, null);
      inputParameters.add(p);
      hasParameters= true;
    }

    // output parameters
    dataElements= process.getDataElementsForNode(activityNodeID, ActivityConstants.AccessType.WRITE);
    // Same as the input loop but over WRITE edges; a node that only writes still sets
    // hasParameters and gets a generated form.
    for (int dataElementIndex= 0; dataElementIndex < dataElements.length; ++dataElementIndex)
    {
      int dataElement= dataElements[dataElementIndex];
      DataElement me= process.getDataElement(dataElement);
      DataEdge edge= process.getDataEdge(activityNodeID, dataElement, ActivityConstants.AccessType.WRITE);
      ProcessModelParameter p=
          processModelFactory.createProcessModelParameter(me.getName(), me.getDescription(), me.getDataType(),
              me.getUDTName(), me.getIdentifierID(), edge.isOptional(), me.isVirtual(), false, null, null, null, null);
      outputParameters.add(p);
      hasParameters= true;
    }

    // static parts
    String ecName= hasParameters ? "de.bellero.form.GeneratedForm" : "NULL";
    String opName= "dummy";
    String actName= "dummy";

    // Dummy and decision instances use (true, false, false), whereas start and end instances use
    // (false, false, false).
    ExecutionControlProperties ecp= new ExecutionControlProperties(true, false, false);
    DefaultPluginDataContainer pluginData= new DefaultPluginDataContainer(activityNode);

    // The translation data is optional; it is registered under the "ProcessLocalisation" plugin
    // only when present, and start and end instances never receive it.
    if (translationData != null)
    {
      pluginData.addSupportedPlugin("ProcessLocalisation", "ProcessLocalisation",
          translationData);
    }

    // The instance gets UUID_NOT_EXISTING, the template's type, version and name, and the given
    // instance name. The caller's ParameterDataContext is passed through unchanged as the input
    // data context.
    return executionFactory.createActivityInstance(
            CommonConstants.UUID_NOT_EXISTING,
            process.getProcessType(),
            process.getVersion(),
            process.getName(),
            processInstanceName,
            ecName,
            opName,
            null, // implClassVersion
            actName,
            name,
            activityNode.getDescription(),
            "de.bellero.adept2.extensions.generatedforms2.FormToolkitDataBindingEnvironment", // dbeName,
            null, // databindingEnvironmentVersion
            ClassLoaderUsage.NON_SHARED, // clu
            null, // automationClass
            "EclipseAwareSWTContext", ecp, hasParameters,
            null, // UUID
            null, // any
            null, // authentication data map
            inputParameters,
            outputParameters,
            startActivityInputParemeter,
            null, // export provider
            null, // import provider
            pluginData, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory#getDummyDecisionActivityInstance(de.bellero.adept2.model.processmodel.Template, de.bellero.adept2.model.processmodel.Node, de.bellero.adept2.model.execution.ParameterDataContext, java.lang.String, de.bellero.adept2.model.common.PluginData)
   */
  @Override
  public ExecutableBusinessProcessInstance getDummyDecisionActivityInstance(final Template process, final Node decisionNode,
      ParameterDataContext startActivityInputParemeter, String processInstanceName, final PluginData translationData)
  {
    // just take the new (dummy) node name
    String name= null;
    // Same name fallback as the dummy activity: a nameless node with ID 12 becomes "Node #12".
    if (decisionNode.getName() != null && decisionNode.getName().length() > 0)
    {
      name= decisionNode.getName();
    }
    else
    {
      name= "Node #" + decisionNode.getID();
    }

    // create instance
    int activityNodeID= decisionNode.getID();

    Set<ProcessModelParameter> inputParameters= new HashSet<ProcessModelParameter>();
    Set<ProcessModelParameter> outputParameters= new HashSet<ProcessModelParameter>();

    // input parameters
    int[] dataElements= process.getDataElementsForNode(activityNodeID, ActivityConstants.AccessType.READ);
    // Only inputs are collected here; no hasParameters flag is tracked because the decision
    // instance always passes true.
    for (int dataElementIndex= 0; dataElementIndex < dataElements.length; ++dataElementIndex)
    {
      int dataElement= dataElements[dataElementIndex];
      DataElement me= process.getDataElement(dataElement);
      DataEdge edge= process.getDataEdge(activityNodeID, dataElement, ActivityConstants.AccessType.READ);
      ProcessModelParameter p=
          processModelFactory.createProcessModelParameter(me.getName(), me.getDescription(), me.getDataType(),
              me.getUDTName(), me.getIdentifierID(), edge.isOptional(), me.isVirtual(), false, null, null, null, null);
      inputParameters.add(p);
    }

    // The node's executable business process must be a DecisionActivity, or the cast throws
    // ClassCastException. The statements are copied from the map's values into a list whose order
    // follows the map's iteration.
    DecisionActivity decAct= (DecisionActivity) decisionNode.getExecutableBusinessProcess();
    List<DecisionStatement> decStats= new ArrayList<DecisionStatement>(decAct.getDecisionStatements().values());
    // The decision parameter is found by name among the node's WRITE connectors, and the data
    // element bound to that connector gives decDataElementID. That ID later marks which output
    // parameter carries the selection list.
    int decConn= decisionNode.getConnector(decAct.getDecisionParameter().getName(), ActivityConstants.AccessType.WRITE);
    int decDataElementID= process.getDataElement(activityNodeID, decConn).getID();
    ProcessModelParameter decParameter= null;
    // selection list of the decision parameter: "<id>=<label> (edge: <code>)" separated by commas
    StringBuilder comboList= new StringBuilder();
    // Each decision ID adds "id=label (edge: code)," with commas in the label replaced by spaces
    // so they cannot split entries. IDs 1 and 2 with labels "Yes" and "No, later" and edge codes 0
    // and 1 give "1=Yes (edge: 0),2=No  later (edge: 1),".
    for (long decID: decAct.getDecisionIDs())
    {
      comboList.append(decID).append('=').append(decAct.getDecisionLabel(decID).replace(',', ' '));
      comboList.append(" (edge: ").append(decAct.getEdgeCode(decID)).append("),");
    }
    // Drops the trailing comma; the guard keeps an empty ID list as an empty string, since
    // deleteCharAt(-1) would throw StringIndexOutOfBoundsException.
    if (comboList.length() > 0)
    {
      comboList.deleteCharAt(comboList.length() - 1);
    }

    // output parameters
    dataElements= process.getDataElementsForNode(activityNodeID, ActivityConstants.AccessType.WRITE);
    // Output parameters are built as in the dummy method, except that the decision data element
    // gets an activity configuration.
    for (int dataElementIndex= 0; dataElementIndex < dataElements.length; ++dataElementIndex)
    {
      int dataElement= dataElements[dataElementIndex];
      DataElement me= process.getDataElement(dataElement);
      DataEdge edge= process.getDataEdge(activityNodeID, dataElement, ActivityConstants.AccessType.WRITE);
      ActivityConfiguration conf= null;
      // Only the decision element gets a configuration, a one-entry map from "Select" to the
      // selection list; all other outputs keep conf as null.
      if (dataElement == decDataElementID)
      {
        Map<String, String> paramConf= new HashMap<String, String>(1);
        paramConf.put("Select", comboList.toString());
        conf= processModelFactory.createActivityConfiguration(paramConf, null, null, null);
      }
      ProcessModelParameter p=
          processModelFactory.createProcessModelParameter(me.getName(), me.getDescription(), me.getDataType(),
              me.getUDTName(), me.getIdentifierID(), edge.isOptional(), me.isVirtual(), false, null, conf, null, null);
      outputParameters.add(p);
      // Remembers the parameter created for the decision data element so it can be passed to
      // createDecisionActivityInstance; it stays null when no written element matches
      // decDataElementID.
      if (dataElement == decDataElementID)
      {
        decParameter= p;
      }
    }
    // static parts
    String ecName= "de.bellero.form.GeneratedForm";
    String opName= "Select";
    String actName= "XORActivity";

    ExecutionControlProperties ecp= new ExecutionControlProperties(true, false, false);
    DefaultPluginDataContainer pluginData= new DefaultPluginDataContainer(decisionNode);
    if (translationData != null)
    {
      pluginData.addSupportedPlugin("ProcessLocalisation", "ProcessLocalisation",
          translationData);
    }
    // Unlike the dummy instance, this one uses the multiline text form environment, a one-byte
    // automation class array and always true for the parameters flag.
    ActivityInstance instance =
        executionFactory.createActivityInstance(
            CommonConstants.UUID_NOT_EXISTING,
            process.getProcessType(),
            process.getVersion(),
            process.getName(),
            processInstanceName,
            ecName,
            opName,
            null, // implClassVersion
            actName,
            name,
            decisionNode.getDescription(),
            "de.bellero.adept2.extensions.generatedforms2.view.multilinetextform.MultilineTextFormEnvironment", // dbeName,
            null, // databindingEnvironmentVersion
            ClassLoaderUsage.NON_SHARED, // clu
            new byte[]{0}, // automationClass
            "EclipseAwareSWTContext", ecp, true,
            null, // UUID
            null, // any
            null, // authentication data map
            inputParameters,
            outputParameters,
            startActivityInputParemeter,
            null, // export provider
            null, // import provider
            pluginData, null);

    // The plain instance is wrapped with the decision parameter and the statement list to form the
    // returned decision activity instance.
    return executionFactory.createDecisionActivityInstance(instance, decParameter, decStats);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory#getStartActivityInstance(de.bellero.adept2.model.processmodel.Template,
   * de.bellero.adept2.model.processmodel.Node,
   * de.bellero.adept2.model.execution.ParameterDataContext, java.lang.String)
   */
  @Override
  public ExecutableBusinessProcessInstance getStartActivityInstance(final Template process, final Node startNode,
      ParameterDataContext startActivityInputParemeter, String processInstanceName)
  {
    // just take the new (dummy) node name
    String name= null;
    // A nameless start node is shown as "StartActivity", not "Node #id".
    if (startNode.getName() != null && startNode.getName().length() > 0)
    {
      name= startNode.getName();
    }
    else
    {
      name= "StartActivity";
    }

    // create instance
    int activityNodeID= startNode.getID();

    // we have exactly one input parameter and add it "by hand"
    Set<ProcessModelParameter> inputParameters= new HashSet<ProcessModelParameter>();
    // The start instance's only input is the instance data container: user-defined type
    // UDTValueTypes.UDT_ADEPT2_DATA_CONTAINER under START_ACTIVITY_INPUT_PARAMETER_NAME, not
    // optional and not virtual. Data elements the start node reads are never consulted.
    ProcessModelParameter p= processModelFactory.createProcessModelParameter(
        ADEPT2DefaultComponentFactory.START_ACTIVITY_INPUT_PARAMETER_NAME,
        "The instance data container",
        ProcessConstants.AdeptDataType.USERDEFINED,
        UDTValueTypes.UDT_ADEPT2_DATA_CONTAINER,
        ADEPT2DefaultComponentFactory.INSTANCE_DATA_CONTAINER_IDENTIFIER, false, false, false, null, null, null, null);
    inputParameters.add(p);

    Set<ProcessModelParameter> outputParameters= new HashSet<ProcessModelParameter>();
    // write parameters
    int[] dataElements= process.getDataElementsForNode(activityNodeID, ActivityConstants.AccessType.WRITE);
    // The outputs are the data elements the start node writes, each optional as its WRITE edge
    // says.
    for (int dataElementIndex= 0; dataElementIndex < dataElements.length; ++dataElementIndex)
    {
      int dataElement= dataElements[dataElementIndex];
      DataElement me= process.getDataElement(dataElement);
      DataEdge edge= process.getDataEdge(activityNodeID, dataElement, ActivityConstants.AccessType.WRITE);
      ProcessModelParameter pe=
          processModelFactory.createProcessModelParameter(me.getName(), me.getDescription(), me.getDataType(),
              me.getUDTName(), me.getIdentifierID(), edge.isOptional(), me.isVirtual(), false, null, null, null, null);
      outputParameters.add(pe);
    }

    // static parts
    String ecName= "ImplicitProceeding";
    String opName= "Run";
    String actName= "StartActivity";

    // Start and end instances share the "ImplicitProceeding"/"Run" names, the "NullContext"
    // context and (false, false, false) control properties.
    ExecutionControlProperties ecp= new ExecutionControlProperties(false, false, false);
    DefaultPluginDataContainer pluginData= new DefaultPluginDataContainer(startNode);
    // The parameters flag is false here even when write parameters exist, and no plugin other than
    // the node's own container is attached.
    return executionFactory.createActivityInstance(CommonConstants.UUID_NOT_EXISTING, process.getProcessType(), process.getVersion(),
            process.getName(), processInstanceName,
            ecName, opName,
            null, // implClassVersion
            actName,
            name, startNode.getDescription(), "No implementation class needed for the activity instance of the start node!", // dbeName,
            null, // databindingEnvironmentVersion
            ClassLoaderUsage.NON_SHARED, // clu
            null, // automationClass
            "NullContext", ecp, false,
            null, // UUID
            null, // any
            null, // authentication data map
            inputParameters,
            outputParameters,
            startActivityInputParemeter,
            null, // export provider
            null, // import provider
            pluginData, null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory#getEndActivityInstance(de.bellero.adept2.model.processmodel.Template, de.bellero.adept2.model.processmodel.Node, de.bellero.adept2.model.execution.ParameterDataContext, java.lang.String)
   */
  @Override
  public ExecutableBusinessProcessInstance getEndActivityInstance(final Template process, final Node endNode,
      ParameterDataContext endActivityInputParemeter, String processInstanceName)
  {
    // just take the new (dummy) node name
    String name= null;
    // A nameless end node is shown as "EndActivity".
    if (endNode.getName() != null && endNode.getName().length() > 0)
    {
      name= endNode.getName();
    }
    else
    {
      name= "EndActivity";
    }

    // create instance
    int activityNodeID= endNode.getID();

    // the instance data container input parameter is added "by hand"
    Set<ProcessModelParameter> inputParameters= new HashSet<ProcessModelParameter>();
    // The instance data container input goes into the set first, and the node's read parameters
    // are added to the same set afterwards.
    ProcessModelParameter p= processModelFactory.createProcessModelParameter(
        ADEPT2DefaultComponentFactory.END_ACTIVITY_INPUT_PARAMETER_NAME_INSTANCE_DATA_CONTAINER,
        "The instance data container",
        ProcessConstants.AdeptDataType.USERDEFINED,
        UDTValueTypes.UDT_ADEPT2_DATA_CONTAINER,
        ADEPT2DefaultComponentFactory.INSTANCE_DATA_CONTAINER_IDENTIFIER, false, false, false, null, null, null, null);
    inputParameters.add(p);

    // read parameters
    int[] dataElements= process.getDataElementsForNode(activityNodeID, ActivityConstants.AccessType.READ);
    // Each data element the end node reads becomes another input, optional as its READ edge says.
    for (int dataElementIndex= 0; dataElementIndex < dataElements.length; ++dataElementIndex)
    {
      int dataElement= dataElements[dataElementIndex];
      DataElement me= process.getDataElement(dataElement);
      DataEdge edge= process.getDataEdge(activityNodeID, dataElement, ActivityConstants.AccessType.READ);
      ProcessModelParameter pe=
          processModelFactory.createProcessModelParameter(me.getName(), me.getDescription(), me.getDataType(),
              me.getUDTName(), me.getIdentifierID(), edge.isOptional(), me.isVirtual(), false, null, null, null, null);
      inputParameters.add(pe);
    }

    // and our one output parameter
    Set<ProcessModelParameter> outputParameters= new HashSet<ProcessModelParameter>();
    // The single output has the same name, type and identifier as the container input, since both
    // name constants equal "InstanceDataContainer". The two sit in separate sets, so neither
    // replaces the other.
    ProcessModelParameter p2= processModelFactory.createProcessModelParameter(
        ADEPT2DefaultComponentFactory.END_ACTIVITY_OUTPUT_PARAMETER_NAME,
        "The instance data container",
        ProcessConstants.AdeptDataType.USERDEFINED,
        UDTValueTypes.UDT_ADEPT2_DATA_CONTAINER,
        ADEPT2DefaultComponentFactory.INSTANCE_DATA_CONTAINER_IDENTIFIER, false, false, false, null, null, null, null);
    outputParameters.add(p2);

    // static parts
    String ecName= "ImplicitProceeding";
    String opName= "Run";
    String actName= "EndActivity";

    // Same control properties as the start instance; the end instance differs only in its names,
    // its parameter sets and the caller's data context.
    ExecutionControlProperties ecp= new ExecutionControlProperties(false, false, false);
    DefaultPluginDataContainer pluginData= new DefaultPluginDataContainer(endNode);
    // The caller's end input context is passed where the other methods pass the start input
    // context.
    return executionFactory.createActivityInstance(CommonConstants.UUID_NOT_EXISTING, process.getProcessType(), process.getVersion(),
            process.getName(),
            processInstanceName, ecName, opName,
            null, // implClassVersion
            actName,
            name, endNode.getDescription(), "No implementation class needed for the activity instance of the end node!", // dbeName,
            null, // databindingEnvironmentVersion
            ClassLoaderUsage.NON_SHARED, // clu
            null, // automationClass
            "NullContext", ecp, false,
            null, // UUID
            null, // any
            null, // authentication data map
            inputParameters,
            outputParameters,
            endActivityInputParemeter,
            null, // export provider
            null, // import provider
            pluginData, null);
  }
}
