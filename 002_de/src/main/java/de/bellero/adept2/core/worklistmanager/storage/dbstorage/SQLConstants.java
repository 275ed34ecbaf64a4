/*
 * Collects the table, column and sequence names of the worklist manager's database storage and
 * builds from them the SQL that stores, reads and deletes worklists, worklist items, their
 * activities, per-worklist item settings, delegation and enquiry histories, groups and
 * substitutions. Every entity ID is kept as a high and a low BIGINT column, so nearly every
 * statement binds two parameters per ID, high half first, in the column order written into its
 * text. Most statements are finished strings. QUERY_GET_GROUP_BY_NAME and getUuidByEbp leave one
 * condition to be supplied as SQL text, the latter from an ExtendedConnection. Fetch-size
 * constants at the end give row counts for reads that can return many rows.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;

import java.sql.SQLException;

/**
 * Statements built only by joining string literals and other constants here are compile-time
 * constants, so Java copies their text into each class that uses them, and changing one means
 * recompiling those classes. The statements built with String.format are computed instead when
 * this class is initialised.
 */
@SuppressWarnings("unused")
public class SQLConstants {

  // table name constants
  static public final String TABLE_WORKLIST = "wl_iwl";
  /**
   * The worklist item table. Its idH/idL pair is the item ID: wl_iwlsi references it through a
   * cascading foreign key, wl_act joins on it through idH/idL, and wl_iwligroups joins on it
   * through itemID_h/itemID_l.
   */
  static public final String TABLE_WORKLISTITEM = "wl_iwli";
  static public final String TABLE_THRESHOLDS = "wl_thres";
  static public final String TABLE_AVAILABLESTATEWORKLISTS = "wl_asw";
  /**
   * Per-worklist settings of an item. A row is addressed by both the worklist ID and the item ID,
   * as the WHERE clause of QUERY_UPDATE_INDIVIDUALSETTINGS shows, so the same item can have rows
   * in several worklists.
   */
  static public final String TABLE_INDIVIDUALSETTINGS = "wl_iwlis";
  static public final String TABLE_DELEGATION = "wl_del";
  static public final String TABLE_ENQUIRY = "wl_enq";
  /**
   * Both recipient tables carry the item ID and the seqNr of their delegation or enquiry row. The
   * history queries join on all three columns, so each delegation or enquiry step comes back once
   * per recipient.
   */
  static public final String TABLE_HASDELEGATIONRECIPIENTS = "wl_hasdr";
  static public final String TABLE_HASENQUIRYRECIPIENTS = "wl_haser";
  /**
   * Activity rows use the same idH/idL pair as the worklist item they belong to.
   * QUERY_GET_WORKLISTITEM, QUERY_GET_ALL_NG_WORKLISTITEMS and QUERY_GET_ACTIVITY join the two
   * tables on that pair.
   */
  static public final String TABLE_ACTIVITY = "wl_act";

  static public final String TABLE_GROUPS = "wl_groups";
  /**
   * Links an item in one worklist to a group. As QUERY_INSERT_GROUPING_ITEM shows, a row holds the
   * worklist ID, item ID and group ID halves plus its own serialized user attributes.
   */
  static public final String TABLE_GROUPING_ITEMS = "wl_iwligroups";

  /**
   * Created by QUERY_CREATE_SUBSTITUTED_ITEMS_TABLE. Each row gives one substituted item in one
   * worklist a numeric ID_, and wl_iwlso rows refer to that ID_.
   */
  static public final String TABLE_SUBSTITUTED_ITEMS = "wl_iwlsi";
  static public final String TABLE_SUBSTITUTION_ORIGINATORS = "wl_iwlso";

  // column name constants
  // ------------------------------------------------------------------------------------------------------
  public static final String COL_SEQNR = "seqNr";

  /**
   * Item ID halves, used as the reference to an item in the tables that point at one. wl_iwli and
   * wl_act keep the item's own pair in idH/idL instead.
   */
  public static final String COL_ITEMIDL = "itemID_l";
  public static final String COL_ITEMIDH = "itemID_h";
  // ------------------------------------------------------------------------------------------------------
  public static final String COL_NEXT_CWL_ID = "nextClientWorklistId";
  public static final String COL_AGENTID = "agentID";
  public static final String COL_ORGPOSID = "orgPositionID";
  public static final String COL_AGENTNAME = "agentName";
  public static final String COL_ORGPOSNAME = "orgPositionName";
  /**
   * The pair is the row's own key in wl_iwl and wl_iwli, and wl_act matches an item by it.
   * wl_thres and wl_asw also store a pair under these names. Every statement here binds the high
   * half before the low half.
   */
  public static final String COL_UUIDH = "idH";
  public static final String COL_UUIDL = "idL";
  /**
   * Written only by QUERY_INSERT_INTERNALWORKLIST; no statement in this class updates it.
   */
  public static final String COL_REVISION = "revision";
  public static final String COL_ABSENCEFROM = "absenceFrom";
  public static final String COL_ABSENCETO = "absenceTo";
  public static final String COL_SUBSTITUTIONRULE = "substitutionRule";
  public static final String COL_NO_SUBSTITUTION = "noSubstitution";

  /**
   * wl_iwl, wl_iwli, wl_act, wl_iwlis and wl_iwligroups all have a column of this name. A join
   * that selects two of these tables therefore also returns one copy under the alias
   * actserializedUserAttributes, so that copy can be read apart from the other.
   */
  public static final String COL_SERIALIZEDUSERATTRIBUTES = "serializedUserAttributes";
  public static final String COL_SERIALIZEDWORKLISTCONFIGURATION = "serializedWorklistConfig";
  // ------------------------------------------------------------------------------------------------------
  public static final String COL_UPDATE_THRESHOLD = "updateThreshold";
  public static final String COL_INC_UPDATE_THRESHOLD = "incUpdateThreshold";
  public static final String COL_UPDATE_SERIALIZEDUSERATTRIBUTES = "updateUserAttributes";
  // ------------------------------------------------------------------------------------------------------
  public static final String COL_PRIORITY = "priority";
  /**
   * The trailing underscore keeps this name apart from the SQL keyword INTERVAL. comment_ and ID_
   * below have the same form.
   */
  public static final String COL_INTERVAL = "interval_";
  // ------------------------------------------------------------------------------------------------------
  public static final String COL_TITLE = "title";
  public static final String COL_DESCRIPTION = "description";
  public static final String COL_ICONIDHIGH = "iconIDH";
  public static final String COL_ICONIDLOW = "iconIDL";

  /**
   * Group ID halves exist both in wl_groups/wl_iwligroups and in wl_iwli rows. A join that returns
   * WLI.* next to the group's columns therefore gets two columns of each name unless one side is
   * aliased, as the ref prefix in QUERY_GET_ALL_GROUPING_ITEMS does.
   */
  public static final String COL_GROUPIDHIGH = "groupID_h";
  public static final String COL_GROUPIDLOW = "groupID_l";

  public static final String COL_PROCESSTYPE = "processType";
  public static final String COL_PROCESSTEMPLATEVERSION = "processTemplateVersion";
  public static final String COL_PROCESSTEMPLATE = "processTemplateName";
  public static final String COL_PROCESSINSTANCE = "processInstanceName";
  public static final String COL_STATE = "state";
  public static final String COL_SUPPRESSED = "suppressed";
  public static final String COL_COMPLEXITY = "complexity";
  public static final String COL_ACTIVATIONDATE = "activationDate";
  public static final String COL_ASSIGNMENTDATE = "assignmentDate";
  public static final String COL_ESCALATIONDATE = "escalationDate";
  public static final String COL_DUEDATE = "dueDate";
  public static final String COL_ASSIGNEDAGENTID = "assignedAgentID";
  public static final String COL_ASSIGNEDORGPOSID = "assignedOrgPositionID";
  public static final String COL_ASSIGNEDAGENTNAME = "assignedAgentName";
  public static final String COL_ASSIGNEDORGPOSNAME = "assignedOrgPositionName";
  public static final String COL_CURESCALATIONLEVEL = "currentEscalationLevel";
  public static final String COL_CURDELEGATIONLEVEL = "currentDelegationLevel";
  public static final String COL_STAFFASSIGNMENTRULE = "staffAssignmentRule";
  public static final String COL_ESCALACTIONHANDPROCID = "escalationHandlingProcedureID";
  public static final String COL_DUEDATEESCALATIONID = "dueDateEscalationID";
  public static final String COL_DISTRIBUTIONHANDPROCID = "distribHandlingProcedureID";
  public static final String COL_DELEGATIONHANDPROCID = "delegationHandlingProcedureID";
  public static final String COL_AVAILABLESTATEDELINDEX = "availableStateDelegationIndex";
  public static final String COL_PARAMETERCONTEXT = "parameterDataContext";
  public static final String COL_ACTIVITYTYPE = "activityType";

