/*
 * Acts as the global transaction manager service. The constructor reads two boolean settings from
 * the configuration once. Each transaction manager it creates receives this service, a
 * caller-supplied data source and those two settings. One factory method builds managers keyed by
 * SessionToken and the other builds managers keyed by Thread; both create a fresh instance per
 * call and keep no reference to it. Checked failures while building a manager are rethrown as
 * InternalServiceException, with the original exception kept as the cause.
 */
package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxManager;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares the two settings the constructor reads, with their types and defaults; the names here
 * equal the values of the CONF_ constants below, which is what ties description and lookup
 * together.
 */
@ConfigurationDescription(
    properties = {
        @Property(
            name = "CachePreparedStatements",
            description = "Whether to cache prepared and callable statements within a connection.",
            type = Property.Type.BOOLEAN,
            defaultValue = "true"),
        @Property(
            name = "UnwrapAllowed",
            description = "Whether the connection, statement and result set guards "
                + "should allow for unwrapping (java.sql.Wrapper). "
                + "Note that using unwrapped objects may be problematic, for instance closing an unwrapped connection.",
            type = Property.Type.BOOLEAN,
            defaultValue = "false")})
public class DefaultGlobalTransactionManager extends AbstractADEPT2Service implements GlobalTransactionManager {

    protected static final String CONF_CACHE_PREPARED_STATEMENTS = "CachePreparedStatements";
    // The value is final and read only in the constructor, so later changes to the configuration
    // do not reach managers created afterwards.
    protected final boolean cachePreparedStatements;

    protected static final String CONF_UNWRAP_ALLOWED = "UnwrapAllowed";
    protected final boolean unwrapAllowed;

    public DefaultGlobalTransactionManager(Configuration configuration, Registry registry) {
        super(configuration, registry, GlobalTransactionManager.class);

        this.cachePreparedStatements = configuration.getBoolean(CONF_CACHE_PREPARED_STATEMENTS);

        this.unwrapAllowed = configuration.getBoolean(CONF_UNWRAP_ALLOWED);
    }

    @Override
    public TxManager<SessionToken> getTxManager(JDBCDataSource dataSource) {
        try {
            // Every call builds a new manager, so two calls with the same data source yield two
            // separate manager objects configured identically.
            return new SessionTokenTxManager(this, dataSource, this.cachePreparedStatements, this.unwrapAllowed);

        } catch (SQLException sqle) {
            String msg = "There were problems accessing the data source when creating the TxManager.";
            // InternalServiceException is thrown without a throws clause, so it is unchecked;
            // callers of getTxManager never see the SQLException directly, only as the cause.
            throw new InternalServiceException(msg, sqle);

        } catch (InvocationTargetException ite) {
            String msg = "There were problems creating the lock data structures when creating the TxManager.";
            throw new InternalServiceException(msg, ite);
        }
    }

    // Uses the same construction and the same error translation as getTxManager, but the result is
    // keyed by Thread instead of SessionToken.
    public TxManager<Thread> getThreadTxManager(JDBCDataSource dataSource) {
        try {
            return new ThreadTxManager(this, dataSource, this.cachePreparedStatements, this.unwrapAllowed);

        } catch (SQLException sqle) {
            String msg = "There were problems accessing the data source when creating the TxManager.";
            throw new InternalServiceException(msg, sqle);

        } catch (InvocationTargetException ite) {
            String msg = "There were problems creating the lock data structures when creating the TxManager.";
            throw new InternalServiceException(msg, ite);
        }
    }
}
