package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.wrapper.ExtendedConnectionGuard;
import de.bellero.adept2.base.dbaccess.wrapper.PreparedStatementGuard;

import java.sql.PreparedStatement;

/**
 * A {@link PreparedStatementGuard} holding the driver statement it wraps.
 */
public class DefaultPreparedStatementGuard extends PreparedStatementGuard {

	/** The wrapped statement. */
	private final PreparedStatement stmt;

	/**
	 * @param stmt
	 *            The statement to wrap.
	 * @param conn
	 *            The guard of the connection the statement belongs to.
	 * @param unwrapAllowed
	 *            Whether the statement may be unwrapped.
	 */
	public DefaultPreparedStatementGuard(PreparedStatement stmt, ExtendedConnectionGuard conn, boolean unwrapAllowed) {
		super(conn, unwrapAllowed);
		this.stmt = stmt;
	}

	/**
	 * Returns the statement given to the constructor unchanged. The constructor does not check it
	 * for null, but DefaultExtendedConnectionGuard only creates this guard for a non-null
	 * statement.
	 */
	@Override
	protected PreparedStatement unwrapStatement() {
		return this.stmt;
	}
}
