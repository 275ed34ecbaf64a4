/*
 * Holds the SQL statement strings that the atomic SQL storage layer uses to find, insert, update
 * and delete rows in the instance, enquiry, node, LWP, URI, user-attribute, plugin and
 * decision-statement tables. Most statements are built by SQLHelp.SimpleQueryGenerator from the
 * static table and column arrays of SQLConstants while the object is being constructed. The eight
 * decision-statement strings are instead written out by hand in the constructor from table names
 * read through the SQLConstants object passed in. Callers bind parameters in the order the
 * placeholders appear in each string, and two strings still hold a "%s" that must be filled before
 * the statement is prepared.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

public class SQLWriteConstants {

  /**
   * Assigns the eight blank final decision-statement fields; the table names are taken from the
   * given SQLConstants object rather than from the class, so a null argument fails here with a
   * NullPointerException. Java runs all field initializers below before this body, so every
   * generated statement already exists when these assignments happen.
   */
  public SQLWriteConstants(SQLConstants sqlConstants) {
    // Returns the plugin id, extension point id and data key of each row matching the four-part
    // key, so a caller binds four values: template id high, template id low, node id and decision
    // id.
    this.SQL_TPL_DEC_STATEMENT_FIND_PLUGINS = "SELECT PluginID, PluginExtensionPointID, DataKey FROM " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS + " WHERE TemplateIDHigh = ? AND  TemplateIDLow = ? AND NodeID = ? AND DecisionID = ?";
    // Eight parameters in column order; DataValue is the last one, parameter 8.
    this.SQL_TPL_DEC_STATEMENT_INSERT_PLUGINS = "INSERT INTO " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS + " (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID, PluginID, PluginExtensionPointID, DataKey, DataValue) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    // The new DataValue comes first, so it is parameter 1, and the seven key columns follow as
    // parameters 2 to 8; binding them in column order as for the insert would shift every value by
    // one.
    this.SQL_TPL_DEC_STATEMENT_UPDATE_PLUGINS = "UPDATE " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS + " SET DataValue = ? WHERE TemplateIDHigh = ? AND  TemplateIDLow = ? AND NodeID = ? AND DecisionID = ? AND PluginID = ? AND PluginExtensionPointID = ? AND DataKey = ?";
    // Removes exactly one plugin data entry, because all seven key columns must match.
    this.SQL_TPL_DEC_STATEMENT_DEL_PLUGINS = "DELETE FROM " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS + " WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND NodeID = ? AND DecisionID = ? AND PluginID = ? AND PluginExtensionPointID = ? AND DataKey = ?";
    // Selects only UAKey, so callers learn which attribute keys exist for the node and decision
    // but must read values some other way.
    this.SQL_TPL_DEC_STATEMENT_FIND_UA = "SELECT UAKey FROM " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_UA + " WHERE TemplateIDHigh = ? AND  TemplateIDLow = ? AND NodeID = ? AND DecisionID = ?";
    // Six parameters, with UAValue last as parameter 6.
    this.SQL_TPL_DEC_STATEMENT_INSERT_UA = "INSERT INTO " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_UA + " (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID, UAKey, UAValue) VALUES (?, ?, ?, ?, ?, ?)";
    // As with the plugin update, UAValue is parameter 1 and the five key columns are parameters 2
    // to 6.
    this.SQL_TPL_DEC_STATEMENT_UPDATE_UA = "UPDATE " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_UA + " SET UAValue = ? WHERE TemplateIDHigh = ? AND  TemplateIDLow = ? AND NodeID = ? AND DecisionID = ? AND UAKey = ?";
    // Five parameters: the four decision key parts followed by UAKey.
    this.SQL_TPL_DEC_STATEMENT_DEL_UA = "DELETE FROM " + sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT_UA + " WHERE TemplateIDHigh = ? AND TemplateIDLow = ? AND NodeID = ? AND DecisionID = ? AND UAKey = ?";
  }

  /**
   * Generated fields are evaluated once per object, in declaration order. They read only static
   * members of SQLConstants, so their text does not depend on the constructor argument.
   */
  final String SQL_INSTANCE_STATUS_UPDATE = SQLHelp.SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE_STATUS, SQLConstants.COL_INSTANCESTATUS_ALL, SQLConstants.COL_INSTANCESTATUS_PK);
  final String SQL_INSTANCE_STATUS_INSERT = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_INSTANCE_STATUS, SQLConstants.COL_INSTANCESTATUS_ALL);
  final String SQL_INST_ENQUIRY_DELETE = SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_ENQUIRY, SQLConstants.COL_ENQUIRY_PK);
  final String SQL_INST_ENQUIRY_QUAS_DELETE = SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_ENQUIRY_QA, SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_PK);
  final String SQL_INST_ENQUIRY_QUAS_UPDATE = SQLHelp.SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_ENQUIRY_QA, SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_ALL, SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_PK);
  final String SQL_INST_ENQUIRY_QUAS_INSERT = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_ENQUIRY_QA, SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_ALL);
  final String SQL_INST_ENQUIRY_QUAS_FIND = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_ENQUIRY_QA, SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_ID, SQLConstants.COL_ENQUIRYQUALIFIEDAGENTS_PARENT_ID);
  final String SQL_INST_ENQURIRIES_UPDATE = SQLHelp.SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_ENQUIRY, SQLConstants.COL_ENQUIRY_ALL, SQLConstants.COL_ENQUIRY_PK);
  final String SQL_INST_ENQUIRIES_INSERT = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_ENQUIRY, SQLConstants.COL_ENQUIRY_ALL);
  /**
   * Only the first two entries of COL_ENQUIRY_PARENT_ID go into the WHERE clause, so even if that
   * array holds more columns, callers bind just two values, and the query returns the primary-key
   * columns of the matching enquiries.
   */
  final String SQL_INST_ENQUIRIES_FIND = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_ENQUIRY, SQLConstants.COL_ENQUIRY_PK, new String[] {SQLConstants.COL_ENQUIRY_PARENT_ID[0], SQLConstants.COL_ENQUIRY_PARENT_ID[1]});
  final String SQL_INST_FIND = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL, SQLConstants.COL_INSTANCE_PK);
  final String SQL_INST_INSERT = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL);
  final String SQL_INST_UPDATE = SQLHelp.SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_ALL, SQLConstants.COL_INSTANCE_PK);
  /**
   * Builds an update that sets one column, the entry of COL_INSTANCE_ALL at IDX_INSTANCE_ALL_NAME,
   * so the name can change without rewriting the other instance columns; the single SET value is
   * bound before the primary-key values.
   */
  final String SQL_INST_NAME_UPDATE = SQLHelp.SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE, new String[] {SQLConstants.COL_INSTANCE_ALL[SQLConstants.IDX_INSTANCE_ALL_NAME]}, SQLConstants.COL_INSTANCE_PK);
  final String SQL_INST_STATUS_UPDATE = SQLHelp.SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE_STATUS, SQLConstants.COL_INSTANCESTATUS_PK, SQLConstants.COL_INSTANCESTATUS_PK);
  final String SQL_INST_LOCK_UPDATE = SQLHelp.SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE_LOCKS, SQLConstants.COL_INSTANCELOCKS_PK, SQLConstants.COL_INSTANCELOCKS_PK);
  /**
   * Loads every node-data column for all nodes under one parent, keyed by
   * COL_NODEINSTANCEDATA_PARENT_ID.
   */
  final String SQL_INST_NODE_FIND = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_NODE_INSTANCE_DATA, SQLConstants.COL_NODEINSTANCEDATA_ALL, SQLConstants.COL_NODEINSTANCEDATA_PARENT_ID);
  // "%s" is later replaced by the placeholders of the IN list
  final String SQL_INST_NODE_FIND_IN = SQLHelp.SimpleQueryGenerator.generateSelectWithWhereExtension(SQLConstants.TABLE_NODE_INSTANCE_DATA, SQLConstants.COL_NODEINSTANCEDATA_ALL, SQLConstants.COL_NODEINSTANCEDATA_PARENT_ID, SQLConstants.COL_NODEINSTANCEDATA_ALL[SQLConstants.IDX_NODEINSTANCEDATA_ALL_NODE_ID] + " IN (%s)");
  /**
   * Filters on the high and low parts of the parent log id only and orders by the primary key, so
   * the rows come back in a stable order.
   */
  final String SQL_INST_LWP_FIND = SQLHelp.SimpleQueryGenerator.generateOrderedSelect(SQLConstants.TABLE_LWP_INSTANCE, SQLConstants.COL_LWPINSTANCE_ALL, new String[] {SQLConstants.COL_LWPINSTANCE_PARENT_ID[SQLConstants.IDX_LWPINSTANCE_PARENT_INSTANCE_LOG_ID_HIGH], SQLConstants.COL_LWPINSTANCE_PARENT_ID[SQLConstants.IDX_LWPINSTANCE_PARENT_INSTANCE_LOG_ID_LOW]}, SQLConstants.COL_LWPINSTANCE_PK);
  final String SQL_INST_LWP_DELETE = SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_LWP_INSTANCE, SQLConstants.COL_LWPINSTANCE_PK);
  /**
   * Rewrites just the list index and the high and low child instance id, three SET values bound
   * before the primary key; every other LWP column stays as stored.
   */
  final String SQL_INST_LWP_UPDATE = SQLHelp.SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_LWP_INSTANCE, new String[] {SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_LIST_INDEX], SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_CHILD_INST_ID_HIGH], SQLConstants.COL_LWPINSTANCE_ALL[SQLConstants.IDX_LWPINSTANCE_ALL_INSTANCE_CHILD_INST_ID_LOW]}, SQLConstants.COL_LWPINSTANCE_PK);
  final String SQL_INST_LWP_INSERT = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_LWP_INSTANCE, SQLConstants.COL_LWPINSTANCE_ALL);
  /**
   * Filters on the first two parent-id columns and orders by the primary key.
   */
  final String SQL_INST_NODE_RUNTIME_URIS_FIND = SQLHelp.SimpleQueryGenerator.generateOrderedSelect(SQLConstants.TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS, SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL, new String[] {SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PARENT_ID[0], SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PARENT_ID[1]}, SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PK);
  // "%s" is later replaced by the placeholders of the IN list
  final String SQL_INST_NODE_RUNTIME_URIS_FIND_IN_NODES = SQLHelp.SimpleQueryGenerator.generateOrderedSelectWithWhereExtension(SQLConstants.TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS, SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL, new String[] {SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PARENT_ID[0], SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PARENT_ID[1]}, SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2] + " IN (%s)", SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PK);
  final String SQL_INST_NODE_RUNTIME_URIS_DELETE = SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS, SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PK);
  final String SQL_INST_NODE_RUNTIME_URIS_INSERT = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS, SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL);
  /**
   * Returns only the ID columns of the callback URI rows under a parent, which is what a caller
   * needs to compare the stored rows with the current set before inserting or deleting.
   */
  final String SQL_INST_CALLBACK_URIS_FIND = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE_TERMINATION_CALLBACK_URIS, SQLConstants.COL_INSTANCETERMINATIONCALLBACKURIS_ID, SQLConstants.COL_INSTANCETERMINATIONCALLBACKURIS_PARENT_ID);
  final String SQL_INST_CALLBACK_URIS_INSERT = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_INSTANCE_TERMINATION_CALLBACK_URIS, SQLConstants.COL_INSTANCETERMINATIONCALLBACKURIS_ALL);
  final String SQL_INST_CALLBACK_URIS_DELETE = SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_INSTANCE_TERMINATION_CALLBACK_URIS, SQLConstants.COL_INSTANCETERMINATIONCALLBACKURIS_PK);
  /**
   * The instance user-attribute, plugin, EBP reference URI and parent EBP groups below follow one
   * pattern: find by parent id, insert all columns, update all columns by primary key, delete by
   * primary key.
   */
  final String SQL_INST_FIND_UA = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE_UA, SQLConstants.COL_INSTANCEUSERATTRIBUTES_ID, SQLConstants.COL_INSTANCEUSERATTRIBUTES_PARENT_ID);
  final String SQL_INST_INSERT_UA = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_INSTANCE_UA, SQLConstants.COL_INSTANCEUSERATTRIBUTES_ALL);
  final String SQL_INST_UPDATE_UA = SQLHelp.SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE_UA, SQLConstants.COL_INSTANCEUSERATTRIBUTES_ALL, SQLConstants.COL_INSTANCEUSERATTRIBUTES_PK);
  final String SQL_INST_DELETE_UA = SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_INSTANCE_UA, SQLConstants.COL_INSTANCEUSERATTRIBUTES_PK);
  final String SQL_INST_FIND_PLUGINS = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE_PLUGINS, SQLConstants.COL_INSTANCEPLUGINS_ID, SQLConstants.COL_INSTANCEPLUGINS_PARENT_ID);
  final String SQL_INST_INSERT_PLUGINS = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_INSTANCE_PLUGINS, SQLConstants.COL_INSTANCEPLUGINS_ALL);
  final String SQL_INST_UPDATE_PLUGINS = SQLHelp.SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_INSTANCE_PLUGINS, SQLConstants.COL_INSTANCEPLUGINS_ALL, SQLConstants.COL_INSTANCEPLUGINS_PK);
  final String SQL_INST_DEL_PLUGINS = SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_INSTANCE_PLUGINS, SQLConstants.COL_INSTANCEPLUGINS_PK);

  /**
   * Deletes and finds address the EBP execution-manager URI rows by primary key and by parent id,
   * mirroring the runtime-manager URI statements that follow.
   */
  final String SQL_INST_EBP_INST_REF_EXECMAN_URIS_DELETE = SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS, SQLConstants.COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PK);
  final String SQL_INST_EBP_INST_REF_EXECMAN_URIS_INSERT = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS, SQLConstants.COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PK);
  final String SQL_INST_EBP_INST_REF_EXECMAN_URIS_FIND = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS, SQLConstants.COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ID, SQLConstants.COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PARENT_ID);
  final String SQL_INST_EBP_INST_REF_RUNTIME_URIS_DELETE = SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS, SQLConstants.COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_PK);
  final String SQL_INST_EBP_INST_REF_RUNTIME_URIS_INSERT = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS, SQLConstants.COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ALL);
  final String SQL_INST_EBP_INST_REF_RUNTIME_URIS_FIND = SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS, SQLConstants.COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ID, SQLConstants.COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_PARENT_ID);

  /**
   * A parent EBP reference row is changed in place by its primary key, with all columns rewritten.
   */
  final String SQL_INST_PARENT_EBP_UPDATE = SQLHelp.SimpleQueryGenerator.generateUpdate(SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE, SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL, SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK);
  final String SQL_INST_PARENT_EBP_INSERT = SQLHelp.SimpleQueryGenerator.generateInsert(SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE, SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL);
  final String SQL_INST_PARENT_EBP_DELETE = SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE, SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK);

  /**
   * Blank finals assigned in the constructor, so every constructor of this class must assign each
   * of the eight exactly once, or the class will not compile.
   */
  final String SQL_TPL_DEC_STATEMENT_FIND_PLUGINS;
  final String SQL_TPL_DEC_STATEMENT_INSERT_PLUGINS;
  final String SQL_TPL_DEC_STATEMENT_UPDATE_PLUGINS;
  final String SQL_TPL_DEC_STATEMENT_DEL_PLUGINS;

  final String SQL_TPL_DEC_STATEMENT_FIND_UA;
  final String SQL_TPL_DEC_STATEMENT_INSERT_UA;
  final String SQL_TPL_DEC_STATEMENT_UPDATE_UA;
  final String SQL_TPL_DEC_STATEMENT_DEL_UA;
}
