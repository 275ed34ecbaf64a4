package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.wrapper.ExtendedConnectionGuard;
import de.bellero.adept2.base.dbaccess.wrapper.ResultSetGuard;

import java.sql.ResultSet;

/**
 * A {@link ResultSetGuard} holding the driver result set it wraps.
 */
public class DefaultResultSetGuard extends ResultSetGuard {

	/** The wrapped result set. */
	private final ResultSet rs;

	/**
	 * @param rs
	 *            The result set to wrap.
	 * @param conn
	 *            The guard of the connection the result set belongs to.
	 * @param unwrapAllowed
	 *            Whether the result set may be unwrapped.
	 */
	public DefaultResultSetGuard(ResultSet rs, ExtendedConnectionGuard conn, boolean unwrapAllowed) {
		super(conn, unwrapAllowed);
		this.rs = rs;
	}

	/**
	 * Returns the result set given to the constructor unchanged. DefaultExtendedConnectionGuard
	 * only creates this guard for a non-null result set.
	 */
	@Override
	protected ResultSet unwrapResultSet() {
		return this.rs;
	}
}
