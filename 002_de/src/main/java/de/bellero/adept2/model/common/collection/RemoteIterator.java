package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.communication.ServerSideProxyAllow;
import de.bellero.adept2.model.communication.ServerSideProxyRemove;
import de.bellero.adept2.util.DataSourceException;

import java.util.List;

/**
 * {@link RemoteIterator} allows retrieving a sequence of elements in portions instead of all at
 * once. The resources held for the iteration are released by {@link RemoteIterator#drop()}.
 */
@ServerSideProxyAllow
public interface RemoteIterator<T extends List<?>> {

    /**
     * Get the next elements, limiting the number of retrieved elements to the given count.
     *
     * @return A copy containing the retrieved elements. Returns {@code <tt>null</tt>} if the end
     *         of the elements is reached.
     */
    public T getNext(int count) throws DataSourceException, DataConsistencyException;


    /**
     * Retrieves the next elements if any from the given start index, limiting the number of
     * retrieved elements to the given count.
     *
     * @return A copy containing the retrieved elements. Returns {@code <tt>null</tt>} if the end
     *         of the elements is reached.
     */
    public T getNext(int count, int start) throws DataSourceException, DataConsistencyException;


    /**
     * Retrieves the previous {@code <tt>count</tt>} elements before the current position of this
     * {@link RemoteIterator}. In other words: You can only retrieve that many elements (or less)
     * backwards that you have passed before.
     *
     * @return A copy containing the retrieved elements in ascending order. Returns
     *         {@code <tt>null</tt>} if the beginning of the elements is reached.
     */
    public T getPrevious(int count) throws DataSourceException, DataConsistencyException;


    /**
     * Retrieves all elements and resets the current position to the beginning.
     */
    public T getAll() throws DataSourceException, DataConsistencyException;


    /**
     * Flag to indicate whether the retrieved elements, especially those returned by
     * {@link RemoteIterator#getAll()} are a snapshot of the back-end.
     *
     * @return {@code <tt>true</tt>} iff this {@link RemoteIterator} returns a snapshot of the
     *         elements. In other words, the result of {@link RemoteIterator#getAll()} does not
     *         change over time.
     */
    public boolean isSnapshot() throws DataSourceException;


    /**
     * Flag to indicate whether the RemoteIterator can only go forward.
     * 
     * @return Whether this iterator only supports forward iteration.
     */
    public boolean isForwardOnly() throws DataSourceException;


    /**
     * @return The time in milliseconds that this {@link RemoteIterator} may still be alive.
     *         {@link Long#MIN_VALUE} means that its resources are no longer available, while
     *         {@link Long#MAX_VALUE} means that it is immortal.
     */
    public long getRemainingAliveTime();


    /**
     * Requests to keep the resources of this {@link RemoteIterator} alive for the given time.
     *
     * @param aliveTime
     *            is the time to live to be granted in ms. A negative value drops the resources.
     * @return the remaining time to live for the resources of this {@link RemoteIterator} in ms,
     *         {@code <tt>0</tt>} if the resources have been dropped due to a negative alive time
     *         and {@code <tt>-1</tt>} if there are no resources to keep alive.
     */
    public long keepAlive(long aliveTime) throws DataSourceException;

    /**
     * Notify that the resources held by this {@link RemoteIterator} are no longer required.
     */
    @ServerSideProxyRemove
    public void drop() throws DataSourceException;

}
