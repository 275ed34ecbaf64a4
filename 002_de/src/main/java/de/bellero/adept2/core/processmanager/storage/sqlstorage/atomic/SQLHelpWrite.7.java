package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Triple;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class SQLHelpWrite {

    protected final Logger logger;

    protected final SQLConstants sqlConstants;

    protected final ThreadTxManager txMgr;

    /**
     * Inserts or updates the given {@link DataElement} of the given {@link Template} in the
     * template store, including its user attributes and plugin data. The transaction is closed
     * before the method returns (even in error cases).
     * 
     * @param e
     *            The template whose data element shall be inserted or updated.
     * @param dataElement
     *            The DataElement to insert or update.
     * @throws DataSourceException
     *             If an exception occurs at the database.
     */
    public void insertOrUpdateDataElement(Template e, DataElement dataElement) throws DataSourceException {
        logger.finer("SQLHelpWrite.insertOrUpdateDataElement() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        try {
            con = txMgr.startTransaction(false);
            try {
                // First insert or update the data elements itself
                boolean insert = !entryExists(con, sqlConstants.TABLE_DATA_ELEMENT, SQLConstants.COL_DATAELEMENT_PK,
                    new SQLHelp.ParameterList(new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT },
                        new Object[] { dataElement.getID(), e.getID().getMostSignificantBits(), e.getID().getLeastSignificantBits() }));
                if (insert) {
                    stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_DATA_ELEMENT, SQLConstants.COL_DATAELEMENT_ALL));
                } else {
                    stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_DATA_ELEMENT,
                        SQLConstants.COL_DATAELEMENT_ALL, SQLConstants.COL_DATAELEMENT_PK));
                }
                // 1. This data element's ID
                stmt.setInt(1, dataElement.getID());
                // 2-3. The template ID
                stmt.setLong(2, e.getID().getMostSignificantBits());
                stmt.setLong(3, e.getID().getLeastSignificantBits());
                // 4. Type of this element
                stmt.setInt(4, dataElement.getDataType().getCode());
                // 5. Description of this element
                stmt.setString(5, dataElement.getDescription());
                // 6-7. the icon's ID
                if (dataElement.getIconID() != null) {
                    stmt.setLong(6, dataElement.getIconID().getMostSignificantBits());
                    stmt.setLong(7, dataElement.getIconID().getLeastSignificantBits());
                } else {
                    stmt.setNull(6, Types.BIGINT);
                    stmt.setNull(7, Types.BIGINT);
                }
                // 8-9. the identifier's ID
                stmt.setLong(8, dataElement.getIdentifierID().getMostSignificantBits());
                stmt.setLong(9, dataElement.getIdentifierID().getLeastSignificantBits());
                // 10. Name of this element
                stmt.setString(10, dataElement.getName());
                // 11. Is this element public?
                stmt.setBoolean(11, dataElement.isPublic());
                // 12. UDT name
                stmt.setString(12, dataElement.getUDTName());
                // 13. Is this element virtual?
                stmt.setBoolean(13, dataElement.isVirtual());
                // The generated UPDATE repeats the primary key columns after the thirteen value
                // columns, so parameters 14 to 16 fill its WHERE clause; the INSERT has only 13
                // parameters.
                if (!insert) {
                    // In case of UPDATE, add PK parameters to WHERE clause
                    // 14. This data element's ID
                    stmt.setInt(14, dataElement.getID());
                    // 15-16. The template ID
                    stmt.setLong(15, e.getID().getMostSignificantBits());
                    stmt.setLong(16, e.getID().getLeastSignificantBits());
                }
                stmt.execute();
                // An update count of zero means the row seen by entryExists was not written, for
                // example because it vanished in between; this is treated as failure so the
                // attributes and plugins are never written for a missing parent row.
                if (stmt.getUpdateCount() == 0) {
                    String msg = String.format(
                        "%s of DataElement %s of template (%s) failed.",
                                insert ? "Insert" : "Update", dataElement.getName(), e.getID());
                    throw new DataSourceException(msg);
                }
                stmt = txMgr.close(stmt);
                
                // Now insert or update the data elements attributes
                // Retrieve all existing user attributes to differentiate between
                // attributes which need to be inserted with those which need to be updated or deleted.
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_DATA_ELEMENT_UA,
                    SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_ID, SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID));
                // The fetch size is a hint only; it does not limit how many attributes are read.
                stmt.setFetchSize(500);
                // 1. The data element ID
                stmt.setInt(1, dataElement.getID());
                // 2-3. The template ID
                stmt.setLong(2, e.getID().getMostSignificantBits());
                stmt.setLong(3, e.getID().getLeastSignificantBits());
                rs = stmt.executeQuery();
                Set<String> userAttributesToDelete = new HashSet<>();
                while (rs.next()) {
                    // 1. The UA identifier
                    userAttributesToDelete.add(SQLTools.getString(rs, 1));
                }
                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_DATA_ELEMENT_UA, SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_ALL));
                stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_DATA_ELEMENT_UA,
                    SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_ALL, SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_PK));
                for (Map.Entry<String, String> ua : dataElement.getUserAttributes().entrySet()) {
                    // Removing a matched key marks that attribute as kept, so after the loop the
                    // set holds only attributes that exist in the table but no longer on the data
                    // element.
                    if (!userAttributesToDelete.remove(ua.getKey())) {
                        // Insert
                        // 1. The data element ID
                        stmt.setInt(1, dataElement.getID());
                        // 2-3. The template ID
                        stmt.setLong(2, e.getID().getMostSignificantBits());
                        stmt.setLong(3, e.getID().getLeastSignificantBits());
                        // 4. The UA identifier
                        stmt.setString(4, ua.getKey());
                        // 5. The UA value
                        stmt.setString(5, ua.getValue());
                        // Add to batch
                        stmt.addBatch();
                    } else {
                        // Update
                        // 1-3. The data element ID and the template ID
                        stmt2.setInt(1, dataElement.getID());
                        stmt2.setLong(2, e.getID().getMostSignificantBits());
                        stmt2.setLong(3, e.getID().getLeastSignificantBits());
                        // 4. The UA identifier
                        stmt2.setString(4, ua.getKey());
                        // 5. The UA value
                        stmt2.setString(5, ua.getValue());
                        // 6-8. The data element ID and the template ID
                        stmt2.setInt(6, dataElement.getID());
                        stmt2.setLong(7, e.getID().getMostSignificantBits());
                        stmt2.setLong(8, e.getID().getLeastSignificantBits());
                        // 9. The UA identifier
                        stmt2.setString(9, ua.getKey());
                        // Add to batch
                        stmt2.addBatch();
                    }
                }
                // Inserts and updates are sent as two separate batches; an empty batch is still
                // executed, and each statement is closed right after so the variable can be
                // reused.
                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                stmt2.executeBatch();
                stmt2 = txMgr.close(stmt2);
                // Delete all obsolete user attributes
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_ELEMENT_UA, SQLConstants.COL_DATAELEMENTUSERATTRIBUTES_PK));
                for (String ua : userAttributesToDelete) {
                    // 1-3. The data element ID and the template ID
                    stmt.setInt(1, dataElement.getID());
                    stmt.setLong(2, e.getID().getMostSignificantBits());
                    stmt.setLong(3, e.getID().getLeastSignificantBits());
                    // 4. The UA identifier
                    stmt.setString(4, ua);
                    // Add to batch
                    stmt.addBatch();
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                
                // Now all plugins of the data element
                // First retrieve all existing plugin configurations to differentiate between
                // plugins which need to be inserted with those which need to be updated or deleted.
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_DATA_ELEMENT_PLUGINS,
                    SQLConstants.COL_DATAELEMENTPLUGINS_ID, SQLConstants.COL_DATAELEMENTPLUGINS_PARENT_ID));
                // As above, a hint only; all existing plugin rows are read.
                stmt.setFetchSize(50);
                // 1. The data element ID
                stmt.setInt(1, dataElement.getID());
                // 2-3. The template ID
                stmt.setLong(2, e.getID().getMostSignificantBits());
                stmt.setLong(3, e.getID().getLeastSignificantBits());
                rs = stmt.executeQuery();
                Set<Triple<String, String, String>> pluginsToDelete = new HashSet<>();
                while (rs.next()) {
                    // 1-3. Plugin data identifier, plugin ID, extension point
                    Triple<String, String, String> t = new Triple<>(SQLTools.getString(rs, 1),
                        SQLTools.getString(rs, 2), SQLTools.getString(rs, 3));
                    pluginsToDelete.add(t);
                }
                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_DATA_ELEMENT_PLUGINS, SQLConstants.COL_DATAELEMENTPLUGINS_ALL));
                stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_DATA_ELEMENT_PLUGINS,
                    SQLConstants.COL_DATAELEMENTPLUGINS_ALL, SQLConstants.COL_DATAELEMENTPLUGINS_PK));
                // The supported plugins map goes from extension point to plugin IDs, so one plugin
                // ID may be written under several extension points.
                for (Map.Entry<String, Set<String>> pluginExtensionPoint : dataElement.getSupportedPlugins().entrySet()) {
                    for (String pluginID : pluginExtensionPoint.getValue()) {
                        // Plugin data is looked up by plugin ID only, so the same data rows are
                        // written for every extension point of that plugin.
                        PluginData data = dataElement.getPluginData(pluginID);
                        Map<String, String> dataMap;
                        if (data != null) {
                            dataMap = data.getPluginData();
                        } else {
                            dataMap = new HashMap<>();
                            // A plugin with no data is stored as one row with null identifier and
                            // null value, so the plugin itself stays recorded; the map is fresh
                            // and mutable, so a null key is allowed here.
                            dataMap.put(null, null);
                        }
                        // Plugin always has to exist in the table with null-value if no data exists
                        for (Map.Entry<String, String> dataRow : dataMap.entrySet()) {
                            Triple<String, String, String> t = new Triple<>(dataRow.getKey(), pluginID, pluginExtensionPoint.getKey());
                            // Each existing row left in pluginsToDelete after this loop was not
                            // matched by the current data and is removed below; a match is taken
                            // out of the set and updated instead of inserted.
                            if (!pluginsToDelete.remove(t)) {
                                // Insert
                                // 1. Plugin data identifier
                                stmt.setString(1, dataRow.getKey());
                                // 2. Plugin data value
                                stmt.setString(2, dataRow.getValue());
                                // 3. Plugin ID
                                stmt.setString(3, pluginID);
                                // 4. Extension point
                                stmt.setString(4, pluginExtensionPoint.getKey());
                                // 5. Parent ID
                                stmt.setInt(5, dataElement.getID());
                                // 6-7. Template ID
                                stmt.setLong(6, e.getID().getMostSignificantBits());
                                stmt.setLong(7, e.getID().getLeastSignificantBits());
                                // Add to batch
                                stmt.addBatch();
                            } else {
                                // Update
                                // 1. Plugin data identifier
                                stmt2.setString(1, dataRow.getKey());
                                // 2. Plugin data value
                                stmt2.setString(2, dataRow.getValue());
                                // 3. Plugin ID
                                stmt2.setString(3, pluginID);
                                // 4. Extension point
                                stmt2.setString(4, pluginExtensionPoint.getKey());
                                // 5. Parent ID
                                stmt2.setInt(5, dataElement.getID());
                                // 6-7. Template ID
                                stmt2.setLong(6, e.getID().getMostSignificantBits());
                                stmt2.setLong(7, e.getID().getLeastSignificantBits());
                                // 8. Plugin data identifier
                                stmt2.setString(8, dataRow.getKey());
                                // 9. Plugin ID
                                stmt2.setString(9, pluginID);
                                // 10. Extension point
                                stmt2.setString(10, pluginExtensionPoint.getKey());
                                // 11. Parent ID
                                stmt2.setInt(11, dataElement.getID());
                                // 12-13. Template ID
                                stmt2.setLong(12, e.getID().getMostSignificantBits());
                                stmt2.setLong(13, e.getID().getLeastSignificantBits());
                                // Add to batch
                                stmt2.addBatch();
                            }
                        }
                    }
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                stmt2.executeBatch();
                stmt2 = txMgr.close(stmt2);
                // Delete all obsolete plugins
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_ELEMENT_PLUGINS, SQLConstants.COL_DATAELEMENTPLUGINS_PK));
                for (Triple<String, String, String> pluginToDelete : pluginsToDelete) {
                    // 1. Plugin data identifier
                    stmt.setString(1, pluginToDelete.getFirst());
                    // 2. Plugin ID
                    stmt.setString(2, pluginToDelete.getSecond());
                    // 3. Extension point
                    stmt.setString(3, pluginToDelete.getThird());
                    // 4. Parent ID
                    stmt.setInt(4, dataElement.getID());
                    // 5-6. Template ID
                    stmt.setLong(5, e.getID().getMostSignificantBits());
                    stmt.setLong(6, e.getID().getLeastSignificantBits());
                    // Add to batch
                    stmt.addBatch();
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);

                // Commits only after every statement has run, so the element, its attributes and
                // its plugins are stored together or not at all.
                txMgr.finishTransaction(stmt);
            } finally {
                // stmt2 is closed separately because closeTransaction takes only one statement;
                // both are null after a normal run, as every close assigns its result back.
                txMgr.closeQuietly(stmt2);
                // Runs on success and on failure, so the transaction is closed whether or not
                // finishTransaction was reached.
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException ex) {
            // SQL errors are wrapped so callers see only DataSourceException; the exit log line is
            // skipped in that case.
            throw new DataSourceException("SQLException", ex);
        }
        logger.finer("SQLHelpWrite.insertOrUpdateDataElement() exit");
    }

    /**
     * Inserts or updates the given {@link Template} into the template store.
     * 
     * @param e
     *            The template which shall be inserted or updated.
     * @throws DataSourceException
     *             If an exception occurs at the database.
     */
    public void insertOrUpdateTemplate(Template e) throws DataSourceException {
        // The single-argument form always passes false for the second argument.
        insertOrUpdateTemplate(e, false);
    }
}
