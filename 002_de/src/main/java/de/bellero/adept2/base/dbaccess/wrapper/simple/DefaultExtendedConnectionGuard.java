package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.wrapper.CallableStatementGuard;
import de.bellero.adept2.base.dbaccess.wrapper.DatabaseMetaDataGuard;
import de.bellero.adept2.base.dbaccess.wrapper.ExtendedConnectionGuard;
import de.bellero.adept2.base.dbaccess.wrapper.PreparedStatementGuard;
import de.bellero.adept2.base.dbaccess.wrapper.ResultSetGuard;
import de.bellero.adept2.base.dbaccess.wrapper.StatementGuard;
import de.bellero.adept2.util.ArgChecks;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * An {@link ExtendedConnectionGuard} around an {@link ExtendedConnection}; the statements, meta
 * data and result sets it hands out are wrapped by the default guards of this package.
 */
public class DefaultExtendedConnectionGuard extends ExtendedConnectionGuard {

	/** The wrapped connection. */
	private final ExtendedConnection connection;

	/**
	 * @param connection
	 *            The connection to wrap.
	 * @param cacheStatements
	 *            Whether prepared and callable statements are cached for reuse.
	 * @param unwrapAllowed
	 *            Whether the connection and its objects may be unwrapped.
	 * @param logger
	 *            The logger.
	 */
	public DefaultExtendedConnectionGuard(ExtendedConnection connection, boolean cacheStatements, boolean unwrapAllowed,
			Logger logger) {
		super(cacheStatements, unwrapAllowed, logger);
		// The null check has to come after the super call. Every unwrapConnection call relies on
		// this field being non-null.
		ArgChecks.notNull(connection, "connection");
		this.connection = connection;
	}

	@Override
	protected ExtendedConnection unwrapConnection() {
		return this.connection;
	}

	@Override
	protected StatementGuard wrapStatement(Statement stmt) {
		// A null driver object yields a null guard, not a guard around null, and the wrap methods
		// below do the same. Each guard gets this connection guard and the same unwrapAllowed
		// flag. So unwrapping is either allowed or forbidden for everything handed out by one
		// connection.
		return null == stmt ? null : new DefaultStatementGuard(stmt, this, unwrapAllowed);
	}

	@Override
	protected PreparedStatementGuard wrapPreparedStatement(PreparedStatement stmt) {
		return null == stmt ? null : new DefaultPreparedStatementGuard(stmt, this, unwrapAllowed);
	}

	@Override
	protected CallableStatementGuard wrapCallableStatement(CallableStatement stmt) {
		return null == stmt ? null : new DefaultCallableStatementGuard(stmt, this, unwrapAllowed);
	}

	@Override
	protected DatabaseMetaDataGuard wrapDatabaseMetaData(DatabaseMetaData metaData) {
		return null == metaData ? null : new DefaultDatabaseMetaDataGuard(metaData, this, unwrapAllowed);
	}

	@Override
	protected ResultSetGuard wrapResultSet(ResultSet rs) {
		return null == rs ? null : new DefaultResultSetGuard(rs, this, unwrapAllowed);
	}
}