  public static final String COL_ITEMSTORED = "itemStored";
  // ------------------------------------------------------------------------------------------------------
  public static final String COL_COMMENT = "comment_";
  // ------------------------------------------------------------------------------------------------------
  public static final String COL_INSTANCEID_H = "instanceID_h";
  public static final String COL_INSTANCEID_L = "instanceID_l";
  public static final String COL_INSTANCE_LOG_ID_H = "instanceLogId_h";
  public static final String COL_INSTANCE_LOG_ID_L = "instanceLogId_l";
  public static final String COL_BASETEMPLATEID_H = "baseTemplateID_h";
  public static final String COL_BASETEMPLATEID_L = "baseTemplateID_l";
  public static final String COL_NODEID = "nodeID";
  public static final String COL_ITERATION = "iteration";
  /**
   * getUuidByEbp compares this column through text produced by
   * ExtendedConnection.getStringComparison rather than through a bound equality. getEmUriType
   * reads this column's type.
   */
  public static final String COL_EXECUTIONMANAGER_URIS = "executionManagerURIs";
  public static final String COL_RUNTIMEMANAGER_URIS = "runtimeManagerURIs";
  public static final String COL_EBP_TYPE = "ebpType";
  public static final String COL_ISSUSPENSABLE = "isSuspensable";
  public static final String COL_ISRESETABLE = "isResetable";
  public static final String COL_ISCLOSEABLE = "isCloseable";
  public static final String COL_VIEWSUPPORT = "supportsViewOnly";
  public static final String COL_EXECUTABLECOMPONENTNAME = "executableComponentName";
  public static final String COL_GUICONTEXTID = "guiContextID";
  public static final String COL_WORKLISTID_H = "worklistID_h";
  public static final String COL_WORKLISTID_L = "worklistID_l";
  public static final String COL_RESUBMISSIONDATE = "resubmissionDate";
  public static final String COL_SUPPORTEDPLUGINS = "supportedPlugins";
  public static final String COL_PLUGINDATAS = "pluginDatas";
  // ------------------------------------------------------------------------------------------------------
  public static final String COL_ORIGINATORAGENTID = "originatorAgentID";
  public static final String COL_ORIGINATORORGPOSID = "originatorOrgPositionID";
  public static final String COL_ORIGINATORAGENTNAME = "originatorAgentName";
  public static final String COL_ORIGINATORORGPOSNAME = "originatorOrgPositionName";
  public static final String COL_QUESTION = "question";
  public static final String COL_REPLY = "reply";
  public static final String COL_HASREPLY = "hasReply";
  public static final String COL_REPLIERAGENTID = "replierAgentID";
  public static final String COL_REPLIERORGPOSID = "replierOrgPositionID";
  public static final String COL_REPLIERAGENTNAME = "replierAgentName";
  public static final String COL_REPLIERORGPOSNAME = "replierOrgPositionName";
  // ------------------------------------------------------------------------------------------------------
  public static final String COL_DELEGATORAGENTID = "delegatorAgentID";
  public static final String COL_DELEGATORORGPOSID = "delegatorOrgPositionID";
  public static final String COL_DELEGATORAGENTNAME = "delegatorAgentName";
  public static final String COL_DELEGATORORGPOSNAME = "delegatorOrgPositionName";
  // ------------------------------------------------------------------------------------------------------
  public static final String COL_ID = "ID_";
  public static final String COL_IS_EMPTY = "isEmpty";
  /**
   * Foreign key from wl_iwlso to ID_ of wl_iwlsi, declared ON DELETE CASCADE, so deleting a
   * substituted-item row also deletes its originators.
   */
  public static final String COL_IWLSIID_FK = "iwlsiID";
  public static final String COL_ABSENTAGENTID = "absentAgentID";
  public static final String COL_ABSENTORGPOSITIONID = "absentOrgPositionID";
  public static final String COL_ABSENTAGENTNAME = "absentAgentName";
  public static final String COL_ABSENTORGPOSITIONNAME = "absentOrgPositionName";
  public static final String COL_GROUP_NAME = "groupName";
  public static final String COL_GROUP_EXECUTION_CONTEXT = "groupExecutionContext";
  // Sequence constants
  public static final String SEQ_CLIENTID = "ClientID";
  public static final String SEQ_WL_IWLSIID = "WL_IwlsiID";

  /**
   * DDL for wl_iwlsi. Column types are written as {type ...} markers rather than database type
   * names, and the long runs of spaces only pad the text. The UNIQUE constraint allows one row per
   * pair of item and worklist. Both foreign keys cascade, so removing the worklist
   * (QUERY_REMOVE_WORKLIST) or the item (QUERY_REMOVE_WORKLISTITEM) removes its rows here, and
   * wl_iwlso's own cascade then removes their originators.
   */
  public static final String QUERY_CREATE_SUBSTITUTED_ITEMS_TABLE = "CREATE TABLE " + TABLE_SUBSTITUTED_ITEMS + " (" + COL_ID
                                                                    + "                      {type BIGINT}     NOT NULL, " + COL_WORKLISTID_H
                                                                    + "             {type BIGINT}     NOT NULL, " + COL_WORKLISTID_L
                                                                    + "             {type BIGINT}     NOT NULL, " + COL_ITEMIDH
                                                                    + "                 {type BIGINT}     NOT NULL, " + COL_ITEMIDL
                                                                    + "                 {type BIGINT}     NOT NULL, " + "CONSTRAINT WL_Iwlsi_PK PRIMARY KEY("
                                                                    + COL_ID + "), " + "CONSTRAINT WL_Iwlsi_UNI UNIQUE ("
                                                                    + COL_ITEMIDH + ", " + COL_ITEMIDL + ", " + COL_WORKLISTID_H + ", " + COL_WORKLISTID_L
                                                                    + "), CONSTRAINT WL_Iwlsi_Iwl_FK FOREIGN KEY(" + COL_WORKLISTID_H + ", " + COL_WORKLISTID_L
                                                                    + ") REFERENCES " + TABLE_WORKLIST + "(" + COL_UUIDH + ", " + COL_UUIDL
                                                                    + ") ON DELETE CASCADE, CONSTRAINT WL_Iwlsi_Iwli_FK FOREIGN KEY("
                                                                    + COL_ITEMIDH + ", " + COL_ITEMIDL + ") REFERENCES " + TABLE_WORKLISTITEM
                                                                    + "(" + COL_UUIDH + ", " + COL_UUIDL + ") ON DELETE CASCADE)";

  /**
   * DDL for wl_iwlso, using the same {type ...} markers. The primary key is the wl_iwlsi row plus
   * the absent agent ID and the absent org position ID, so each absent agent and position can be
   * recorded once per substituted-item row. A second insert of the same three values violates that
   * key. The foreign key cascades deletes from wl_iwlsi.
   */
  public static final String QUERY_CREATE_SUBSTITUTION_ORIGINATORS_TABLE = "CREATE TABLE " + TABLE_SUBSTITUTION_ORIGINATORS + " ("
                                                                           + COL_IWLSIID_FK + "                  {type BIGINT}     NOT NULL, "
                                                                           + COL_ABSENTAGENTID + "            {type BIGINT}     NOT NULL, "
                                                                           + COL_ABSENTORGPOSITIONID + "      {type BIGINT}     NOT NULL, "
                                                                           + COL_ABSENTAGENTNAME + "          {type LONGVARCHAR}     NOT NULL, "
                                                                           + COL_ABSENTORGPOSITIONNAME + "    {type LONGVARCHAR}     NOT NULL, "
                                                                           + "CONSTRAINT WL_Iwlso_PK PRIMARY KEY(" + COL_IWLSIID_FK + ", "
                                                                           + COL_ABSENTAGENTID + ", " + COL_ABSENTORGPOSITIONID + "), "
                                                                           + "CONSTRAINT WL_Iwlso_Iwlsi_FK FOREIGN KEY(" + COL_IWLSIID_FK
                                                                           + ") REFERENCES " + TABLE_SUBSTITUTED_ITEMS + "(" + COL_ID
                                                                           + ") ON DELETE CASCADE)";

  // worklist relevant queries
  public static final String QUERY_INSERT_INTERNALWORKLIST = String.format("INSERT INTO %s "
                                                                           + "(%s, %s, %s, %s, %s, %s, %s, %s, %s, "
                                                                           + "%s, %s, %s, %s, %s, %s, %s, %s) VALUES "
                                                                           + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                                                           TABLE_WORKLIST, COL_UUIDH, COL_UUIDL, COL_NEXT_CWL_ID,
                                                                           COL_AGENTID, COL_ORGPOSID, COL_AGENTNAME, COL_ORGPOSNAME, COL_REVISION,
                                                                           COL_ABSENCEFROM, COL_ABSENCETO, COL_SUBSTITUTIONRULE, COL_NO_SUBSTITUTION,
                                                                           COL_SERIALIZEDUSERATTRIBUTES, COL_SERIALIZEDWORKLISTCONFIGURATION,
                                                                           COL_UPDATE_THRESHOLD, COL_INC_UPDATE_THRESHOLD, COL_UPDATE_SERIALIZEDUSERATTRIBUTES);

