package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.registry.DoPrivileged;
import de.bellero.adept2.core.runtimemanager.registry.ExecCompLogger;
import de.bellero.adept2.core.runtimemanager.registry.RuntimeRegistry;
import de.bellero.adept2.core.runtimemanager.registry.URLClassLoader;
import de.bellero.adept2.core.runtimemanager.tools.TerminationTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState.TerminatedState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.threading.ThreadTools;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the executable component of one activity in a thread of its own (in a thread group of its
 * own, so the threads the component starts can be stopped with it). The context class loader of
 * the thread is the class loader of the component, extended by the JDBC drivers in the directory
 * <code>jdbc4</code> of the library directory.
 * <p>
 * The thread creates the component (and the components it wraps), initialises it when the runtime
 * manager says so and executes it after the runtime manager marked it running. How the component
 * ended is reported through the application signalling of the runtime manager: a finished
 * component whose mandatory output parameters were not all written fails, as does a component whose
 * initialisation failed. Afterwards the classes of the component are told about their unloading,
 * its logger is released and (if so configured) its thread group is stopped.
 * <p>
 * The requests of the execution control come from other threads and are passed on to the component
 * at once; an abort interrupts the component thread.
 */
public class DefaultComponentExecutor implements ComponentExecutor
{
	/** The directory below the library directory holding the JDBC drivers. */
	protected static final String JDBC_DIRECTORY = "jdbc4";

	/** The state of an activity whose component failed unexpectedly. */
	protected static final String STATE_COMPONENT_FAILED = "ADEPT2:RuntimeManager:ComponentFailed";

	/** The error code of an activity whose component failed unexpectedly. */
	protected static final long ERROR_COMPONENT_FAILED = 200004L;

	/** The state of an activity whose component could not be initialised. */
	protected static final String STATE_INITIALISATION_FAILED = "ADEPT2:RuntimeManager:ComponentInitialisationFailed";

	/** The error code of an activity whose component could not be initialised. */
	protected static final long ERROR_INITIALISATION_FAILED = 200005L;

	/** The state of an activity whose component had a problem with its environment. */
	protected static final String STATE_ENVIRONMENT_FAILED = "ADEPT2:RuntimeManager:ApplicationEnvironmentException";

	/** The state of an aborted activity whose component ended with an exception. */
	protected static final String STATE_COMPONENT_STOPPED = DefaultExecutionControlManager.STATE_COMPONENT_STOPPED;

	/** The error code of an aborted activity whose component ended with an exception. */
	protected static final long ERROR_COMPONENT_STOPPED = DefaultExecutionControlManager.ERROR_COMPONENT_STOPPED;

	/** The thread group of the component. */
	protected final ThreadGroup group;

	/** The time to wait for the threads of the component when its group is stopped; negative not to stop it. */
	protected final long threadGroupTerminationTimeout;

	/** The name of the activity. */
	protected final String name;

	/** The session factory of the agent executing the activity. */
	protected final ClientSessionFactory clientSessionFactory;

	/** The (localised) activity. */
	protected final ActivityInstance activity;

	/** The logger of the activity. */
	protected final Logger activityLogger;

	/** The library directory (containing the directory of the JDBC drivers). */
	protected final String libDirectory;

	/** Reports how the component ended. */
	protected final DefaultApplicationSignalling applicationSignalling;

	/** The runtime registry (which handed out the logger). */
	protected final RuntimeRegistry runtimeRegistry;

	/** The runtime manager. */
	protected final DefaultRuntimeManager runtimeManager;

	/** The logger of the executor. */
	protected final Logger logger;

	/** The tasks of the component thread. */
	protected final BlockingQueue<Runnable> tasks;

	/** Counted down when the initialisation of the component ended. */
	protected final CountDownLatch initialisation;

	/** Notify the classes of the component about their unloading. */
	protected final List<Runnable> terminationNotifiers;

	/** The component thread, <code>null</code> until the first component is created. */
	protected volatile Thread thread;

	/** Whether the component thread ended. */
	protected volatile boolean ended;

	/** Whether the component thread is to end after its current task. */
	protected volatile boolean done;

