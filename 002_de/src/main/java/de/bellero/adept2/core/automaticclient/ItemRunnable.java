package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes one work item of the automatic client: starts it (if it is available or assigned) or
 * resumes it (if it is suspended) at its execution manager such that the runtime manager of the
 * automatic client executes it. A started item counts as running until the worklist tells that it
 * is no longer running; starting waits while too many items run.
 * <p>
 * If the runtime manager or the execution manager cannot be reached, or the agent is not logged on
 * at the runtime manager, the item is executed again later (with the one-work executor, which
 * replaces a waiting execution of the same item).
 */
public class ItemRunnable implements Runnable
{
	/** The session of the automatic client. */
	protected final SessionToken session;

	/** The work item. */
	protected final ClientWorklistItem item;

	/** Whether the item is started (else resumed). */
	protected final boolean start;

	/** The shared data. */
	protected final SharedItemRunnableData data;

	/** The logger. */
	protected final Logger logger;

	/**
	 * @param session
	 *            the session of the automatic client
	 * @param item
	 *            the work item
	 * @param start
	 *            <code>true</code> to start the item, <code>false</code> to resume it
	 * @param data
	 *            the shared data
	 */
	public ItemRunnable(SessionToken session, ClientWorklistItem item, boolean start, SharedItemRunnableData data)
	{
		this.session = session;
		this.item = item;
		this.start = start;
		this.data = data;
		this.logger = data.getLogger();
	}

	/**
	 * @return the work item
	 */
	public ClientWorklistItem getWorklistItem()
	{
		return item;
	}

	@Override
	public void run()
	{
		// Only unavailable managers or an unknown agent ask for a retry. The retry replaces any
		// execution of this item still waiting in the one-work executor, so one item never has two
		// queued retries.
		if (executeItem())
		{
			try
			{
				// The retry is delayed by the runtime manager poll rate in milliseconds, which is
				// also how often the logon handler pings.
				data.getOneWorkExecutor().scheduleOverride(item, new ItemRunnable(session, item, start, data),
						data.getRuntimeManagerPollRate());
			}
			catch (RejectedExecutionException ree)
			{
				// Once the executor is shut down, a retry is dropped and only logged at FINE.
				String msg = "The automatic client shuts down; item '%s' is not %s again.";
				logger.log(Level.FINE, String.format(msg, item.getID(), start ? "started" : "resumed"), ree);
			}
		}
	}

	/**
	 * Starts or resumes the item.
	 *
	 * @return whether the item is to be executed again later
	 */
	protected boolean executeItem()
	{
		String what = start ? "start" : "resume";
		// While the logon handler finds the runtime manager unreachable, the item is retried
		// without checking the worklist.
		if (!data.isRuntimeManagerAvailable())
		{
			String msg = "The runtime manager is not available; trying to %s item '%s' later.";
			logger.fine(String.format(msg, what, item.getID()));
			return true;
		}
		// Items of another reference type can never be executed, so they are dropped for good
		// rather than retried.
		if (!(item.getActivityReference() instanceof ADEPT2EBPReference))
		{
			String msg = "Item '%s' does not refer to an activity that can be executed; ignoring it.";
			logger.info(String.format(msg, item.getID()));
			return false;
		}
		ADEPT2EBPReference reference = (ADEPT2EBPReference) item.getActivityReference();

		// the item may have changed since it was submitted
		ClientWorklistItem current = data.getWorklistHandler().getWorklistItem(reference);
		if (null == current)
		{
			String msg = "Item '%s' (activity '%s') is no longer in the worklist; it is not %sed.";
			logger.finer(String.format(msg, item.getID(), reference, what));
			return false;
		}
		WorklistItemState state = current.getState();
		// Starting accepts AVAILABLE or ASSIGNED items; resuming accepts only SUSPENDED ones.
		boolean executable = start ? (WorklistItemState.AVAILABLE == state || WorklistItemState.ASSIGNED == state)
				: (WorklistItemState.SUSPENDED == state);
		if (!executable)
		{
			String msg = "Item '%s' (activity '%s') is in state %s; it is not %sed.";
			logger.finer(String.format(msg, item.getID(), reference, state, what));
			return false;
		}

		LimitedCollection<ClientWorklistItem> running = data.getRunningActivities();
		// Starting blocks this thread while the running set is full. Resuming adds by force, so a
		// due resumption never waits, even beyond the limit. False means the item runs already,
		// the set is closed, or the wait was interrupted.
		boolean added = start ? running.add(current) : running.forceAdd(current);
		if (!added)
		{
			String msg = "Item '%s' (activity '%s') is not %sed: it runs already or the automatic client shuts down.";
			logger.finer(String.format(msg, item.getID(), reference, what));
			return false;
		}

		// Stays false on every exception, so the finally block takes the item out of the running
		// set. After a success the item stays there until something else removes it.
		boolean successful = false;
		boolean retry = false;
		try
		{
			EBPInstanceReference activity = data.getWorklistHandler().createEBPInstanceReference(reference,
					data.getRuntimeManagerURIs());
			ActivityStarting activityStarting = data.getRegistry()
					.getService(session, activity.getExecutionManagerURIs(), ExecutionManager.class)
					.getActivityStarting();
			if (start)
			{
				activityStarting.startActivity(session, activity, ExecutionMode.PRODUCTION);
			}
			else
			{
				activityStarting.resumeActivity(session, activity);
			}
			successful = true;
			String msg = "%s item '%s' (activity '%s').";
			logger.fine(String.format(msg, start ? "Started" : "Resumed", item.getID(), reference));
		}
		catch (AgentUnknownException aue)
		{
			String msg = "The agent of the automatic client is not logged on at the runtime manager %s; logging on again and trying to %s item '%s' later.";
			logger.log(Level.INFO, String.format(msg, Arrays.toString(aue.getRuntimeManagerURIs()), what, item.getID()),
					aue);
			// Wakes the logon handler, which logs the agent on again before its next ping.
			data.requireLogon();
			retry = true;
		}
		catch (InvalidActivityStateException | WrongAgentException | InvalidInstanceStateException e)
		{
			String msg = "Item '%s' (activity '%s') could not be %sed: %s";
			logger.log(Level.FINE, String.format(msg, item.getID(), reference, what, e.getMessage()), e);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg = "The execution manager of item '%s' (activity '%s') is not available; trying to %s it later.";
			logger.log(Level.INFO, String.format(msg, item.getID(), reference, what), snke);
			retry = true;
		}
		catch (ServiceConnectionException sce)
		{
			String msg = "The execution manager or runtime manager of item '%s' (activity '%s') cannot be reached; trying to %s it later.";
			logger.log(Level.INFO, String.format(msg, item.getID(), reference, what), sce);
			retry = true;
		}
		catch (InvalidServiceStateException isse)
		{
			String msg = "Item '%s' (activity '%s') could not be %sed since a service shuts down.";
			logger.log(Level.INFO, String.format(msg, item.getID(), reference, what), isse);
		}
		catch (RuntimeException re)
		{
			String msg = "Item '%s' (activity '%s') could not be %sed.";
			logger.log(Level.WARNING, String.format(msg, item.getID(), reference, what), re);
		}
		finally
		{
			if (!successful)
			{
				// Removing it signals threads waiting in LimitedCollection.add, so a waiting start
				// can go on.
				running.remove(current);
			}
		}
		return retry;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + (start ? "start " : "resume ") + item.getID() + "]";
	}
}
