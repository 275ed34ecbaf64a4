/*
 * Buffers elements pulled from a wrapped RemoteIterator in a local list, so positions already read
 * can be revisited with getPrevious or getNext(count, start) without asking the source again.
 * getNext(count) is the one incremental path to the source. It fetches only the part of a request
 * beyond the cached range, and a short or null answer marks the end. After that the wrapped
 * iterator is dropped and every later read is served from the cache. getAll instead pulls the
 * whole remainder at once. Public methods that change state run under the instance lock, and after
 * drop any read throws IllegalStateException.
 */
package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a {@link RemoteIterator} and caches all elements retrieved from it, so that they can be
 * iterated again locally.
 */
public class CachingRemoteIterator<T> implements RemoteIterator<List<T>> {

    /**
     * Set to null once the end has been seen or the iterator is dropped; getRemainingAliveTime and
     * keepAlive test for that.
     */
    protected RemoteIterator<List<T>>  wrappedIterator;
    /**
     * Cached elements in source order; null after drop, which every read method checks in order to
     * reject further use.
     */
    protected List<T>                  elements;
    /**
     * Index of the last cached element, -1 while nothing is cached.
     */
    protected int                      lastCached;
    /**
     * Index of the last element overall once the end has been seen, -1 while the end is still
     * unknown.
     */
    protected int                      last;
    protected int                      current;
    /**
     * Snapshot flag of the wrapped iterator, asked once; null means not asked yet.
     */
    protected Boolean                  snapshot;


    public CachingRemoteIterator(RemoteIterator<List<T>> wrappedIterator) {
        super();
        ArgChecks.notNull(wrappedIterator, "wrappedIterator");
        this.wrappedIterator = wrappedIterator;
        this.elements = new ArrayList<>();
        this.lastCached = -1;
        this.last = -1;
        this.current = 0;
        this.snapshot = null;
    }

    @Override
    public synchronized List<T> getNext(int count) throws DataSourceException, DataConsistencyException {
        ArgChecks.positive(count, "count");
        if (elements == null) {
            throw new IllegalStateException("Iterator has already been closed. No iteration is possible any more.");
        }
        // try to acquire more elements unless the end is already known
        if (last < 0) {
            // Number of elements still missing beyond the cache: for current 5, count 10 and
            // lastCached 9 this is 15 - 9 - 1 = 5; if current + count overflows, as many as the
            // source will give are requested.
            int uncached = current + count;
            if (0 <= uncached) {
                uncached = uncached - lastCached - 1;
            } else {
                uncached = Integer.MAX_VALUE;
            }
            if (0 < uncached) {
                List<T> newElements = wrappedIterator.getNext(uncached);
                if (null != newElements) {
                    elements.addAll(newElements);
                    lastCached += newElements.size();
                }
                // Fewer elements than asked for, or none, means the source is exhausted: with 25
                // elements, current 20, count 10 and lastCached 19 it asks for 10, gets 5, so last
                // becomes 24.
                if ((null == newElements) || (newElements.size() < uncached)) {
                    last = lastCached;
                    dropWrapped();
                }
            }
        }
        List<T> ret = null;
        // copy remaining elements if existing
        if (current <= lastCached) {
            int before = current;
            current += count;
            if (0 > current) {
                current = Integer.MAX_VALUE;
            }
            if (last >= 0) {
                // Clamps to one past the end, so in the example above current becomes min(30, 25)
                // = 25 and elements 20 to 24 are returned.
                current = Math.min(current, last + 1);
            }
            ret = new ArrayList<>(elements.subList(before, current));
        }
        return ret;
    }

