package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asynchronously performs worklist updates.
 */
public class DelayedUpdateHandler {

	/**
	 * One worker thread, so delayed updates for all worklists run one after another, never in
	 * parallel.
	 */
	private final LoggingScheduledThreadPoolExecutor executor;

	/**
	 * Keyed by identity, not equals: two equal but distinct client worklist objects each get their
	 * own pending update. Guarded by synchronizing on the map itself.
	 */
	protected final Map<ClientWorklist, ScheduledFuture<?>> scheduledUpdates;
	protected final Logger logger;
	protected final WorklistStorage worklistStorage;
	protected final AbstractWorklistManager wlm;

	/**
	 * Constructs an instance of this class.
	 *
	 * @param excutorName         Name of the ThreadPool
	 * @param nextWorklistStorage the underlying {@link WorklistStorage}
	 * @param nextWorklistManager Parent worklist manager.
	 */
	public DelayedUpdateHandler(String excutorName, WorklistStorage nextWorklistStorage,
			AbstractWorklistManager nextWorklistManager) {
		this.logger = nextWorklistManager.getClassSpecificJulLogger(getClass());
		this.worklistStorage = nextWorklistStorage;
		this.wlm = nextWorklistManager;

		Adept2ThreadFactory factory = new Adept2ThreadFactory(excutorName, this.logger);
		this.executor = ExecutorTools.createScheduledExecutor(1, factory, true);

		this.scheduledUpdates = new IdentityHashMap<>();
	}

	/**
	 * Will schedule an update for the given {@link ClientWorklist}
	 *
	 * @param delay          the delay in milliseconds to (re-)schedule to the update
	 * @param clientWorklist the worklist to update
	 * @return true if rescheduled or no update was scheduled before
	 */
	public boolean scheduleUpdate(long delay, ClientWorklist clientWorklist) {
		if (delay < 0)
			throw new IllegalArgumentException("Illegal Delay.");

		if (this.executor.isShutdown())
			throw new IllegalStateException("Executor already cancelled.");

		synchronized (this.scheduledUpdates) {
			ScheduledFuture<?> scheduled = this.scheduledUpdates.get(clientWorklist);
			if (scheduled != null) {
				// An earlier pending update is kept unless it was cancelled or would fire later
				// than the new one. This way repeated calls never postpone an update, they can
				// only bring it forward.
				if (scheduled.isCancelled() || scheduled.getDelay(TimeUnit.MILLISECONDS) > delay)
					scheduled.cancel(false);
				else
					return false;
			}

			// The old future is cancelled without interrupting, so an update that is already
			// running finishes. It may overlap in time with this new entry in the map.
			ScheduledFuture<?> update = this.executor.schedule(new DelayedUpdate(clientWorklist), delay,
					TimeUnit.MILLISECONDS, true, false);
			this.scheduledUpdates.put(clientWorklist, update);
			return true;
		}
	}

	/**
	 * Will cancel an update for the given {@link ClientWorklist}
	 *
	 * @param clientWorklist the worklist to update
	 * @return true if an update was scheduled before
	 */
	public boolean cancelUpdate(ClientWorklist clientWorklist) {
		synchronized (this.scheduledUpdates) {
			ScheduledFuture<?> scheduled = this.scheduledUpdates.remove(clientWorklist);
			if (scheduled != null) {
				scheduled.cancel(false);
				return true;
			}
			return false;
		}
	}

	/**
	 * Shuts down the underlying executor and waits for its termination.
	 */
	public void shutdown() {
		// Pending updates are dropped and a running one is interrupted. Scheduling afterwards
		// fails with IllegalStateException.
		this.executor.shutdownNow();
		try {
			// Waits at most 10 s; on timeout only a warning is logged and the thread may still
			// run.
			if (!this.executor.awaitTermination(10000, TimeUnit.MILLISECONDS))
				this.logger.warning("Scheduler didn't terminate in time.");
		}
		catch (InterruptedException ie) { /* nothing to do */
		}
	}

	/**
	 * Runs on the executor thread. It removes its own map entry first, so a later scheduleUpdate
	 * made while this runs queues a fresh update instead of being dropped.
	 */
	public class DelayedUpdate implements Runnable {

		protected final ClientWorklist clientWorklist;

		public DelayedUpdate(ClientWorklist clientWorklist) {
			this.clientWorklist = clientWorklist;
		}

		public void run() {
			synchronized (DelayedUpdateHandler.this.scheduledUpdates) {
				DelayedUpdateHandler.this.scheduledUpdates.remove(this.clientWorklist);
			}
			updateWorklist();
		}

		private void updateWorklist() {
			try {
				InternalWorklist<InternalWorklistItem> internalWorklist = DelayedUpdateHandler.this.worklistStorage
						.getInternalWorklistReadonly(this.clientWorklist.getID());
				// Check whether the list is orphaned or not
				if (null == internalWorklist) {
					if (DelayedUpdateHandler.this.logger.isLoggable(Level.WARNING)) {
						String msg = "Trying to asynchronously notifing worklist '%s'. "
								+ "However, the worklist does not exist any more. "
								+ "The corresponding agent of this worklist is not in the organisational model. "
								+ "Ignoring notification.";
						msg = String.format(msg, this.clientWorklist.getID());
						DelayedUpdateHandler.this.logger.warning(msg);
					}
					return;
				}

				// Incremental update only if the client worklist is still based on the
				// same initialisation of the internal worklist, otherwise a full update
				int tries = 0;
				// At most 5 attempts. An update rejected as outdated (IllegalStateException) is
				// recomputed from fresh revisions and retried.
				while (tries < 5) {
					WorklistRevision clRev = this.clientWorklist.getRevision();
					WorklistRevision intRev = internalWorklist.getRevision();
					long srcUpdateCount = 0;
					// The dates are compared as primitives. A matching initialisation allows an
					// incremental update from the client's count; otherwise 0 requests everything.
					if (intRev.getInitialisationDate() == clRev.getInitialisationDate()) {
						srcUpdateCount = clRev.getUpdateCount();
					}
					WorklistUpdate updates = internalWorklist.getUpdates(srcUpdateCount,
							this.clientWorklist.getWorklistUpdateConfiguration().getWorklistFilter());
					// An empty update with a non-zero source count means the client is current. An
					// empty update from count 0 is still applied, so a reinitialised, now empty
					// list gets cleared on the client.
					if ((updates.getAll().size() == 0) && (updates.getSourceRevision().getUpdateCount() != 0)) {
						break; // nothing to update
					}
					try {
						DelayedUpdateHandler.this.wlm.applyUpdate(this.clientWorklist, updates);
						// Success ends the loop by pushing tries past the limit.
						tries = Integer.MAX_VALUE;
					}
					catch (IllegalStateException e) {
						String msg = "Could not update the client worklist because the update was outdated!";
						DelayedUpdateHandler.this.logger.log(Level.INFO, msg, e);
						tries++;
					}
				}
			}
			catch (ServiceConnectionException sce) {
				// Connection failures are not retried; the update is dropped until the next
				// scheduleUpdate.
				String msg = "Could not delayed update the client worklist '%s' because the connection failed. Ignoring update.";
				msg = String.format(msg, this.clientWorklist.getID());
				DelayedUpdateHandler.this.logger.log(Level.INFO, msg, sce);
			}
			catch (DataSourceException dse) {
				String msg = "DataSourceException while updating client worklist.";
				DelayedUpdateHandler.this.logger.log(Level.WARNING, msg, dse);
			}
		}
	}
}
