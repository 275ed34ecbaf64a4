package de.bellero.ilm.model.common.collection;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.DataSourceException;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a remote iterator of list chunks and decides per wrapper whether its remote alive time is
 * extended implicitly or only read.
 */
class RemoteIteratorWrapper<T>
        extends IteratorWrapper<RemoteIterator<List<T>>> {

    /** Logger. */
    protected final Logger     logger;
    /** Flag to decide whether the alive time should be extended implicitly. */
    protected boolean          implicitAliveTimeExtension;

    /**
     * @param iteratorId
     *            the id of the iterator
     * @param iterator
     *            the actual iterator to wrap
     * @param remAliveTimeExtension
     *            the alive time extension
     * @param dropper
     *            code to drop inner ADEPT2 iterator
     * @param iterators
     *            the map holding the iterators
     * @param removerService
     *            the scheduled executor service for removing iterators
     * @param logger
     *            the logger
     */
    public RemoteIteratorWrapper(UUID iteratorId, RemoteIterator<List<T>> iterator, long remAliveTimeExtension,
                    Consumer<RemoteIterator<List<T>>> dropper, Map<UUID, ?> iterators,
                    ScheduledExecutorService removerService, Logger logger) {
        super(iteratorId, iterator, remAliveTimeExtension, dropper, iterators, removerService);
        this.logger = logger;
        // Implicit extension is the default until setExplicitAliveTime is called, and nothing in
        // this class turns it back on.
        this.implicitAliveTimeExtension = true;
    }

    /**
     * @return whether the alive time for the underlying remote iterator should be extended implicitly
     */
    public boolean implicitlyExtendAliveTime() {
        return implicitAliveTimeExtension;
    }

    /**
     * Sets that the alive time for the underlying remote iterator should be extended with explicit calls only.
     */
    public void setExplicitAliveTime() {
        this.implicitAliveTimeExtension = false;
    }

    /**
     * Any failure to read the remote time yields 0, which the caller may take as expired and drop
     * the remote iterator.
     */
    @Override
    protected long getRemainingAliveTime() {
        long remTime = 0L;
        try {
            // Only IllegalArgumentException and ServiceConnectionException are caught; other
            // runtime exceptions reach the caller.
            remTime = iterator.getRemainingAliveTime();
        } catch (IllegalArgumentException | ServiceConnectionException e) {
            if (logger.isLoggable(Level.FINE)) {
                String msg = "Cannot retrieve the remaining alive time for the remote iterator behind the ILM remote iterator '%s'. Returning 0 which may remove and drop the remote iterator.";
                msg = String.format(msg, iteratorId);
                logger.log(Level.FINE, msg, e);
            }
        }
        return remTime;
    }

    /**
     * Extends the alive time of the underlying remote iterator if it is extended implicitly, otherwise only retrieves
     * its remaining alive time.
     *
     * @return the remaining alive time
     */
    @Override
    public long extendRemainingAliveTime() {
        // Stays 0 when the remote call fails, so a failed keep-alive looks like an expired
        // iterator.
        long ret = 0L;
        if (implicitlyExtendAliveTime()) {
            try {
                // Each call extends the remote iterator by the configured remAliveTimeExtension
                // and returns the remote answer as the remaining time.
                ret = iterator.keepAlive(remAliveTimeExtension);
            } catch (DataSourceException dse) {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg = "Cannot set the remaining alive time for the remote iterator behind the ILM remote iterator '%s' due to a data source problem. Dropping the remote iterator and returning 0.";
                    msg = String.format(msg, iteratorId);
                    logger.log(Level.WARNING, msg, dse);
                }
            } catch (ServiceConnectionException sce) {
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "Cannot set the remaining alive time for the remote iterator behind the ILM remote iterator '%s'. Apparently it has been dropped already. Returning 0.";
                    msg = String.format(msg, iteratorId);
                    logger.log(Level.INFO, msg, sce);
                }
            }
        } else {
            // In explicit mode this only reads the remote time, so the remote iterator can expire
            // unless someone calls keepAlive on it directly.
            try {
                ret = iterator.getRemainingAliveTime();
            } catch (ServiceConnectionException sce) {
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "Cannot retrieve the remaining alive time for the remote iterator behind the ILM remote iterator '%s'. Apparently it has been dropped already. Returning 0.";
                    msg = String.format(msg, iteratorId);
                    logger.log(Level.INFO, msg, sce);
                }
            }
        }
        return ret;
    }

}
