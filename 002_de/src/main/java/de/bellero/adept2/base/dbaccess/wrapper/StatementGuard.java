/*
 * Wraps a driver Statement so that each JDBC call reaches the delegate through getStatement, and
 * any SQLException it raises is replaced by whatever the connection guard's generaliseSQLException
 * returns, which is then thrown. Subclasses supply the delegate through unwrapStatement. The three
 * methods that yield result sets (executeQuery, getResultSet and getGeneratedKeys) pass the
 * driver's result set through the guard's wrapResultSet first. Closing is split in two: close only
 * hands the guard back to its connection guard, while closeGuard is the step that closes the
 * delegate. The unwrapAllowed flag, fixed at construction, decides whether unwrap and isWrapperFor
 * expose the delegate at all.
 */
package de.bellero.adept2.base.dbaccess.wrapper;

import de.bellero.adept2.base.dbaccess.JDBCTools;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Delegates all calls to the wrapped statement and generalises the thrown SQL exceptions via the
 * connection guard. Result sets are handed out wrapped by the connection guard, and
 * {@link #getConnection()} returns the connection guard instead of the driver connection.
 * <p/>
 * Closing is routed through {@link ExtendedConnectionGuard#closeStatement(StatementGuard)}, which
 * may keep the statement for reuse; {@link #closeGuard()} really closes it.
 */
public abstract class StatementGuard implements Statement {

	/**
	 * The guard of the connection this statement belongs to; it generalises the exceptions and wraps
	 * the result sets.
	 */
	private final ExtendedConnectionGuard conn;

	/**
	 * When false, unwrap returns null and isWrapperFor returns false for every interface, so
	 * callers cannot reach the driver statement through these two methods.
	 */
	protected final boolean unwrapAllowed;

	/**
	 * Both fields are assigned only here and never change, so a guard stays bound to one
	 * connection guard for its whole lifetime.
	 */
	protected StatementGuard(ExtendedConnectionGuard conn, boolean unwrapAllowed) {
		this.conn = conn;
		this.unwrapAllowed = unwrapAllowed;
	}

	/**
	 * Every method here reaches the connection guard through this getter rather than the field,
	 * and subclasses use it to reach the same guard.
	 */
	protected ExtendedConnectionGuard getExtendedConnectionGuard() {
		return this.conn;
	}

	/**
	 * Every delegating method reaches the wrapped statement through this method. A subclass can
	 * override it to add checks before each call, while closeGuard bypasses it.
	 */
	protected Statement getStatement() {
		// Without an override no extra check is added, so getStatement and unwrapStatement return
		// the same object.
		return unwrapStatement();
	}

	/**
	 * Supplies the wrapped driver statement. Subclasses decide where it comes from, and closeGuard
	 * tolerates null here.
	 */
	protected abstract Statement unwrapStatement();

	/**
	 * Hands the statement back to the connection guard, which caches or closes it.
	 */
	@Override
	public void close() throws SQLException {
		// Because close only hands this guard over, the effect of calling close twice, or after
		// closeGuard, depends entirely on how closeStatement treats a guard it has already seen.
		getExtendedConnectionGuard().closeStatement(this);
	}

	/**
	 * Closes the wrapped statement. It reads the delegate through unwrapStatement rather than
	 * getStatement, so any extra checks a subclass adds in getStatement do not stop the close.
	 */
	protected void closeGuard() throws SQLException {
		// The delegate is read once into a local, so the null check and the close act on the same
		// object even if a second call to unwrapStatement could return something else.
		Statement unwrappedStatement = unwrapStatement();
		// A null delegate makes closeGuard return without doing anything.
		if (unwrappedStatement != null) {
			// Unlike the delegating methods, this call sits in no try block, so a SQLException
			// raised here reaches the caller unchanged rather than through generaliseSQLException.
			JDBCTools.close(unwrappedStatement);
		}
	}

	/**
	 * Returns the connection guard rather than the driver connection, so statements never leak the
	 * unguarded connection.
	 */
	@Override
	public ExtendedConnectionGuard getConnection() throws SQLException {
		// The covariant return type lets code holding a StatementGuard get the
		// ExtendedConnectionGuard without a cast.
		return getExtendedConnectionGuard();
	}

	/**
	 * Both the driver call and wrapResultSet sit inside the try, so a SQLException from either is
	 * replaced by the generalised one.
	 */
	@Override
	public ResultSetGuard executeQuery(String sql) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getStatement().executeQuery(sql));
		} catch (SQLException ex) {
			// The value returned by generaliseSQLException is thrown instead of ex, so callers see
			// the guard's exception; every delegating method below repeats this pattern.
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The update count passes through unchanged; counts that do not fit in an int come from the
	 * executeLargeUpdate variants further down.
	 */
	@Override
	public int executeUpdate(String sql) throws SQLException {
		try {
			return getStatement().executeUpdate(sql);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		try {
			return getStatement().getMaxFieldSize();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		try {
			getStatement().setMaxFieldSize(max);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxRows() throws SQLException {
		try {
			return getStatement().getMaxRows();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		try {
			getStatement().setMaxRows(max);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			getStatement().setEscapeProcessing(enable);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		try {
			return getStatement().getQueryTimeout();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The timeout is in seconds and passed through as given; under JDBC, zero means no limit.
	 */
	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			getStatement().setQueryTimeout(seconds);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Cancel also goes through getStatement, so any check a subclass adds there applies to it as
	 * well.
	 */
	@Override
	public void cancel() throws SQLException {
		try {
			getStatement().cancel();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The warning chain comes back exactly as the driver builds it; only thrown exceptions pass
	 * through generaliseSQLException.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		try {
			return getStatement().getWarnings();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void clearWarnings() throws SQLException {
		try {
			getStatement().clearWarnings();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		try {
			getStatement().setCursorName(name);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * A true result means the first result is a result set, which the caller then fetches through
	 * getResultSet so that it arrives wrapped.
	 */
	@Override
	public boolean execute(String sql) throws SQLException {
		try {
			return getStatement().execute(sql);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Under JDBC the driver returns null here when the current result is an update count or there
	 * are no more results; what wrapResultSet makes of that is decided by the connection guard.
	 */
	@Override
	public ResultSetGuard getResultSet() throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getStatement().getResultSet());
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Under JDBC this is -1 when the current result is a result set or there are no more results,
	 * and it is passed through unchanged.
	 */
	@Override
	public int getUpdateCount() throws SQLException {
		try {
			return getStatement().getUpdateCount();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * This moves the driver statement to its next result, and by JDBC default closes the current
	 * driver result set, which a ResultSetGuard handed out earlier may wrap.
	 */
	@Override
	public boolean getMoreResults() throws SQLException {
		try {
			return getStatement().getMoreResults();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		try {
			getStatement().setFetchDirection(direction);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getFetchDirection() throws SQLException {
		try {
			return getStatement().getFetchDirection();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		try {
			getStatement().setFetchSize(rows);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getFetchSize() throws SQLException {
		try {
			return getStatement().getFetchSize();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		try {
			return getStatement().getResultSetConcurrency();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getResultSetType() throws SQLException {
		try {
			return getStatement().getResultSetType();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		try {
			getStatement().addBatch(sql);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void clearBatch() throws SQLException {
		try {
			getStatement().clearBatch();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * BatchUpdateException extends SQLException, so it is caught here too, and the caller receives
	 * whatever generaliseSQLException returns for it.
	 */
	@Override
	public int[] executeBatch() throws SQLException {
		try {
			return getStatement().executeBatch();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The current flag is one of Statement.CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or
	 * CLOSE_ALL_RESULTS and reaches the driver unchanged.
	 */
	@Override
	public boolean getMoreResults(int current) throws SQLException {
		try {
			return getStatement().getMoreResults(current);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Wrapped like executeQuery; the driver only has keys to return after one of the execute or
	 * executeUpdate overloads below that ask for them.
	 */
	@Override
	public ResultSetGuard getGeneratedKeys() throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getStatement().getGeneratedKeys());
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			return getStatement().executeUpdate(sql, autoGeneratedKeys);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		try {
			return getStatement().executeUpdate(sql, columnIndexes);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		try {
			return getStatement().executeUpdate(sql, columnNames);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			return getStatement().execute(sql, autoGeneratedKeys);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		try {
			return getStatement().execute(sql, columnIndexes);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		try {
			return getStatement().execute(sql, columnNames);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		try {
			return getStatement().getResultSetHoldability();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * This reports the driver statement's own state, so since close may keep the statement for
	 * reuse, isClosed can still be false after close has returned.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		try {
			return getStatement().isClosed();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The poolable hint goes only to the driver; nothing in this class links it to the connection
	 * guard's caching in closeStatement.
	 */
	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		try {
			getStatement().setPoolable(poolable);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean isPoolable() throws SQLException {
		try {
			return getStatement().isPoolable();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * With this set, the driver closes its statement itself once its results are closed, and that
	 * close does not pass through closeStatement.
	 */
	@Override
	public void closeOnCompletion() throws SQLException {
		try {
			getStatement().closeOnCompletion();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		try {
			return getStatement().isCloseOnCompletion();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * This is the long counterpart of getUpdateCount, so counts above Integer.MAX_VALUE are
	 * reported exactly.
	 */
	@Override
	public long getLargeUpdateCount() throws SQLException {
		try {
			return getStatement().getLargeUpdateCount();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setLargeMaxRows(long max) throws SQLException {
		try {
			getStatement().setLargeMaxRows(max);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public long getLargeMaxRows() throws SQLException {
		try {
			return getStatement().getLargeMaxRows();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public long[] executeLargeBatch() throws SQLException {
		try {
			return getStatement().executeLargeBatch();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public long executeLargeUpdate(String sql) throws SQLException {
		try {
			return getStatement().executeLargeUpdate(sql);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			return getStatement().executeLargeUpdate(sql, autoGeneratedKeys);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
		try {
			return getStatement().executeLargeUpdate(sql, columnIndexes);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
		try {
			return getStatement().executeLargeUpdate(sql, columnNames);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Quoting is done by the driver statement, so its rules apply to this method and the three
	 * enquote and identifier methods after it.
	 */
	@Override
	public String enquoteLiteral(String val) throws SQLException {
		try {
			return getStatement().enquoteLiteral(val);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public String enquoteIdentifier(String identifier, boolean alwaysQuote) throws SQLException {
		try {
			return getStatement().enquoteIdentifier(identifier, alwaysQuote);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean isSimpleIdentifier(String identifier) throws SQLException {
		try {
			return getStatement().isSimpleIdentifier(identifier);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public String enquoteNCharLiteral(String val) throws SQLException {
		try {
			return getStatement().enquoteNCharLiteral(val);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Returns the delegate (or what it unwraps to) only if unwrapping is allowed; otherwise null.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			T ret = null;
			// When unwrapping is not allowed, ret stays null and the driver is not called at all.
			if (unwrapAllowed) {
				Statement stmt = getStatement();
				// The delegate's own class is tested first, so a matching driver statement is
				// returned directly. For example, unwrap(Statement.class) with unwrapAllowed true
				// yields the driver statement itself, because its class is assignable to
				// Statement.
				if (iface.isAssignableFrom(stmt.getClass())) {
					ret = iface.cast(stmt);
				} else {
					// Otherwise the driver's own unwrap is asked. A SQLException it throws for an
					// interface it does not support is generalised like any other.
					ret = stmt.unwrap(iface);
				}
			}
			// Only the delegate or what it unwraps to is ever returned; this guard itself is not,
			// even when iface matches StatementGuard.
			return ret;
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Mirrors unwrap: it is false whenever unwrapping is not allowed.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		try {
			boolean ret = false;
			if (unwrapAllowed) {
				Statement stmt = getStatement();
				// This is the same two-step test as unwrap, in the same order, and the second
				// check runs only when the delegate's own class does not match.
				ret = iface.isAssignableFrom(stmt.getClass()) || stmt.isWrapperFor(iface);
			}
			return ret;
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
}
