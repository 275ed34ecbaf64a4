/*
 * Presents a RemoteIterator over elements of one type as one over another. It passes each call
 * through to the wrapped iterator and maps every element of the returned list with the function,
 * in order. Position, end detection, snapshot flag and lifetime all stay with the wrapped
 * iterator. This class holds no state beyond the two references set at construction.
 */
package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.util.DataSourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Wraps a {@link RemoteIterator} and transforms each retrieved element with the given function.
 */
public class TransformingRemoteIterator<S, T> implements RemoteIterator<List<T>> {

    protected final RemoteIterator<List<S>>  iterator;
    protected final Function<S, T>           transformator;

    public TransformingRemoteIterator(RemoteIterator<List<S>> iterator, Function<S, T> transformator) {
        super();
        this.iterator = iterator;
        this.transformator = transformator;
    }


    @Override
    public synchronized List<T>
            getNext(int count) throws DataSourceException, DataConsistencyException {
        List<T> ret = null;
        List<S> result = iterator.getNext(count);
        // A null result from the wrapped iterator means the end and is passed on as null, not as
        // an empty list.
        if (null != result) {
            // The output is a new list sized to the input, so it never shares storage with the
            // wrapped iterator's result.
            ret = new ArrayList<>(result.size());
            for (S s : result) {
                ret.add(transformator.apply(s));
            }
        }
        return ret;
    }

    @Override
    public synchronized List<T>
            getNext(int count, int start) throws DataSourceException, DataConsistencyException {
        List<T> ret = null;
        // Argument checks and start-range rules are those of the wrapped iterator, since nothing
        // is checked here.
        List<S> result = iterator.getNext(count, start);
        if (null != result) {
            ret = new ArrayList<>(result.size());
            for (S s : result) {
                ret.add(transformator.apply(s));
            }
        }
        return ret;
    }

    @Override
    public synchronized List<T>
            getPrevious(int count) throws DataSourceException, DataConsistencyException {
        List<T> ret = null;
        List<S> result = iterator.getPrevious(count);
        if (null != result) {
            ret = new ArrayList<>(result.size());
            for (S s : result) {
                ret.add(transformator.apply(s));
            }
        }
        return ret;
    }

    @Override
    public synchronized List<T>
            getAll() throws DataSourceException, DataConsistencyException {
        List<S> result = iterator.getAll();
        List<T> ret = new ArrayList<>(result.size());
        // The function is applied anew on every call, so repeated getAll calls map the same
        // elements again.
        for (S s : result) {
            ret.add(transformator.apply(s));
        }
        return ret;
    }

    @Override
    public boolean isSnapshot() throws DataSourceException {
        return iterator.isSnapshot();
    }

    @Override
    public boolean isForwardOnly() throws DataSourceException {
        return iterator.isForwardOnly();
    }

    @Override
    public long getRemainingAliveTime() {
        return iterator.getRemainingAliveTime();
    }

    @Override
    public long keepAlive(long aliveTime) throws DataSourceException {
        return iterator.keepAlive(aliveTime);
    }

    @Override
    public void drop() throws DataSourceException {
        // Dropping is forwarded; later calls behave however the wrapped iterator behaves once
        // dropped.
        iterator.drop();
    }

}
