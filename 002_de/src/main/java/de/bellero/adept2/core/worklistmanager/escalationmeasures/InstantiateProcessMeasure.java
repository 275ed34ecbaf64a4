package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.model.common.plugindata.InstantiateProcessMeasureData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This is the 'instantiate process' measure of an escalation. If the due date of a worklist item is reached, this
 * measure starts an instance of a pre-defined 'escalation process'.
 * <p>
 * The UUID of the template to be instantiated is taken from the plugin data of the worklist item. The template given
 * by this UUID must have a certain API and data context in order to ensure, that all necessary information is
 * accessible.
 */
public class InstantiateProcessMeasure extends AbstractEscalationHandling {

  /** This is the name of the template file containing the API template. */
  private static final String ESCALATION_API_TEMPLATE  = "EscalationTemplateProcess.template";

  /** This the name of the process parameter specifying the title of the worklist item causing the escalation. */
  private static final String PROC_PARAM_NAME_TITLE    = "Title";

  /** This the name of the process parameter specifying the due date of the worklist item causing the escalation. */
  private static final String PROC_PARAM_NAME_DUE_DATE = "DueDate";

  /** This the name of the process parameter specifying the priority of the worklist item causing the escalation. */
  private static final String PROC_PARAM_NAME_PRIORITY = "Priority";

  /**
   * This the name of the process parameter specifying the staff assignment rule of the worklist item causing the
   * escalation.
   */
  private static final String PROC_PARAM_NAME_STAFF_ASSIGNMENT_RULE = "StaffAssignmentRule";

  /**
   * This the name of the process parameter specifying the agent id, to which the worklist item causing the escalation
   * was assigned.
   */
  private static final String PROC_PARAM_NAME_ASSIGNED_AGENT_ID = "AssignedAgentID";

  /**
   * This the name of the process parameter specifying the organization position id, under which the worklist item
   * causing the escalation was assigned.
   */
  private static final String PROC_PARAM_NAME_ASSIGNED_ORG_POSITION_ID = "AssignedOrgPositionID";

  /**
   * This the name of the process parameter specifying the assignment date of the worklist item, creating the
   * escalation.
   */
  private static final String PROC_PARAM_NAME_ASSIGNMENT_DATE = "AssignmentDate";

  /**
   * This the name of the process parameter specifying the instance id of the instance, creating the escalation.
   */
  private static final String PROC_PARAM_NAME_INSTANCE_ID = "InstanceID";

  /** This the name of the process parameter specifying the node id of the worklist item, creating the escalation. */
  private static final String PROC_PARAM_NAME_NODE_ID = "NodeID";

  /**
   * This the name of the process parameter specifying the node iteration of the worklist item, which creates the
   * escalation.
   */
  private static final String PROC_PARAM_NAME_NODE_ITERATION = "NodeIteration";

  /**
   * This the name of the process parameter to specify the execution manager URI for the instantiated process. Its
   * value will be set to the URI of the execution manager which has created the instance for the worklist item causing
   * the escalation.
   */
  private static final String PROC_PARAM_NAME_EXECUTION_MANAGER_URI = "ExecutionManagerURI";

  /** The API template an escalation process has to comply with; loaded lazily. */
  private static Template     apiTemplate                           = null;

  /**
   * Creates an {@link InstantiateProcessMeasure}. All data related to this escalation measure is accessed using the
   * ID "InstantiateProcessMeasure".
   *
   * @param config
   *          some configuration data for this escalation handling
   * @param wm
   *          the current worklist manager object
   * @throws SecurityTokenIntegrityException
   *           if the security token integrity could not be checked
   */
  public InstantiateProcessMeasure(Configuration config, AbstractWorklistManager wm)
      throws SecurityTokenIntegrityException {
    super(config, wm, "InstantiateProcessMeasure");
  }

  /**
   * Creates an {@link InstantiateProcessMeasure}. All data related to this escalation measure is accessed using the
   * ID "InstantiateProcessMeasure".
   *
   * @param config
   *          some configuration data for this escalation handling
   * @param wm
   *          the current worklist manager object
   * @param registry
   *          the registry of the ADEPT2 core (not used)
   * @throws SecurityTokenIntegrityException
   *           if the security token integrity could not be checked
   */
  public InstantiateProcessMeasure(Configuration config, AbstractWorklistManager wm, Registry registry)
      throws SecurityTokenIntegrityException {
    // The registry is ignored; the worklist manager's registry is used when the execution factory
    // is needed.
    this(config, wm);
  }

