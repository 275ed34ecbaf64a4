/*
 * Stands for a sequence with no elements. Reads validate their arguments like other iterators and
 * then report the end at once, and getAll returns an empty list. It holds no resources, so it
 * counts as an immortal snapshot, and keepAlive and drop have nothing to act on.
 */
package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.util.Collections;
import java.util.List;

/**
 * A {@link RemoteIterator} without any elements.
 */
public class EmptyRemoteIterator<T> implements RemoteIterator<List<T>> {

    @Override
    public List<T>
            getNext(int count) throws DataConsistencyException {
        ArgChecks.positive(count, "count");
        // null signals the end immediately, even for a valid count.
        return null;
    }

    @Override
    public List<T>
            getNext(int count, int start) throws DataSourceException, DataConsistencyException {
        ArgChecks.positive(count, "count");
        ArgChecks.notNegative(start, "start");
        return null;
    }

    @Override
    public List<T>
            getPrevious(int count) throws DataConsistencyException {
        ArgChecks.positive(count, "count");
        return null;
    }

    @Override
    public List<T>
            getAll() throws DataConsistencyException {
        return Collections.emptyList();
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
        // MAX_VALUE marks it as never expiring.
        return Long.MAX_VALUE;
    }

    @Override
    public long keepAlive(long aliveTime) {
        // -1 means there are no resources to keep alive, whatever time is requested.
        return -1;

    }

    @Override
    public void drop() {
        // do nothing
    }

}