  /**
   * Parameters are priority and interval, then the ID pair, high before low.
   * QUERY_GET_WORKLISTUPDATTHRESHOLD and QUERY_REMOVE_WORKLIST_UPDATEINTERVALS each act on every
   * wl_thres row that has that pair.
   */
  public static final String QUERY_INSERT_THRESHOLDS = "INSERT INTO " + TABLE_THRESHOLDS + " (" + COL_PRIORITY + ", " + COL_INTERVAL + ", "
                                                       + COL_UUIDH + ", " + COL_UUIDL + ") VALUES(?, ?, ?, ?)";

  /**
   * Takes no parameters and returns the ID and owner columns of every worklist row. There is no
   * ORDER BY, so the row order is not fixed.
   */
  public static final String QUERY_GET_ALLWORKLISTIDS = "SELECT " + COL_UUIDH + ", " + COL_UUIDL + ", " + COL_AGENTID + ", " + COL_ORGPOSID
                                                        + ", " + COL_AGENTNAME + ", " + COL_ORGPOSNAME + " FROM " + TABLE_WORKLIST;

  /**
   * Returns the full worklist row for an ID, with the high half bound as parameter 1 and the low
   * half as parameter 2, the order all ID lookups here use.
   */
  public static final String QUERY_GET_WORKLIST = "SELECT * FROM " + TABLE_WORKLIST + " WHERE " + COL_UUIDH + " = ? AND " + COL_UUIDL
                                                  + " = ?";

  /**
   * Returns the item IDs of every wl_iwlis row for one worklist without looking at the item rows,
   * so suppressed items are included. QUERY_GET_WORKLISTITEMIDS_SUPPR is the filtered form.
   */
  public static final String QUERY_GET_WORKLISTITEMIDS = "SELECT " + COL_ITEMIDH + ", " + COL_ITEMIDL + " FROM " + TABLE_INDIVIDUALSETTINGS
                                                         + " WHERE " + COL_WORKLISTID_H + " = ? AND " + COL_WORKLISTID_L + " = ?";

  /**
   * Returns the same item IDs, restricted to items whose wl_iwli suppressed value differs from
   * parameter 3; the worklist ID halves are parameters 1 and 2. The inner join also drops settings
   * rows with no matching item row. A row whose suppressed value is null is dropped as well,
   * because <> with null is never true in SQL.
   */
  public static final String QUERY_GET_WORKLISTITEMIDS_SUPPR = "SELECT " + COL_ITEMIDH + ", " + COL_ITEMIDL + " FROM " + TABLE_INDIVIDUALSETTINGS
                                                               + " ins JOIN " + TABLE_WORKLISTITEM + " wi" + " ON ins." + COL_ITEMIDH
                                                               + " = wi." + COL_UUIDH + " AND " + "ins." + COL_ITEMIDL + " = wi." + COL_UUIDL
                                                               + " WHERE " + COL_WORKLISTID_H + " = ? AND " + COL_WORKLISTID_L + " = ?" + " AND "
                                                               + COL_SUPPRESSED + "<> ?";

  /**
   * Reads only the serialized configuration of one worklist. QUERY_UPDATE_WORKLISTCONFIGURATION
   * writes the same column.
   */
  public static final String QUERY_GET_WORKLISTCONFIGURATION = "SELECT " + COL_SERIALIZEDWORKLISTCONFIGURATION + " FROM " + TABLE_WORKLIST
                                                               + " WHERE " + COL_UUIDH + " = ? AND " + COL_UUIDL + " = ?";

  /**
   * Resolves to SELECT updateThreshold, incUpdateThreshold, updateUserAttributes FROM wl_iwl WHERE
   * idH = ? AND idL = ?. The columns come back in that order, and each can be null after
   * QUERY_CLEAR_WORKLISTUPDATECONFIGURATION.
   */
  public static final String QUERY_GET_WORKLISTUPDATECONFIGURATION = String.format("SELECT %s, %s, %s FROM %s WHERE %s = ? AND %s = ?",
                                                                                   COL_UPDATE_THRESHOLD, COL_INC_UPDATE_THRESHOLD,
                                                                                   COL_UPDATE_SERIALIZEDUSERATTRIBUTES, TABLE_WORKLIST,
                                                                                   COL_UUIDH, COL_UUIDL);

  public static final String QUERY_GET_WORKLISTUPDATTHRESHOLD = "SELECT * FROM " + TABLE_THRESHOLDS + " WHERE " + COL_UUIDH + " = ? AND "
                                                                + COL_UUIDL + " = ?";

  /**
   * Parameters 1 to 6 are nextClientWorklistId, absenceFrom, absenceTo, substitutionRule,
   * noSubstitution and serializedUserAttributes, and the ID halves are 7 and 8. This statement
   * leaves the owner IDs, the names, the revision and both configuration groups unchanged.
   */
  public static final String QUERY_UPDATE_WORKLIST = String.format("UPDATE %s SET %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ? WHERE %s = ?"
                                                                   + " AND %s = ?", TABLE_WORKLIST, COL_NEXT_CWL_ID, COL_ABSENCEFROM,
                                                                   COL_ABSENCETO, COL_SUBSTITUTIONRULE, COL_NO_SUBSTITUTION,
                                                                   COL_SERIALIZEDUSERATTRIBUTES, COL_UUIDH, COL_UUIDL);

  /**
   * Parameters 1 to 3 follow the column order of QUERY_GET_WORKLISTUPDATECONFIGURATION, and the ID
   * halves are 4 and 5.
   */
  public static final String QUERY_UPDATE_WORKLISTUPDATECONFIGURATION = String.format("UPDATE %s SET %s = ?, %s = ?, %s = ? WHERE %s = ? AND %s = ?",
                                                                                      TABLE_WORKLIST, COL_UPDATE_THRESHOLD,
                                                                                      COL_INC_UPDATE_THRESHOLD,
                                                                                      COL_UPDATE_SERIALIZEDUSERATTRIBUTES, COL_UUIDH,
                                                                                      COL_UUIDL);

  /**
   * Sets the three update columns to SQL null in the text instead of binding values, so only the
   * ID pair is bound, as parameters 1 and 2.
   */
  public static final String QUERY_CLEAR_WORKLISTUPDATECONFIGURATION = String.format("UPDATE %s SET %s = null, %s = null, %s = null WHERE %s = ? AND %s = ?",
                                                                                     TABLE_WORKLIST, COL_UPDATE_THRESHOLD,
                                                                                     COL_INC_UPDATE_THRESHOLD,
                                                                                     COL_UPDATE_SERIALIZEDUSERATTRIBUTES, COL_UUIDH,
                                                                                     COL_UUIDL);

  /**
   * Parameter 1 is the serialized configuration; 2 and 3 are the ID halves.
   */
  public static final String QUERY_UPDATE_WORKLISTCONFIGURATION = "UPDATE " + TABLE_WORKLIST + " SET " + COL_SERIALIZEDWORKLISTCONFIGURATION
                                                                  + " = ? " + " WHERE " + COL_UUIDH + " = ? AND " + COL_UUIDL + " = ?";

  /**
   * Through the cascades in the DDL above, deleting a worklist also deletes its wl_iwlsi rows and
   * their wl_iwlso rows. Threshold rows are deleted by the next statement, keyed by the same pair.
   */
  public static final String QUERY_REMOVE_WORKLIST = "DELETE FROM " + TABLE_WORKLIST + " WHERE " + COL_UUIDH + " = ? AND " + COL_UUIDL + " = ?";

  public static final String QUERY_REMOVE_WORKLIST_UPDATEINTERVALS = "DELETE FROM " + TABLE_THRESHOLDS + " WHERE " + COL_UUIDH + " = ? AND "
                                                                     + COL_UUIDL + " = ?";

  // ===========================================================================================================
  // worklistitem relevant queries

  public static final String QUERY_GET_ALLWORKLISTITEMS = "SELECT " + COL_UUIDH + ", " + COL_UUIDL + " FROM " + TABLE_WORKLISTITEM;

