package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;

import java.net.URI;
import java.util.UUID;

/**
 * The data manager keeps the values of the data elements of the process instances: the values written
 * by the activities (see {@link ProcessAwareAccess}), values set from outside (see
 * {@link ProcessUnawareAccess}), the session states of activities and user defined types and functions.
 */
@ProxyAllow
public interface DataManager extends ADEPT2Service {

	/**
	 * Each accessor hands out one part of the data manager: access by the execution, access from
	 * outside, session states, user defined functions and types, and monitoring.
	 */
	public ProcessAwareAccess getProcessAwareAccess();

	public ProcessUnawareAccess getProcessUnawareAccess();

	public SessionStateManager getSessionStateManager();

	public UDFExecution getUDFExecution();

	public UDTManager getUDTManagement();

	public DataMonitor getDataMonitor();

	public void instanceStarted(SessionToken session, ExecutableInstance instance, DataContainer dataContainer);

	public DataContainer retrieveInstanceDataContainer(SessionToken session, Instance instance);

	public void instanceChanged(SessionToken session, Instance instance);

	/**
	 * This overload also passes the changed data container; the one above passes only the
	 * instance.
	 */
	public void instanceChanged(SessionToken session, Instance instance, DataContainer changedDataContainer);

	public void instanceTerminated(SessionToken session, ExecutableInstance instance, DataContainer dataContainer);

	/**
	 * This call takes only the instance ID, while the other life-cycle calls take the instance
	 * object.
	 */
	public void archiveInstance(SessionToken session, UUID instanceID);

	public InstanceDataContainer createInstanceDataContainer(SessionToken session, Template template);

	/**
	 * Returns an array of URIs, although the name is singular.
	 */
	public URI[] getDataLogManager(SessionToken session);
}
