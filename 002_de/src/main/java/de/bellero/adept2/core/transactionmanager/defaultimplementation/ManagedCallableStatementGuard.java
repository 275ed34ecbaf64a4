/*
 * Wraps a callable statement so that fetching the underlying statement through getStatement first
 * checks the level returned by the managed connection. Result sets and the connection come back
 * typed as their managed guard classes. Closing is handed to the connection guard instead of
 * closing the statement directly.
 */
package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultCallableStatementGuard;
import de.bellero.adept2.core.transactionmanager.ManagedCallableStatement;
import de.bellero.adept2.core.transactionmanager.TransactionFinishedException;

import java.sql.CallableStatement;
import java.sql.SQLException;

class ManagedCallableStatementGuard extends DefaultCallableStatementGuard implements ManagedCallableStatement {

    ManagedCallableStatementGuard(CallableStatement stmt, ManagedExtendedConnectionGuard conn, boolean unwrapAllowed) {
        super(stmt, conn, unwrapAllowed);
    }

    @Override
    protected ManagedExtendedConnectionGuard getExtendedConnectionGuard() {
        return (ManagedExtendedConnectionGuard) super.getExtendedConnectionGuard();
    }

    @Override
    protected CallableStatement getStatement() {

        // Only the level returned by peekLevel is inspected; the class records no level of its own
        // for the statement.
        LevelData curr = getExtendedConnectionGuard().peekLevel();

        // The reservation test runs before the finished test, so a finished reservation reports
        // the reservation message. Because %,d groups digits, level 1234 appears as "level 1,234"
        // in the default locale.
        if (curr.isReservation()) {
            String msg = "There is no transaction to use on level %,d but only a connection reservation.";
            msg = String.format(msg, curr.getLevel());
            throw new TransactionFinishedException(msg);
        }

        if (curr.hasFinished()) {
            String msg = "The transaction has already been finished on level %,d. It cannot be used any more.";
            msg = String.format(msg, curr.getLevel());
            throw new TransactionFinishedException(msg);
        }

        return super.getStatement();
    }

    @Override
    protected CallableStatement unwrapStatement() {
        /**
         * Note that this could be used to gain a grip on the underlying connection without
         * the transactional constraints otherwise enforced.
         */
        return super.unwrapStatement();
    }

    @Override
    public void close() throws SQLException {
        // This does not call super.close(). The connection guard receives this guard and decides
        // how the statement is released.
        getExtendedConnectionGuard().closeStatement(this);
    }

    @Override
    public ManagedResultSetGuard executeQuery(String sql) throws SQLException {
        // The cast assumes the base guard produces a ManagedResultSetGuard; any other ResultSet
        // type fails here with ClassCastException. The same holds for the casts below.
        return (ManagedResultSetGuard) super.executeQuery(sql);
    }

    @Override
    public ManagedResultSetGuard getResultSet() throws SQLException {
        return (ManagedResultSetGuard) super.getResultSet();
    }

    @Override
    public ManagedExtendedConnectionGuard getConnection() throws SQLException {
        return (ManagedExtendedConnectionGuard) super.getConnection();
    }

    @Override
    public ManagedResultSetGuard getGeneratedKeys() throws SQLException {
        return (ManagedResultSetGuard) super.getGeneratedKeys();
    }

    @Override
    public ManagedResultSetGuard executeQuery() throws SQLException {
        return (ManagedResultSetGuard) super.executeQuery();
    }
}
