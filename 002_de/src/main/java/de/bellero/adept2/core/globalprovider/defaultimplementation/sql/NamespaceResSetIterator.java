/*
 * Lazily yields namespace strings from a managed result set. The base class drives the cursor and
 * its alive time, and getObject maps each row to its namespace column value.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation.sql;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.util.DataSourceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Remote iterator used for iterating over namespaces.
 *
 */
public class NamespaceResSetIterator extends ResultSetRemoteIterator<String> {
    public NamespaceResSetIterator(ManagedResultSet resultSet, long aliveTime) throws DataSourceException {
        super(resultSet, aliveTime);
    }

    @Override
    protected String getObject(ResultSet resultSet) throws SQLException {
        // Reads by column name, so the query must select a column called namespace.
        return resultSet.getString(Constants.COL_NAMESPACE);
    }
}
