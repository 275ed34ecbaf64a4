/*
 * Converts rows of a managed result set into Entity objects for a remote iterator. The base
 * iterator calls getObject for each row. The column names of each result set are read once, cached
 * in a map guarded by its own lock, and passed to the model explorer's row conversion. Along with
 * them go the entity type, the attribute metadata and the requested attribute names. drop clears
 * this cache before releasing the base resources.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.DataSourceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EntityResSetIterator extends ResultSetRemoteIterator<Entity> {
	
	private final DefaultModelExplorer modelExplorer;
	private final EntityType entType;
	private final AttributeMetaData attributeMetas;
	private final String[] attributes;
	private final Map<ResultSet, Collection<String>> rsColNames;
	
	public EntityResSetIterator(ManagedResultSet resultSet, long aliveTime,
			DefaultModelExplorer modelExplorer, EntityType entType,
			AttributeMetaData attributeMetas, String[] attributes) throws DataSourceException {
		
		super(resultSet, aliveTime);
		this.modelExplorer = modelExplorer;
		this.entType = entType;
		this.attributeMetas = attributeMetas;
		// The array is cloned so that later changes by the caller cannot alter which attributes
		// are read for each row.
		this.attributes = attributes.clone();
		this.rsColNames = new HashMap<ResultSet, Collection<String>>();
	}
	
	@Override
	protected Entity getObject(ResultSet resultSet) throws SQLException, DataSourceException {
		
		Collection<String> colNames;
		// Holding the lock across the check and the metadata read means concurrent calls on the
		// same result set read its column names only once.
		synchronized (this.rsColNames) {
			// Column names are read once and cached per ResultSet.
			if (!this.rsColNames.containsKey(resultSet)) {
				colNames = MetaDataTools.readColNamesContainedIn(resultSet, false);
				this.rsColNames.put(resultSet, colNames);
			}
			else
				colNames = this.rsColNames.get(resultSet);
		}
		
		return this.modelExplorer.rowToEntity(this.entType, resultSet, this.attributeMetas,
			this.attributes, colNames);
	}
	
	/**
	 * Drops this resource, so it may not be used anymore. You need to call this method once you
	 * have finished receiving the data.
	 * 
	 * @throws DataSourceException
	 *             If an error occurred while interacting with the database.
	 */
	@Override
	public void drop() throws DataSourceException {
		
		synchronized (this.rsColNames) {
			// The cache is cleared before the base class releases the result set, so no cached
			// entry outlives it.
			this.rsColNames.clear();
		}
		
		super.drop();
	}
	
}
