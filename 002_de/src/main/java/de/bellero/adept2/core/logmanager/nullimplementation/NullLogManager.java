/*
 * Plugs in as the LogManager service without any log storage: its execution history is the null
 * variant, and condition formatting and raw queries throw UnsupportedOperationException.
 */
package de.bellero.adept2.core.logmanager.nullimplementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.Log;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.configuration2.Configuration;

public class NullLogManager extends AbstractADEPT2Service implements LogManager
{

    public NullLogManager(Configuration configuration, Registry registry)
    {
        // Passes two empty string arrays and LogManager.class to the base service along with the
        // configuration and registry; no settings are read in this constructor.
        super(configuration, registry, new String[] {}, new String[] {}, LogManager.class);
    }

    @Override
    public ExecutionHistory getExecutionHistory()
    {
        // Creates a new NullExecutionHistory on each call instead of caching one; it holds no
        // state, so repeated calls behave alike.
        return new NullExecutionHistory();
    }

    @Override
    public String formatCondition(SessionToken st, Log log, String str, Serializable... objs) throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public ResultSet query(SessionToken sessiontoken, String sqlquery, int fetchSize) throws SQLException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

}