  /**
   * Loads one item together with its activity. The LEFT OUTER JOIN still returns the item when
   * wl_act has no row for it, with every A column null. The activity's serializedUserAttributes is
   * also selected as actserializedUserAttributes ("act" plus the column name), so it can be read
   * apart from the item's own value.
   */
  public static final String QUERY_GET_WORKLISTITEM = "SELECT WLI.*, A.*, A." + COL_SERIALIZEDUSERATTRIBUTES + " AS act"
                                                      + COL_SERIALIZEDUSERATTRIBUTES + " FROM " + TABLE_WORKLISTITEM + " WLI "
                                                      + "LEFT OUTER JOIN " + TABLE_ACTIVITY + " A ON " + "WLI." + COL_UUIDH + " = A."
                                                      + COL_UUIDH + " AND " + "WLI." + COL_UUIDL + " = A." + COL_UUIDL + " WHERE " + "WLI."
                                                      + COL_UUIDH + " = ?" + " AND " + "WLI." + COL_UUIDL + " = ?";

  /**
   * With its numbered arguments this resolves to SELECT WLI.*, G.groupID_h, G.groupID_l,
   * G.groupName, G.groupExecutionContext, GI.serializedUserAttributes AS
   * actserializedUserAttributes, joining wl_groups to wl_iwligroups on the group ID and then to
   * wl_iwli on WLI.idH = GI.itemID_h and WLI.idL = GI.itemID_l. The group ID is parameters 1 and 2
   * and the worklist ID is 3 and 4. The grouping item's attributes get the alias that
   * QUERY_GET_WORKLISTITEM gives the activity's.
   */
  public static final String QUERY_GET_GROUPING_ITEM = String.format("SELECT WLI.*, G.%1$s, G.%2$s, G.%3$s, G.%4$s, " + "GI.%5$s AS act%5$s FROM %6$s G JOIN %7$s GI "
                                                                     + "ON G.%1$s = GI.%1$s AND G.%2$s = GI.%2$s JOIN %8$s WLI ON WLI.%9$s = GI.%11$s AND WLI.%10$s = GI.%12$s "
                                                                     + "WHERE GI.%1$s = ? AND GI.%2$s = ? AND GI.%13$s = ? AND GI.%14$s = ?",
                                                                     COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_GROUP_NAME,
                                                                     COL_GROUP_EXECUTION_CONTEXT, COL_SERIALIZEDUSERATTRIBUTES,
                                                                     TABLE_GROUPS, TABLE_GROUPING_ITEMS, TABLE_WORKLISTITEM, COL_UUIDH,
                                                                     COL_UUIDL, COL_ITEMIDH, COL_ITEMIDL, COL_WORKLISTID_H, COL_WORKLISTID_L);
  /**
   * Bulk load of all items. It uses an inner join, so unlike QUERY_GET_WORKLISTITEM it leaves out
   * items that have no wl_act row. Rows are sorted by item ID, high half first, the same order as
   * the other bulk queries sorted by item ID.
   */
  public static final String QUERY_GET_ALL_NG_WORKLISTITEMS = "SELECT WLI.*, A.*, A." + COL_SERIALIZEDUSERATTRIBUTES + " AS act"
                                                              + COL_SERIALIZEDUSERATTRIBUTES + " FROM " + TABLE_WORKLISTITEM + " WLI JOIN "
                                                              + TABLE_ACTIVITY + " A ON " + "WLI." + COL_UUIDH + " = A." + COL_UUIDH + " AND "
                                                              + "WLI." + COL_UUIDL + " = A." + COL_UUIDL + " " + "ORDER BY WLI." + COL_UUIDH
                                                              + " ASC, " + "WLI." + COL_UUIDL + " ASC";

  /**
   * Returns every grouping item with its group and its item row, sorted by item ID. The group's ID
   * halves come back as refgroupID_h and refgroupID_l because WLI.* already holds groupID_h and
   * groupID_l of its own. The grouping item's attributes come back as actserializedUserAttributes.
   * Arguments 11 (idH) and 12 (idL) each appear twice, in the join and in the ORDER BY.
   */
  public static final String QUERY_GET_ALL_GROUPING_ITEMS = String.format("SELECT WLI.*, G.%1$s AS ref%1$s, G.%2$s AS ref%2$s, G.%3$s, G.%4$s, "
                                                                          + "GI.%5$s, GI.%6$s, GI.%7$s AS act%7$s FROM %8$s G JOIN %9$s GI "
                                                                          + "ON G.%1$s = GI.%1$s AND G.%2$s = GI.%2$s JOIN %10$s WLI "
                                                                          + "ON WLI.%11$s = GI.%13$s AND WLI.%12$s = GI.%14$s ORDER "
                                                                          + "BY WLI.%11$s ASC, WLI.%12$s ASC", COL_GROUPIDHIGH, COL_GROUPIDLOW,
                                                                          COL_GROUP_NAME, COL_GROUP_EXECUTION_CONTEXT, COL_WORKLISTID_H,
                                                                          COL_WORKLISTID_L, COL_SERIALIZEDUSERATTRIBUTES, TABLE_GROUPS,
                                                                          TABLE_GROUPING_ITEMS, TABLE_WORKLISTITEM, COL_UUIDH, COL_UUIDL,
                                                                          COL_ITEMIDH, COL_ITEMIDL);

  /**
   * %%s survives this format as a literal %s, so the result must go through String.format once
   * more to append a final condition after the name; without that step the SQL still contains %s.
   * Parameter 1 is the group name, and any parameters of the appended condition follow it.
   */
  public static final String QUERY_GET_GROUP_BY_NAME = String.format("SELECT G.%1$s, G.%2$s, G.%3$s, G.%4$s FROM %5$s G WHERE G.%3$s = ? AND %%s",
                                                                     COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_GROUP_NAME,
                                                                     COL_GROUP_EXECUTION_CONTEXT, TABLE_GROUPS);

  /**
   * Looks up a group by ID, bound as parameters 1 and 2. The four selected columns are the same,
   * in the same order, as in QUERY_GET_GROUP_BY_NAME.
   */
  public static final String QUERY_GET_GROUP_BY_ID = String.format("SELECT G.%1$s, G.%2$s, G.%3$s, G.%4$s FROM %5$s G WHERE G.%1$s = ? AND G.%2$s = ?",
                                                                   COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_GROUP_NAME,
                                                                   COL_GROUP_EXECUTION_CONTEXT, TABLE_GROUPS);

  /**
   * For one item ID, bound as parameters 1 and 2 against GI.itemID_h and GI.itemID_l, returns each
   * of the item's grouping rows with its group ID, worklist ID and a usage count. GI2 matches
   * other grouping rows of the same group whose item ID differs; WI matches items whose group ID
   * equals the group's. COUNT skips the nulls of unmatched outer joins. With no other grouping row
   * and no item in the group the count is 0; with no other grouping row and three items it is 3.
   */
  public static final String QUERY_GET_GROUP_AND_USAGE = String.format("SELECT GI.%3$s, GI.%4$s, GI.%5$s, GI.%6$s, COUNT(WI.%9$s) + COUNT(GI2.%7$s) FROM %1$s "
                                                                       + "GI LEFT OUTER JOIN %1$s GI2 ON GI.%3$s = GI2.%3$s AND GI.%4$s = GI2.%4$s "
                                                                       + "AND (GI.%7$s <> GI2.%7$s OR GI.%8$s <> GI2.%8$s) LEFT OUTER JOIN %2$s WI " + "ON GI.%3$s = WI.%3$s AND GI.%4$s = WI.%4$s "
                                                                       + "WHERE GI.%7$s = ? AND GI.%8$s = ? GROUP BY GI.%3$s, GI.%4$s, GI.%5$s, GI.%6$s",
                                                                       TABLE_GROUPING_ITEMS, TABLE_WORKLISTITEM, COL_GROUPIDHIGH, COL_GROUPIDLOW,
                                                                       COL_WORKLISTID_H, COL_WORKLISTID_L, COL_ITEMIDH, COL_ITEMIDL, COL_UUIDH);

  /**
   * Counts the wl_iwli rows whose group ID columns equal the bound pair. A group that no item uses
   * yields 0 rather than an empty result, because COUNT(*) without GROUP BY always returns one
   * row.
   */
  public static final String QUERY_GET_GROUP_COUNT = String.format("SELECT COUNT(*) FROM %1$s WI WHERE WI.%2$s = ? AND WI.%3$s = ? ",
                                                                   TABLE_WORKLISTITEM, COL_GROUPIDHIGH, COL_GROUPIDLOW);

  /**
   * Returns the IDs of the group's grouping items only when no worklist item still references that
   * group. All four "?" take the group ID: its high and low, then its high and low again.
   */
  public static final String QUERY_GET_EMPTY_GROUPING_ITEMS = String.format("SELECT G.%3$s, G.%4$s FROM %1$s G WHERE G.%5$s = ? AND G.%6$s = ? "
                                                                            + "AND NOT EXISTS (SELECT 1 FROM %2$s I WHERE I.%5$s = ? AND I.%6$s = ?)",
                                                                            TABLE_GROUPING_ITEMS, TABLE_WORKLISTITEM, COL_ITEMIDH, COL_ITEMIDL,
                                                                            COL_GROUPIDHIGH, COL_GROUPIDLOW);

