package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.types.Triple;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

public class SQLHelpWrite
{

	/**
	 * The default logger of ADEPT2.
	 */
	protected final Logger logger;

	/**
	 * Instance of SQL constants class.
	 */
	protected final SQLConstants sqlConstants;

	/**
	 * Instance of transaction manager implementation.
	 */
	protected final ThreadTxManager txMgr;

	/**
	 * Inserts or updates a parameter together with its configuration, plugin data and user
	 * attributes. All changes are added to the batches of the given statements.
	 * 
	 * @param param
	 *             parameter to store
	 * @param paramType
	 *             access type of the parameter
	 * @param isDecisionParameter
	 *             whether this is a decision parameter
	 * @param isIndexed
	 *             whether parameter is indexed
	 * @param template
	 *             template of the parameter
	 * @param node
	 *             the node of the parameter
	 * @param con
	 *             the connection
	 * @param insParam
	 *             prepared statement for inserting parameter
	 * @param updParam
	 *             prepared statement for updating parameter
	 * @param selParamConf
	 *             prepared statement for querying parameter configuration
	 * @param insParamConf
	 *             prepared statement for inserting parameter configuration
	 * @param updParamConf
	 *             prepared statement for updating parameter configuration
	 * @param delParamConf
	 *             prepared statement for deleting parameter configuration
	 * @param selParamPd
	 *             prepared statement for querying parameter plugin data
	 * @param insParamPd
	 *             prepared statement for inserting parameter plugin data
	 * @param updParamPd
	 *             prepared statement for updating parameter plugin data
	 * @param delParamPd
	 *             prepared statement for deleting parameter plugin data
	 * @param selParamUa
	 *             prepared statement for querying parameter user attributes
	 * @param insParamUa
	 *             prepared statement for inserting parameter user attributes
	 * @param updParamUa
	 *             prepared statement for updating parameter user attributes
	 * @param delParamUa
	 *             prepared statement for deleting parameter user attributes
	 * @throws SQLException
	 *             if an SQL error occurs
	 */
	protected void insertOrUpdateParameter( ProcessModelParameter param, ActivityConstants.AccessType paramType, boolean isDecisionParameter, boolean isIndexed, Template template,
	      Node node, ExtendedConnection con, PreparedStatement insParam, PreparedStatement updParam, PreparedStatement selParamConf,
	      PreparedStatement insParamConf, PreparedStatement updParamConf, PreparedStatement delParamConf, PreparedStatement selParamPd,
	      PreparedStatement insParamPd, PreparedStatement updParamPd, PreparedStatement delParamPd, PreparedStatement selParamUa,
	      PreparedStatement insParamUa, PreparedStatement updParamUa, PreparedStatement delParamUa ) throws SQLException
	{
		logger.finer( "SQLHelpWrite.insertOrUpdateParameter() entry" );
		PreparedStatement stmt = null;

		ResultSet rs = null;

		try
		{
			// Check if we need to insert or update
			boolean insert = !this.entryExists( con, sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_PK,
			      new SQLHelp.ParameterList( new int[] { 4, 12, 16, 4, -5, -5 }, new Object[] { //
			      paramType.getCode(), param.getName(), isIndexed, node.getID(), template.getID().getMostSignificantBits(),
			      template.getID().getLeastSignificantBits() } ) );

			// The two statements are reused across calls and keep earlier bindings, so every
			// placeholder below must be set again for each row before addBatch.
			if( insert )
			{
				stmt = insParam;
			}
			else
			{
				stmt = updParam;
			}

			// Set data
			stmt.setInt( 1, paramType.getCode() );
			stmt.setString( 2, param.getName() );
			stmt.setBoolean( 3, isIndexed );
			stmt.setInt( 4, node.getID() );
			stmt.setLong( 5, template.getID().getMostSignificantBits() );
			stmt.setLong( 6, template.getID().getLeastSignificantBits() );

			// A parameter counts as disabled only if its name is mapped to a connector for this
			// access type and that connector ID appears among the template's disabled connectors
			// for this node. Unmapped parameters are always stored as enabled.
			boolean connectorDisabled = false;
			Map<String, Integer> consMap = node.getConnectorMapping( paramType );
			if( consMap.containsKey( param.getName() ) )
			{
				int conID = consMap.get( param.getName() );
				for( int disabledCon : template.getDisabledConnectors( node.getID(), paramType ) )
				{
					if( conID == disabledCon )
					{
						connectorDisabled = true;
						break;
					}
				}
			}

			stmt.setBoolean( 7, connectorDisabled );
			stmt.setInt( 8, param.getDataType().getCode() );
			stmt.setString( 9, param.getDefaultValue() );
			stmt.setString( 10, param.getDescription() );
			stmt.setLong( 11, param.getIdentifierID().getMostSignificantBits() );
			stmt.setLong( 12, param.getIdentifierID().getLeastSignificantBits() );
			stmt.setBoolean( 13, isDecisionParameter );
			stmt.setBoolean( 14, param.isFailure() );
			stmt.setBoolean( 15, param.isOptional() );
			stmt.setBoolean( 16, param.isVirtual() );
			stmt.setString( 17, param.getUDTName() );

			// The update statement repeats the six key values as its WHERE clause at indexes 18 to
			// 23. These must be in the same order as indexes 1 to 6.
			if( !insert )
			{
				// Set where clause parameters
				stmt.setInt( 18, paramType.getCode() );
				stmt.setString( 19, param.getName() );
				stmt.setBoolean( 20, isIndexed );
				stmt.setInt( 21, node.getID() );
				stmt.setLong( 22, template.getID().getMostSignificantBits() );
				stmt.setLong( 23, template.getID().getLeastSignificantBits() );
			}

			// Nothing is executed here. Rows are only queued on the given statements, so the
			// caller decides when the batches run and in which order.
			stmt.addBatch();

			/*
			 * Write configurations
			 */

			// String = configuration key, Integer = ConfigurationType as int
			Map<Integer, Set<String>> configurationsToDelete = new HashMap<Integer, Set<String>>();

			stmt = selParamConf;
			stmt.setFetchSize( 100 );

			// Set where clause parameters
			stmt.setInt( 1, node.getID() );
			stmt.setLong( 2, template.getID().getMostSignificantBits() );
			stmt.setLong( 3, template.getID().getLeastSignificantBits() );
			stmt.setInt( 4, paramType.getCode() );
			stmt.setString( 5, param.getName() );
			stmt.setBoolean( 6, isIndexed );

			rs = stmt.executeQuery();

			// Remember data to delete
			while( rs.next() )
			{
				if( !configurationsToDelete.containsKey( rs.getInt( 1 ) ) )
				{
					configurationsToDelete.put( rs.getInt( 1 ), new HashSet<String>() );
				}

				configurationsToDelete.get( rs.getInt( 1 ) ).add( SQLTools.getString( rs, 2 ) );
			}

			// rs is replaced by the result of close, so the finally block only closes what is
			// still open.
			rs = this.txMgr.close( rs );

			Map<Integer, Map<String, String>> confValues = new HashMap<Integer, Map<String, String>>();
			Map<Integer, Set<String>> fixedConfValues = new HashMap<Integer, Set<String>>();

			int type;
			String value;
			for( String entry : param.getConfiguration().getAllEntries() )
			{
				// An entry bound to an input parameter takes precedence over one from the process
				// configuration. A plain stored value is the fallback, giving source codes 2, 3
				// and 1.
				if( param.getConfiguration().fromInputParameter( entry ) != null )
				{
					value = param.getConfiguration().fromInputParameter( entry );
					type = 2;
				}
				else if( param.getConfiguration().fromProcessConfiguration( entry ) != null )
				{
					value = param.getConfiguration().fromProcessConfiguration( entry );
					type = 3;
				}
				else
				{
					value = param.getConfiguration().getString( entry );
					type = 1;
				}

				if( !confValues.containsKey( type ) )
				{
					confValues.put( type, new HashMap<String, String>() );
				}

				confValues.get( type ).put( entry, value );

				// A set is created for every type that has values, even if none of them are fixed.
				// The lookup when binding the fixed flag therefore never returns null.
				if( !fixedConfValues.containsKey( type ) )
				{
					fixedConfValues.put( type, new HashSet<String>() );
				}

				if( param.getConfiguration().isFixed( entry ) )
				{
					fixedConfValues.get( type ).add( entry );
				}
			}

			for( Entry<Integer, Map<String, String>> entry : confValues.entrySet() )
			{
				for( Entry<String, String> data : entry.getValue().entrySet() )
				{
					if( configurationsToDelete.containsKey( entry.getKey() ) && configurationsToDelete.get( entry.getKey() ).contains( data.getKey() ) )
					{
						configurationsToDelete.get( entry.getKey() ).remove( data.getKey() );
					}

					// Check if we must insert or update
					boolean insertConf = !this.entryExists( con, sqlConstants.TABLE_PARAMETER_CONFIGURATION,
					      SQLConstants.COL_PARAMETERCONFIGURATION_PK,
					      new SQLHelp.ParameterList( new int[] { 4, 12, 16, 4, -5, -5, 4, 12 }, new Object[] { //
					            paramType.getCode(), param.getName(), isIndexed, node.getID(), template.getID().getMostSignificantBits(),
					            template.getID().getLeastSignificantBits(), entry.getKey(), data.getKey() } ) );

					if( insertConf )
					{
						stmt = insParamConf;
					}
					else
					{
						stmt = updParamConf;
					}

					// Set data
					stmt.setInt( 1, paramType.getCode() );
					stmt.setString( 2, param.getName() );
					stmt.setBoolean( 3, isIndexed );
					stmt.setInt( 4, node.getID() );
					stmt.setLong( 5, template.getID().getMostSignificantBits() );
					stmt.setLong( 6, template.getID().getLeastSignificantBits() );
					stmt.setInt( 7, entry.getKey() );
					stmt.setString( 8, data.getKey() );
					stmt.setString( 9, data.getValue() );
					stmt.setBoolean( 10, fixedConfValues.get( entry.getKey() ).contains( data.getKey() ) );

					if( !insertConf )
					{
						// These eight key values form the WHERE clause and must mirror indexes 1
						// to 8.
						stmt.setInt( 11, paramType.getCode() );
						stmt.setString( 12, param.getName() );
						stmt.setBoolean( 13, isIndexed );
						stmt.setInt( 14, node.getID() );
						stmt.setLong( 15, template.getID().getMostSignificantBits() );
						stmt.setLong( 16, template.getID().getLeastSignificantBits() );
						stmt.setInt( 17, entry.getKey() );
						stmt.setString( 18, data.getKey() );
					}

					stmt.addBatch();
				}
			}

			// Remove unused configurations
			stmt = delParamConf;
			for( Entry<Integer, Set<String>> entry : configurationsToDelete.entrySet() )
			{
				for( String entry2 : entry.getValue() )
				{
					// Set where clause parameters
					stmt.setInt( 1, paramType.getCode() );
					stmt.setString( 2, param.getName() );
					stmt.setBoolean( 3, isIndexed );
					stmt.setInt( 4, node.getID() );
					stmt.setLong( 5, template.getID().getMostSignificantBits() );
					stmt.setLong( 6, template.getID().getLeastSignificantBits() );
					stmt.setInt( 7, entry.getKey() );
					stmt.setString( 8, entry2 );

					stmt.addBatch();
				}
			}

			/*
			 * Plugin data
			 */
			stmt = selParamPd;

			stmt.setFetchSize( 50 );

			// Set where clause parameters
			stmt.setInt( 1, paramType.getCode() );
			stmt.setString( 2, param.getName() );
			stmt.setBoolean( 3, isIndexed );
			stmt.setInt( 4, node.getID() );
			stmt.setLong( 5, template.getID().getMostSignificantBits() );
			stmt.setLong( 6, template.getID().getLeastSignificantBits() );

			rs = stmt.executeQuery();

			// Each stored plugin row is keyed by (data key, plugin ID, extension point). Rows
			// matched below are removed from this set, and whatever is left is deleted.
			Set<Triple<String, String, String>> pluginsToDelete = new HashSet<Triple<String, String, String>>();

			while( rs.next() )
			{
				Triple<String, String, String> t = new Triple<String, String, String>( SQLTools.getString( rs, 1 ), SQLTools.getString( rs, 2 ),
				      SQLTools.getString( rs, 3 ) );
				pluginsToDelete.add( t );
			}

			rs = this.txMgr.close( rs );

			// Check if we must insert or update
			for( Entry<String, Set<String>> pluginExtensionPoint : param.getSupportedPlugins().entrySet() )
			{
				for( String pluginID : pluginExtensionPoint.getValue() )
				{
					PluginData data = param.getPluginData( pluginID );

					Map<String, String> dataMap;
					if( data != null )
					{
						dataMap = data.getPluginData();
					}
					else
					{
						// A supported plugin without data still gets one row, with a null key and
						// a null value. This placeholder also matches a stored null-key row
						// through the triple, so the plugin's registration survives.
						dataMap = new HashMap<String, String>();
						dataMap.put( null, null );
					}

					for( Entry<String, String> dataRow : dataMap.entrySet() )
					{
						Triple<String, String, String> t = new Triple<String, String, String>( dataRow.getKey(), pluginID, pluginExtensionPoint.getKey() );
						// remove returns true only for a row already stored, so that row is
						// updated rather than inserted twice.
						boolean insertPlugin = !pluginsToDelete.remove( t );

						if( insertPlugin )
						{
							stmt = insParamPd;
						}
						else
						{
							stmt = updParamPd;
						}
						// Set data
						stmt.setString( 1, dataRow.getKey() );
						stmt.setString( 2, dataRow.getValue() );
						stmt.setString( 3, pluginID );
						stmt.setString( 4, pluginExtensionPoint.getKey() );
						stmt.setInt( 5, paramType.getCode() );
						stmt.setString( 6, param.getName() );
						stmt.setBoolean( 7, isIndexed );
						stmt.setInt( 8, node.getID() );
						stmt.setLong( 9, template.getID().getMostSignificantBits() );
						stmt.setLong( 10, template.getID().getLeastSignificantBits() );

						if( !insertPlugin )
						{
							// These nine values form the WHERE clause and mirror the identifying
							// columns bound at 1 and 3 to 10. The value column is not part of the
							// key.
							stmt.setString( 11, dataRow.getKey() );
							stmt.setString( 12, pluginID );
							stmt.setString( 13, pluginExtensionPoint.getKey() );
							stmt.setInt( 14, paramType.getCode() );
							stmt.setString( 15, param.getName() );
							stmt.setBoolean( 16, isIndexed );
							stmt.setInt( 17, node.getID() );
							stmt.setLong( 18, template.getID().getMostSignificantBits() );
							stmt.setLong( 19, template.getID().getLeastSignificantBits() );
						}

						stmt.addBatch();
					}
				}
			}

			// Remove unused plugin data
			stmt = delParamPd;
			for( Triple<String, String, String> entry : pluginsToDelete )
			{
				// Set where clause parameters
				stmt.setString( 1, entry.getFirst() );
				stmt.setString( 2, entry.getSecond() );
				stmt.setString( 3, entry.getThird() );
				stmt.setInt( 4, paramType.getCode() );
				stmt.setString( 5, param.getName() );
				stmt.setInt( 6, node.getID() );
				stmt.setLong( 7, template.getID().getMostSignificantBits() );
				stmt.setLong( 8, template.getID().getLeastSignificantBits() );

				stmt.addBatch();
			}

			/*
			 * User attributes
			 */
			stmt = selParamUa;

			stmt.setFetchSize( 50 );

			// Set where clause parameters
			stmt.setInt( 1, node.getID() );
			stmt.setLong( 2, template.getID().getMostSignificantBits() );
			stmt.setLong( 3, template.getID().getLeastSignificantBits() );
			stmt.setInt( 4, paramType.getCode() );
			stmt.setString( 5, param.getName() );
			stmt.setBoolean( 6, isIndexed );

			rs = stmt.executeQuery();

			Set<String> userAttributesToDelete = new HashSet<String>();

			while( rs.next() )
			{
				// Column 7 of this query holds the attribute name. The name alone identifies an
				// attribute within this parameter.
				userAttributesToDelete.add( SQLTools.getString( rs, 7 ) );
			}

			rs = this.txMgr.close( rs );

			// Check if we must insert or update
			for( Entry<String, String> ua : param.getUserAttributes().entrySet() )
			{
				// An attribute already stored is removed from the delete set and updated.
				// Otherwise it is inserted.
				boolean insertUA = !userAttributesToDelete.remove( ua.getKey() );

				if( insertUA )
				{
					stmt = insParamUa;
				}
				else
				{
					stmt = updParamUa;
				}

				// Set data
				stmt.setInt( 1, paramType.getCode() );
				stmt.setString( 2, param.getName() );
				stmt.setBoolean( 3, isIndexed );
				stmt.setInt( 4, node.getID() );
				stmt.setLong( 5, template.getID().getMostSignificantBits() );
				stmt.setLong( 6, template.getID().getLeastSignificantBits() );
				stmt.setString( 7, ua.getKey() );
				stmt.setString( 8, ua.getValue() );

				if( !insertUA )
				{
					// The WHERE clause is the six parameter key values followed by the attribute
					// name.
					stmt.setInt( 9, paramType.getCode() );
					stmt.setString( 10, param.getName() );
					stmt.setBoolean( 11, isIndexed );
					stmt.setInt( 12, node.getID() );
					stmt.setLong( 13, template.getID().getMostSignificantBits() );
					stmt.setLong( 14, template.getID().getLeastSignificantBits() );
					stmt.setString( 15, ua.getKey() );
				}

				stmt.addBatch();
			}

			// Remove unused user attributes
			stmt = delParamUa;
			// Only attributes that were stored but no longer appear on the parameter reach this
			// point.
			for( String entry : userAttributesToDelete )
			{
				// Set where clause parameters
				stmt.setInt( 1, paramType.getCode() );
				stmt.setString( 2, param.getName() );
				stmt.setBoolean( 3, isIndexed );
				stmt.setInt( 4, node.getID() );
				stmt.setLong( 5, template.getID().getMostSignificantBits() );
				stmt.setLong( 6, template.getID().getLeastSignificantBits() );
				stmt.setString( 7, entry );

				stmt.addBatch();
			}
		}
		finally
		{
			// This releases the current result set if an exception left it open. The prepared
			// statements belong to the caller and are not closed here.
			this.txMgr.closeQuietly( rs );
		}
		logger.finer( "SQLHelpWrite.insertOrUpdateParameter() exit" );
	}

}
