package de.bellero.adept2.xml1.model.common.collection;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The remote iterator handler can be used in webservices to manage access to remote iterators by using a unique
 * id.
 * 
 * @param <T>
 *            is the type of collection which is returned by the iterator.
 */
public class RemoteIteratorHandler<T extends List<?>>
{
	/** Contains all remote iterators currently open. */
	protected final Map<UUID, RemoteIteratorRemover> iterators = Collections
			.synchronizedMap(new HashMap<UUID, RemoteIteratorHandler<T>.RemoteIteratorRemover>());
	/** Prunes all remote iterators when they are outdated. */
	protected final ScheduledExecutorService removerService = ExecutorTools.createScheduledExecutor(1,
			"WSRemoteIteratorHandler", LoggerTools.getLogger(this), true);

	/** Pruner for a remote iterator instance. */
	protected class RemoteIteratorRemover implements Runnable
	{
		/** The ID of the iterator. */
		protected final UUID iteratorID;
		/** The iterator instance. */
		protected final RemoteIterator<T> iterator;

		/**
		 * Constructor.
		 * 
		 * @param iteratorID
		 *            The ID of the iterator.
		 * @param iterator
		 *            The iterator instance.
		 */
		public RemoteIteratorRemover(UUID iteratorID, RemoteIterator<T> iterator)
		{
			this.iteratorID = iteratorID;
			this.iterator = iterator;
		}

		public RemoteIterator<T> getRemoteIterator()
		{
			return iterator;
		}

		@Override
		public void run()
		{
			// The alive time may have been extended through keepAlive after this remover was
			// scheduled. A new remover is then scheduled for the remaining time, so an iterator
			// stays registered while it reports a positive remaining time.
			long remTime = iterator.getRemainingAliveTime();
			if (remTime > 0)
				removerService.schedule(new RemoteIteratorRemover(iteratorID, iterator), remTime,
							TimeUnit.MILLISECONDS);
			else
				iterators.remove(iteratorID);
		}
	}

	/**
	 * This method shuts down the remote iterator handler.
	 */
	public void shutdown()
	{
		removerService.shutdown();
		ExecutorTools.awaitTermination(removerService);
	}

	/**
	 * Returns the remote iterator with the given ID.
	 * 
	 * @param iteratorID
	 *            The iterator ID.
	 * @return The remote iterator with the given ID.
	 */
	protected RemoteIterator<T> getIterator(UUID iteratorID)
	{
		// Checking and reading happen under the map's own lock. Otherwise a remover could delete
		// the entry between containsKey and get, and get would return null.
		synchronized (iterators)
		{
			if (!iterators.containsKey(iteratorID))
			{
				String msg = "The remote iterator with the ID %s is not known.";
				throw new IllegalArgumentException(String.format(msg, iteratorID));
			}

			return iterators.get(iteratorID).getRemoteIterator();
		}
	}

	/**
	 * Creates a remote iterator id for the given remote iterator and returns this id.
	 * 
	 * @param iterator
	 *            The remote iterator which needs to be registered.
	 * @return The id of the remote iterator.
	 */
	public UUID add(RemoteIterator<T> iterator)
	{
		// The random UUID is the only handle callers get for this iterator.
		UUID ret = UUIDTools.createRandomUUID();
		RemoteIteratorRemover remover = new RemoteIteratorRemover(ret, iterator);
		iterators.put(ret, remover);
		// The remover is scheduled only after the entry is put, so it always finds the entry. A
		// remaining time of zero or less makes it run at once, and it removes the entry on its
		// first run.
		removerService.schedule(remover, iterator.getRemainingAliveTime(), TimeUnit.MILLISECONDS);
		return ret;
	}

	/**
	 * All accessors below throw IllegalArgumentException for an unknown or already pruned ID
	 * before touching the iterator.
	 */
	public T getNext(UUID iteratorID, int count) throws DataSourceException, DataConsistencyException
	{
		RemoteIterator<T> remIter = getIterator(iteratorID);
		return remIter.getNext(count);
	}

	public T getNext(UUID iteratorID, int count, int start) throws DataSourceException, DataConsistencyException
	{
		RemoteIterator<T> remIter = getIterator(iteratorID);
		return remIter.getNext(count, start);
	}

	public T getPrevious(UUID iteratorID, int count) throws DataSourceException, DataConsistencyException
	{
		RemoteIterator<T> remIter = getIterator(iteratorID);
		return remIter.getPrevious(count);
	}

	public T getAll(UUID iteratorID) throws DataSourceException, DataConsistencyException
	{
		RemoteIterator<T> remIter = getIterator(iteratorID);
		return remIter.getAll();
	}

	public boolean isSnapshot(UUID iteratorID) throws DataSourceException
	{
		RemoteIterator<T> remIter = getIterator(iteratorID);
		return remIter.isSnapshot();
	}

	public boolean isForwardOnly(UUID iteratorID) throws DataSourceException
	{
		RemoteIterator<T> remIter = getIterator(iteratorID);
		return remIter.isForwardOnly();
	}

	public long getRemainingAliveTime(UUID iteratorID)
	{
		RemoteIterator<T> remIter = getIterator(iteratorID);
		return remIter.getRemainingAliveTime();
	}

	public long keepAlive(UUID iteratorID, long aliveTime) throws DataSourceException
	{
		RemoteIterator<T> remIter = getIterator(iteratorID);
		return remIter.keepAlive(aliveTime);
	}

	public void drop(UUID iteratorID) throws DataSourceException
	{
		// The iterator is dropped before it is unregistered. If drop throws, the entry stays
		// registered until the remover prunes it.
		RemoteIterator<T> remIter = getIterator(iteratorID);
		remIter.drop();
		iterators.remove(iteratorID);
	}

}
