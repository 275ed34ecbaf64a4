package de.bellero.adept2.core.executionmanager.defaultimplementation.components;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

import java.util.UUID;

/**
 * This interface provides methods for constructing special activity instances for implementation classes which are available in the core.
 */
public interface ADEPT2DefaultComponentFactory
{ 
  /**
   * The only input parameter name for the start activity instance.
   * 
   * This parameter name is used by the {@link #getStartActivityInstance(Template, Node, ParameterDataContext, String)} method.
   */
  public static final String START_ACTIVITY_INPUT_PARAMETER_NAME = "InstanceDataContainer";
  /**
   * Name constant for the instance data container input parameter with this well-known name for the end activity instance
   */
  public static final String END_ACTIVITY_INPUT_PARAMETER_NAME_INSTANCE_DATA_CONTAINER = "InstanceDataContainer";
  /**
   * Identifier for the instance data container (IDC)
   */
  public static final UUID INSTANCE_DATA_CONTAINER_IDENTIFIER = new UUID(0, 0);
  /**
   * Name constant for the output parameter with this well-known name for the end activity instance.
   * 
   * This name is used as the <i>symbolic name</i> of the only process model parameter in the end activity.
   */
  public static final String END_ACTIVITY_OUTPUT_PARAMETER_NAME = "InstanceDataContainer";

  /**
   * Returns an instance for an XOR decision activity node
   * 
   * @param process
   *            process the activity instance belongs to
   * @param decisionNode
   *            reference to the activity node describing this decision activity instance
   * @param startActivityInputParemeter
   *            the set of relevant input parameters as instance data container
   * @param processInstanceName
   *            the name of the business process instance
   * @param pluginData
   *            the (translation) plugin data; can be <i>null</i>
   * @return the activity instance
   */
  public ExecutableBusinessProcessInstance getDummyDecisionActivityInstance(final Template process, final Node decisionNode,
      ParameterDataContext startActivityInputParemeter, String processInstanceName, final PluginData pluginData);

  /**
   * Returns an instance for the null activity instance
   * 
   * @param process
   *            process the activity instance belongs to
   * @param activityNode
   *            reference to the activity node for which the instance is created
   * @param startActivityInputParemeter
   *            the set of relevant input parameters as instance data container
   * @param processInstanceName
   *            the name of the business process instance
   * @param pluginData
   *            the (translation) plugin data; can be <i>null</i>
   * @return the activity instance
   */
  public ExecutableBusinessProcessInstance getDummyActivityInstance(final Template process, final Node activityNode,
      ParameterDataContext startActivityInputParemeter, String processInstanceName, final PluginData pluginData);

  /**
   * Returns the activity instance of the start node
   *
   * @param process
   *            process the activity instance belongs to
   * @param startNode
   *            reference to the node describing the start node
   * @param startActivityInputParemeter
   *            the set of relevant input parameters
   * @param processInstanceName
   *            the name of the business process instance
   * @return the activity instance
   */
  public ExecutableBusinessProcessInstance getStartActivityInstance(final Template process, final Node startNode,
      ParameterDataContext startActivityInputParemeter, String processInstanceName);

  /**
   * Returns the activity instance of the end node
   *
   * @param process
   *            process the activity instance belongs to
   * @param endNode
   *            reference to the node describing the end node
   * @param endActivityInputParemeter
   *            the set of relevant input parameters
   * @param processInstanceName
   *            the name of the business process instance
   * @return the activity instance
   */
  public ExecutableBusinessProcessInstance getEndActivityInstance(final Template process, final Node endNode,
      ParameterDataContext endActivityInputParemeter, String processInstanceName);
}
