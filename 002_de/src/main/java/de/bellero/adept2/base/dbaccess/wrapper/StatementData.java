package de.bellero.adept2.base.dbaccess.wrapper;

import de.bellero.adept2.util.ArgChecks;

import java.sql.ResultSet;

/**
 * The key under which {@link ExtendedConnectionGuard} caches prepared and callable statements: the
 * SQL together with the result set type and concurrency the statement was prepared for.
 */
public class StatementData {

	/** The SQL of the statement. */
	private final String sql;

	/** The result set type, see {@link ResultSet}. */
	private final int resultSetType;

	/** The result set concurrency, see {@link ResultSet}. */
	private final int resultSetConcurrency;

	/**
	 * Creates the key of a statement prepared with the default result set type
	 * ({@link ResultSet#TYPE_FORWARD_ONLY}) and concurrency ({@link ResultSet#CONCUR_READ_ONLY}).
	 * 
	 * @param sql
	 *            The SQL of the statement.
	 */
	public StatementData(String sql) {
		// Matches the JDBC defaults of prepareStatement(String), so a key built from the SQL alone
		// equals one built with these two values given explicitly.
		this(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * @param sql
	 *            The SQL of the statement.
	 * @param resultSetType
	 *            The result set type.
	 * @param resultSetConcurrency
	 *            The result set concurrency.
	 */
	public StatementData(String sql, int resultSetType, int resultSetConcurrency) {
		// The SQL must not be null, because hashCode and equals dereference it without further
		// checks.
		ArgChecks.notNull(sql, "sql");
		this.sql = sql;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
	}

	public String getSql() {
		return this.sql;
	}

	public int getResultSetType() {
		return this.resultSetType;
	}

	public int getResultSetConcurrency() {
		return this.resultSetConcurrency;
	}

	@Override
	public int hashCode() {
		// Combines exactly the three fields that equals compares, so the same SQL prepared with a
		// different type or concurrency gets its own cache entry.
		int result = this.sql.hashCode();
		result = 31 * result + this.resultSetType;
		result = 31 * result + this.resultSetConcurrency;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StatementData)) {
			return false;
		}
		StatementData other = (StatementData) obj;
		return this.resultSetType == other.resultSetType && this.resultSetConcurrency == other.resultSetConcurrency
				&& this.sql.equals(other.sql);
	}

	@Override
	public String toString() {
		return String.format("StatementData[%s, type=%d, concurrency=%d]", this.sql, this.resultSetType, this.resultSetConcurrency);
	}
}
