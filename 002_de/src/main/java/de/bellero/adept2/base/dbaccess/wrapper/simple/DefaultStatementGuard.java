package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.wrapper.ExtendedConnectionGuard;
import de.bellero.adept2.base.dbaccess.wrapper.StatementGuard;

import java.sql.Statement;

/**
 * A {@link StatementGuard} holding the driver statement it wraps.
 */
public class DefaultStatementGuard extends StatementGuard {

	/** The wrapped statement. */
	private final Statement stmt;

	/**
	 * @param stmt
	 *            The statement to wrap.
	 * @param conn
	 *            The guard of the connection the statement belongs to.
	 * @param unwrapAllowed
	 *            Whether the statement may be unwrapped.
	 */
	public DefaultStatementGuard(Statement stmt, ExtendedConnectionGuard conn, boolean unwrapAllowed) {
		super(conn, unwrapAllowed);
		this.stmt = stmt;
	}

	/**
	 * Returns the statement given to the constructor unchanged. DefaultExtendedConnectionGuard
	 * only creates this guard for a non-null statement.
	 */
	@Override
	protected Statement unwrapStatement() {
		return this.stmt;
	}
}
