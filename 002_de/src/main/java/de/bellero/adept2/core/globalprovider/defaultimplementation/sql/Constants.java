/*
 * Holds the table, column and sequence names and the prebuilt SQL for two configuration tables.
 * One table is keyed by namespace plus optional EC, operation and activity names; the other is
 * keyed by namespace plus optional agent and organisational position. All SQL strings are
 * assembled once with String.format when the class initialises. Callers bind the ? placeholders in
 * the order the columns appear in the WHERE clause. The GET queries read only configuration
 * columns, while the SET queries select the whole row including the ID column.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation.sql;

/**
 * Static constants used by the global provider service.
 *
 */
final class Constants {
    static final String TABLE_ACT_CONF = "GC_Configurations";
    static final String TABLE_USER_CONF = "GC_UserConfs";
    static final String COL_ID = "ID_";
    static final String COL_NAMESPACE = "namespace";
    static final String COL_CONF = "configuration";
    /**
     * Names of the sequences for the two tables' ID columns.
     */
    static final String ACT_ID_SEQ = "GC_ConfID";
    static final String USER_ID_SEQ = "GC_UserConfID";

    /**
     * Row counts handed to result sets as fetch sizes for namespace and configuration queries.
     */
    static final int RS_FETCH_SIZE_NAMESPACES = 50;
    static final int RS_FETCH_SIZE_CONFIGURATIONS = 50;

    static final class ActColumns {
        static final String ID = "ID_";
        static final String NAMESPACE = "namespace";
        static final String EC_NAME = "ecName";
        static final String OP_NAME = "operationName";
        static final String ACTIVITY_NAME = "activityName";
        static final String CONFIGURATION = "configuration";
        static final String TEST_CONFIGURATION = "testConfiguration";

        private ActColumns() {}
    }

    static final class UserColumns {
        static final String ID = "ID_";
        static final String NAMESPACE = "namespace";
        static final String AGENT_ID = "agentId";
        static final String ORG_POS_ID = "orgPosId";
        static final String CONFIGURATION = "configuration";

        private UserColumns() {}
    }

    static final class ActQueries {
        /**
         * Expands to "SELECT DISTINCT namespace FROM GC_Configurations ORDER BY namespace".
         */
        static final String getNamespaces = String.format("SELECT DISTINCT %1$s FROM %2$s ORDER BY %1$s", ActColumns.NAMESPACE, TABLE_ACT_CONF);

        /**
         * Each more specific variant binds one more key column and requires the remaining ones to
         * be NULL. getConfiguration binds only the namespace, while _act binds namespace, ecName,
         * operationName and activityName. Because of this, a query at one level never matches a
         * row stored at another level.
         */
        static final String getConfiguration = GET_CONF("IS NULL", "IS NULL", "IS NULL");
        static final String getConfiguration_ecd = GET_CONF("= ?", "IS NULL", "IS NULL");
        static final String getConfiguration_op = GET_CONF("= ?", "= ?", "IS NULL");
        static final String getConfiguration_act = GET_CONF("= ?", "= ?", "= ?");

        /**
         * For GET_CONF("= ?", "IS NULL", "IS NULL") the result is "SELECT configuration,
         * testConfiguration FROM GC_Configurations WHERE namespace = ? AND ecName = ? AND
         * operationName IS NULL AND activityName IS NULL".
         */
        private static String GET_CONF(String ecName, String opName, String actName) {
            return String.format("SELECT %s, %s FROM %s WHERE %s = ? AND %s %s AND %s %s AND %s %s", ActColumns.CONFIGURATION, ActColumns.TEST_CONFIGURATION,
                TABLE_ACT_CONF, ActColumns.NAMESPACE, ActColumns.EC_NAME, ecName, ActColumns.OP_NAME, opName, ActColumns.ACTIVITY_NAME, actName);
        }

        static final String setConfiguration = SET_CONF("IS NULL", "IS NULL", "IS NULL");
        static final String setConfiguration_ecd = SET_CONF("= ?", "IS NULL", "IS NULL");
        static final String setConfiguration_op = SET_CONF("= ?", "= ?", "IS NULL");
        static final String setConfiguration_act = SET_CONF("= ?", "= ?", "= ?");

