/*
 * Keeps a client-side copy of a worklist that applies revision-chained updates under a write lock
 * and passes what it applied to registered listeners on a background thread. updateWorklist checks
 * the worklist ID and revision chain, clears everything when the source revision is 0, and applies
 * the item updates in order. When a notify thread is running or the caller asks for it, each
 * item's outcome is recorded in an AssuringWorklistUpdate, which is queued. The first added
 * listener starts a daemon thread that takes queued updates and calls every listener; removing the
 * last listener interrupts it. setAggregateGroups also queues an update naming items that became
 * hidden or visible.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.AssuringWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklistListener;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateFailedException;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

public class DefaultClientWorklist extends DefaultWorklist<ClientWorklistItem> implements ClientWorklist, Runnable {

	private static final long serialVersionUID = 1L;

	private static final String VM_ERROR_OUTPUT = "VirtualMachineError in ClientWorklistUpdateNotifier.";

	private final WorklistUpdateConfiguration worklistConfiguration;

	/**
	 * Transient, so readObject rebuilds it; listener access here happens inside
	 * synchronized(listeners), which is also held while the notify thread is started or stopped.
	 */
	private transient Set<ClientWorklistListener> listeners;

	/**
	 * Null while no listener is registered; updateWorklist reads it under synchronized(this) to
	 * decide whether to build and queue an AssuringWorklistUpdate.
	 */
	private transient Thread notifyThread;

	/**
	 * Filled by updateWorklist and setAggregateGroups and drained only by run() on the notify
	 * thread, so listeners see updates in the order they were queued.
	 */
	private transient BlockingQueue<WorklistUpdate> updateQueue;

	/**
	 * Hashed together with the worklist ID in hashCode.
	 */
	protected final long clientWorklistId;

	public DefaultClientWorklist(UUID worklistID, long clientWorklistId, QualifiedAgent agent, WorklistUpdateConfiguration worklistConfiguration, long initDate,
			long revision, Map<String, String> userAttributes) {
		super(worklistID, agent, new ArrayList<ClientWorklistItem>(), initDate, revision, userAttributes);
		this.worklistConfiguration = worklistConfiguration;
		this.clientWorklistId = clientWorklistId;

		listeners = new HashSet<ClientWorklistListener>();
		updateQueue = new LinkedBlockingQueue<WorklistUpdate>();
	}

	private synchronized void startNotifyThread() {
		String msg = "Try to start the notify thread for client worklist '%s' and agent '%s'.";
		logger.finest(String.format(msg, worklistID, agent));
		// Passes this as the Runnable so the thread executes run(), with a requested stack size of
		// 0x20000 bytes (128 KiB); as a daemon it does not keep the JVM alive.
		notifyThread = new Thread(null, this, "Client-WorklistUpdateNotifier-" + worklistID, 0x20000L);
		notifyThread.setPriority(Thread.MIN_PRIORITY + 3);
		notifyThread.setDaemon(true);
		notifyThread.start();
		msg = "Successfully started the notify thread for client worklist '%s'.";
		logger.fine(String.format(msg, worklistID));
	}

	private synchronized void terminateNotifyThread() {
		String msg = "Try to terminate the notify thread for client worklist '%s' and agent '%s'.";
		logger.finest(String.format(msg, worklistID, agent));
		// The interrupt makes the blocking take() in run() throw InterruptedException, or stops
		// its loop check, so the thread logs and ends.
		notifyThread.interrupt();
		notifyThread = null;
		msg = "Successfully terminated the notify thread for client worklist '%s'.";
		logger.fine(String.format(msg, worklistID));
	}

	@Override
	public long getClientWorklistId() {
		return clientWorklistId;
	}

	@Override
	public void updateWorklist(WorklistUpdate update) {
		if (update != null) {
			WorklistRevision srcRev = update.getSourceRevision();
			updateWorklist(update.getWorklistID(), srcRev.getUpdateCount(), update.getTargetRevision(), srcRev.getInitialisationDate(), update.getMaxPriority(),
					update);
		}
		else {
			// With a null update the seven-argument method skips all work and returns null, so
			// these sentinel values are never read.
			updateWorklist(null, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Integer.MIN_VALUE, null);
		}
	}

	@Override
	public void updateWorklistIncrementally(UUID worklistId, WorklistRevision srcRevision, long trgtRevision, int maxPriority, IncrementalWorklistUpdate update) {
		// The other parameters are ignored; revisions, ID and priority are taken again from the
		// update itself.
		updateWorklist(update);
	}

	protected void updateWorklist(UUID worklistId, long srcRevision, long trgtRevision, long initDate, int maxPriority, WorklistUpdate update) {
		updateWorklist(worklistId, srcRevision, trgtRevision, initDate, maxPriority, update, false);
	}

	/**
	 * If update is null, all other parameters are set to {@link Long#MIN_VALUE} or {@link Integer#MIN_VALUE}, respectively. Otherwise all other parameters are
	 * extracted from the update itself.
	 * 
	 * @param worklistId
	 * @param srcRevision
	 * @param trgtRevision
	 * @param initDate
	 * @param maxPriority
	 * @param update
	 * @param createAssuring
	 * @return {@code update} itself or the {@code AssuringWorklistUpdate} created from {@code update}. Note that {@code update} was dropped after creation of the
	 *         {@code AssuringWorklistUpdate} if it is an {@code IncrementalWorklistUpdate}.
	 */
	protected WorklistUpdate updateWorklist(UUID worklistId, long srcRevision, long trgtRevision, long initDate, int maxPriority, WorklistUpdate update,
			boolean createAssuring) {
		WorklistUpdate ret = null;
		if (update != null) {
			try {
				// A mismatch throws before any lock is taken; the outer finally still drops an
				// incremental update.
				if (!getID().equals(worklistId)) {
					String msg = "Worklist ID of the WorklistUpdate does not match the worklist's ID. Expected '%1$s' but was '%2$s'.";
					msg = String.format(msg, getID(), worklistId);
					throw new IllegalArgumentException(msg);
				}
				List<String> probs = new ArrayList<String>();
				// The problem list is only registered when FINEST logging is on, so the
				// WorklistUpdateFailedException further down can only be thrown at that log level.
				if (logger.isLoggable(Level.FINEST)) {
					updProblems.set(probs);
				}
				try {
					updateLock.writeLock().lock();
					WorklistRevision cwRev = getRevision();
					if (logger.isLoggable(Level.FINER)) {
						String msg = "Received worklist update for client worklist '%1$s' from revision %2$,d (init date: %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS.%3$tL) to revision %4$,d, current revision %5$,d (init date: %6$tY-%6$tm-%6$td %6$tH:%6$tM:%6$tS.%6$tL): %7$s";
						msg = String.format(msg, worklistID, srcRevision, initDate, trgtRevision, cwRev.getUpdateCount(), cwRev.getInitialisationDate(), update);
						logger.finer(msg);
					}
					else if (logger.isLoggable(Level.FINE)) {
						String msg = "Received worklist update for client worklist '%1$s' from revision %2$,d (init date: %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS.%3$tL) to revision %4$,d, current revision %5$,d (init date: %6$tY-%6$tm-%6$td %6$tH:%6$tM:%6$tS.%6$tL).";
						msg = String.format(msg, worklistID, srcRevision, initDate, trgtRevision, cwRev.getUpdateCount(), cwRev.getInitialisationDate());
						logger.fine(msg);
					}
					try {
						// An update applies if its source matches the current init date and update
						// count, or if its source is 0 (full reload). Example with current (date
						// D, count 5): from 5 to 7 with D applies; from 3 to 5 with D is skipped
						// since 5 >= 5; from 6 to 8 with D, or any nonzero source with another
						// date, throws IllegalStateException.
						if ((cwRev.getInitialisationDate() != initDate || cwRev.getUpdateCount() != srcRevision) && 0 != srcRevision) {
							if ((cwRev.getInitialisationDate() == initDate && (cwRev.getUpdateCount() >= trgtRevision))) {
								String msg = "WorklistUpdate for client worklist '%s' has been skipped because its target revision %,d is not newer than the client worklist’s current revision %,d.";
								msg = String.format(msg, worklistId, trgtRevision, cwRev.getUpdateCount());
								logger.info(msg);
								// The skipped update yields an empty assuring update that is
								// neither queued nor changes the revision; the outer finally still
								// drops the original.
								return new AssuringWorklistUpdate(worklistId, initDate, maxPriority, srcRevision, trgtRevision, Collections.emptySet(), update.getUserAttributes());
							}
							String msg = "Worklist '%1$s' has source revision %2$,d (init date: %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS.%3$tL). Cannot apply update from revision %4$,d (init date: %5$tY-%5$tm-%5$td %5$tH:%5$tM:%5$tS.%5$tL) to target revision %6$,d.";
							msg = String.format(msg, worklistId, cwRev.getUpdateCount(), cwRev.getInitialisationDate(), srcRevision, initDate, trgtRevision);
							throw new IllegalStateException(msg);
						}
						if (0 == srcRevision) {
							if (logger.isLoggable(Level.FINEST)) {
								String msg = "Removing all items from client worklist '%s'.";
								logger.finest(String.format(msg, worklistID));
							}
							// A source revision of 0 means a full reload, so every item collection
							// is emptied and the sender's init date is adopted before the items
							// are re-added.
							itemIndex.clear();
							groupingItems.clear();
							groupItems.clear();
							worklistItems.clear();
							displayedItems.clear();
							this.initDate = initDate;
						}
						Collection<WorklistItemUpdate<ClientWorklistItem>> allUpdates;
						if (update instanceof IncrementalWorklistUpdate) {
							allUpdates = new LinkedList<WorklistItemUpdate<ClientWorklistItem>>();
							IncrementalWorklistUpdate incUpdate = (IncrementalWorklistUpdate) update;
							// Drains the incremental update in batches of up to 100 until getNext
							// returns null, so every item update is in memory before the original
							// is dropped.
							List<WorklistItemUpdate<ClientWorklistItem>> next = incUpdate.getNext(100);
							while (next != null) {
								allUpdates.addAll(next);
								next = incUpdate.getNext(100);
							}
						}
						else {
							allUpdates = update.getAll();
						}
						AssuringWorklistUpdate assured = null;
						synchronized (this) {
							// Without a running notify thread and without createAssuring, assured
							// stays null and the item helpers record no outcome.
							if (null != notifyThread || createAssuring) {
								Map<String, String> updUserAttributes = update.getUserAttributes();
								assured = new AssuringWorklistUpdate(worklistId, initDate, maxPriority, srcRevision, trgtRevision, allUpdates, updUserAttributes);
							} else if (null == notifyThread && logger.isLoggable(Level.FINE)) {
								String msg = "The worklist update for client worklist '%s' from revision %s to revision %s, current revision %s will not be offered to the update queue since the notify thread is not running!";
								logger.fine(String.format(msg, worklistID, srcRevision, trgtRevision, revision));
							}
						}
						if (null != assured) {
							ret = assured;
						}
						else {
							ret = update;
						}
						if (update instanceof IncrementalWorklistUpdate) {
							((IncrementalWorklistUpdate) update).drop();
						}
						// Nulling the reference keeps the outer finally from dropping it a second
						// time; the item updates were already copied into allUpdates.
						update = null;
						for (WorklistItemUpdate<ClientWorklistItem> itemUpdate : allUpdates) {
							ClientWorklistItem newItem = itemUpdate.getWorklistItem();
							WorklistItemUpdateType updateType = itemUpdate.getUpdateType();
							switch (updateType) {
								case ADDED:
									addWorklistItem(newItem, assured, updateType);
									break;
								case ADDED_OR_CHANGED:
								// A known item is changed first, and newItem is added only if
								// changeWorklistItem returns true; an unknown item is added as
								// new.
								case CHANGED: {
									ClientWorklistItem oldItem = itemIndex.get(newItem.getID());
									boolean displayed = true;
									if (null != oldItem) {
										displayed = changeWorklistItem(oldItem, newItem, assured, updateType);
									}
									if (displayed) {
										addWorklistItem(newItem, assured, updateType);
									}
								}
									break;
								case REMOVED:
								case REMOVED_OR_NOTHING: {
									ClientWorklistItem oldItem = itemIndex.get(newItem.getID());
									if (null != oldItem) {
										removeWorklistItem(oldItem, assured, updateType);
									}
									else {
										if (logger.isLoggable(Level.FINEST)) {
											String msg = "Worklist item '%s' (state %s) to be removed was not in client worklist '%s'.";
											logger.finest(String.format(msg, newItem, updateType, worklistID));
										}
										if (assured != null) {
											assured.assureWorklistItemUnknown(newItem);
										}
									}
								}
									break;
								default:
									String msg = String.format("Unsupported worklist item update type '%s' in update of client worklist '%s'!", updateType,
											worklistID);
									logger.warning(msg);
							}
						}
						// The revision advances only after every item update in allUpdates has
						// been processed.
						revision = trgtRevision;
						// Queued while still holding the write lock, so updates reach the queue in
						// the order they were applied.
						if ((assured != null) && (!updateQueue.offer(assured))) {
							if (logger.isLoggable(Level.WARNING)) {
								logger.warning("The queue is expected to be unbounded!");
							}
						}
					} finally {
						updateLock.writeLock().unlock();
					}
				} finally {
					// Deregisters the problem list even when applying throws, so a later update on
					// this thread starts without it.
					updProblems.remove();
				}
				// Thrown after the lock is released, when the revision and items have already
				// changed.
				if (!probs.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					sb.append("There have been problems when applying update from ").append(srcRevision);
					sb.append(" to ").append(trgtRevision).append(" to worklist '").append(getID()).append("': ");
					for (String prob : probs) {
						sb.append(prob);
					}
					throw new WorklistUpdateFailedException(sb.toString());
				}
			} finally {
				// Only reached with a non-null update when an exception left it before the
				// assignment to null, so an incremental update is still dropped on failure.
				if (update != null) {
					if (update instanceof IncrementalWorklistUpdate) {
						((IncrementalWorklistUpdate) update).drop();
					}
				}
			}
		}
		return ret;
	}

	protected void addWorklistItem(ClientWorklistItem item, AssuringWorklistUpdate assured, WorklistItemUpdateType type) {
		// The returned flag says whether the item is displayed; a hidden item is recorded as
		// unknown, not as added.
		boolean displaying = addItemInclIndexes(item, type);
		if (assured != null) {
			if (displaying) {
				assured.assureWorklistItemAdded(item);
			}
			else {
				assured.assureWorklistItemUnknown(item);
			}
		}
	}

	protected boolean changeWorklistItem(ClientWorklistItem oldItem, ClientWorklistItem newItem, AssuringWorklistUpdate assured, WorklistItemUpdateType type) {
		// The first value tells updateWorklist whether it must also add newItem; the second
		// decides whether the change is recorded as changed or as unknown.
		Pair<Boolean, Boolean> pair = updateItemInclIndexes(oldItem, newItem, type);
		if (assured != null) {
			if (pair.getSecond().booleanValue()) {
				assured.assureWorklistItemChanged(newItem);
			} else {
				assured.assureWorklistItemUnknown(newItem);
			}
		}
		return pair.getFirst().booleanValue();
	}

	protected void removeWorklistItem(ClientWorklistItem item, AssuringWorklistUpdate assured, WorklistItemUpdateType type) {
		Pair<Boolean, Boolean> pair = removeItemInclIndexes(item, type);
		if (null != assured) {
			// Recorded as removed only when both values are true; any other pair is recorded as
			// unknown.
			if (pair.getFirst().booleanValue() && pair.getSecond().booleanValue()) {
				assured.assureWorklistItemRemoved(item);
			} else {
				assured.assureWorklistItemUnknown(item);
			}
		}
	}

	@Override
	public void run() {
		try {
			while (!Thread.interrupted()) {
				WorklistUpdate update = updateQueue.take();
				// Iterates over an array snapshot, so listeners can be added or removed while
				// notification runs.
				for (ClientWorklistListener listener : getWorklistListeners()) {
					try {
						listener.worklistUpdated(this, update);
					}
					catch (RuntimeException re) {
						String msg = "An unexpected exception occured while notifying a listener registered at client worklist '%s' about a worklist update. Continuing notification.";
						msg = String.format(msg, getID());
						logger.log(Level.WARNING, msg, re);
					}
					catch (VirtualMachineError vme) {
						// A VirtualMachineError from one listener is logged and notification
						// continues with the next listener.
						LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
					}
				}
			}
		} catch (InterruptedException ie) {
			// interruption terminates the notify thread
		}
		Level level;
		String msg;
		// The listeners lock gives a consistent count; a warning is logged if listeners remain
		// that will get no further updates.
		synchronized (listeners) {
			if (listeners.size() > 0) {
				level = Level.WARNING;
				msg = "Notify thread for client worklist %s terminated. No more worklist updates will be sent to the still registered %d listeners!";
				msg = String.format(msg, worklistID, listeners.size());
			}
			else {
				level = Level.FINER;
				msg = "Notify thread for client worklist %s terminated. There are no listeners registered.";
				msg = String.format(msg, worklistID);
			}
		}
		logger.log(level, msg);
	}

	@Override
	public WorklistUpdateConfiguration getWorklistUpdateConfiguration() {
		return worklistConfiguration;
	}

	@Override
	public void setAggregateGroups(boolean aggregate) {
		updateLock.writeLock().lock();
		try {
			// Does nothing if the setting is unchanged. Otherwise compares the displayed sets
			// before and after: before {a,b} and after {b,c} gives hidden {a} and visible {c}. The
			// update is queued whether or not a notify thread is running.
			if (aggregateGroups != aggregate) {
				Set<ClientWorklistItem> prevItems = new HashSet<ClientWorklistItem>(displayedItems);
				super.setAggregateGroups(aggregate);
				Collection<ClientWorklistItem> hiddenNow = new HashSet<ClientWorklistItem>(prevItems);
				Collection<ClientWorklistItem> visibleNow = new HashSet<ClientWorklistItem>(displayedItems);
				hiddenNow.removeAll(displayedItems);
				visibleNow.removeAll(prevItems);
				WorklistUpdate update = new AggregationWorklistUpdate(getID(), getRevision(), hiddenNow, visibleNow, getUserAttributes());
				updateQueue.add(update);
			}
		} finally {
			updateLock.writeLock().unlock();
		}
	}

	@Override
	public void addWorklistListener(ClientWorklistListener listener) {
		String msg = "A new listener will be added to the current %d listeners of client worklist %s.";
		synchronized (listeners) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer(String.format(msg, listeners.size(), getID()));
			}
			listeners.add(listener);
			// Only the transition to one listener starts the thread; duplicate adds leave the set
			// size unchanged. The lock order here is listeners, then this.
			if (listeners.size() == 1) {
				startNotifyThread();
			}
		}
	}

	@Override
	public ClientWorklistListener[] getWorklistListeners() {
		ClientWorklistListener[] listeners;
		synchronized (this.listeners) {
			// Copies under the lock so callers get a stable array without holding it.
			listeners = this.listeners.toArray(new ClientWorklistListener[this.listeners.size()]);
		}
		return listeners;
	}

	@Override
	public void removeWorklistListener(ClientWorklistListener listener) {
		String msg = "A listener will be removed from the current %d listeners of client worklist %s.";
		synchronized (listeners) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer(String.format(msg, listeners.size(), getID()));
			}
			boolean removed = listeners.remove(listener);
			// Only the actual removal of the last listener stops the thread; a later addListener
			// starts a new one, which takes any updates still queued.
			if (removed && listeners.size() <= 0) {
				terminateNotifyThread();
			}
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The read lock keeps updates from changing items or the revision during serialization.
		updateLock.readLock().lock();
		try {
			out.defaultWriteObject();
		} finally {
			updateLock.readLock().unlock();
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Restores the transient fields; notifyThread stays null until a listener is added.
		listeners = Collections.synchronizedSet(new HashSet<ClientWorklistListener>());
		updateQueue = new LinkedBlockingQueue<WorklistUpdate>();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is decided by ClientWorklist.equals, which hashCode below follows.
		return ClientWorklist.equals(this, obj);
	}

	@Override
	public int hashCode() {
		// The worklist ID and the client worklist id are hashed, as ClientWorklist.equals compares both
		// (the identity hash of the base class would break the equals/hashCode contract).
		HashCalc hash = new HashCalc(ClientWorklist.class);
		hash.feed(getID());
		hash.feed(getClientWorklistId());
		return hash.hashCode();
	}

}
