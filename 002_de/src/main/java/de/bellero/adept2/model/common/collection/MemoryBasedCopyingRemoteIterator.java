/*
 * Serves a fixed in-memory copy of a collection through the RemoteIterator interface, moving one
 * position index forward and back over it. getNext(count) is the core read; getNext(count, start)
 * and getPrevious reposition and then delegate to it, restoring the old position if it yields
 * nothing. Reads run under the instance lock. drop discards the list, after which reads throw
 * IllegalStateException and the alive-time methods report it as gone.
 */
package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A {@link RemoteIterator} over a copy of the given elements held in memory.
 */
public class MemoryBasedCopyingRemoteIterator<T> implements RemoteIterator<List<T>> {

    /**
     * volatile so that the unsynchronized getRemainingAliveTime and keepAlive see a drop made
     * under the lock.
     */
    protected volatile List<T>  elements;
    /**
     * Index of the next element getNext returns, kept between 0 and the list size.
     */
    protected int              current;


    public MemoryBasedCopyingRemoteIterator(Collection<T> elements) {
        super();
        // Copied, so later changes to the caller's collection are not seen here.
        this.elements = new ArrayList<>(elements);
        this.current = 0;
    }

    @Override
    public synchronized List<T> getNext(int count) throws DataConsistencyException {
        ArgChecks.positive(count, "count");
        if (elements == null) {
            throw new IllegalStateException("Iterator has already been closed. No iteration is possible any more.");
        }
        List<T> ret = null;
        // copy remaining elements if existing
        if (current < elements.size()) {
            int before = current;
            current += count;
            // If current + count overflows, reading runs to the end; otherwise, with 8 elements,
            // current 6 and count 5, current is clamped to 8 and 2 elements are returned.
            if (0 > current) {
                current = Integer.MAX_VALUE;
            }
            current = Math.min(current, elements.size());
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
        if (start > elements.size()) {
            current = 0;
            String msg = "Cannot retrieve next %1$d elements starting from %2$d since%2$d does not refer to an existing element.";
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
                current = before;
            }
        }
        return ret;
    }

    @Override
    public synchronized List<T> getPrevious(int count) throws DataConsistencyException {
        ArgChecks.positive(count, "count");
        if (elements == null) {
            throw new IllegalStateException("Iterator has already been closed. No iteration is possible any more.");
        }
        List<T> ret = null;
        if (current > 0) {
            int before = current;
            // Clamped at 0, so from current 2 a count of 5 returns elements 0 and 1; the position
            // is then set back to the first returned element.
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
    public synchronized List<T> getAll() throws DataConsistencyException {
        if (elements == null) {
            throw new IllegalStateException("Iterator has already been closed. No iteration is possible any more.");
        }
        current = 0;
        // A fresh copy is returned, so callers cannot change the held list.
        return new ArrayList<>(elements);
    }

    @Override
    public boolean isSnapshot() {
        return true;
    }

    @Override
    public boolean isForwardOnly() {
        return false;
    }

    @Override
    public long getRemainingAliveTime() {
        /*
         * MAX_VALUE means immortal, but only if not closed, let's forward the MIN_VALUE if closed.
         */
        return (null == elements) ? Long.MIN_VALUE : Long.MAX_VALUE;
    }

    @Override
    public long keepAlive(long aliveTime) {
        long ret = -1;
        // Only a negative time has an effect, dropping the list once and returning 0; any other
        // request gets -1 since nothing needs keeping alive.
        if (aliveTime < 0 && null != elements) {
            drop();
            ret = 0;
        }
        return ret;
    }

    @Override
    public synchronized void drop() {

        this.elements = null;
        this.current = 0;
    }

}