	/** Whether the initialisation of the component ended. */
	protected volatile boolean initialised;

	/** Why the initialisation failed, <code>null</code> if it did not. */
	protected volatile Throwable initialisationFailure;

	/** Whether the component was asked to abort. */
	protected volatile boolean killed;

	/** The ID of the execution session. */
	protected volatile String sessionID;

	/** The session context of the component. */
	protected volatile SessionContext sessionContext;

	/** The component and its data. */
	protected volatile ComponentContext componentContext;

	/** The number of work units of the current task, negative if unknown. */
	protected int overallWorkUnits;

	/** The number of work units done in the current task. */
	protected int doneWorkUnits;

	/**
	 * @param runtimeManagerGroup
	 *            the thread group of the runtime manager, <code>null</code> for that of the
	 *            current thread
	 * @param threadGroupTerminationTimeout
	 *            the time to wait for the threads of the component when its thread group is stopped
	 *            after it ended; negative not to stop the group
	 * @param name
	 *            the name of the activity
	 * @param clientSessionFactory
	 *            the session factory of the agent executing the activity
	 * @param activity
	 *            the (localised) activity
	 * @param activityLogger
	 *            the logger of the activity
	 * @param libDirectory
	 *            the library directory (containing the directory of the JDBC drivers)
	 * @param applicationSignalling
	 *            reports how the component ended
	 * @param runtimeRegistry
	 *            the runtime registry (which handed out the logger)
	 * @param runtimeManager
	 *            the runtime manager
	 */
	public DefaultComponentExecutor(ThreadGroup runtimeManagerGroup, long threadGroupTerminationTimeout, String name,
			ClientSessionFactory clientSessionFactory, ActivityInstance activity, Logger activityLogger,
			String libDirectory, DefaultApplicationSignalling applicationSignalling, RuntimeRegistry runtimeRegistry,
			DefaultRuntimeManager runtimeManager)
	{
		// Without a runtime manager group, the component group hangs below the group of the thread
		// creating the executor.
		ThreadGroup parent = (null != runtimeManagerGroup) ? runtimeManagerGroup : Thread.currentThread().getThreadGroup();
		this.group = new ThreadGroup(parent, "Component " + name);
		this.threadGroupTerminationTimeout = threadGroupTerminationTimeout;
		this.name = name;
		this.clientSessionFactory = clientSessionFactory;
		this.activity = activity;
		this.activityLogger = activityLogger;
		this.libDirectory = libDirectory;
		this.applicationSignalling = applicationSignalling;
		this.runtimeRegistry = runtimeRegistry;
		this.runtimeManager = runtimeManager;
		this.logger = runtimeManager.getClassSpecificJulLogger(DefaultComponentExecutor.class);
		this.tasks = new LinkedBlockingQueue<Runnable>();
		this.initialisation = new CountDownLatch(1);
		this.terminationNotifiers = new CopyOnWriteArrayList<Runnable>();
		// Negative means the size of the current task is unknown; progress() then logs "?" as the
		// total.
		this.overallWorkUnits = -1;
	}

	// ============================== creation and life cycle

