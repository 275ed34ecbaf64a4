package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A set of limited size: adding an element waits while the set is full, until an element is
 * removed. Once closed, nothing can be added any more and the waiting threads are interrupted.
 * {@link #forceAdd(Object)} adds without regard to the limit (for elements that have to run at a
 * given time).
 * <p>
 * The collection is guarded by the lock {@link #getLock()}; iterating requires holding its read
 * lock (its write lock to remove elements by the iterator).
 *
 * @param <T>
 *            the type of the elements
 */
public class LimitedCollection<T> extends AbstractCollection<T>
{
	/** The maximum number of elements (besides those added by force). */
	protected final int limit;

	/** The logger. */
	protected final Logger logger;

	/** Guards the collection. */
	protected final ReentrantReadWriteLock lock;

	/** Signalled when an element was removed. */
	protected final Condition notFull;

	/** The elements. */
	protected final Set<T> elements;

	/** The threads waiting to add an element. */
	protected final Set<Thread> waiters;

	/** Whether the collection is closed. */
	protected boolean closed;

	/**
	 * @param limit
	 *            the maximum number of elements, at least 1 is used
	 * @param logService
	 *            gives the logger
	 */
	public LimitedCollection(int limit, LogService logService)
	{
		// A limit of 0 or -3 becomes 1, so add can always succeed into an empty set.
		this.limit = Math.max(1, limit);
		this.logger = logService.getClassSpecificJulLogger(LimitedCollection.class);
		this.lock = new ReentrantReadWriteLock();
		// The condition belongs to the write lock: await and signal need the write lock held, as
		// read locks of this class support no conditions.
		this.notFull = lock.writeLock().newCondition();
		this.elements = new LinkedHashSet<T>();
		this.waiters = new LinkedHashSet<Thread>();
		this.closed = false;
	}

	/**
	 * @return the lock guarding the collection
	 */
	public ReadWriteLock getLock()
	{
		return lock;
	}

	/**
	 * @return the maximum number of elements
	 */
	public int getLimit()
	{
		return limit;
	}

	/**
	 * Adds the element, waiting while the collection is full.
	 *
	 * @return <code>false</code> if the element is contained already, the collection is closed or
	 *         the thread was interrupted while waiting (its interrupt flag is set again then)
	 */
	@Override
	public boolean add(T element)
	{
		Lock writeLock = lock.writeLock();
		try
		{
			// An interrupt while waiting for the lock makes add return false, and the interrupt
			// flag is set again for the caller.
			writeLock.lockInterruptibly();
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
			return false;
		}
		try
		{
			Thread current = Thread.currentThread();
			// Waiting ends when the set is closed, already holds the element (add then returns
			// false), or has room. The loop re-checks after every wake-up.
			while (!closed && !elements.contains(element) && elements.size() >= limit)
			{
				if (logger.isLoggable(Level.FINEST))
				{
					logger.finest(String.format("Waiting for one of %,d running items to end.", elements.size()));
				}
				// Registered so that closing can interrupt this thread; removed again however the
				// wait ends.
				waiters.add(current);
				try
				{
					notFull.await();
				}
				catch (InterruptedException ie)
				{
					current.interrupt();
					return false;
				}
				finally
				{
					waiters.remove(current);
				}
			}
			// Closing may have happened while waiting, so the closed flag is checked again before
			// adding.
			return !closed && elements.add(element);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Adds the element even if the collection is full.
	 *
	 * @param element
	 *            the element
	 * @return <code>false</code> if the element is contained already or the collection is closed
	 */
	public boolean forceAdd(T element)
	{
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try
		{
			// This can pass the limit: with limit 2 and two elements it gives 3. Plain add then
			// waits until the size falls below 2 again.
			return !closed && elements.add(element);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	@Override
	public boolean remove(Object element)
	{
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try
		{
			boolean ret = elements.remove(element);
			if (ret)
			{
				// All waiters wake and re-check the size; those that find no room wait again.
				notFull.signalAll();
			}
			return ret;
		}
		finally
		{
			writeLock.unlock();
		}
	}

	@Override
	public boolean contains(Object element)
	{
		Lock readLock = lock.readLock();
		readLock.lock();
		try
		{
			return elements.contains(element);
		}
		finally
		{
			readLock.unlock();
		}
	}

	@Override
	public int size()
	{
		Lock readLock = lock.readLock();
		readLock.lock();
		try
		{
			return elements.size();
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * The caller has to hold the read lock while iterating (the write lock to remove elements).
	 */
	@Override
	public Iterator<T> iterator()
	{
		final Iterator<T> it = elements.iterator();
		return new Iterator<T>()
		{
			@Override
			public boolean hasNext()
			{
				return it.hasNext();
			}

			@Override
			public T next()
			{
				return it.next();
			}

			@Override
			public void remove()
			{
				it.remove();
				// Signalling needs the write lock; calling this under the read lock alone throws
				// IllegalMonitorStateException.
				notFull.signalAll();
			}
		};
	}

	/**
	 * Closes the collection: nothing can be added any more, and the threads waiting to add an
	 * element are interrupted.
	 */
	public void closeAndInterruptWaiters()
	{
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try
		{
			// Waiters are both interrupted and signalled. The woken ones see closed, or the
			// interrupt, and add returns false.
			closed = true;
			for (Thread waiter : waiters)
			{
				waiter.interrupt();
			}
			notFull.signalAll();
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * @return whether the collection is closed
	 */
	public boolean isClosed()
	{
		Lock readLock = lock.readLock();
		readLock.lock();
		try
		{
			return closed;
		}
		finally
		{
			readLock.unlock();
		}
	}
}