  @Override
  public void deadlineReached(WorklistItem wi, String sar, long dueDate, EscalationHandling.EscalationMeasures measure,
      SessionToken stFromWMPlugin, PolicyResolution orgModelResolution) {

    // retrieve plugin data
    InstantiateProcessMeasureData pluginData = ModelViewer.createView(wi.getPluginData(id).getPluginData(),
        InstantiateProcessMeasureData.class);
    UUID templateID = pluginData.getTemplateID();

    String actRefType = wi.getActivityReference().getActivityReferenceType();
    // Both supported reference types are cast to ADEPT2EBPReference below. Any other type is only
    // logged, and no escalation process is started.
    if (!"de.bellero.ADEPT2ActivityReference".equals(actRefType)
        && !"de.bellero.LWPActivityReference".equals(actRefType)) {
      String msg = "Unknown/unsupported activity reference type encountered: " + actRefType;
      logger.warning(msg);
    } else {
      // create data container for this process:
      ADEPT2EBPReference actRef = (ADEPT2EBPReference) wi.getActivityReference();
      SessionToken stCIWM = createSessionToken();
      InstanceControl ic;
      InstanceDataContainer idc;
      try {
        URI[] execManagerURIs = actRef.getExecutionManagerURIs();
        ic = getExecutionMananger(stCIWM, execManagerURIs).getInstanceControl();
        idc = ic.createInstanceDataContainer(stCIWM, templateID);
        idc.setString(PROC_PARAM_NAME_TITLE, wi.getTitle());
        idc.setInteger(PROC_PARAM_NAME_DUE_DATE, wi.getDueDate());
        idc.setInteger(PROC_PARAM_NAME_PRIORITY, wi.getPriority());
        idc.setString(PROC_PARAM_NAME_STAFF_ASSIGNMENT_RULE, sar);
        // The assignment parameters are set only when the item has an assigned agent. Otherwise
        // the escalation process receives no values for agent, position or assignment date.
        if (wi.getAssignedAgent() != null) {
          idc.setInteger(PROC_PARAM_NAME_ASSIGNED_AGENT_ID, wi.getAssignedAgent().getAgentID());
          idc.setInteger(PROC_PARAM_NAME_ASSIGNED_ORG_POSITION_ID, wi.getAssignedAgent().getOrgPositionID());
          idc.setInteger(PROC_PARAM_NAME_ASSIGNMENT_DATE, wi.getAssignmentDate());
        }
        idc.setString(PROC_PARAM_NAME_INSTANCE_ID, actRef.getInstanceID().toString());
        idc.setInteger(PROC_PARAM_NAME_NODE_ID, actRef.getNodeID());
        idc.setInteger(PROC_PARAM_NAME_NODE_ITERATION, actRef.getNodeIteration());

        // use the first execution manager URI of the reference
        idc.setURI(PROC_PARAM_NAME_EXECUTION_MANAGER_URI, actRef.getExecutionManagerURIs()[0]);
      } catch (ServiceNotKnownException snke) {
        // A missing execution manager is a service-level fault, so it is rethrown rather than
        // logged.
        String msg = "Could not retrieve execution manager for creating a data container to create a new instance of "
            + "template '%s'.";
        throw new InternalServiceException(String.format(msg, templateID), snke);
      } catch (InvalidDataTypeException idte) {
        String message = String.format("The template with ID '%s' has an invalid API, can't use it as escalation "
            + "measure.", pluginData.getTemplateID());
        logger.log(Level.SEVERE, message, idte);
        return;
      } catch (NoSuchParameterException nspe) {
        String message = String.format("The template with ID '%s' has an invalid API, can't use it as escalation "
            + "measure.", pluginData.getTemplateID());
        logger.log(Level.SEVERE, message, nspe);
        return;
      }

      // Retrieve execution context
      Registry registry = worklistManager.getRegistry();
      ExecutionContext ec;
      // A new session token is created before each group of remote calls, here and before starting
      // the instance, rather than one token being reused.
      stCIWM = createSessionToken();

      try {
        ExecutionFactory efactory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
        // The execution context is created for the agent behind the worklist manager's own token,
        // not for the agent of the worklist item.
        ec = efactory.getExecutionContext(sessionFactory.checkAndGetAgent(stCIWM), idc, null, null, null);
      } catch (ServiceNotKnownException snke) {
        String msg = "Could not retrieve execution factory for creating the execution context for starting an instance "
            + "of template '%s'.";
        throw new InternalServiceException(String.format(msg, templateID), snke);
      } catch (SecurityTokenIntegrityException stie) {
        // An agent that cannot be verified from the token is reported as an access control failure
        // to the caller.
        String msg = "Failed to verify the security token providing the agent to start an instance. The user is not "
            + "authenticated properly at the corresponding security manager.";
        throw new ServiceAccessControlException(msg, stie);
      }

      // finally create and start the instance
      stCIWM = createSessionToken();
      try {
        // A template in the wrong state or a data container that does not fit is only logged. The
        // deadline handling returns normally, and no instance exists.
        ic.createAndStartInstance(stCIWM, templateID, ec, null, null);
      } catch (InvalidTemplateStateException ite) {
        String message = String.format("The process template to be instantiated for escalation has an invalid "
            + "status.");
        logger.log(Level.SEVERE, message, ite);
      } catch (InvalidDataContainerException idce) {
        String message = "The process to be instantiated does not have the right input parameters.";
        logger.log(Level.SEVERE, message, idce);
      }
    }
  }

