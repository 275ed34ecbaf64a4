/*
 * Raises a worklist item's priority when its deadline passes, as one escalation measure.
 * deadlineReached reads the item's priority-increase plugin data, computes the new priority and
 * hands it to the escalation measures, which apply it with the caller's session.
 */
package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.model.common.plugindata.PriorityIncreaseData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import org.apache.commons.configuration2.Configuration;

/**
 * Escalation handling measure for increasing the priority of worklist items.
 */
public class PriorityIncreaseMeasure extends AbstractEscalationHandling
{

   public PriorityIncreaseMeasure(Configuration configuration, AbstractWorklistManager worklistManager)
	  throws SecurityTokenIntegrityException
   {
	  super(configuration, worklistManager, "PriorityIncreaseMeasure");
   }

   public PriorityIncreaseMeasure(Configuration configuration, AbstractWorklistManager worklistManager,
	  Registry registry)
   throws SecurityTokenIntegrityException
   {
	  this(configuration, worklistManager);
   }

   @Override
   public void deadlineReached(WorklistItem item, String staffAssignmentRule,
	  long deadline, EscalationHandling.EscalationMeasures measures, SessionToken session, PolicyResolution orgModel)
   {
	  PriorityIncreaseData data = ModelViewer.createView(item.getPluginData(id).getPluginData(),
		 PriorityIncreaseData.class);
	  int priority;
	  // IncreaseBy adds the configured value, e.g. priority 3 and value 5 give 8. Any other type
	  // raises the priority to at least the value and never lowers it, so 3 becomes 5 but 7 stays
	  // 7.
	  if (data.getType() == PriorityIncreaseData.Type.IncreaseBy)
		 priority = item.getPriority() + data.getValue();
	  else
	  {
		 if (item.getPriority() < data.getValue())
			priority = data.getValue();
		 else 
			priority = item.getPriority();
	  }
	  // Called even when the priority is unchanged.
	  measures.setPriority(session, item, priority);
   }

}