  /**
   * Returns one row per recipient of each delegation step of one item, matched on item ID and
   * seqNr and ordered by seqNr. SELECT * returns the columns of both tables, so itemID_h, itemID_l
   * and seqNr each appear twice. A delegation step with no recipient row is not returned, because
   * the join is inner.
   */
  public static final String QUERY_GET_DELEGATIONHISTORY = "SELECT * FROM " + TABLE_DELEGATION + " DEL " + "JOIN "
                                                           + TABLE_HASDELEGATIONRECIPIENTS + " REC " + "ON DEL." + COL_ITEMIDH
                                                           + " = REC." + COL_ITEMIDH + " AND " + "DEL." + COL_ITEMIDL + " = REC."
                                                           + COL_ITEMIDL + " AND " + "DEL." + COL_SEQNR + " = REC." + COL_SEQNR
                                                           + " WHERE DEL." + COL_ITEMIDH + " = ? AND DEL." + COL_ITEMIDL + " = ?"
                                                           + " ORDER BY DEL." + COL_SEQNR + " ASC";

  /**
   * Runs the same join for all items, ordered by item ID and then seqNr, so each item's steps are
   * adjacent and in sequence. The low half of the item ID has no ASC, which SQL treats as
   * ascending anyway.
   */
  public static final String QUERY_GET_ALL_DELEGATIONHISTORIES = "SELECT * FROM " + TABLE_DELEGATION + " DEL " + " JOIN "
                                                                 + TABLE_HASDELEGATIONRECIPIENTS + " REC " + " ON " + "DEL." + COL_ITEMIDH
                                                                 + " = REC." + COL_ITEMIDH + " AND " + "DEL." + COL_ITEMIDL + " = REC."
                                                                 + COL_ITEMIDL + " AND " + "DEL." + COL_SEQNR + " = REC."
                                                                 + COL_SEQNR + " ORDER BY " + "DEL." + COL_ITEMIDH + " ASC, " + "DEL."
                                                                 + COL_ITEMIDL + ", " + "DEL." + COL_SEQNR + " ASC";

  /**
   * Returns the idH/idL pairs stored with one item in wl_asw; parameters 1 and 2 are the item ID.
   */
  public static final String QUERY_GET_AVAILABLESTATEWORKLISTS = "SELECT " + COL_UUIDH + ", " + COL_UUIDL + " FROM " + TABLE_AVAILABLESTATEWORKLISTS
                                                                 + " ASW WHERE ASW." + COL_ITEMIDH + " = ? AND " + "ASW." + COL_ITEMIDL
                                                                 + " = ?";

  /**
   * Returns all wl_asw rows, each with its item ID, ordered by item ID so the rows of one item are
   * adjacent.
   */
  public static final String QUERY_GET_ALL_AVAILABLESTATEWORKLISTS = "SELECT ASW." + COL_ITEMIDH + ", ASW." + COL_ITEMIDL + "," + COL_UUIDH
                                                                     + ", " + COL_UUIDL + " FROM " + TABLE_AVAILABLESTATEWORKLISTS + " ASW"
                                                                     + " ORDER BY ASW." + COL_ITEMIDH + " ASC, " + "ASW." + COL_ITEMIDL
                                                                     + " ASC";

  /**
   * Returns the activity of one item together with the item's activityType. That column is written
   * as a literal equal to COL_ACTIVITYTYPE, so a change to the constant does not reach this query.
   * The inner join returns no row when the item has no activity.
   */
  public static final String QUERY_GET_ACTIVITY = "SELECT wi.activityType, a.* FROM " + TABLE_WORKLISTITEM + " wi " + "JOIN " + TABLE_ACTIVITY
                                                  + " a ON " + "wi." + COL_UUIDH + " = a." + COL_UUIDH + " AND " + "wi." + COL_UUIDL
                                                  + " = a." + COL_UUIDL + " WHERE wi." + COL_UUIDH + " = ? AND " + "wi." + COL_UUIDL
                                                  + " = ?";

  /**
   * Returns the settings rows of one item in every worklist that has them.
   */
  public static final String QUERY_GET_INDIVUDUALSETTINGS = "SELECT * FROM " + TABLE_INDIVIDUALSETTINGS + " WHERE " + COL_ITEMIDH + " = ? AND "
                                                            + COL_ITEMIDL + " = ?";

  /**
   * Returns all settings rows ordered by item ID. There is no further sort key, so the order of
   * one item's worklists is not fixed.
   */
  public static final String QUERY_GET_ALL_INDIVUDUALSETTINGS = "SELECT * FROM " + TABLE_INDIVIDUALSETTINGS + " ORDER BY " + COL_ITEMIDH
                                                                + " ASC, " + COL_ITEMIDL + " ASC";

  /**
   * Returns the originators of one item across its worklists, joined to wl_iwlsi through iwlsiID =
   * ID_. Sorting by worklist ID keeps each worklist's originators adjacent.
   */
  public static final String QUERY_GET_SUBSTITUTION_ORIGINATORS_FOR_ITEM = "SELECT * FROM " + TABLE_SUBSTITUTION_ORIGINATORS + " ORIG JOIN "
                                                                           + TABLE_SUBSTITUTED_ITEMS + " ITEMS ON ORIG." + COL_IWLSIID_FK
                                                                           + " = ITEMS." + COL_ID + " WHERE ITEMS." + COL_ITEMIDH + " = ? AND "
                                                                           + "ITEMS." + COL_ITEMIDL + " = ? " + " ORDER BY " + COL_WORKLISTID_H
                                                                           + " ASC, " + COL_WORKLISTID_L + " ASC";

  /**
   * Returns the originators of one item in one worklist: parameters 1 and 2 are the item ID, 3 and
   * 4 the worklist ID. The UNIQUE constraint of wl_iwlsi allows at most one matching wl_iwlsi row,
   * so all returned rows share one ID_.
   */
  public static final String QUERY_GET_SUBSTITUTION_ORIGINATORS_FOR_WORKLIST = "SELECT * FROM " + TABLE_SUBSTITUTION_ORIGINATORS + " ORIG JOIN "
                                                                               + TABLE_SUBSTITUTED_ITEMS + " ITEMS ON ORIG." + COL_IWLSIID_FK
                                                                               + " = ITEMS." + COL_ID + " WHERE ITEMS." + COL_ITEMIDH
                                                                               + " = ? AND ITEMS." + COL_ITEMIDL + " = ? AND ITEMS."
                                                                               + COL_WORKLISTID_H + " = ? AND ITEMS." + COL_WORKLISTID_L + " = ?";

  /**
   * Returns all originators, sorted by item ID and then by worklist ID.
   */
  public static final String QUERY_GET_ALL_SUBSTITUTION_ORIGINATORS = "SELECT * FROM " + TABLE_SUBSTITUTION_ORIGINATORS + " ORIG JOIN "
                                                                      + TABLE_SUBSTITUTED_ITEMS + " ITEMS ON ORIG." + COL_IWLSIID_FK
                                                                      + " = ITEMS." + COL_ID + " " + "ORDER BY " + COL_ITEMIDH + " ASC, "
                                                                      + COL_ITEMIDL + " ASC, " + COL_WORKLISTID_H + " ASC, " + COL_WORKLISTID_L + " ASC";

  /**
   * Returns one row per recipient for each enquiry of one item, matched on item ID and seqNr and
   * ordered by seqNr. An enquiry with no recipient row is not returned by this inner join.
   */
  public static final String QUERY_GET_ENQUIRIES = "SELECT ENQ.*, " + COL_AGENTID + ", " + COL_ORGPOSID + ", " + COL_AGENTNAME + ", "
                                                   + COL_ORGPOSNAME + " FROM " + TABLE_ENQUIRY + " ENQ " + "JOIN " + TABLE_HASENQUIRYRECIPIENTS
                                                   + " REC " + "ON ENQ." + COL_ITEMIDH + " = REC." + COL_ITEMIDH + " AND ENQ."
                                                   + COL_ITEMIDL + " = REC." + COL_ITEMIDL + " AND ENQ." + COL_SEQNR + " = REC."
                                                   + COL_SEQNR + " " + "WHERE ENQ." + COL_ITEMIDH + " = ? AND ENQ."
                                                   + COL_ITEMIDL + " = ? " + "ORDER BY ENQ." + COL_SEQNR + " ASC";