	@Override
	public Object createComponent(Class<? extends ExecutableComponent> componentClass, final Constructor<?> constructor,
			final Object[] parameters, Runnable terminationNotifier) throws IllegalAccessException,
			IllegalArgumentException, InstantiationException, InvocationTargetException, InterruptedException
	{
		// Only the first call creates the thread, so the class loader of the first component fixes
		// the context class loader for all later components.
		ensureThread(DoPrivileged.getClassLoader(componentClass));
		// The constructor runs on the component thread, so threads it starts fall into the
		// component group and see its context class loader.
		FutureTask<Object> task = new FutureTask<Object>(() -> constructor.newInstance(parameters));
		tasks.put(task);
		Object ret;
		try
		{
			ret = awaitTask(task);
		}
		catch (ExecutionException ee)
		{
			// The callable may throw any exception. Declared causes and unchecked ones are
			// rethrown as they are; any other checked cause is wrapped in an
			// InvocationTargetException.
			Throwable cause = ee.getCause();
			if (cause instanceof IllegalAccessException)
			{
				throw (IllegalAccessException) cause;
			}
			if (cause instanceof InstantiationException)
			{
				throw (InstantiationException) cause;
			}
			if (cause instanceof InvocationTargetException)
			{
				throw (InvocationTargetException) cause;
			}
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error)
			{
				throw (Error) cause;
			}
			throw new InvocationTargetException(cause);
		}
		// A notifier is registered only once the component was created, so a failed creation is
		// never told about unloading.
		if (null != terminationNotifier)
		{
			terminationNotifiers.add(terminationNotifier);
		}
		return ret;
	}

	/**
	 * Waits for a task of the component thread.
	 *
	 * @param task
	 *            the task
	 * @return the result of the task
	 * @throws InterruptedException
	 *             if interrupted or if the component thread ended before it ran the task
	 * @throws ExecutionException
	 *             if the task failed
	 */
	protected <T> T awaitTask(FutureTask<T> task) throws InterruptedException, ExecutionException
	{
		while (true)
		{
			try
			{
				// Polls every 100 ms instead of blocking, so a task queued after the component
				// thread ended is noticed and does not wait forever.
				return task.get(100L, TimeUnit.MILLISECONDS);
			}
			catch (TimeoutException te)
			{
				// The isDone check keeps a result that arrived just at the timeout; the next get
				// then returns it at once.
				if (ended && !task.isDone())
				{
					task.cancel(false);
					String msg = "The component thread of activity '%s' ended.";
					throw new InterruptedException(String.format(msg, name));
				}
			}
			catch (InterruptedException ie)
			{
				// If the task already runs, cancel(true) interrupts the component thread. An
				// interrupt left pending ends that thread at its next take().
				task.cancel(true);
				throw ie;
			}
		}
	}

	/**
	 * Starts the component thread unless it runs already.
	 *
	 * @param componentLoader
	 *            the class loader of the component
	 */
	protected synchronized void ensureThread(ClassLoader componentLoader)
	{
		// Synchronized, so concurrent callers start at most one thread per executor.
		if (null != thread)
		{
			return;
		}
		Thread t = new Thread(group, this::runTasks, "Component-" + name);
		t.setContextClassLoader(getContextClassLoader(componentLoader));
		// Assigned before start so that interrupt() from another thread reaches the thread as soon
		// as it exists.
		thread = t;
		t.start();
	}

	/**
	 * @param componentLoader
	 *            the class loader of the component
	 * @return the context class loader of the component thread: the class loader of the component,
	 *         extended by the JDBC drivers of the library directory if there are any
	 */
	protected ClassLoader getContextClassLoader(ClassLoader componentLoader)
	{
		ClassLoader ret = componentLoader;
		// Without a library directory, or without driver entries in its JDBC directory, the
		// component loader is used unchanged.
		if (StringTools.hasValue(libDirectory))
		{
			File jdbcDir = new File(libDirectory, JDBC_DIRECTORY);
			try
			{
				if (jdbcDir.isDirectory())
				{
					URL[] drivers = FileTools.getAllEntriesForClassPath(jdbcDir.toPath(), logger);
					if (0 < drivers.length)
					{
						// The component loader is the parent of the driver loader.
						ret = new URLClassLoader("jdbc-drivers", drivers, componentLoader);
					}
				}
			}
			catch (SecurityException se)
			{
				String msg = "The directory of the JDBC drivers '%s' cannot be accessed. The component of activity '%s' runs without them.";
				logger.log(Level.INFO, String.format(msg, jdbcDir, name), se);
			}
		}
		return ret;
	}

	/**
	 * The work of the component thread: it runs its tasks until the component ended or the thread is
	 * interrupted before the execution.
	 */
	protected void runTasks()
	{
		// Unprivileged in the finally block only if this call privileged the thread.
		boolean privileged = runtimeManager.privilegeThread();
		try
		{
			// execute() sets done in every path, so the thread ends after the first execution.
			// Tasks queued after it never run.
			while (!done)
			{
				Runnable task = tasks.take();
				task.run();
			}
		}
		catch (InterruptedException ie)
		{
			String msg = "The component thread of activity '%s' was interrupted before the component was executed.";
			logger.fine(String.format(msg, name));
		}
		finally
		{
			// Set before the count down, so awaitComponentInitialisation() sees that
			// initialisation never ran and awaitTask() stops waiting. A count down on a released
			// latch does nothing.
			ended = true;
			initialisation.countDown();
			try
			{
				// Runs however the loop ended, also after a VirtualMachineError rethrown by a
				// task.
				cleanUp();
			}
			finally
			{
				if (privileged)
				{
					runtimeManager.unprivilegeThread();
				}
			}
		}
	}

	@Override
	public void setContext(String sessionID, SessionContext sessionContext, ComponentContext componentContext)
	{
		this.sessionID = sessionID;
		this.sessionContext = sessionContext;
		this.componentContext = componentContext;
	}

	@Override
	public String getSessionID()
	{
		return sessionID;
	}

	@Override
	public ActivityInstance getActivityInstance()
	{
		return activity;
	}

	@Override
	public void startInitialisation()
	{
		ComponentContext context = componentContext;
		if (null == context)
		{
			throw new IllegalStateException(String.format("The context of the component of activity '%s' is not set.", name));
		}
		ensureThread(DoPrivileged.getClassLoader(context.getComponent().getClass()));
		// The queue is unbounded, so add never blocks. The task runs after any creation tasks
		// queued before it.
		tasks.add(this::initialise);
	}

	/**
	 * Initialises the component (in the component thread).
	 */
	protected void initialise()
	{
		try
		{
			// A failure is only recorded here. It is reported by execute(), after the runtime
			// manager marked the component running.
			componentContext.getComponent().init(sessionContext);
			activityLogger.finer(String.format("Initialised the component of activity '%s'.", name));
		}
		catch (Throwable t)
		{
			initialisationFailure = t;
			String msg = "The initialisation of the component of activity '%s' failed.";
			activityLogger.log(Level.WARNING, String.format(msg, name), t);
			// The failure is recorded before the error is rethrown. The error then ends the
			// component thread.
			if (t instanceof VirtualMachineError)
			{
				throw (VirtualMachineError) t;
			}
		}
		finally
		{
			// Set before the count down, so a waiter released by it sees that initialisation ran.
			initialised = true;
			initialisation.countDown();
		}
	}

	@Override
	public void awaitComponentInitialisation() throws InterruptedException
	{
		initialisation.await();
		// The latch is also released when the thread ended or was interrupted before it had a
		// thread; initialised stays false then.
		if (!initialised)
		{
			String msg = "The component thread of activity '%s' ended before the component was initialised.";
			throw new InterruptedException(String.format(msg, name));
		}
	}

	@Override
	public void startExecution()
	{
		// Does not start the thread. The task runs only on a thread that startInitialisation() or
		// createComponent() started, and after any initialisation queued before it.
		tasks.add(this::execute);
	}

	/**
	 * Executes the component (in the component thread) and reports how it ended.
	 */
	protected void execute()
	{
		SessionToken session = clientSessionFactory.getSessionToken();
		String sid = sessionID;
		try
		{
			Throwable failure = initialisationFailure;
			if (null != failure)
			{
				// A failed initialisation fails the activity without the component being executed.
				reportFailure(session, sid, failure, STATE_INITIALISATION_FAILED, ERROR_INITIALISATION_FAILED);
				return;
			}
			ExecutableComponent component = componentContext.getComponent();
			TerminatedState result;
			try
			{
				result = component.execute();
			}
			catch (Throwable t)
			{
				// An exception after an abort, from kill() or stop(), gets the stopped state and
				// error code instead of the failed ones.
				if (killed)
				{
					reportFailure(session, sid, t, STATE_COMPONENT_STOPPED, ERROR_COMPONENT_STOPPED);
				}
				else
				{
					reportFailure(session, sid, t, STATE_COMPONENT_FAILED, ERROR_COMPONENT_FAILED);
				}
				if (t instanceof VirtualMachineError)
				{
					throw (VirtualMachineError) t;
				}
				return;
			}

			// A component returning no state is failed.
			if (null == result)
			{
				String msg = String.format("The component of activity '%s' ended without a state.", name);
				applicationSignalling.applicationFailed(session, sid, msg, STATE_COMPONENT_FAILED, ERROR_COMPONENT_FAILED);
				return;
			}
			activityLogger.fine(String.format("The component of activity '%s' ended: %s.", name, result));
			switch (result)
			{
				case CLOSED:
					try
					{
						DataContainer dataContainer = componentContext.getDataContainer();
						// Mandatory output parameters are checked only for a closed component; a
						// missing one fails the activity with the state and error code of the
						// exception.
						TerminationTools.checkMandatoryOutputParams(componentContext.getOutputParameters(), dataContainer);
					}
					catch (ApplicationFailedException afe)
					{
						reportFailure(session, sid, afe, afe.getState(), afe.getErrorCode());
						return;
					}
					applicationSignalling.applicationClosed(session, sid);
					break;
				case SUSPENDED:
					applicationSignalling.applicationSuspended(session, sid, component.getSuspendTimeout());
					break;
				case RESET:
					applicationSignalling.applicationReset(session, sid);
					break;
				case FAILED:
				// Any state not handled above fails the activity, like FAILED.
				default:
					String msg = String.format("The component of activity '%s' ended as failed.", name);
					applicationSignalling.applicationFailed(session, sid, msg, STATE_COMPONENT_FAILED, ERROR_COMPONENT_FAILED);
					break;
			}
		}
		catch (UnknownSessionException use)
		{
			String msg = "The execution session '%s' of activity '%s' ended meanwhile (e.g. the activity was stopped). "
					+ "Its termination is not reported.";
			logger.log(Level.FINE, String.format(msg, sid, name), use);
		}
		catch (RuntimeException re)
		{
			String msg = "Could not report the termination of the component of activity '%s'.";
			logger.log(Level.SEVERE, String.format(msg, name), re);
		}
		finally
		{
			// Also set on the early returns and when an error is rethrown, so the component thread
			// always ends after this task.
			done = true;
		}
	}

	/**
	 * Reports a failed component.
	 *
	 * @param session
	 *            the session of the report
	 * @param sid
	 *            the ID of the execution session
	 * @param failure
	 *            the failure
	 * @param defaultState
	 *            the state unless the failure tells one
	 * @param defaultErrorCode
	 *            the error code unless the failure tells one
	 * @throws UnknownSessionException
	 *             if the execution session ended meanwhile
	 */
	protected void reportFailure(SessionToken session, String sid, Throwable failure, String defaultState,
			long defaultErrorCode) throws UnknownSessionException
	{
		String message;
		String state;
		long errorCode;
		// An ApplicationFailedException takes its error code always and its state when it has one.
		if (failure instanceof ApplicationFailedException)
		{
			ApplicationFailedException afe = (ApplicationFailedException) failure;
			message = afe.getCompleteStackTrace();
			state = StringTools.hasValue(afe.getState()) ? afe.getState() : defaultState;
			errorCode = afe.getErrorCode();
		}
		else if (failure instanceof ApplicationEnvironmentException)
		{
			ApplicationEnvironmentException aee = (ApplicationEnvironmentException) failure;
			message = aee.getCompleteStackTrace();
			// An environment problem during initialisation keeps the initialisation state;
			// otherwise it gets the environment state. The error code always comes from the
			// exception.
			state = (STATE_INITIALISATION_FAILED.equals(defaultState)) ? defaultState : STATE_ENVIRONMENT_FAILED;
			errorCode = aee.getErrorCode();
		}
		else
		{
			message = StackTraceTools.stackTraceToString(failure);
			state = defaultState;
			errorCode = defaultErrorCode;
		}
		String msg = "The component of activity '%s' failed (%s, %d).";
		activityLogger.log(Level.INFO, String.format(msg, name, state, errorCode), failure);
		applicationSignalling.applicationFailed(session, sid, message, state, errorCode);
	}

	/**
	 * Cleans up after the component thread ended: the classes of the component are told about their
	 * unloading, its logger is released and its thread group is stopped if so configured.
	 */
	protected void cleanUp()
	{
		// A notifier that fails with a RuntimeException is logged and does not keep the others
		// from running.
		for (Runnable notifier : terminationNotifiers)
		{
			try
			{
				notifier.run();
			}
			catch (RuntimeException re)
			{
				String msg = "Could not notify the classes of the component of activity '%s' about their unloading.";
				logger.log(Level.INFO, String.format(msg, name), re);
			}
		}
		terminationNotifiers.clear();

		try
		{
			// For an ExecCompLogger its parent is released, otherwise the logger itself.
			Logger baseLogger = (activityLogger instanceof ExecCompLogger) ? activityLogger.getParent() : activityLogger;
			runtimeRegistry.unregisterLogger(clientSessionFactory.getSessionToken(), baseLogger);
		}
		catch (RuntimeException re)
		{
			String msg = "Could not release the logger of the component of activity '%s'.";
			logger.log(Level.INFO, String.format(msg, name), re);
		}

		// A negative timeout leaves the component group and its remaining threads alone.
		if (0 <= threadGroupTerminationTimeout)
		{
			final Thread componentThread = Thread.currentThread();
			// The stopper runs outside the component group so that destroying the group does not
			// stop the stopper.
			ThreadGroup parent = (null != group.getParent()) ? group.getParent() : Thread.currentThread().getThreadGroup();
			Thread stopper = new Thread(parent, new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// This cleanup runs on the component thread, so the group is destroyed
						// only once that thread has ended.
						componentThread.join();
					}
					catch (InterruptedException ie)
					{
						// An interrupt ends the wait early. The flag is restored and the group is
						// destroyed anyway.
						Thread.currentThread().interrupt();
					}
					ThreadTools.destroyThreadGroup(group, threadGroupTerminationTimeout, logger, Level.WARNING);
				}
			}, "ComponentStopper-" + name);
			// A daemon, so a stopper waiting for threads of the component does not keep the JVM
			// alive.
			stopper.setDaemon(true);
			stopper.start();
		}
	}

	@Override
	public void interrupt()
	{
		Thread t = thread;
		if (null != t)
		{
			t.interrupt();
		}
		else
		{
			// Without a component thread, waiters of the initialisation are released at once and
			// awaitComponentInitialisation() throws.
			ended = true;
			initialisation.countDown();
		}
	}

	// ============================== execution control

	/**
	 * @return the component, <code>null</code> if it is not set yet
	 */
	protected ExecutableComponent getComponent()
	{
		ComponentContext context = componentContext;
		return (null == context) ? null : context.getComponent();
	}

	/**
	 * Passes a request to the component.
	 *
	 * @param request
	 *            the request
	 * @param what
	 *            what is requested (for logs)
	 * @return the answer of the component, <code>false</code> if it is not set or failed
	 */
	protected boolean request(java.util.function.Predicate<ExecutableComponent> request, String what)
	{
		// Called from threads of the execution control, not from the component thread. No
		// component yet counts as a declined request.
		ExecutableComponent component = getComponent();
		if (null == component)
		{
			return false;
		}
		try
		{
			return request.test(component);
		}
		catch (RuntimeException re)
		{
			String msg = "The component of activity '%s' failed to handle the request to %s.";
			activityLogger.log(Level.WARNING, String.format(msg, name, what), re);
			return false;
		}
	}

	@Override
	public boolean suspend()
	{
		return request(ExecutableComponent::suspend, "suspend");
	}

	@Override
	public boolean close()
	{
		return request(ExecutableComponent::close, "finish");
	}

	@Override
	public boolean reset()
	{
		return request(ExecutableComponent::reset, "reset");
	}

	@Override
	public boolean signal(int signal)
	{
		return request(c -> c.signal(signal), "handle signal " + signal);
	}

	@Override
	public void kill()
	{
		// Set before the interrupt so that an exception it causes in execute() is reported as
		// stopped.
		killed = true;
		activityLogger.info(String.format("The component of activity '%s' is aborted.", name));
		interrupt();
	}

	@Override
	public void stop(long timeout)
	{
		killed = true;
		String msg = "Stopping the threads of the component of activity '%s'.";
		logger.info(String.format(msg, name));
		// A negative timeout is waited as zero.
		ThreadTools.destroyThreadGroup(group, Math.max(0L, timeout), logger, Level.WARNING);
	}

	@Override
	public void commit()
	{
		request(c -> {
			c.commit();
			// The answer is always true; the request only fails if commit throws.
			return true;
		}, "commit");
	}

	@Override
	public void rollback()
	{
		request(c -> {
			c.rollback();
			return true;
		}, "roll back");
	}

	// ============================== savepoints and application states

	/**
	 * @return the data container of the activity
	 * @throws ApplicationEnvironmentException
	 *             if the context is not set yet
	 */
	protected DataContainer getDataContainer() throws ApplicationEnvironmentException
	{
		ComponentContext context = componentContext;
		// A context without a data container is treated like a missing context.
		if (null == context || null == context.getDataContainer())
		{
			String msg = "The data of activity '%s' are not available yet.";
			throw new ApplicationEnvironmentException(String.format(msg, name), ERROR_COMPONENT_FAILED);
		}
		return context.getDataContainer();
	}

	@Override
	public void setSavepoint(String savepoint, boolean flush) throws ApplicationEnvironmentException
	{
		SessionToken session = clientSessionFactory.getSessionToken();
		// The savepoint stays set in the data container even if flushing it fails below.
		getDataContainer().setSavepoint(session, savepoint);
		activityLogger.fine(String.format("Savepoint '%s' of activity '%s' set.", savepoint, name));
		if (flush)
		{
			try
			{
				applicationSignalling.flushSavepoint(session, sessionID, savepoint);
			}
			catch (UnknownSessionException use)
			{
				String msg = "The savepoint '%s' of activity '%s' cannot be written: the execution session ended.";
				throw new ApplicationEnvironmentException(String.format(msg, savepoint, name), ERROR_COMPONENT_FAILED, use);
			}
		}
	}

	@Override
	public byte[] getApplicationState(String savepoint) throws ApplicationEnvironmentException
	{
		SessionToken session = clientSessionFactory.getSessionToken();
		DataContainer dataContainer = getDataContainer();
		// Without a savepoint the last savepoint of the data container is restored.
		String sp = (null != savepoint) ? savepoint : dataContainer.getLastSavepoint(session);
		return dataContainer.restoreSessionState(session, sp);
	}

	@Override
	public void setApplicationState(byte[] applicationState) throws ApplicationEnvironmentException
	{
		getDataContainer().storeSessionState(clientSessionFactory.getSessionToken(), applicationState);
	}

	// ============================== progress

	@Override
	public synchronized void beginTask()
	{
		// Reset, so a task without a size logs "?" as its total.
		overallWorkUnits = -1;
		doneWorkUnits = 0;
		activityLogger.fine(String.format("Activity '%s' begins a task.", name));
	}

	@Override
	public synchronized void beginTask(int overallWorkUnits)
	{
		this.overallWorkUnits = overallWorkUnits;
		doneWorkUnits = 0;
		activityLogger.fine(String.format("Activity '%s' begins a task of %d work units.", name, overallWorkUnits));
	}

	@Override
	public synchronized void progress()
	{
		// Not bounded by overallWorkUnits, so more units than announced may be counted.
		doneWorkUnits++;
		if (activityLogger.isLoggable(Level.FINER))
		{
			String total = (0 <= overallWorkUnits) ? Integer.toString(overallWorkUnits) : "?";
			activityLogger.finer(String.format("Activity '%s' progresses: %d of %s work units done.", name,
					doneWorkUnits, total));
		}
	}

	@Override
	public synchronized void endTask()
	{
		activityLogger.fine(String.format("Activity '%s' ended its task after %d work units.", name, doneWorkUnits));
		overallWorkUnits = -1;
		doneWorkUnits = 0;
	}

	@Override
	public void setTaskState(TaskState taskState)
	{
		activityLogger.fine(String.format("The task of activity '%s' is %s.", name, taskState));
	}

	@Override
	public String toString()
	{
		return "DefaultComponentExecutor[" + name + ", " + sessionID + "]";
	}
}
