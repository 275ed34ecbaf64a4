package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.util.ArgChecks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class AzureSQLAccessProvider extends SQLServerAccessProvider {

    /**
     * The procedure name is formatted straight into the literal, so the query matches that exact
     * Routine_Name; any returned row counts as existing.
     */
    public static final String PROCEDURE_EXISTS = "SELECT Routine_Name FROM information_schema.Routines WHERE Routine_Name = '%s'";
    public static final String CHANGE_PK_NAME   = "changePK";

    /**
     * NEXT_ID_2 reads the counter under an exclusive lock held to transaction end; NEXT_ID_1 then
     * adds the table's own inc column to it.
     */
    private static final String NEXT_ID_1 = "UPDATE %s SET id = id + inc";
    private static final String NEXT_ID_2 = "SELECT id FROM %s WITH (TABLOCKX, HOLDLOCK)";

    @Override
    public DatabaseName getDatabaseName() {
        return DatabaseName.AZURE;
    }

    @Override
    public void upgradeTo5(ExtendedConnection connection) throws SQLException {
        // The inherited upgrade runs first, then the procedure is removed.
        super.upgradeTo5(connection);
        dropPkRenameProcedure(connection);
    }

    protected boolean procedureExists(ExtendedConnection eCon, String procedureName) throws SQLException {
        boolean exists = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = String.format(PROCEDURE_EXISTS, procedureName);
            stmt = eCon.prepareStatement(sql);
            rs = stmt.executeQuery();
            // True as soon as one row comes back; the row's content is not read.
            exists = rs.next();
        } finally {
            JDBCTools.closeQuietly(stmt, rs);
        }
        return exists;
    }

    @Override
    public String toUpperCase(String s) {
        String ret = s;
        if (null != s) {
            // Positions are collected before uppercasing and restored at the same indexes
            // afterwards, so this assumes super.toUpperCase leaves every character at its index.
            Set<Integer> pos = new HashSet<Integer>();
            for (int i=0; s.length()>i; i++) {
                if ('\u0229' == s.charAt(i)) {
                    pos.add(i);
                }
            }
            StringBuilder sb = new StringBuilder(super.toUpperCase(s));
            // keep the original lower case character at the remembered positions
            for (Integer i : pos) {
                sb.replace(i, i+1, "\u0229");
            }
            ret = sb.toString();
        }
        return ret;
    }

    protected void dropPkRenameProcedure(ExtendedConnection eCon) throws SQLException {
        // The DROP runs only when the lookup finds the routine, so it is skipped when the
        // procedure is absent.
        if (procedureExists(eCon, CHANGE_PK_NAME)) {
            PreparedStatement stmt = null;
            try {
                stmt = eCon.prepareStatement("DROP PROCEDURE [dbo].[changePK];");
                stmt.execute();
                stmt = JDBCTools.close(stmt);
            } finally {
                JDBCTools.closeQuietly(stmt);
            }
        }
    }

    /**
     * Requests a new id from the specified table.
     * 
     * @param connection
     *            the connection which should be used to answer the request
     * @param tableName
     *            the name of the table which returns the new id
     * @return a new and unique id
     * @throws java.sql.SQLException
     */
    @Override
    protected long nextIDOld(ExtendedConnection connection, String tableName) throws SQLException {
        // Param check
        ArgChecks.notNull(connection, "connection");
        ArgChecks.notNull(tableName, "tableName");

        // Preparations
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Auto commit is turned off so the lock taken by the locking select stays held until
            // the update has run; for example, id 100 and inc 10 returns 100 and leaves 110 in the
            // table.
            Boolean previousAutoCommit = JDBCTools.turnOffAutoCommit(connection);
            // read old value
            String query = String.format(NEXT_ID_2, tableName);
            stmt = connection.prepareStatement(query);
            rs = stmt.executeQuery();
            // The counter table must already hold a row; the result of next() is not checked
            // before reading column 1.
            rs.next();
            long id = rs.getLong(1);
            rs = JDBCTools.close(rs);
            stmt = JDBCTools.close(stmt);
            // update value
            query = String.format(NEXT_ID_1, tableName);
            stmt = connection.prepareStatement(query);
            stmt.executeUpdate();
            stmt = JDBCTools.close(stmt);
            connection = JDBCTools.restoreAutoCommit(connection, previousAutoCommit);
            return id;
        } finally {
            JDBCTools.closeQuietly(stmt, rs);
            JDBCTools.rollbackQuietly(connection);
        }
    }
}