        private static String SET_CONF(String ecName, String opName, String actName) {
            // The indexed format arguments let the first four column names appear both in the
            // select list and in the WHERE clause. Arguments 9 to 11 supply the condition for each
            // optional key column.
            return String.format("SELECT %1$s, %2$s, %3$s, %4$s, %5$s, %6$s, %7$s FROM %8$s WHERE %1$s = ? AND %2$s %9$s AND %3$s %10$s AND %4$s %11$s", ActColumns.NAMESPACE,
                ActColumns.EC_NAME, ActColumns.OP_NAME, ActColumns.ACTIVITY_NAME, ActColumns.CONFIGURATION, ActColumns.TEST_CONFIGURATION, COL_ID, TABLE_ACT_CONF, ecName, opName,
                actName);
        }

        /**
         * Removes rows in which both the configuration and the test configuration are NULL.
         */
        static final String CLEAN = String.format("DELETE FROM %s WHERE %s IS NULL AND %s IS NULL", TABLE_ACT_CONF, ActColumns.CONFIGURATION, ActColumns.TEST_CONFIGURATION);

        private ActQueries() {}
    }

    static final class UserQueries {
        // @formatter:off
        static final String GET_GLOBAL_NAMESPACES = String.format("SELECT DISTINCT %1$s FROM %2$s WHERE %3$s IS NULL AND %4$s IS NULL ORDER BY %1$s", 
            COL_NAMESPACE, TABLE_USER_CONF, UserColumns.AGENT_ID, UserColumns.ORG_POS_ID);
        /**
         * Global rows are those whose agentId and orgPosId are both NULL. User variants bind
         * agentId and then orgPosId, after the namespace when one is present.
         */
        static final String GET_USER_NAMESPACES = String.format("SELECT DISTINCT %1$s FROM %2$s WHERE %3$s = ? AND %4$s = ? ORDER BY %1$s", 
            COL_NAMESPACE, TABLE_USER_CONF, UserColumns.AGENT_ID, UserColumns.ORG_POS_ID);
        static final String GET_GLOBAL_CONF = String.format("SELECT %1$s FROM %2$s WHERE %3$s = ? AND %4$s IS NULL AND %5$s IS NULL", 
            COL_CONF, TABLE_USER_CONF, COL_NAMESPACE, UserColumns.AGENT_ID, UserColumns.ORG_POS_ID);
        static final String GET_USER_CONF = String.format("SELECT %1$s FROM %2$s WHERE %3$s = ? AND %4$s = ? AND %5$s = ?", 
            COL_CONF, TABLE_USER_CONF, COL_NAMESPACE, UserColumns.AGENT_ID, UserColumns.ORG_POS_ID);
        /**
         * As in the activity table, the SET queries select every column including ID_, and use the
         * same key conditions as the matching GET query.
         */
        static final String SET_GLOBAL_CONF = String.format("SELECT %1$s, %2$s, %3$s, %4$s, %5$s FROM %6$s WHERE %1$s = ? AND %2$s IS NULL AND %3$s IS NULL", 
            COL_NAMESPACE, UserColumns.AGENT_ID, UserColumns.ORG_POS_ID, COL_CONF, COL_ID, TABLE_USER_CONF);
        static final String SET_USER_CONF = String.format("SELECT %1$s, %2$s, %3$s, %4$s, %5$s FROM %6$s WHERE %1$s = ? AND %2$s = ? AND %3$s = ?", 
            COL_NAMESPACE, UserColumns.AGENT_ID, UserColumns.ORG_POS_ID, COL_CONF, COL_ID, TABLE_USER_CONF);
        /**
         * Deletes only the row at exactly that level; a global delete never touches user rows for
         * the same namespace.
         */
        static final String DEL_GLOBAL_CONF = String.format("DELETE FROM %1$s WHERE %2$s = ? AND %3$s IS NULL AND %4$s IS NULL", 
            TABLE_USER_CONF, COL_NAMESPACE, UserColumns.AGENT_ID, UserColumns.ORG_POS_ID);
        static final String DEL_USER_CONF = String.format("DELETE FROM %1$s WHERE %2$s = ? AND %3$s = ? AND %4$s = ?", 
            TABLE_USER_CONF, COL_NAMESPACE, UserColumns.AGENT_ID, UserColumns.ORG_POS_ID);
        // @formatter:on

        private UserQueries() {}
    }

    private Constants() {}
}
