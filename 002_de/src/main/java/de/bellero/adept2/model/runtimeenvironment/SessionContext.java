package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * The context of the execution session of an activity as its executable component sees it: the
 * activity, its data, the GUI context and progress monitor, and the savepoints and application
 * state that survive a suspension.
 */
public interface SessionContext
{
	/** @return the ID of the execution session */
	public String getSessionID();

	/**
	 * The reference the runtime manager passed to getInitialSessionContext when it created this
	 * context.
	 */
	public EBPInstanceReference getEBPInstanceReference();

	/**
	 * The activity instance the component executes; its parameters are what the data context reads
	 * and writes.
	 */
	public ActivityInstance getActivityInstance();

	/**
	 * The execution context given when this context was created; unlike the data context, the
	 * factory does not create it.
	 */
	public ExecutionContext getExecutionContext();

	/** @return the data of the activity */
	public DataContext getDataContext();

	/** @return the GUI context, may be null */
	public GUIContext getGUIContext();

	/** @return the monitor to report progress to */
	public ProgressMonitor getProgressMonitor();

	/** @return the session factory of the agent who runs the activity */
	public ClientSessionFactory getClientSessionFactory();

	/** @return whether the activity is resumed */
	public boolean isResumed();

	/** @return the savepoint to resume at, null if none */
	public String getSavepoint();

	/**
	 * Sets a savepoint of the application.
	 *
	 * @param savepoint the name of the savepoint
	 * @param flush whether the output data written so far are stored with it
	 */
	public void setSavepoint(String savepoint, boolean flush) throws ApplicationEnvironmentException;

	/** @return the application state stored for the savepoint (null: the last one), null if none */
	public byte[] getApplicationState(String savepoint) throws ApplicationEnvironmentException;

	/** Stores the application state for the current savepoint. */
	public void setApplicationState(byte[] applicationState) throws ApplicationEnvironmentException;
}
