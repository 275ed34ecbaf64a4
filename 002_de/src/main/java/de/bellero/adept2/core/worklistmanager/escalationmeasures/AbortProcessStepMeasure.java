package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * An AbortProcessStepMeasure implementation which tries to fail the activity of the work list item that is associated with the
 * triggering escalation request. For top level process instances the instance is stopped and aborted.
 */
public class AbortProcessStepMeasure extends AbstractEscalationHandling
{
	/**
	 * The ID of this AbortProcessStepMeasure: "AbortProcessStepMeasure".
	 */
	public static final String ID = "AbortProcessStepMeasure";
	

	/**
	 * Basic constructor.
	 * 
	 * @param configuration		configuration of this AbortProcessStepMeasure
	 * @param worklistManager	work list manager that this AbortProcessStepMeasure gets registered with
	 * @throws SecurityTokenIntegrityException	exception which is thrown if the provided {@link SessionToken} was tampered with (compromising the trust in its content)
	 */
	public AbortProcessStepMeasure(Configuration configuration, AbstractWorklistManager worklistManager) throws SecurityTokenIntegrityException
	{
		// The literal here must stay equal to ID, since getID returns the value passed up to the
		// super constructor.
		super(configuration, worklistManager, "AbortProcessStepMeasure");
	}
	
	
	/**
	 * Constructor with additional {@link Registry} parameter. It uses the other constructor,
	 * as the Registry is not needed here.
	 * 
	 * @param configuration		configuration of this AbortProcessStepMeasure
	 * @param worklistManager	work list manager that this AbortProcessStepMeasure gets registered with
	 * @param registry			parameter is ignored, it uses the other constructor
	 * @throws SecurityTokenIntegrityException	exception which is thrown if the provided {@link SessionToken} was tampered with (compromising the trust in its content)
	 */
	public AbortProcessStepMeasure(Configuration configuration, AbstractWorklistManager worklistManager, Registry registry) throws SecurityTokenIntegrityException
	{
		// The registry is dropped; services are looked up through the work list manager's registry
		// instead.
		this(configuration, worklistManager);
	}
	
	
	@Override
	public void deadlineReached(WorklistItem item, String staffAssignmentRule, long deadline, EscalationHandling.EscalationMeasures measures, SessionToken measuresSession, PolicyResolution orgModel)
	{
		String activityReferenceType = item.getActivityReference().getActivityReferenceType();
		// ADEPT2 and LWP references are both cast to ADEPT2EBPReference below, so any new type
		// added to this test must also be of that class.
		if (!activityReferenceType.equals("de.bellero.ADEPT2ActivityReference") && !activityReferenceType.equals("de.bellero.LWPActivityReference"))
		{
			// A top level process instance has no single activity to fail, so the whole instance
			// is stopped and aborted instead.
			if (activityReferenceType.equals("de.bellero.TLPInstanceReference"))
			{
				// A fresh token of the work list manager is used rather than measuresSession, so
				// the abort runs with the manager's own rights.
				SessionToken session = createSessionToken();
				TLPInstanceReference reference = (TLPInstanceReference) item.getActivityReference();
				
				try
				{
					ExecutionManager executionManager = worklistManager.getRegistry().getService(session, reference.getExecutionManagerURIs(), ExecutionManager.class);
					// Both abort calls pass the same reason text and the same error code, 1400000
					// (the errorCode parameter of the abort, not a timeout).
					executionManager.getInstanceControl().stopAndAbortInstance(session, reference.getInstanceID(), true, "Killed by escalation measure", null, 1400000L);
				}
				catch (ServiceNotKnownException snke)
				{
					// The instance is left running; no retry or other escalation happens here.
					String msg = "Could not retrieve execution manager for failing the instance '%s' as escalation measure. It is not escalated!";
					logger.log(Level.WARNING, String.format(msg, reference.getInstanceID()), snke);
				}
				catch (InvalidInstanceStateException ex)
				{
					// An instance that can no longer be aborted, for example one that has already
					// finished, is logged at INFO rather than WARNING, since it is not treated as
					// an error.
					String message = "Could not fail the instance as escalation measure.";
					logger.log(Level.INFO, message, ex);
				}
			}
			else
			{
				String msg = "Unknown/unsupported activity reference type encountered: " + activityReferenceType;
				// Unknown reference types are only logged; the item is left untouched.
				logger.warning(msg);
			}
		}
		else
		{
			ADEPT2EBPReference reference = (ADEPT2EBPReference) item.getActivityReference();
			
			logger.fine("Abort process step escalation for item " + item +" triggered.");
			// A started activity is in the hands of its agent, so it is not failed; the measure
			// then has no effect.
			if (item.getState() == WorklistConstants.WorklistItemState.STARTED)
			{
				logger.info(String.format("The activity of item '%s' is started already, doing nothing.", item));
			}
			else
			{
				SessionToken session = createSessionToken();
				logger.info("Failing item " + item);
				
				try
				{
					ExecutionManager executionManager = worklistManager.getRegistry().getService(session, reference.getExecutionManagerURIs(), ExecutionManager.class);
					ActivityExecutionControl executionControl = executionManager.getActivityExecutionControl();
					// The execution manager is looked up per call from the URIs stored in the
					// reference, so the activity is aborted on the manager that owns it.
					executionControl.abortActivity(session, reference, "Killed by escalation measure", 1400000L, true, true);
				}
				catch (ServiceNotKnownException snke)
				{
					String msg = "Could not retrieve execution manager for fail the activity '%s' as escalation measure. It is not escalated!";
					logger.log(Level.WARNING, String.format(msg, reference), snke);
				}
				catch (InvalidActivityStateException ex)
				{
					// A state change between the check above and this call ends up here and is
					// logged at INFO, not rethrown.
					String message = "Could not fail the activity as escalation measure.";
					logger.log(Level.INFO, message, ex);
				}
			}
		}
	}
}
