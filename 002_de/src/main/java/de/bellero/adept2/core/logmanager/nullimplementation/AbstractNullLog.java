/*
 * Gives the query, read and count operations of Log a body that throws
 * UnsupportedOperationException, so a log with no backing store fails loudly when queried instead
 * of returning empty results. Concrete subclasses such as NullExecutionHistory extend it and add
 * only what their own interface needs.
 */
package de.bellero.adept2.core.logmanager.nullimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.Log;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Package-private and abstract, so only classes in this package can build on it; the remaining Log
 * members are left to subclasses.
 */
abstract class AbstractNullLog implements Log
{

    @Override
    public String formatCondition(SessionToken sessiontoken, String conditionFormat, Serializable... args)
            throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    /**
     * Throws before sqlquery or fetchSize is used, so no JDBC connection or ResultSet is ever
     * opened and nothing needs closing.
     */
    @Override
    public ResultSet query(SessionToken sessiontoken, String sqlquery, int fetchSize) throws SQLException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public LogEntry read(SessionToken sessiontoken, long logID, String... columns) throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public LogEntrySet read(SessionToken sessiontoken, String condition, String sorting, int limit, String... columns)
            throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public LogEntrySet read(SessionToken sessiontoken, String condition, String sorting, int offset, int limit,
            String... columns) throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public long count(SessionToken sessiontoken, String condition) throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }
}
