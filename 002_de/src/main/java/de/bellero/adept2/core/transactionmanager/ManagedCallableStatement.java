package de.bellero.adept2.core.transactionmanager;

import java.sql.CallableStatement;

/**
 * A callable statement of a {@link ManagedExtendedConnection}.
 */
public interface ManagedCallableStatement extends ManagedPreparedStatement, CallableStatement {
}