  /**
   * Checks whether the given template reference refers to a valid escalation process.
   *
   * @param templateRef
   *          the template reference of the escalation
   * @param pmf
   *          a {@link ProcessModelFactory} to load the API template in case that it is not already loaded
   * @return <code>true</code> if the template reference refers to a valid escalation process, <code>false</code> if not
   */
  public static boolean isValidEscalationProcess(TemplateReference templateRef, ProcessModelFactory pmf) {

    // The API template is loaded once, from a resource next to this class, and cached in a static
    // field shared by all callers. The load is not synchronised, so concurrent first calls may
    // each import it.
    if (apiTemplate == null) {
      ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);
      try {
        apiTemplate = xmlImport.getTemplateFromStream(InstantiateProcessMeasure.class
            .getResourceAsStream(ESCALATION_API_TEMPLATE));
      } catch (VersionException e) {
        e.printStackTrace();
      } catch (XMLFormatException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // If loading failed, the field is still null and every reference is reported as invalid. The
    // next call tries the load again.
    if (apiTemplate == null) {
      return false;
    }

    Map<String, ProcessModelParameter> params = new HashMap<String, ProcessModelParameter>();
    // The input parameters are keyed by name. If the reference has two parameters with the same
    // name, only the last one is kept, and the first can no longer count as an extra parameter.
    for (ProcessModelParameter param : templateRef.getInputParameters()) {
      params.put(param.getName(), param);
    }

    for (ProcessModelParameter param : apiTemplate.getParameters(ActivityConstants.AccessType.READ)) {
      if (!params.containsKey(param.getName())) {
        return false;
      } else {
        ProcessModelParameter param2 = params.get(param.getName());
        // A match needs the same name, the same data type and the same optional flag. The
        // user-defined type name is compared only for USERDEFINED parameters, so two user-defined
        // parameters of different types do not match.
        if (!param.getName().equals(param2.getName()) || param.getDataType() != param2.getDataType()
            || param.isOptional() != param2.isOptional()
            || (param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED && !param.getUDTName().equals(
                param2.getUDTName()))) {
          return false;
        }
        // The matched parameter is removed so that the size check afterwards sees only the
        // unmatched input parameters of the reference.
        params.remove(param.getName());
      }
    }

    // Every input parameter of the reference must be matched by one READ parameter of the API
    // template. Any parameter left over here is extra, so the reference is rejected.
    if (params.size() != 0) {
      return false;
    }
    return true;
  }
}