    @Override
    public synchronized List<T> getNext(int count, int start) throws DataSourceException, DataConsistencyException {
        ArgChecks.positive(count, "count");
        ArgChecks.notNegative(start, "start");
        if (elements == null) {
            throw new IllegalStateException("Iterator has already been closed. No iteration is possible any more.");
        }
        // bring it to normal state
        if ((last >= 0) && (start > elements.size())) {
            current = 0;
            String msg = "Cannot retrieve next %1$d elements starting from %2$d since %2$d does not refer to an existing element.";
            throw new IllegalArgumentException(String.format(msg, count, start));
        }
        List<T> ret = null;
        int before = current;
        current = start;
        try {
            ret = getNext(count);
        } finally {
            // bring it to normal state
            if (null == ret) {
                // A null result leaves the position where it was before the call.
                current = before;
            }
        }
        // Repeats the range check because the delegated getNext may have discovered the end during
        // this call, which the first check could not know.
        if ((null == ret) && (last >= 0) && (start > elements.size())) {
            current = 0;
            String msg = "Cannot retrieve next %1$d elements starting from %2$d since %2$d does not refer to an existing element.";
            throw new IllegalArgumentException(String.format(msg, count, start));
        }
        return ret;
    }

    @Override
    public synchronized List<T> getPrevious(int count) throws DataSourceException, DataConsistencyException {
        ArgChecks.positive(count, "count");
        if (elements == null) {
            throw new IllegalStateException("Iterator has already been closed. No iteration is possible any more.");
        }
        List<T> ret = null;
        // Moves back by count, clamped at 0: from current 7 with count 3 it reads elements 4 to 6
        // through getNext, then sets current to 4 so the next forward read starts again at 4.
        if (current > 0) {
            int before = current;
            current -= count;
            if (0 > current) {
                current = 0;
            }
            current = Math.max(0, current);
            int first = current;
            try {
                ret = getNext(before - current);
            } finally {
                // bring it to normal state
                if (null == ret) {
                    current = before;
                }
            }
            current = first;
        }
        return ret;
    }

    @Override
    public synchronized List<T> getAll() throws DataSourceException, DataConsistencyException {
        if (elements == null) {
            throw new IllegalStateException("Iterator has already been closed. No iteration is possible any more.");
        }
        // retrieve missing elements if any
        if (last < 0) {
            // Replaces the cache with the source's complete list rather than appending to it, then
            // marks the end as known and drops the source.
            elements = wrappedIterator.getAll();
            last = elements.size() - 1;
            lastCached = last;
            dropWrapped();
        }
        current = 0;
        List<T> ret;
        // A Serializable list, such as an ArrayList, is returned itself rather than copied.
        if (elements instanceof Serializable) {
            ret = elements;
        } else {
            ret = new ArrayList<>(elements);
        }
        return ret;
    }

    @Override
    public synchronized boolean isSnapshot() throws DataSourceException {
        if (null == snapshot) {
            snapshot = wrappedIterator.isSnapshot();
        }
        return snapshot;
    }

    @Override
    public boolean isForwardOnly() throws DataSourceException {
        // Backward reads are served from the cache, so this holds whatever the wrapped iterator
        // reports.
        return false;
    }

    @Override
    public synchronized long getRemainingAliveTime() {
        long ret;
        // Once the source has been dropped, which also happens when the end is reached, MIN_VALUE
        // is reported even while the cache still serves reads.
        if (null == wrappedIterator) {
            ret = Long.MIN_VALUE;
        } else {
            ret = this.wrappedIterator.getRemainingAliveTime();
        }
        return ret;
    }

    @Override
    public synchronized long keepAlive(long aliveTime) throws DataSourceException {
        long ret;
        if (null == wrappedIterator) {
            ret = -1;
        } else if (0 > aliveTime) {
            drop();
            ret = 0;
        } else {
            ret = this.wrappedIterator.keepAlive(aliveTime);
        }
        return ret;
    }

    @Override
    public synchronized void drop() throws DataSourceException {
        // The finally clears local state even if dropping the source throws.
        try {
            dropWrapped();
        } finally {
            this.elements = null;
            this.lastCached = -1;
            this.last = -1;
            this.current = 0;
            this.snapshot = null;
        }
    }

    /**
     * Drops the wrapped iterator if still present, remembering its snapshot flag beforehand.
     */
    protected void dropWrapped() throws DataSourceException {
        if (null != wrappedIterator) {
            // Reads the snapshot flag first, since it cannot be asked from the source once
            // dropped.
            isSnapshot();
            wrappedIterator.drop();
            wrappedIterator = null;
        }
    }

}
