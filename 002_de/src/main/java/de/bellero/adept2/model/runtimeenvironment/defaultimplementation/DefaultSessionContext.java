package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.runtimemanager.defaultimplementation.ComponentExecutor;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

/**
 * The session context of an executable component run by a runtime manager. The savepoints and
 * application states go to the component executor, which keeps them in the data container of the
 * activity (and writes savepoints to the execution manager on request).
 */
public class DefaultSessionContext implements SessionContext
{
	/** The ID of the execution session. */
	private final String sessionID;

	/** The activity. */
	private final EBPInstanceReference ebpInstanceReference;

	/** The execution context of the activity. */
	private final ExecutionContext executionContext;

	/** The data of the activity. */
	private final DataContext dataContext;

	/** The GUI context, may be <code>null</code>. */
	private final GUIContext guiContext;

	/** Receives the progress. */
	private final ProgressMonitor progressMonitor;

	/** Runs the component and keeps savepoints and application states. */
	private final ComponentExecutor componentExecutor;

	/** The session factory of the agent executing the activity. */
	private final ClientSessionFactory clientSessionFactory;

	/** The savepoint to resume at, <code>null</code> if none. */
	private final String savepoint;

	/**
	 * @param clientSessionFactory
	 *            the session factory of the agent executing the activity
	 * @param sessionID
	 *            the ID of the execution session
	 * @param ebpInstanceReference
	 *            the activity
	 * @param dataContext
	 *            the data of the activity
	 * @param executionContext
	 *            the execution context of the activity
	 * @param guiContext
	 *            the GUI context, may be <code>null</code>
	 * @param progressMonitor
	 *            receives the progress
	 * @param componentExecutor
	 *            runs the component and keeps savepoints and application states
	 */
	public DefaultSessionContext(ClientSessionFactory clientSessionFactory, String sessionID,
			EBPInstanceReference ebpInstanceReference, DataContext dataContext, ExecutionContext executionContext,
			GUIContext guiContext, ProgressMonitor progressMonitor, ComponentExecutor componentExecutor)
	{
		this.clientSessionFactory = clientSessionFactory;
		this.sessionID = sessionID;
		this.ebpInstanceReference = ebpInstanceReference;
		this.dataContext = dataContext;
		this.executionContext = executionContext;
		this.guiContext = guiContext;
		this.progressMonitor = progressMonitor;
		this.componentExecutor = componentExecutor;
		// The savepoint is read once, and only when resuming with a data container present. Later
		// setSavepoint calls do not change what getSavepoint returns. The execution context must
		// not be null.
		this.savepoint = (executionContext.resume() && null != executionContext.getDataContainer())
				? executionContext.getDataContainer().getLastSavepoint(clientSessionFactory.getSessionToken())
				: null;
	}

	@Override
	public String getSessionID()
	{
		return sessionID;
	}

	@Override
	public EBPInstanceReference getEBPInstanceReference()
	{
		return ebpInstanceReference;
	}

	/**
	 * @return the activity localised for the agent executing it
	 */
	@Override
	public ActivityInstance getActivityInstance()
	{
		// The executor's activity is preferred. The execution context's instance is used only when
		// there is no executor or it gives none, and only if that instance is an ActivityInstance;
		// otherwise the result is null.
		ActivityInstance ret = (null == componentExecutor) ? null : componentExecutor.getActivityInstance();
		if (null == ret && executionContext.getEBPInstance() instanceof ActivityInstance)
		{
			ret = (ActivityInstance) executionContext.getEBPInstance();
		}
		return ret;
	}

	@Override
	public ExecutionContext getExecutionContext()
	{
		return executionContext;
	}

	@Override
	public DataContext getDataContext()
	{
		return dataContext;
	}

	@Override
	public GUIContext getGUIContext()
	{
		return guiContext;
	}

	@Override
	public ProgressMonitor getProgressMonitor()
	{
		return progressMonitor;
	}

	@Override
	public ClientSessionFactory getClientSessionFactory()
	{
		return clientSessionFactory;
	}

	@Override
	public boolean isResumed()
	{
		// Read from the execution context on every call, unlike the savepoint, which is fixed at
		// construction.
		return executionContext.resume();
	}

	@Override
	public String getSavepoint()
	{
		return savepoint;
	}

	@Override
	public void setSavepoint(String savepoint, boolean flush) throws ApplicationEnvironmentException
	{
		// These three calls dereference the executor without a null check, unlike
		// getActivityInstance.
		componentExecutor.setSavepoint(savepoint, flush);
	}

	@Override
	public byte[] getApplicationState(String savepoint) throws ApplicationEnvironmentException
	{
		return componentExecutor.getApplicationState(savepoint);
	}

	@Override
	public void setApplicationState(byte[] applicationState) throws ApplicationEnvironmentException
	{
		componentExecutor.setApplicationState(applicationState);
	}

	@Override
	public String toString()
	{
		return "DefaultSessionContext[" + sessionID + ", " + ebpInstanceReference + "]";
	}
}
