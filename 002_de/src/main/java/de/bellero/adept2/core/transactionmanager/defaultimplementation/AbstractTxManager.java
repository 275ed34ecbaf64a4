package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceUsageException;
import de.bellero.adept2.core.transactionmanager.InvalidOptionsException;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.TransactionFinishedException;
import de.bellero.adept2.core.transactionmanager.TransactionUnknownException;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transaction manager implementation that bases on a datasource to obtain connections and provides
 * functionality to take care of transaction handling.
 *
 */
public abstract class AbstractTxManager<T> extends AbstractSubService<AbstractADEPT2Service> implements TxManager<T> {

    /** Data source used to get the connections */
    protected final JDBCDataSource dataSource;

    /** The class of the object the tx manager handles */
    protected final Class<T> cls;

    /** Whether the connection supports releasing of savepoints */
    protected final boolean releaseSpSupported;

    /** Locks to synchronize access on the transactions of an object */
    protected final ObjectEqualityLockManager<Key> transactionLocks;

    /** The started transactions for a specific class */
    protected final Map<Key, ManagedExtendedConnectionGuard> transactions;

    /** The started iterator transactions for a specific class which are not closed */
    protected final Map<Key, ManagedExtendedConnectionGuard> nonClosedIteratorTransactions;

    /** The started iterator transactions for a specific class which are not finished */
    protected final Map<ManagedExtendedConnectionGuard, Key> nonFinishedIteratorTransactions;

    /** The connections that are currently used as transactions */
    protected final Map<ManagedExtendedConnectionGuard, ExtendedConnection> connections;

    /** Whether calls to cache statements should actually cause the statement to be cached */
    protected final boolean cacheStatements;

    /** Whether calls to unwrap should actually unwrap extension objects */
    protected final boolean unwrapAllowed;

    /**
     * Creates a new transaction manager.
     *
     * @param service the service this class is used with
     * @param dataSource the data source to obtain connections from
     * @param cacheStatements whether statement caching calls actually will cause statements to be
     *            cached
     * @param unwrapAllowed whether unwrapping extended classes actually should be performed
     * @param cls the class handled by this tx manager
     * @throws SQLException if the support for Savepooint.release cannot be evaluated
     * @throws InvocationTargetException if the support for Savepooint.release cannot be evaluated
     */
    public AbstractTxManager(AbstractADEPT2Service service, JDBCDataSource dataSource, boolean cacheStatements, boolean unwrapAllowed, Class<T> cls)
            throws SQLException, InvocationTargetException {
        super(service);
        this.dataSource = dataSource;
        this.cls = cls;
        Logger oelmLogger = service.getClassSpecificJulLogger(ObjectEqualityLockManager.class);
        // One lock per Key, compared by Key equality rather than identity, so two distinct but
        // equal objects share the same transaction lock.
        this.transactionLocks = new ObjectEqualityLockManager<Key>("transaction lock", true, oelmLogger);
        // Concurrent maps keep single reads and writes consistent; compound check-then-act
        // sequences still rely on the per-key lock held around them.
        this.transactions = new ConcurrentHashMap<Key, ManagedExtendedConnectionGuard>();
        this.nonClosedIteratorTransactions = new ConcurrentHashMap<Key, ManagedExtendedConnectionGuard>();
        // Reverse map from guard to key, used by finishIteratorTransaction, which only receives
        // the guard and must recover the key to lock on.
        this.nonFinishedIteratorTransactions = new ConcurrentHashMap<ManagedExtendedConnectionGuard, Key>();
        // Holds the raw connection behind each guard; callers only ever see the guard, and this
        // map is the way back to commit, roll back or close the real connection.
        this.connections = new ConcurrentHashMap<ManagedExtendedConnectionGuard, ExtendedConnection>();
        // Probed once at construction with a short-lived read-only connection, so a data source
        // that cannot hand out a connection makes the manager fail to build.
        this.releaseSpSupported = isReleaseSpSupported(dataSource);
        this.cacheStatements = cacheStatements;
        this.unwrapAllowed = unwrapAllowed;
    }

    /**
     * Obtains a connection using the data source.
     *
     * @param readOnly whether the connection should be readOnly
     * @param transactionIsolation the isolation level of the connection; if {@code null}, the
     *            default isolation level is applied
     * @return the un-wrapped connection
     * @throws SQLException if something went wrong while acquiring the connection
     */
    protected ExtendedConnection createConnection(boolean readOnly, Integer transactionIsolation) throws SQLException {
        ExtendedConnection ret;
        // A null isolation means the data source default is used; the existing level is then never
        // checked against a later request.
        if (transactionIsolation != null) {
            ret = dataSource.getConnection(readOnly, transactionIsolation.intValue());
        } else {
            ret = dataSource.getConnection(readOnly);
        }
        return ret;
    }