  /**
   * Runs the same join for every item, ordered by item ID and then seqNr, so each item's enquiries
   * are adjacent and in sequence.
   */
  public static final String QUERY_GET_ALL_ENQUIRIES = "SELECT ENQ.*, " + COL_AGENTID + ", " + COL_ORGPOSID + ", " + COL_AGENTNAME + ", "
                                                       + COL_ORGPOSNAME + " FROM " + TABLE_ENQUIRY + " ENQ " + "JOIN " + TABLE_HASENQUIRYRECIPIENTS
                                                       + " REC " + "ON ENQ." + COL_ITEMIDH + " = REC." + COL_ITEMIDH + " AND ENQ."
                                                       + COL_ITEMIDL + " = REC." + COL_ITEMIDL + " AND ENQ." + COL_SEQNR + " = REC."
                                                       + COL_SEQNR + " " + "ORDER BY ENQ." + COL_ITEMIDH + " ASC, " + "ENQ." + COL_ITEMIDL
                                                       + " ASC, ENQ." + COL_SEQNR + " ASC";

  /**
   * Finds an activity's ID by instance ID halves (parameters 1 and 2), node ID (3) and iteration
   * (4). Unlike getUuidByEbp, it compares neither the base template nor the execution manager
   * URIs.
   */
  public static final String QUERY_GET_UUIDBYEBP_PK_ONLY = String.format("SELECT %1$s, %2$s FROM %3$s WHERE %4$s = ? AND %5$s = ? AND %6$s = ? AND %7$s = ?",
                                                                         COL_UUIDH, COL_UUIDL, TABLE_ACTIVITY, COL_INSTANCEID_H, COL_INSTANCEID_L,
                                                                         COL_NODEID, COL_ITERATION);

  /**
   * Builds the fuller lookup: the same four conditions, then the base template ID halves as
   * parameters 5 and 6, then a tenth slot filled with the comparison text for the URI column. That
   * text is pasted into the SQL rather than bound, so any parameters it holds come after parameter
   * 6. emType and stringLength are passed on unchanged; getEmUriType can supply the column's type.
   */
  public static final String getUuidByEbp(ExtendedConnection con, int emType, int stringLength) {
    String sql = "SELECT %1$s, %2$s FROM %3$s WHERE %4$s = ? AND %5$s = ? AND %6$s = ? AND %7$s = ? AND %8$s = ? AND %9$s = ? AND %10$s";
    // the comparison of the execution manager URIs depends on the database
    String comparison = con.getStringComparison(TABLE_ACTIVITY, COL_EXECUTIONMANAGER_URIS, null, emType, stringLength, true);

    return String.format(sql, COL_UUIDH, COL_UUIDL, TABLE_ACTIVITY, COL_INSTANCEID_H, COL_INSTANCEID_L, COL_NODEID,
                        COL_ITERATION, COL_BASETEMPLATEID_H, COL_BASETEMPLATEID_L, comparison);
  }

  /**
   * Asks the connection for the type of the executionManagerURIs column in wl_act. Any
   * SQLException from that lookup passes to the caller.
   */
  public static final int getEmUriType(ExtendedConnection con) throws SQLException {
    return con.getColumnType(COL_EXECUTIONMANAGER_URIS, TABLE_ACTIVITY);
  }

  /**
   * Inserts an item with 37 parameters in the listed column order: the ID halves are 1 and 2, the
   * group ID halves 7 and 8, and itemStored is last at 37. The placeholders are 25 on the first
   * VALUES line and 12 on the second, matching the 37 columns.
   */
  public static final String QUERY_INSERT_WORKLISTITEM = "INSERT INTO " + TABLE_WORKLISTITEM + " (" + COL_UUIDH + ", " + COL_UUIDL + ", "
                                                         + COL_TITLE + ", " + COL_DESCRIPTION + ", " + COL_ICONIDHIGH + ", "
                                                         + COL_ICONIDLOW + ", " + COL_GROUPIDHIGH + ", " + COL_GROUPIDLOW + ", "
                                                         + COL_PROCESSTYPE + ", " + COL_PROCESSTEMPLATEVERSION + ", " + COL_PROCESSTEMPLATE
                                                         + ", " + COL_PROCESSINSTANCE + ", " + COL_STATE + ", " + COL_SUPPRESSED
                                                         + ", " + COL_PRIORITY + ", " + COL_COMPLEXITY + ", " + COL_ACTIVATIONDATE
                                                         + ", " + COL_ASSIGNMENTDATE + ", " + COL_ESCALATIONDATE + ", " + COL_DUEDATE
                                                         + ", " + COL_ASSIGNEDAGENTID + ", " + COL_ASSIGNEDORGPOSID + ", "
                                                         + COL_ASSIGNEDAGENTNAME + ", " + COL_ASSIGNEDORGPOSNAME + ", "
                                                         + COL_CURESCALATIONLEVEL + ", " + COL_CURDELEGATIONLEVEL + ", "
                                                         + COL_SERIALIZEDUSERATTRIBUTES + ", " + COL_STAFFASSIGNMENTRULE + ", "
                                                         + COL_ESCALACTIONHANDPROCID + ", " + COL_DISTRIBUTIONHANDPROCID + ", "
                                                         + COL_DELEGATIONHANDPROCID + ", " + COL_AVAILABLESTATEDELINDEX + ", "
                                                         + COL_PARAMETERCONTEXT + ", " + COL_ACTIVITYTYPE + ", " + COL_SUPPORTEDPLUGINS + ", "
                                                         + COL_PLUGINDATAS + ", " + COL_ITEMSTORED
                                                         + ")" + " VALUES "
                                                         + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                                                         + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * Fifteen parameters: isEmpty first, then ten settings columns, then the worklist ID halves (12
   * and 13) and the item ID halves (14 and 15).
   */
  public static final String QUERY_INSERT_INDIVIDUALSETTINGS = "INSERT INTO " + TABLE_INDIVIDUALSETTINGS + " (" + COL_IS_EMPTY + ", "
                                                               + COL_TITLE + ", " + COL_DESCRIPTION + ", " + COL_PRIORITY + ", "
                                                               + COL_DUEDATE + ", " + COL_DUEDATEESCALATIONID + ", "
                                                               + COL_RESUBMISSIONDATE + ", " + COL_ESCALATIONDATE + ", "
                                                               + COL_SERIALIZEDUSERATTRIBUTES + ", " + COL_SUPPORTEDPLUGINS + ", "
                                                               + COL_PLUGINDATAS + ", " + COL_WORKLISTID_H + ", " + COL_WORKLISTID_L + ", "
                                                               + COL_ITEMIDH + ", " + COL_ITEMIDL + ")" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * Binds in exactly the insert's order, 1 to 15, with the four ID halves moved into the WHERE
   * clause, so the same values in the same positions serve both statements. An update that matches
   * no row changes nothing and raises no error.
   */
  public static final String QUERY_UPDATE_INDIVIDUALSETTINGS = "UPDATE " + TABLE_INDIVIDUALSETTINGS + " SET " + COL_IS_EMPTY + "=?, "
                                                               + COL_TITLE + "=?, " + COL_DESCRIPTION + "=?, " + COL_PRIORITY + "=?, "
                                                               + COL_DUEDATE + "=?, " + COL_DUEDATEESCALATIONID + "=?, "
                                                               + COL_RESUBMISSIONDATE + "=?, " + COL_ESCALATIONDATE + "=?, "
                                                               + COL_SERIALIZEDUSERATTRIBUTES + "=?, " + COL_SUPPORTEDPLUGINS + "=?, "
                                                               + COL_PLUGINDATAS + "=? " + "WHERE " + COL_WORKLISTID_H + "=? AND "
                                                               + COL_WORKLISTID_L + "=? AND " + COL_ITEMIDH + "=? AND " + COL_ITEMIDL
                                                               + "=?";

  /**
   * ID_ is bound by the caller as parameter 1 rather than generated by the statement, and it must
   * not already exist because it is the primary key. A second row for the same pair of item and
   * worklist violates the UNIQUE constraint.
   */
  public static final String QUERY_INSERT_SUBSTITUTED_ITEMS = "INSERT INTO " + TABLE_SUBSTITUTED_ITEMS + " (" + COL_ID + ", " + COL_WORKLISTID_H
                                                              + ", " + COL_WORKLISTID_L + ", " + COL_ITEMIDH + ", " + COL_ITEMIDL + ")"
                                                              + " VALUES (?, ?, ?, ?, ?)";

  /**
   * Parameter 1 is the ID_ of a wl_iwlsi row, which must already exist because of the foreign key.
   * Parameters 2 to 5 are the absent agent and org position IDs and names.
   */
  public static final String QUERY_INSERT_SUBSTITUTION_ORIGINATOR = "INSERT INTO " + TABLE_SUBSTITUTION_ORIGINATORS + " ("
                                                                     + COL_IWLSIID_FK + ", " + COL_ABSENTAGENTID + ", "
                                                                     + COL_ABSENTORGPOSITIONID + ", " + COL_ABSENTAGENTNAME + ", "
                                                                     + COL_ABSENTORGPOSITIONNAME + ")" + " VALUES (?, ?, ?, ?, ?)";

