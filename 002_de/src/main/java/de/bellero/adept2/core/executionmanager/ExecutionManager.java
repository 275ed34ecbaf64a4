package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.service.ConfigurableService;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * The execution manager runs process instances: it starts and controls instances, starts and
 * terminates their activities and hands the activities to the worklist managers. The single
 * tasks are offered by the sub-services returned by the getters.
 */
@ProxyAllow
public interface ExecutionManager extends ConfigurableService
{
	/** @return the sub-service that selects, starts and resumes activities */
	public ActivityStarting getActivityStarting();

	/** @return the sub-service that receives the terminations of running activities */
	public ActivityTermination getActivityTermination();

	/** @return the sub-service that suspends, resets and aborts running activities */
	public ActivityExecutionControl getActivityExecutionControl();

	/** @return the sub-service that creates, starts, suspends, resumes and aborts instances */
	public InstanceControl getInstanceControl();

	/** @return the sub-service through which worklist managers register */
	public WorklistInteraction getWorklistInteraction();

	/** @return the sub-service that changes running instances */
	public InstanceChanging getInstanceChanging();

	/**
	 * Returns the URIs of the process manager that keeps the given instance.
	 */
	public URI[] getProcessManager(SessionToken session, UUID instanceID) throws ServiceNotKnownException;

	/**
	 * Returns the URIs of the process manager that keeps the instance with the given log ID.
	 */
	public URI[] getProcessManagerLogId(SessionToken session, UUID instLogId) throws ServiceNotKnownException;

	/**
	 * Returns the URIs of the data manager that keeps the data of the given instance.
	 */
	public URI[] getDataManager(SessionToken session, UUID instanceID) throws ServiceNotKnownException;

	/**
	 * Archives a template together with its instances.
	 *
	 * @return the IDs of the archived instances and the map from old to new instance IDs
	 */
	public SerialisablePair<Collection<UUID>, Map<UUID, UUID>> archiveTemplate(SessionToken parentSession, UUID templateID)
			throws InvalidTemplateStateException, InvalidInstanceStateException, DataConsistencyException;

	/**
	 * Archives a finished instance (and its sub-instances).
	 *
	 * @return the map from the archived instance IDs to their archive IDs
	 */
	public Map<UUID, UUID> archiveInstance(SessionToken parentSession, UUID instanceID)
			throws InvalidInstanceStateException, DataConsistencyException;

	/** @return the management bean of this execution manager */
	public ExecutionManagerMXBean getMBean();
}