    /**
     * Common implementation of starting or adding a reservation of a transaction or connection.
     *
     * @param object the object for which a transaction/reservation should be started/added
     * @param readOnly true if it is to be a read-only transaction/connection
     * @param hierarchical whether the connection should be hierarchical
     * @param transactionIsolation the transaction isolation the underlying connection should run
     *            with
     * @param reservation true if this call is supposed to start a reservation, false if it is
     *            supposed to start a transaction
     * @return the connection to be used for all parallel transactions of an object
     * @throws SQLException if something goes wrong
     */
    protected ExtendedConnection startTransactionInternal(T object, boolean readOnly, Boolean hierarchical, Integer transactionIsolation, boolean reservation)
            throws SQLException {
        // Key rejects a null object, so a null argument fails here before any lock is taken.
        Key key = new Key(object);
        // write lock the transactions of the object since we might add one
        try {
            // Write lock, because this may add entries to transactions and connections or replace
            // a stale pair.
            transactionLocks.getLockForObject(true, key);
        } catch (InterruptedException ie) {
            String msg = "Interrupted while waiting to write lock the transaction map for starting a transaction for object '%s'. Aborting.";
            throw new InternalServiceException(String.format(msg, object));
        }
        ManagedExtendedConnectionGuard ret;
        try {
            // check whether we have already started a transaction
            ret = this.transactions.get(key);
            if (ret != null) {
                ExtendedConnection con = this.connections.get(ret);
                // see if the close has already closed our connection
                if (con != null && con.isClosed()) {
                    LevelData level = ret.peekLevel();
                    if (level.isReservation() && level.getLevel() == 0) {
                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "The connection for transaction for object '%s' has been closed. "
                                         + "We have a reservation at the topmost level. Silently creating a new connection.";
                            logger.fine(String.format(msg, object));
                        }
                        // Both maps are cleared together so a new guard and connection pair can be
                        // registered under the same key below.
                        this.transactions.remove(key);
                        this.connections.remove(ret);
                        ret = null;
                        con = null;
                    } else {
                        String msg = "The connection for transaction for object '%s' has been closed. "
                                     + "The transaction usually has been rolled back by the database. %s";
                        throw new SQLException(String.format(msg, object, formatLevelData(level)));
                    }
                } else {
                    // This branch is also reached when the connection is present and still open;
                    // it only logs and the existing guard is reused.
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "No connection could be found for object '%s'.";
                        logger.fine(String.format(msg, object));
                    }
                }
            }
            // if not, start one using the information provided
            if (ret == null) {
                // we have to start the transaction
                ExtendedConnection con = createConnection(readOnly, transactionIsolation);
                // A null hierarchical flag counts as non-hierarchical when the connection is first
                // created.
                ret = wrapConnection(con, this.cacheStatements, (hierarchical != null && hierarchical));
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Created and wrapped connection for object '%s'.";
                    logger.fine(String.format(msg, object));
                }
                this.transactions.put(key, ret);
                this.connections.put(ret, con);
            } else {
                // if we already have a connection, we have to assure it fits our needs
                // connection is read only, but a writable connection is required
                ExtendedConnection con = this.connections.get(ret);
                // Nested requests may narrow the outermost transaction but never widen it: a
                // writable, hierarchical or stricter-isolation request on an existing read-only,
                // sharing or weaker connection is rejected.
                if (!readOnly && con.isReadOnly()) {
                    String msg = "'%s' requested to start a writable transaction but it has already started a read-only transaction. "
                                 + "Please start a  writable transaction on the highest level.";
                    throw new InvalidOptionsException(String.format(msg, object));
                }
                if (hierarchical != null && hierarchical && !ret.isHierarchical()) {
                    String msg = "'%s' requested to start a hierarchical transaction but it has already started a sharing transaction. "
                                 + "Please start a hierarchical transaction on the highest level.";
                    throw new InvalidOptionsException(String.format(msg, object));
                }
                // check if the isolation would be violated
                if (transactionIsolation != null && (transactionIsolation.intValue() > con.getTransactionIsolation())) {
                    String msg = "'%1$s' requested to start a transaction with isolation %2$s but it has already started a transaction with the lower isolation level %3$s. "
                                 + "Please start a transaction with isolation level %2$s on the highest level.";
                    String req = getIsolationLevel(transactionIsolation.intValue());
                    String curr = getIsolationLevel(con.getTransactionIsolation());
                    throw new InvalidOptionsException(String.format(msg, object, req, curr));
                }
            }
            // now push transaction to newly start a new level for this object
            if (!reservation) {
                ret.pushTransaction(readOnly);
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Reuse connection, push transaction for object '%s'";
                    logger.fine(String.format(msg, object));
                }
            } else {
                ret.pushReservation();
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Reuse connection, push reservation for object '%s'";
                    logger.fine(String.format(msg, object));
                }
            }
        } catch (Throwable e) {
            try {
                transactionLocks.unlockObject(true, key);
            } catch (LockException le) {
                String msg = "Unlocking object '%s' for starting a transaction failed. "
                             + "It is not write locked by the current thread although the current thread has locked it recently. "
                             + "This is an implementation problem.";
                throw new InternalServiceException(String.format(msg, object), le);
            }
            throw e;
        }
        try {
            // The guard is copied before unlocking so the returned reference is the one settled
            // while the lock was held.
            final ManagedExtendedConnectionGuard tmp = ret;
            transactionLocks.unlockObject(true, key);
            return tmp;
        } catch (LockException le) {
            String msg = "Unlocking object '%s' for starting a transaction failed. "
                         + "It is not write locked by the current thread although the current thread has locked it recently. "
                         + "This is an implementation problem.";
            throw new InternalServiceException(String.format(msg, object), le);
        }
    }

    /**
     * Wraps a connection using a {@link ManagedExtendedConnectionGuard} to be registered at
     * {@link #transactions} and {@link #connections}.
     *
     * @param con the connection to wrap
     * @param cacheStmts whether statement caching calls actually will cause statements to be cached
     * @param hierarchical whether the connection should be hierarchical
     * @return the wrapped connection
     */
    protected ManagedExtendedConnectionGuard wrapConnection(ExtendedConnection con, boolean cacheStmts, boolean hierarchical) {
        // The guard gets this manager, the data source and the logger along with the raw
        // connection, and is the only handle given out to callers.
        return new ManagedExtendedConnectionGuard(this, dataSource, con, cacheStmts, unwrapAllowed, hierarchical, logger);
    }

    /**
     * Determines whether the SavepointRelease is supported by checking the connection details.
     *
     * @param ds the datasource to create the connection with
     * @return whether the SavepointRelease is supported
     * @throws SQLException if something goes wrong
     */
    protected boolean isReleaseSpSupported(JDBCDataSource ds) throws SQLException {
        ExtendedConnection con = null;
        try {
            // A read-only connection is enough, since only the database name and version are read
            // from it.
            con = ds.getConnection(true);
            DatabaseName dbName = con.getDatabaseName();
            // Releasing savepoints is treated as unsupported on SQL Server and Azure, and on
            // Oracle before major version 11; every other database is assumed to support it.
            boolean ret = DatabaseName.SQL_SERVER != dbName && DatabaseName.AZURE != dbName && (DatabaseName.ORACLE != dbName
                          || con.getMetaData().getDatabaseMajorVersion() >= 11);
            // Closed explicitly to surface errors on the normal path; the quiet close in finally
            // covers the exception path, where con may still be null.
            con.close();
            return ret;
        } finally {
            JDBCTools.closeQuietly(con);
        }
    }

    /**
     * Obtains the string name for a given integer isolation level.
     *
     * @param transactionIsolation the isolation level
     * @return the isolation level as string
     */
    protected String getIsolationLevel(int transactionIsolation) {
        String ret;
        // Only used to build readable error text; values outside the five JDBC constants become,
        // for example, "Unknown level 3".
        switch (transactionIsolation) {
            case Connection.TRANSACTION_NONE:
                ret = "TRANSACTION_NONE";
                break;
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                ret = "TRANSACTION_READ_UNCOMMITTED";
                break;
            case Connection.TRANSACTION_READ_COMMITTED:
                ret = "TRANSACTION_READ_COMMITTED";
                break;
            case Connection.TRANSACTION_REPEATABLE_READ:
                ret = "TRANSACTION_REPEATABLE_READ";
                break;
            case Connection.TRANSACTION_SERIALIZABLE:
                ret = "TRANSACTION_SERIALIZABLE";
                break;
            default:
                ret = String.format("Unknown level %d", transactionIsolation);
        }
        return ret;
    }

    @Override
    public void reserveConnection(T object, boolean readOnly) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            String msg = "Reserve %sconnection for object '%s'.";
            msg = String.format(msg, (readOnly ? "readOnly " : "writable "), object);
            logger.finer(msg);
        }
        // Reservations pass null hierarchy and isolation unless given, so they take the data
        // source defaults and skip the matching checks on reuse.
        startTransactionInternal(object, readOnly, null, null, true);
    }

    @Override
    public void reserveConnection(T object, boolean readOnly, boolean hierarchical) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            String msg = "Reserve %s%sconnection for object '%s'.";
            msg = String.format(msg, (readOnly ? "readOnly " : "writable "), (hierarchical ? "hierarchical " : "non-hierarchical "), object);
            logger.finer(msg);
        }
        startTransactionInternal(object, readOnly, hierarchical, null, true);
    }

    @Override
    public void reserveConnection(T object, boolean readOnly, int transactionIsolation) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            String msg = "Reserve %sconnection with isolation %d for object '%s'.";
            msg = String.format(msg, (readOnly ? "readOnly " : "writable "), transactionIsolation, object);
            logger.finer(msg);
        }
        startTransactionInternal(object, readOnly, null, transactionIsolation, true);
    }

    @Override
    public void reserveConnection(T object, boolean readOnly, boolean hierarchical, int transactionIsolation) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            String msg = "Reserve %s%sconnection with isolation %d for object '%s'.";
            msg = String.format(msg, (readOnly ? "readOnly " : "writable "), (hierarchical ? "hierarchical " : "non-hierarchical "), transactionIsolation, object);
            logger.finer(msg);
        }
        startTransactionInternal(object, readOnly, hierarchical, transactionIsolation, true);
    }

    @Override
    public void unreserveConnection(T object) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            String msg = "Unreserve connection for object '%s'.";
            logger.finer(String.format(msg, object));
        }
        // Unreserving shares the close path, which also rolls back unfinished work and pops the
        // reservation level.
        closeTransactionInternal(object, true);
    }

    @Override
    public ExtendedConnection startTransaction(T object, boolean readOnly) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            String msg = "Start %stransaction for object '%s'.";
            msg = String.format(msg, (readOnly ? "readOnly " : "writable "), object);
            logger.finer(msg);
        }
        return startTransactionInternal(object, readOnly, null, null, false);
    }

    @Override
    public ExtendedConnection startTransaction(T object, boolean readOnly, boolean hierarchical) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            String msg = "Start %s%stransaction for object '%s'.";
            msg = String.format(msg, (readOnly ? "readOnly " : "writable "), (hierarchical ? "hierarchical " : "non-hierarchical "), object);
            logger.finer(msg);
        }
        return startTransactionInternal(object, readOnly, hierarchical, null, false);
    }

    @Override
    public ExtendedConnection startTransaction(T object, boolean readOnly, int transactionIsolation) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            String msg = "Start %stransaction with isolation %d for object '%s'.";
            msg = String.format(msg, (readOnly ? "readOnly " : "writable "), transactionIsolation, object);
            logger.finer(msg);
        }
        return startTransactionInternal(object, readOnly, null, transactionIsolation, false);
    }

    @Override
    public ExtendedConnection startTransaction(T object, boolean readOnly, boolean hierarchical, int transactionIsolation) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            String msg = "Start %s%stransaction with isolation %d for object '%s'.";
            msg = String.format(msg, (readOnly ? "readOnly " : "writable "), (hierarchical ? "hierarchical " : "non-hierarchical "), transactionIsolation, object);
            logger.finer(msg);
        }
        return startTransactionInternal(object, readOnly, hierarchical, transactionIsolation, false);
    }

    @Override
    public <S extends Statement> S close(S stmt) throws SQLException {
        Statement ret = JDBCTools.close(stmt);
        // Returns the statement only when the helper returns non-null, and null otherwise,
        // preserving the subtype of the argument.
        return ret != null ? stmt : null;
    }

    @Override
    public <R extends ResultSet> R close(R rs) throws SQLException {
        ResultSet ret = JDBCTools.close(rs);
        return ret != null ? rs : null;
    }

    @Override
    public ManagedExtendedConnectionGuard commitTransaction(T object) throws SQLException {
        Key key = new Key(object);
        try {
            // we must only read lock the object for the set of transactions since we are not
            // supposed to change the set of these transactions
            transactionLocks.getLockForObject(false, key);
        } catch (InterruptedException ie) {
            String msg = "Interrupted while waiting to read lock the transaction map for committing the transaction for object '%s'. Aborting.";
            throw new InternalServiceException(String.format(msg, object));
        }
        ManagedExtendedConnectionGuard guard;
        try {
            // commit the transaction on the connection and release current savepoint
            if (logger.isLoggable(Level.FINER)) {
                String msg = "Commit transaction for object '%s'.";
                logger.finer(String.format(msg, object));
            }
            // Throws TransactionUnknownException when no transaction exists; that still passes
            // through the unlock-then-rethrow handler below.
            guard = commitTransactionLocked(key);
        } catch (Throwable e) {
            try {
                transactionLocks.unlockObject(false, key);
            } catch (LockException le) {
                String msg = "Unlocking object '%s' for committing a transaction failed. "
                             + "It is not read locked by the current thread although the current thread has locked it recently. "
                             + "This is an implementation problem.";
                throw new InternalServiceException(String.format(msg, object), le);
            }
            throw e;
        }
        try {
            transactionLocks.unlockObject(false, key);
            return guard;
        } catch (LockException le) {
            String msg = "Unlocking object '%s' for committing a transaction failed. "
                         + "It is not read locked by the current thread although the current thread has locked it recently. "
                         + "This is an implementation problem.";
            throw new InternalServiceException(String.format(msg, object), le);
        }
    }

    /**
     * Commits the transaction of a key object. It is assumed, that the current thread locked the
     * lock for the set of transactions, at least in read mode.
     *
     * @param key the object to commit the transaction for
     * @return the connection
     * @throws SQLException if the transaction could not be committed
     */
    protected ManagedExtendedConnectionGuard commitTransactionLocked(Key key) throws SQLException {
        // Requires the caller to hold the key lock, at least for reading, so the entry cannot
        // disappear between this check and the get below.
        if (!this.transactions.containsKey(key)) {
            String msg = "'%s' has not started a transaction and therefore cannot commit one. Please start a transaction before.";
            throw new TransactionUnknownException(String.format(msg, key.getObject()));
        }
        ManagedExtendedConnectionGuard ret = this.transactions.get(key);
        ExtendedConnection con = this.connections.get(ret);
        LevelData curr = ret.peekLevel();
        Savepoint sp = curr.getSavepoint();
        // Only real transaction levels can be committed; a reservation level must be unreserved
        // instead.
        if (curr.isReservation()) {
            String msg = "There is no transaction of '%s' on level %,d but a reservation. It cannot be committed back but unreserved.";
            msg = String.format(msg, key.getObject(), curr.getLevel());
            throw new TransactionFinishedException(msg);
        }
        if (curr.hasFinished()) {
            String msg = "The transaction of '%s' on level %,d has already been finished. It cannot be committed.";
            msg = String.format(msg, key.getObject(), curr.getLevel());
            throw new TransactionFinishedException(msg);
        }
        // The savepoint is cleared even when it is not released, for example at level 0 or on
        // databases without release support, so a later rollback never targets a committed
        // savepoint.
        if (sp != null) {
            if (this.releaseSpSupported && curr.getLevel() > 0) {
                // only release sp on levels > 0
                con.releaseSavepoint(sp);
            }
            curr.setSavepoint(null);
        }
        // if we are at the toplevel, commit if required
        if (curr.isTopLevel()) {
            if (curr.requiresCommit()) {
                con.commit();
            }
        }
        return ret;
    }

    @Override
    public ManagedExtendedConnectionGuard rollbackTransaction(T object) throws SQLException {
        Key key = new Key(object);
        try {
            // we must only read lock the object for the set of transactions since we are not
            // supposed to change the set of these transactions
            transactionLocks.getLockForObject(false, key);
        } catch (InterruptedException ie) {
            String msg = "Interrupted while waiting to read lock the transaction map for rolling back the transaction for object '%s'. Aborting.";
            throw new InternalServiceException(String.format(msg, object));
        }
        ManagedExtendedConnectionGuard guard;
        try {
            if (logger.isLoggable(Level.FINER)) {
                String msg = "Rollback transaction for object '%s'.";
                logger.finer(String.format(msg, object));
            }
            guard = rollbackTransactionLocked(key);
        } catch (Throwable e) {
            try {
                transactionLocks.unlockObject(false, key);
            } catch (LockException le) {
                String msg = "Unlocking object '%s' for rolling back a transaction failed. "
                             + "It is not read locked by the current thread although the current thread has locked it recently. "
                             + "This is an implementation problem.";
                throw new InternalServiceException(String.format(msg, object), le);
            }
            throw e;
        }
        try {
            transactionLocks.unlockObject(false, key);
            return guard;
        } catch (LockException le) {
            String msg = "Unlocking object '%s' for rolling back a transaction failed. "
                         + "It is not read locked by the current thread although the current thread has locked it recently. "
                         + "This is an implementation problem.";
            throw new InternalServiceException(String.format(msg, object), le);
        }
    }

    /**
     * Rolls back the transaction of a key object. It is assumed, that the current thread locked the
     * lock for the set of transactions, at least in read mode.
     *
     * @param key the object to roll back the transaction for
     * @return the connection
     * @throws SQLException if the transaction could not be rolled back
     */
    protected ManagedExtendedConnectionGuard rollbackTransactionLocked(Key key) throws SQLException {
        if (!this.transactions.containsKey(key)) {
            String msg = "'%s' has not started a transaction and therefore cannot roll one back. Please start a transaction before.";
            throw new TransactionUnknownException(String.format(msg, key.getObject()));
        }
        ManagedExtendedConnectionGuard ret = this.transactions.get(key);
        ExtendedConnection con = this.connections.get(ret);
        LevelData curr = ret.peekLevel();
        Savepoint sp = curr.getSavepoint();
        if (curr.isReservation()) {
            String msg = "There is no transaction of '%s' on level %,d but a reservation. It cannot be rolled back but unreserved.";
            msg = String.format(msg, key.getObject(), curr.getLevel());
            throw new TransactionFinishedException(msg);
        }
        if (curr.hasFinished()) {
            String msg = "The transaction of '%s' on level %,d has already been finished. It cannot be rolled back.";
            msg = String.format(msg, key.getObject(), curr.getLevel());
            throw new TransactionFinishedException(msg);
        }
        // Levels that require no commit skip rollback entirely. With a savepoint, only the work
        // since that savepoint is undone, and a fresh savepoint is set so the level can be rolled
        // back again.
        if (curr.requiresCommit()) {
            if (sp != null) {
                con.rollback(sp);
                curr.setSavepoint(con.setSavepoint());
            } else {
                con.rollback();
            }
        }
        return ret;
    }

    @Override
    public void finishTransaction(T object) throws SQLException {
        Key key = new Key(object);
        try {
            // we must write lock the set of transactions since we might remove transactions
            transactionLocks.getLockForObject(true, key);
        } catch (InterruptedException ie) {
            String msg = "Interrupted while waiting to write lock the transaction map for finishing the transaction for object '%s'. Aborting.";
            throw new InternalServiceException(String.format(msg, object));
        }
        try {
            if (logger.isLoggable(Level.FINER)) {
                String msg = "Finish transaction for object '%s'.";
                logger.finer(String.format(msg, object));
            }
            // Finish first commits; if the commit throws, the level is neither marked finished nor
            // removed, and the exception propagates after unlocking.
            ManagedExtendedConnectionGuard guard = commitTransactionLocked(key);
            // if all levels are finished we can clean up the stacks for this object
            // we mark this level as finished
            LevelData level = guard.peekLevel();
            // Marking the level finished tells the later close not to roll it back; the level
            // itself is only popped by closeTransaction.
            level.finish();
            // The connection is released only when the outermost level, level 0, finishes; nested
            // finishes keep it open for the enclosing levels.
            if (level.isTopLevel() && level.getLevel() <= 0) {
                ExtendedConnection con = this.connections.get(guard);
                // if we are at the final level
                // clean up the stacks since we have finished all levels
                // and close the underlying connection
                guard.closeStatements();
                con.close();
                this.transactions.remove(key);
                this.connections.remove(guard);
            } else {
                // keep the transaction and connection since we have not reached the final
                // level
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Keep transaction / connection for '%s' open, since not all transactions are closed: %s";
                    msg = String.format(msg, object, formatLevelData(level));
                    logger.fine(msg);
                }
            }
        } catch (Throwable e) {
            try {
                transactionLocks.unlockObject(true, key);
            } catch (LockException le) {
                String msg = "Unlocking object '%s' for finishing a transaction failed. "
                             + "It is not write locked by the current thread although the current thread has locked it recently. "
                             + "This is an implementation problem.";
                throw new InternalServiceException(String.format(msg, object), le);
            }
            throw e;
        }
        try {
            transactionLocks.unlockObject(true, key);
        } catch (LockException le) {
            String msg = "Unlocking object '%s' for finishing a transaction failed. "
                         + "It is not write locked by the current thread although the current thread has locked it recently. "
                         + "This is an implementation problem.";
            throw new InternalServiceException(String.format(msg, object), le);
        }
    }

    @Override
    public void finishTransaction(Statement stmt, T object) throws SQLException {
        // Statement and result set closes run before the commit, and any exception from them
        // aborts before finishing.
        close(stmt);
        finishTransaction(object);
    }

    @Override
    public void finishTransaction(ResultSet rs, Statement stmt, T object) throws SQLException {
        close(rs);
        close(stmt);
        finishTransaction(object);
    }

    @Override
    public void closeQuietly(Statement stmt) {
        JDBCTools.closeQuietly(stmt);
    }

    @Override
    public void closeQuietly(ResultSet rs) {
        JDBCTools.closeQuietly(rs);
    }

    @Override
    public void closeQuietly(ResultSet rs, Statement stmt) {
        closeQuietly(rs);
        closeQuietly(stmt);
    }

    /**
     * Common implementation of closing a transaction or reservation.
     *
     * @param object the object for which a transaction/reservation should be closed
     * @param reservation true if this call is supposed to indicate finishing a reservation, false
     *            if it is supposed to indicate finishing a transaction
     */
    protected void closeTransactionInternal(T object, boolean reservation) {
        ExtendedConnection con = null;
        Key key = new Key(object);
        try {
            // we must write lock the set of transactions since we might remove transactions
            transactionLocks.getLockForObject(true, key);
        } catch (InterruptedException ie) {
            String msg = "Interrupted while waiting to write lock the transaction map for closing the transaction for object '%s'. Aborting.";
            throw new InternalServiceException(String.format(msg, object));
        }
        try {
            // A missing entry is tolerated and only logged, so closing twice, or after a top-level
            // finish, is harmless.
            if (this.transactions.containsKey(key)) {
                ManagedExtendedConnectionGuard guard = this.transactions.get(key);
                LevelData level = guard.peekLevel();
                // A reservation level can only be unreserved and a transaction level can only be
                // closed; a mismatch throws without popping anything.
                if (reservation) {
                    if (!level.isReservation()) {
                        String msg = "The transaction of '%s' on level %,d is not a reservation. It cannot be unreserved but closed.";
                        msg = String.format(msg, key.getObject(), level.getLevel());
                        throw new TransactionFinishedException(msg);
                    }
                    // we mark this level as finished since we release the reservation
                    level.finish();
                } else {
                    if (level.isReservation()) {
                        String msg = "There is no transaction of '%s' on level %,d but a reservation. It cannot be closed but unreserved.";
                        msg = String.format(msg, key.getObject(), level.getLevel());
                        throw new TransactionFinishedException(msg);
                    }
                }
                // if the user has not explicitly finished the transaction, we roll back.
                if (!level.hasFinished()) {
                    try {
                        // we ignore the returned connection at this point, since we're closing the
                        // transaction
                        rollbackTransactionLocked(key);
                    } catch (Exception sqle) {
                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "An exception occurred in rollbackTransaction when closing transaction of '%s' on level %,d. "
                                         + "Ignoring it and continuing to clean up.";
                            logger.log(Level.FINE, String.format(msg, object, level.getLevel()), sqle);
                        }
                    }
                }
                // The level is popped before the connection decisions below; the local variable
                // still holds the popped level's data for them.
                guard.popLevel();
                // top level or connection without reservation: close transaction
                if (level.isTopLevel() || reservation) {
                    try {
                        // Level 0 is the outermost level: its guard is removed from both maps and
                        // its statements closed. Higher levels keep the shared connection and only
                        // roll back.
                        if (level.getLevel() <= 0) {
                            // the last transaction is to be closed
                            // clean up the stacks since we have finished all levels
                            // and close the underlying connection.
                            con = this.connections.remove(guard);
                            this.transactions.remove(key);
                            guard.closeStatements();
                        } else {
                            // the connection is still to be used by others - simply rollback and
                            // keep the connection
                            con = this.connections.get(guard);
                        }
                        // A top-level rollback discards everything on the connection, including
                        // work from levels that finished but were never committed at the top.
                        if (level.requiresCommit()) {
                            con.rollback();
                        }
                    } catch (Exception sqle) {
                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "An exception occurred when rolling back connection when closing transaction of '%s' on topmost level. "
                                         + "Ignoring it and continuing to clean up.";
                            logger.log(Level.FINE, String.format(msg, object), sqle);
                        }
                    } finally {
                        // The connection is closed here, in finally, even when the rollback above
                        // failed; levels above 0 must keep their shared connection open.
                        if (level.getLevel() <= 0) {
                            JDBCTools.closeQuietly(con);
                        }
                    }
                } else {
                    // keep the transaction and connection since we have not reached the final
                    // level
                    // nor are we supposed to unreserve
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Keep transaction / connection for object '%s', but the level is popped: %s";
                        msg = String.format(msg, object, formatLevelData(level));
                        logger.fine(msg);
                    }
                }
            } else {
                // the transaction has already been closed / finished
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Could not close transaction for object '%s' since the transaction is no longer available.";
                    logger.fine(String.format(msg, object));
                }
            }
        } catch (Throwable e) {
            try {
                transactionLocks.unlockObject(true, key);
            } catch (LockException le) {
                String msg = "Unlocking object '%s' for closing a transaction failed. "
                             + "It is not write locked by the current thread although the current thread has locked it recently. "
                             + "This is an implementation problem.";
                throw new InternalServiceException(String.format(msg, object), le);
            }
            throw e;
        }
        try {
            transactionLocks.unlockObject(true, key);
        } catch (LockException le) {
            String msg = "Unlocking object '%s' for closing a transaction failed. "
                         + "It is not write locked by the current thread although the current thread has locked it recently. "
                         + "This is an implementation problem.";
            throw new InternalServiceException(String.format(msg, object), le);
        }
    }

    @Override
    public void closeTransaction(T object) {
        if (logger.isLoggable(Level.FINER)) {
            String msg = "Close transaction for object '%s'.";
            logger.finer(String.format(msg, object));
        }
        closeTransactionInternal(object, false);
    }

    @Override
    public void closeTransaction(Statement stmt, T object) {
        // Quiet closes are used so the transaction close always runs even when closing the
        // statement fails.
        closeQuietly(stmt);
        closeTransaction(object);
    }

    @Override
    public void closeTransaction(ResultSet rs, Statement stmt, T object) {
        closeQuietly(rs);
        closeQuietly(stmt);
        closeTransaction(object);
    }

    @Override
    public ManagedExtendedConnection startIteratorTransaction(T object) throws SQLException {
        Key key = new Key(object);
        // we have to write lock, since we go to the datasource for a connection
        try {
            // Write lock, because this adds entries to three maps for the key.
            transactionLocks.getLockForObject(true, key);
        } catch (InterruptedException ie) {
            String msg = "Interrupted while waiting to write lock the transaction map for starting an iterator transaction for object '%s'. Aborting.";
            throw new InternalServiceException(String.format(msg, object));
        }
        ManagedExtendedConnectionGuard guard;
        try {
            // Only one open iterator transaction per key at a time; a second start before closing
            // fails.
            if (this.nonClosedIteratorTransactions.containsKey(key)) {
                String msg = "'%s' has already started an iterator transaction but not ended it. "
                             + "Please end the previous iterator transaction before.";
                throw new InvalidServiceUsageException(String.format(msg, object));
            }
            if (logger.isLoggable(Level.FINER)) {
                String msg = "Start iterator transaction for object '%s'.";
                logger.finer(String.format(msg, object));
            }
            // Iterator transactions use a dedicated connection from the data source and never
            // share the connection of an ordinary transaction for the same key.
            ExtendedConnection con = this.dataSource.getIteratorConnection();
            // Iterator guards never cache statements and are never hierarchical.
            ManagedExtendedConnectionGuard ret = wrapConnection(con, false, false);
            this.nonClosedIteratorTransactions.put(key, ret);
            // The guard is registered in both iterator maps, and the connection is released only
            // after both close and finish have removed their entry, in either order.
            this.nonFinishedIteratorTransactions.put(ret, key);
            this.connections.put(ret, con);
            ret.pushTransaction(true);
            guard = ret;
        } catch (Throwable e) {
            try {
                transactionLocks.unlockObject(true, key);
            } catch (LockException le) {
                String msg = "Unlocking object '%s' for starting an iterator transaction failed. "
                             + "It is not write read locked by the current thread although the current thread has locked it recently. "
                             + "This is an implementation problem.";
                throw new InternalServiceException(String.format(msg, object), le);
            }
            throw e;
        }
        try {
            transactionLocks.unlockObject(true, key);
        } catch (LockException le) {
            String msg = "Unlocking object '%s' for starting an iterator transaction failed. "
                         + "It is not write read locked by the current thread although the current thread has locked it recently. "
                         + "This is an implementation problem.";
            throw new InternalServiceException(String.format(msg, object), le);
        }
        return guard;
    }

    @Override
    public void closeIteratorTransaction(T object) {
        closeIteratorTransaction(null, null, object);
    }

    @Override
    public void closeIteratorTransaction(Statement stmt, T object) {
        closeIteratorTransaction(null, stmt, object);
    }

    @Override
    public void closeIteratorTransaction(ResultSet rs, Statement stmt, T object) {
        ExtendedConnection con = null;
        Key key = new Key(object);
        // we have to write lock since we close the transactions
        try {
            transactionLocks.getLockForObject(true, key);
        } catch (InterruptedException ie) {
            String msg = "Interrupted while waiting to write lock the open iterator transaction map for closing the iterator transaction for object '%s'. Aborting.";
            throw new InternalServiceException(String.format(msg, object));
        }
        ManagedExtendedConnectionGuard guard;
        try {
            // remove the not yet closed transaction
            guard = this.nonClosedIteratorTransactions.remove(key);
            // we must only close the connection, if the nonFinished map does not contain the guard
            // anymore
            if (guard != null && !this.nonFinishedIteratorTransactions.containsKey(guard)) {
                con = this.connections.remove(guard);
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "The connection for object '%s' could not be removed.";
                    logger.fine(String.format(msg, object));
                }
            }
        } finally {
            // The lock is released in finally, so it is freed before any rollback work and even if
            // the map updates throw.
            try {
                transactionLocks.unlockObject(true, key);
            } catch (LockException le) {
                String msg = "Unlocking object '%s' for closing an iterator transaction failed. "
                             + "It is not write read locked by the current thread although the current thread has locked it recently. "
                             + "This is an implementation problem.";
                throw new InternalServiceException(String.format(msg, object), le);
            }
        }
        // do this whilst unlocked again
        // since the rollback might take some time and concurrent calls might otherwise be blocked
        // by this (long-running) rollback
        if (con != null && guard != null) {
            if (logger.isLoggable(Level.FINER)) {
                String msg = "Close iterator transaction for object '%s'.";
                logger.finer(String.format(msg, object));
            }
            try {
                guard.closeStatements();
                // Rollback is only meaningful outside auto-commit mode.
                if (!con.getAutoCommit()) {
                    con.rollback();
                }
                con.close();
                // the connection is closed, so the finally-block need not close it again
                con = null;
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "An exception occurred when rolling back connection when closing iterator transaction of '%s'. "
                                 + "Ignoring it and continuing to clean up.";
                    logger.log(Level.FINE, String.format(msg, object), e);
                }
            } finally {
                // The caller's result set and statement are closed only when this call owns the
                // connection; otherwise they are left untouched.
                closeQuietly(rs);
                closeQuietly(stmt);
                JDBCTools.closeQuietly(con);
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                String msg = "The connection for object '%s' could not be closed.";
                logger.fine(String.format(msg, object));
            }
        }
    }

    @Override
    public <M extends ManagedExtendedConnection> M finishIteratorTransaction(M guard) {
        ExtendedConnection con = null;
        // The lookup happens before locking, because the key is needed to pick the lock; a guard
        // that is unknown or already finished returns null.
        Key key = this.nonFinishedIteratorTransactions.get(guard);
        if (key != null) {
            // we have to write lock since we close the transactions
            try {
                transactionLocks.getLockForObject(true, key);
            } catch (InterruptedException ie) {
                String msg = "Interrupted while waiting to write lock the open iterator transaction map for closing the iterator transaction for object '%s'. Aborting.";
                throw new InternalServiceException(String.format(msg, key));
            }
            try {
                // While remote iterators are still counted on the guard, it stays registered as
                // not finished, and a later call must finish it again.
                if (guard.getRemoteIteratorCount() <= 0) {
                    // we must only close the connection, if the nonClosed map does not contain the
                    // guard anymore
                    this.nonFinishedIteratorTransactions.remove(guard);
                    // This is a linear search over the values, since that map is keyed by Key
                    // rather than by guard.
                    if (!this.nonClosedIteratorTransactions.containsValue(guard)) {
                        con = this.connections.remove(guard);
                    } else {
                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "The connection for object '%s' could not be removed.";
                            logger.fine(String.format(msg, key.getObject()));
                        }
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "There are still remote iterators left for object '%s'.";
                        logger.fine(String.format(msg, key.getObject()));
                    }
                }
            } finally {
                try {
                    transactionLocks.unlockObject(true, key);
                } catch (LockException le) {
                    String msg = "Unlocking object '%s' for finishing an iterator transaction failed. "
                                 + "It is not write read locked by the current thread although the current thread has locked it recently. "
                                 + "This is animplementation problem.";
                    throw new InternalServiceException(String.format(msg, key), le);
                }
            }
            // do this whilst unlocked again
            // since the commit might take some time and concurrent calls might otherwise be blocked
            // by this (long-running) commit
            if (con != null) {
                if (logger.isLoggable(Level.FINER)) {
                    String msg = "Finish iterator transaction for object '%s'.";
                    logger.finer(String.format(msg, key.getObject()));
                }
                try {
                    // Statements are only closed when the guard is this manager's own type.
                    if (guard instanceof ManagedExtendedConnectionGuard) {
                        ((ManagedExtendedConnectionGuard) guard).closeStatements();
                    }
                    if (!con.getAutoCommit()) {
                        con.commit();
                    }
                    con.close();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "An exception occurred when committing an iterator transaction. "
                                     + "Ignoring it and continuing to clean up.";
                        logger.log(Level.FINE, msg, e);
                    }
                } finally {
                    JDBCTools.closeQuietly(con);
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "The connection for object '%s' could not be closed.";
                    logger.fine(String.format(msg, key.getObject()));
                }
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                String msg = "Could not find the key for guard '%s'.";
                logger.fine(String.format(msg, guard));
            }
        }
        // Null tells the caller that this call did not close the connection, either because
        // iteration is still in progress or because close has not happened yet.
        return con != null ? guard : null;
    }

    /**
     * Verifies whether two given instances of {@link T} are equal. This method is used internally
     * by {@link Key#equals(Object)} and enables subclasses to create special implementations of the
     * equals method without modifying behaviour of {@link #transactions} and
     * {@link #nonClosedIteratorTransactions}.
     *
     * @param first first instance of {@link T}
     * @param second second instance of {@link T}
     * @return true if both instances are equal, false otherwise
     */
    protected abstract boolean equals(T first, T second);

    /**
     * Creates a hash value for a given instance of {@link T}. This method is used internally
     * by {@link Key#hashCode()} and enables subclasses to create special implementations of the
     * hashCode method without modifying behaviour of {@link #transactions} and
     * {@link #nonClosedIteratorTransactions}.
     *
     * @param object the instance to create hashCode for
     * @return a hash value for the provided instance
     */
    protected abstract int hashCode(T object);

    /**
     * Key object to store information about started transactions.
     *
     */
    protected class Key {

        /** The object the transaction was started for */
        private final T object;

        /**
         * Creates a new key for a specific object.
         *
         * @param object the object the transaction was started for
         */
        protected Key(T object) {
            ArgChecks.notNull(object, "object");
            this.object = object;
        }

        /**
         * Provides the object this key was created for.
         *
         * @return the object the transaction was started for
         */
        protected T getObject() {
            return this.object;
        }

        @Override
        public int hashCode() {
            // Hashing and equality are delegated to the subclass, so map lookups follow its notion
            // of equal objects rather than T's own equals.
            return AbstractTxManager.this.hashCode(this.object);
        }

        @Override
        public boolean equals(Object other) {
            boolean ret = false;
            // A Key is unwrapped to its object, so a Key also compares equal to a bare T; hashCode
            // must therefore stay consistent with hashCode(T).
            if (other != null && other instanceof AbstractTxManager.Key) {
                other = ((Key) other).getObject();
            }
            // Anything that is not a T, null included, is unequal.
            if (other != null && AbstractTxManager.this.cls.isAssignableFrom(other.getClass())) {
                T castOther = AbstractTxManager.this.cls.cast(other);
                ret = AbstractTxManager.this.equals(this.object, castOther);
            }
            return ret;
        }

    }

    /**
     * Creates a debugging string representation of a level data.
     *
     * @param level the level data to create a readable string for
     * @return the string representation of the level data
     */
    private String formatLevelData(LevelData level) {
        // Used in log and exception text to show the state of the current level.
        String ret = "LevelData[level: %d, toplevel: %s, requiresCommit: %s, finished: %s, reservation: %s]";
        return String.format(ret, level.getLevel(), level.isTopLevel(), level.requiresCommit(), level.hasFinished(), level.isReservation());
    }

}