  /**
   * Twenty parameters. The activity's own ID halves, which equal its item's, are 18 and 19, and
   * guiContextID is last at 20.
   */
  public static final String QUERY_INSERT_ACTIVITY = "INSERT INTO " + TABLE_ACTIVITY + " (" + COL_INSTANCEID_H + ", " + COL_INSTANCEID_L
                                                     + ", " + COL_INSTANCE_LOG_ID_H + ", " + COL_INSTANCE_LOG_ID_L + ", "
                                                     + COL_BASETEMPLATEID_H + ", " + COL_BASETEMPLATEID_L + ", " + COL_NODEID + ", "
                                                     + COL_ITERATION + ", " + COL_EXECUTIONMANAGER_URIS + ", " + COL_RUNTIMEMANAGER_URIS
                                                     + ", " + COL_EBP_TYPE + ", " + COL_ISSUSPENSABLE + ", " + COL_ISRESETABLE + ", "
                                                     + COL_ISCLOSEABLE + ", " + COL_SERIALIZEDUSERATTRIBUTES + ", " + COL_VIEWSUPPORT
                                                     + ", " + COL_EXECUTABLECOMPONENTNAME + ", " + COL_UUIDH + ", " + COL_UUIDL + ", "
                                                     + COL_GUICONTEXTID + ")" + " VALUES "
                                                     + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * Parameters are the group ID high and low halves, then the name, then the execution context.
   */
  public static final String QUERY_INSERT_GROUP = String.format("INSERT INTO %1$s (%2$s, %3$s, %4$s, %5$s) VALUES " + "(?, ?, ?, ?)",
                                                               TABLE_GROUPS, COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_GROUP_NAME,
                                                               COL_GROUP_EXECUTION_CONTEXT);

  /**
   * Seven parameters: worklist ID halves, item ID halves, group ID halves, then the grouping
   * item's serialized user attributes.
   */
  public static final String QUERY_INSERT_GROUPING_ITEM = String.format("INSERT INTO %1$s (%2$s, %3$s, %4$s, %5$s, %6$s, %7$s, "
                                                                        + "%8$s) VALUES (?, ?, ?, ?, ?, ?, ?)", TABLE_GROUPING_ITEMS,
                                                                        COL_WORKLISTID_H, COL_WORKLISTID_L, COL_ITEMIDH, COL_ITEMIDL,
                                                                        COL_GROUPIDHIGH, COL_GROUPIDLOW, COL_SERIALIZEDUSERATTRIBUTES);

  /**
   * The idH/idL pair comes first and the item ID halves last, the reverse of the order in which
   * QUERY_GET_ALL_AVAILABLESTATEWORKLISTS returns them.
   */
  public static final String QUERY_INSERT_AVAILABLESTATEWORKLISTIDs = "INSERT INTO " + TABLE_AVAILABLESTATEWORKLISTS + " (" + COL_UUIDH + ", "
                                                                      + COL_UUIDL + ", " + COL_ITEMIDH + ", " + COL_ITEMIDL + ")"
                                                                      + " VALUES (?, ?, ?, ?)";

  /**
   * seqNr (parameter 6) and the item ID (parameters 7 and 8) are the values the recipient rows
   * must repeat for the history queries to join them.
   */
  public static final String QUERY_INSERT_DELEGATION = "INSERT INTO " + TABLE_DELEGATION + " (" + COL_DELEGATORAGENTID + ", "
                                                       + COL_DELEGATORORGPOSID + ", " + COL_DELEGATORAGENTNAME + ", "
                                                       + COL_DELEGATORORGPOSNAME + ", " + COL_COMMENT + ", " + COL_SEQNR + ", "
                                                       + COL_ITEMIDH + ", " + COL_ITEMIDL + ")" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * The item ID halves and seqNr come first here (parameters 1 to 3), followed by the recipient's
   * agent and org position IDs and names.
   */
  public static final String QUERY_INSERT_DELEGATIONRECIPIENT = "INSERT INTO " + TABLE_HASDELEGATIONRECIPIENTS + " (" + COL_ITEMIDH + ", "
                                                                + COL_ITEMIDL + ", " + COL_SEQNR + ", " + COL_AGENTID + ", " + COL_ORGPOSID
                                                                + ", " + COL_AGENTNAME + ", " + COL_ORGPOSNAME + ") "
                                                                + "VALUES (?, ?, ?, ?, ?, ?, ?)";

  /**
   * Fourteen parameters: originator (1 to 4), question, reply, hasReply, replier (8 to 11), then
   * seqNr and the item ID halves (12 to 14).
   */
  public static final String QUERY_INSERT_ENQUIRY = "INSERT INTO " + TABLE_ENQUIRY + "( " + COL_ORIGINATORAGENTID + ", "
                                                    + COL_ORIGINATORORGPOSID + ", " + COL_ORIGINATORAGENTNAME + ", "
                                                    + COL_ORIGINATORORGPOSNAME + ", " + COL_QUESTION + ", " + COL_REPLY + ", " + COL_HASREPLY
                                                    + ", " + COL_REPLIERAGENTID + ", " + COL_REPLIERORGPOSID + ", " + COL_REPLIERAGENTNAME
                                                    + ", " + COL_REPLIERORGPOSNAME + ", " + COL_SEQNR + ", " + COL_ITEMIDH + ", "
                                                    + COL_ITEMIDL + ")" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * Same layout as the delegation recipient insert, keyed by item ID and the seqNr of the enquiry.
   */
  public static final String QUERY_INSERT_ENQUIRYRECIPIENT = "INSERT INTO " + TABLE_HASENQUIRYRECIPIENTS + " (" + COL_ITEMIDH + ", "
                                                             + COL_ITEMIDL + ", " + COL_SEQNR + ", " + COL_AGENTID + ", " + COL_ORGPOSID
                                                             + ", " + COL_AGENTNAME + ", " + COL_ORGPOSNAME + ") " + "VALUES"
                                                             + " (?, ?, ?, ?, ?, ?, ?)";

  /**
   * Rewrites 33 columns, every inserted column except the ID halves and the group ID halves, so
   * this statement never changes an item's group. The ID halves are parameters 34 and 35. Every
   * position differs from QUERY_INSERT_WORKLISTITEM: for example, title is parameter 3 in the
   * insert but 1 here.
   */
  public static final String QUERY_UPDATE_WORKLISTITEM = "UPDATE " + TABLE_WORKLISTITEM + " SET " + COL_TITLE + " = ?, " + COL_DESCRIPTION
                                                         + " = ?, " + COL_ICONIDHIGH + " = ?, " + COL_ICONIDLOW + " = ?, "
                                                         + COL_PROCESSTYPE + " = ?, " + COL_PROCESSTEMPLATEVERSION + " = ?, "
                                                         + COL_PROCESSTEMPLATE + " = ?, " + COL_PROCESSINSTANCE + " = ?, " + COL_STATE
                                                         + " = ?, " + COL_SUPPRESSED + " = ?, " + COL_PRIORITY + " = ?, " + COL_COMPLEXITY
                                                         + " = ?, " + COL_ACTIVATIONDATE + " = ?, " + COL_ASSIGNMENTDATE + " = ?, "
                                                         + COL_ESCALATIONDATE + " = ?, " + COL_DUEDATE + " = ?, " + COL_ASSIGNEDAGENTID
                                                         + " = ?, " + COL_ASSIGNEDORGPOSID + " = ?, " + COL_ASSIGNEDAGENTNAME + " = ?, "
                                                         + COL_ASSIGNEDORGPOSNAME + " = ?, " + COL_CURESCALATIONLEVEL + " = ?, "
                                                         + COL_CURDELEGATIONLEVEL + " = ?, " + COL_SERIALIZEDUSERATTRIBUTES + " = ?, "
                                                         + COL_STAFFASSIGNMENTRULE + " = ?, " + COL_ESCALACTIONHANDPROCID + " = ?, "
                                                         + COL_DISTRIBUTIONHANDPROCID + " = ?, " + COL_DELEGATIONHANDPROCID + " = ?, "
                                                         + COL_AVAILABLESTATEDELINDEX + " = ?, " + COL_PARAMETERCONTEXT + " = ?, "
                                                         + COL_ACTIVITYTYPE + " = ?, " + COL_SUPPORTEDPLUGINS + " = ?, " + COL_PLUGINDATAS
                                                         + " = ?, " + COL_ITEMSTORED + " = ? " + "WHERE "
                                                         + COL_UUIDH + " = ? AND " + COL_UUIDL + " = ?";

