package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.wrapper.CallableStatementGuard;
import de.bellero.adept2.base.dbaccess.wrapper.ExtendedConnectionGuard;

import java.sql.CallableStatement;

/**
 * A {@link CallableStatementGuard} holding the driver statement it wraps.
 */
public class DefaultCallableStatementGuard extends CallableStatementGuard {

	/** The wrapped statement. */
	private final CallableStatement stmt;

	/**
	 * @param stmt
	 *            The statement to wrap.
	 * @param conn
	 *            The guard of the connection the statement belongs to.
	 * @param unwrapAllowed
	 *            Whether the statement may be unwrapped.
	 */
	public DefaultCallableStatementGuard(CallableStatement stmt, ExtendedConnectionGuard conn, boolean unwrapAllowed) {
		super(conn, unwrapAllowed);
		this.stmt = stmt;
	}

	/**
	 * Returns the statement given to the constructor unchanged. The constructor does not check it
	 * for null, but DefaultExtendedConnectionGuard only creates this guard for a non-null
	 * statement.
	 */
	@Override
	protected CallableStatement unwrapStatement() {
		return this.stmt;
	}
}