  /**
   * Eighteen SET columns, all of the insert's columns except the ID halves, which become
   * parameters 19 and 20. guiContextID moves from position 20 in the insert to position 18 here.
   */
  public static final String QUERY_UPDATE_ACTIVITY = "UPDATE " + TABLE_ACTIVITY + " SET " + COL_INSTANCEID_H + " = ?, " + COL_INSTANCEID_L
                                                     + " = ?, " + COL_INSTANCE_LOG_ID_H + " = ?, " + COL_INSTANCE_LOG_ID_L + " = ?, "
                                                     + COL_BASETEMPLATEID_H + " = ?, " + COL_BASETEMPLATEID_L + " = ?, " + COL_NODEID
                                                     + " = ?, " + COL_ITERATION + " = ?, " + COL_EXECUTIONMANAGER_URIS + " = ?, "
                                                     + COL_RUNTIMEMANAGER_URIS + " = ?, " + COL_EBP_TYPE + " = ?, " + COL_ISSUSPENSABLE
                                                     + " = ?, " + COL_ISRESETABLE + " = ?, " + COL_ISCLOSEABLE + " = ?, "
                                                     + COL_SERIALIZEDUSERATTRIBUTES + " = ?, " + COL_VIEWSUPPORT + " = ?, "
                                                     + COL_EXECUTABLECOMPONENTNAME + " = ?, " + COL_GUICONTEXTID + " = ? "
                                                     + "WHERE " + COL_UUIDH + " = ? AND " + COL_UUIDL + " = ?";

  /**
   * Removing an item cascades into wl_iwlsi and from there into wl_iwlso. The other item tables
   * have their own delete statements below.
   */
  public static final String QUERY_REMOVE_WORKLISTITEM = "DELETE FROM " + TABLE_WORKLISTITEM + " WHERE " + COL_UUIDH + " = ? AND " + COL_UUIDL
                                                         + " = ?";

  /**
   * Removes the item's settings in every worklist. QUERY_REMOVE_INDIVIDUALSETTINGS_WORKLIST limits
   * the delete to one worklist.
   */
  public static final String QUERY_REMOVE_INDIVIDUALSETTINGS = "DELETE FROM " + TABLE_INDIVIDUALSETTINGS + " WHERE " + COL_ITEMIDH
                                                               + " = ? AND " + COL_ITEMIDL + " = ?";

  /**
   * Removes the item's substitution rows in every worklist, and through the cascade their
   * originators.
   */
  public static final String QUERY_REMOVE_SUBSTITUTED_ITEMS = "DELETE FROM " + TABLE_SUBSTITUTED_ITEMS + " WHERE " + COL_ITEMIDH
                                                              + " = ? AND " + COL_ITEMIDL + " = ?";

  /**
   * Same delete limited to one worklist: parameters 3 and 4 are the worklist ID.
   */
  public static final String QUERY_REMOVE_SUBSTITUTIONS_WORKLIST = "DELETE FROM " + TABLE_SUBSTITUTED_ITEMS + " WHERE " + COL_ITEMIDH
                                                                   + " = ? AND " + COL_ITEMIDL + " = ? AND " + COL_WORKLISTID_H + " = ? AND "
                                                                   + COL_WORKLISTID_L + "=?";

  /**
   * Deletes one originator, addressed by its full primary key: the wl_iwlsi ID_, the absent agent
   * ID and the absent org position ID.
   */
  public static final String QUERY_REMOVE_SUBSTITUTION_ORIGINATOR = "DELETE FROM " + TABLE_SUBSTITUTION_ORIGINATORS + " WHERE "
                                                                    + COL_IWLSIID_FK + " = ? AND " + COL_ABSENTAGENTID + " = ? AND "
                                                                    + COL_ABSENTORGPOSITIONID + " = ?";

  public static final String QUERY_REMOVE_INDIVIDUALSETTINGS_WORKLIST = "DELETE FROM " + TABLE_INDIVIDUALSETTINGS + " WHERE " + COL_ITEMIDH
                                                                        + " = ? AND " + COL_ITEMIDL + " = ? AND " + COL_WORKLISTID_H + " = ? AND "
                                                                        + COL_WORKLISTID_L + "=?";

  /**
   * Returns the worklists in which the item has a settings row.
   * QUERY_GET_SUBSTITUTION_WORKLIST_IDS returns those in which it is substituted.
   */
  public static final String QUERY_GET_INDIVIDUAL_WORKLIST_IDS = "SELECT " + COL_WORKLISTID_H + "," + COL_WORKLISTID_L + " FROM "
                                                                 + TABLE_INDIVIDUALSETTINGS + " WHERE " + COL_ITEMIDH + " = ? AND "
                                                                 + COL_ITEMIDL + " = ?";

  public static final String QUERY_GET_SUBSTITUTION_WORKLIST_IDS = "SELECT " + COL_WORKLISTID_H + "," + COL_WORKLISTID_L + " FROM " + TABLE_SUBSTITUTED_ITEMS
                                                                   + " WHERE " + COL_ITEMIDH + " = ? AND " + COL_ITEMIDL + " = ?";

  /**
   * Deletes the wl_act row whose idH/idL pair equals the bound item ID.
   */
  public static final String QUERY_REMOVE_ACTIVITY = "DELETE FROM " + TABLE_ACTIVITY + " WHERE " + COL_UUIDH + " = ? AND " + COL_UUIDL + " = ?";

  /**
   * Deletes every grouping row of the item, across all worklists and groups.
   */
  public static final String QUERY_REMOVE_GROUPING_ITEM = String.format("DELETE FROM %1$s WHERE %2$s = ? AND %3$s = ?", TABLE_GROUPING_ITEMS,
                                                                        COL_ITEMIDH, COL_ITEMIDL);

  /**
   * Removes the group row itself. This statement does not touch grouping rows or items that still
   * carry the group's ID.
   */
  public static final String QUERY_REMOVE_GROUP = String.format("DELETE FROM %1$s WHERE %2$s = ? AND %3$s = ?", TABLE_GROUPS, COL_GROUPIDHIGH,
                                                                COL_GROUPIDLOW);

  /**
   * Removes every wl_asw row stored with the item.
   */
  public static final String QUERY_REMOVE_AVAILABLESTATEWORKLISTIDS = "DELETE FROM " + TABLE_AVAILABLESTATEWORKLISTS + " WHERE " + COL_ITEMIDH
                                                                      + " = ? AND " + COL_ITEMIDL + " = ?";

  /**
   * Deletes all delegation steps of the item. Their recipient rows are removed by
   * QUERY_REMOVE_DELEGATIONRECIPIENTS, keyed by the same item ID.
   */
  public static final String QUERY_REMOVE_DELEGATION = "DELETE FROM " + TABLE_DELEGATION + " WHERE " + COL_ITEMIDH + " = ? AND " + COL_ITEMIDL
                                                       + " = ?";

  /**
   * Deletes all enquiries of the item. Their recipient rows are removed by
   * QUERY_REMOVE_ENQUIRYRECIPIENTS, keyed by the same item ID.
   */
  public static final String QUERY_REMOVE_ENQUIRY = "DELETE FROM " + TABLE_ENQUIRY + " WHERE " + COL_ITEMIDH + " = ? AND " + COL_ITEMIDL
                                                    + " = ?";

  public static final String QUERY_REMOVE_DELEGATIONRECIPIENTS = "DELETE FROM " + TABLE_HASDELEGATIONRECIPIENTS + " WHERE " + COL_ITEMIDH
                                                                 + " = ? AND " + COL_ITEMIDL + " = ?";

  public static final String QUERY_REMOVE_ENQUIRYRECIPIENTS = "DELETE FROM " + TABLE_HASENQUIRYRECIPIENTS + " WHERE " + COL_ITEMIDH + " = ? AND "
                                                              + COL_ITEMIDL + " = ?";

  // ===========================================================================================================
  // Fetch sizes for all queries that may return more than a single result
  static final int RS_FETCH_SIZE_ENTITY_EXISTS = 2;
  /**
   * These values are package-private, so only classes in this package can use them. JDBC treats a
   * fetch size passed to Statement.setFetchSize as a hint for how many rows to fetch per round
   * trip, not as a limit on the result.
   */
  static final int RS_FETCH_SIZE_CLIENT_URIS = 100;
  static final int RS_FETCH_SIZE_WORKLIST_ATTRIBUTES = 100;
  static final int RS_FETCH_SIZE_WORKLIST_ITEM_CACHE_FILLER = 500;
  static final int RS_FETCH_SIZE_AGENTS = 200;
  static final int RS_FETCH_SIZE_DELEGATION = 100;
  static final int RS_FETCH_SIZE_TUPLES = 500;
  static final int RS_FETCH_SIZE_NODE_ENQUIRIES = 25;
  static final int RS_FETCH_SIZE_IND_ITEM_SETTINGS = 25;
}
