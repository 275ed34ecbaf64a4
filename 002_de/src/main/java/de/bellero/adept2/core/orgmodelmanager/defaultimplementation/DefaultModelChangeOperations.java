package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelExtension;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgModelTools;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.threading.ExceptionConvertingCallable;
import de.bellero.adept2.util.threading.ThrowableCreatingCallable;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The default implementation of the interface {@link ModelChangeOperations}
 * 
 */
public class DefaultModelChangeOperations extends
	AbstractSubService<DefaultOrgModelManager> implements
	ModelChangeOperations
{

	private final int											maxRecursionDepth;

	protected final DefaultOrgModelManager.HashAlg	defaultHashAlg;

	/**
	 * Initialises a new instance of the model change operations
	 * 
	 * @param hashAlg
	 *            used default hash algorithm
	 * @param orgModelManager
	 *            The superior service this sub service belongs to
	 * @param configuration
	 *            the configuration for the model change operations service
	 */
	protected DefaultModelChangeOperations(DefaultOrgModelManager.HashAlg hashAlg, DefaultOrgModelManager orgModelManager,
		Configuration configuration)
	{
		super(orgModelManager);
		this.defaultHashAlg = hashAlg;
		// MaxRecursionDepth limits how deep cycle detection follows one-to-m relations in
		// addRelation.
		maxRecursionDepth = configuration.getInt("MaxRecursionDepth");
	}

	@Override
	public void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType)
		throws OrgModelException, DataSourceException
	{
		// A size hint of -1 means none, which is valid only for non-STRING types.
		addAttribute(session, entType, attrName, dataType, -1);
	}

	@Override
	public void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType,
		String omExtension, String mappedTo, boolean isImported, boolean isReadOnly) throws OrgModelException,
					DataSourceException
	{
		addAttribute(session, entType, attrName, dataType, -1, omExtension, mappedTo, isImported, isReadOnly);
	}

	@Override
	public void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType, int sizeHint)
		throws OrgModelException, DataSourceException
	{
		addAttribute(session, entType, attrName, dataType, sizeHint, null, null, false, false);
	}

	@Override
	public void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType, int sizeHint, String omExtension, String mappedTo,
		boolean isImported, boolean isReadOnly) throws OrgModelException, DataSourceException
	{
		// argument and state checks
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(entType, "entType");
		ArgChecks.notNull(attrName, "attrName");
		ArgChecks.notNull(dataType, "dataType");

		// STRING needs a positive size hint, while other types must not have one. The overloads
		// pass -1, which means "no hint".
		ArgChecks.check(dataType == DataType.STRING && sizeHint < 1, "sizeHint",
			"When the data type is STRING the sizeHint must be set (to a positive value)!");
		ArgChecks
			.check(dataType != DataType.STRING && sizeHint > 0, "sizeHint", "The data type " + dataType + " does not support a sizeHint!");

		sessionActive(session);
		try
		{
			// check for illegal arguments
			if (dataType == DataType.NULL)
			{
				final String msg = "The DataType NULL can't be used as data type for an attribute!";
				throw new IllegalArgumentException(msg);
			}
			else if (mappedTo != null && dataType != DataType.INTEGER && dataType != DataType.STRING)
			{
				final String msg = "Org model extension mapping is only supported for the data types INTEGER and STRING!";
				throw new IllegalArgumentException(msg);
			}
			ensureAttributeNameIsValid(attrName);

			// check if attribute already exists
			if (exp().hasAttribute(session, entType, attrName))
			{
				String msg = "Entity type '%s' already has an attribute '%s'!";
				msg = String.format(msg, entType, attrName);
				throw new OrgModelException(msg);
			}
			if (entType.hasHiddenAttribute(attrName))
			{
				String msg = "Entity type '%s' already has a hidden attribute '%s'!";
				msg = String.format(msg, entType, attrName);
				throw new OrgModelException(msg);
			}

			ExtendedConnection con = null;
			PreparedStatement pstmt = null;
			try
			{
				con = getTxManager().startTransaction(session, false);
				String entityTypeTableName = SQLTableNames.getTableNameFor(entType);

				// add attribute to table
				String query = "ALTER TABLE %s ADD %s %s";
				query =
					String.format(query, entityTypeTableName, attrName, OmmDefImplTools.dataTypeToSqlType(dataType,
						sizeHint, con));

				pstmt = con.prepareStatement(query);
				pstmt.executeUpdate();
				pstmt = getTxManager().close(pstmt);

				// add metadata information about attribute to metadata table
				String update =
					"INSERT INTO %sMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES (?, ?, ?, ?, ?, ?, ?)";
				update = String.format(update, entityTypeTableName);

				pstmt = con.prepareStatement(update);
				pstmt.setString(1, attrName);

				pstmt.setString(2, dataType.toString());

				if (sizeHint > 0)
				{
					pstmt.setInt(3, sizeHint);
				}
				else
				{
					pstmt.setNull(3, Types.INTEGER);
				}
				if (omExtension != null)
				{
					pstmt.setString(4, omExtension);
				}
				else
				{
					pstmt.setNull(4, Types.VARCHAR);
				}

				pstmt.setString(5, mappedTo);
				// Without a mapping, the imported and readOnly flags are meaningless and are
				// always stored as false.
				pstmt.setBoolean(6, mappedTo == null ? false : isImported);
				pstmt.setBoolean(7, mappedTo == null ? false : isReadOnly);

				pstmt.executeUpdate();
				pstmt = getTxManager().close(pstmt);

				getTxManager().finishTransaction(session);

				// Cached attribute lists are cleared only after commit, so later reads pick up the
				// new column.
				exp().invalidateCachedEntityAttributes(entType);
			}
			catch (SQLException e)
			{
				throw new DataSourceException(e);
			}
			finally
			{
				getTxManager().closeTransaction(pstmt, session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void modifyAttribute(SessionToken session, EntityType entType, String attrName, String mappedTo,
		boolean isImported, boolean isReadOnly) throws OrgModelException, DataSourceException
	{
		// argument and state checks
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(entType, "entType");
		ArgChecks.notNull(attrName, "attrName");

		sessionActive(session);

		try
		{
			// check for illegal arguments
			ensureAttributeNameIsValid(attrName);

			// Attributes the entity type fixes as read-only can never have their mapping changed.
			if (entType.hasReadOnlyAttribute(attrName))
			{
				String msg = "The attribute '%s' of entity type '%s' cannot be mapped!";
				msg = String.format(msg, attrName, entType);
				throw new OrgModelException(msg);
			}
			if (!exp().hasAttribute(session, entType, attrName))
			{
				String msg = "Entity type '%s' doesn't have an attribute '%s'!";
				msg = String.format(msg, entType, attrName);
				throw new OrgModelException(msg);
			}
			if (entType.hasHiddenAttribute(attrName))
			{
				String msg = "Cannot modify hidden attribute '%s' of entity type '%s'!";
				msg = String.format(msg, attrName, entType);
				throw new OrgModelException(msg);
			}

			ExtendedConnection con = null;
			PreparedStatement pstmt = null;
			try
			{
				// set the mapping for the attribute
				con = getTxManager().startTransaction(session, false);
				String update = "UPDATE %sMeta SET mappedTo = ?, imported = ?, readOnly = ? WHERE attrName = ?";
				update = String.format(update, SQLTableNames.getTableNameFor(entType));
				pstmt = con.prepareStatement(update);

				pstmt.setString(1, mappedTo);
				pstmt.setBoolean(2, mappedTo == null ? false : isImported);
				pstmt.setBoolean(3, mappedTo == null ? false : isReadOnly);
				pstmt.setString(4, attrName);

				pstmt.executeUpdate();

				pstmt = getTxManager().close(pstmt);
				getTxManager().finishTransaction(session);

				exp().invalidateCachedEntityAttributes(entType);
			}
			catch (SQLException ex)
			{
				throw new DataSourceException(ex);
			}
			finally
			{
				getTxManager().closeTransaction(pstmt, session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void modifyAttribute(SessionToken session, EntityType entType, String attrName, String omExt,
		String mappedTo, boolean isImported, boolean isReadOnly) throws OrgModelException, DataSourceException
	{
		// argument and state checks
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(entType, "entType");
		ArgChecks.notBlank(attrName, "attrName");

		sessionActive(session);

		try
		{
			// check for illegal arguments
			ensureAttributeNameIsValid(attrName);

			if (entType.hasReadOnlyAttribute(attrName))
			{
				String msg = "The attribute '%s' of entity type '%s' cannot be mapped!";
				msg = String.format(msg, attrName, entType);
				throw new OrgModelException(msg);
			}
			if (!exp().hasAttribute(session, entType, attrName))
			{
				String msg = "Entity type '%s' doesn't have an attribute '%s'!";
				msg = String.format(msg, entType, attrName);
				throw new OrgModelException(msg);
			}
			if (entType.hasHiddenAttribute(attrName))
			{
				String msg = "Cannot modify hidden attribute '%s' of entity type '%s'!";
				msg = String.format(msg, attrName, entType);
				throw new OrgModelException(msg);
			}

			ExtendedConnection con = null;
			PreparedStatement pstmt = null;
			try
			{
				// add metadata information about attribute to metadata table
				con = getTxManager().startTransaction(session, false);
				String update =
					"UPDATE %sMeta SET omExtension = ?, mappedTo = ?, imported = ?, readOnly = ? WHERE attrName = ?";
				update = String.format(update, SQLTableNames.getTableNameFor(entType));
				pstmt = con.prepareStatement(update);

				// Blank values are stored as SQL NULL. The imported and readOnly flags below,
				// however, test only for a null mappedTo.
				if (StringTools.hasValue(omExt))
				{
					pstmt.setString(1, omExt);
				}
				else
				{
					pstmt.setNull(1, Types.VARCHAR);
				}

				if (StringTools.hasValue(mappedTo))
				{
					pstmt.setString(2, mappedTo);
				}
				else
				{
					pstmt.setNull(2, Types.VARCHAR);
				}

				pstmt.setBoolean(3, mappedTo == null ? false : isImported);
				pstmt.setBoolean(4, mappedTo == null ? false : isReadOnly);
				pstmt.setString(5, attrName);

				pstmt.executeUpdate();

				pstmt = getTxManager().close(pstmt);

				getTxManager().finishTransaction(session);

				exp().invalidateCachedEntityAttributes(entType);
			}
			catch (SQLException ex)
			{
				throw new DataSourceException(ex);
			}
			finally
			{
				getTxManager().closeTransaction(pstmt, session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void deleteAttribute(SessionToken session, EntityType entType, String attrName) throws OrgModelException,
		DataSourceException
	{
		// argument and state checks
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(entType, "entType");
		ArgChecks.notNull(attrName, "attrName");

		sessionActive(session);

		try
		{
			// check for illegal arguments
			ensureAttributeNameIsValid(attrName);

			// Mandatory and hidden attributes belong to the entity type itself and are never
			// removed through this call.
			if (entType.hasMandatoryAttribute(attrName))
			{
				String msg = "The attribute '%s' is mandatory in '%s' and can't be deleted!";
				msg = String.format(msg, attrName, entType);
				throw new OrgModelException(msg);
			}
			if (entType.hasHiddenAttribute(attrName))
			{
				String msg = "Cannot delete hidden attribute '%s' of entity type '%s'!";
				msg = String.format(msg, attrName, entType);
				throw new OrgModelException(msg);
			}
			if (!exp().hasAttribute(session, entType, attrName))
			{
				String msg = "Entity type '%s' doesn't have an attribute '%s'!";
				msg = String.format(msg, entType, attrName);
				throw new OrgModelException(msg);
			}

			ExtendedConnection con = null;
			PreparedStatement pstmt = null;
			// The transaction is started only after all checks have passed, so a rejected request
			// opens no transaction.
			try
			{
				con = getTxManager().startTransaction(session, false);
				String entityTypeTableName = SQLTableNames.getTableNameFor(entType);

				// drop the attribute
				con.dropColumn(entityTypeTableName, attrName);

				// delete metadata information about the attribute
				String query =
					String.format("DELETE FROM %sMeta WHERE attrName = '%s'", entityTypeTableName, attrName);
				pstmt = con.prepareStatement(query);

				pstmt.executeUpdate();
				pstmt = getTxManager().close(pstmt);

				getTxManager().finishTransaction(session);

				exp().invalidateCachedEntityAttributes(entType);
			}
			catch (SQLException ex)
			{
				throw new DataSourceException(ex);
			}
			finally
			{
				getTxManager().closeTransaction(pstmt, session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public long createAgent(SessionToken session, String agentUserName, String password) throws OrgModelException,
		DataSourceException
	{
		// argument checks
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(agentUserName, "agentUserName");
		ArgChecks.notEmpty(password, "password");

		sessionActive(session);

		try
		{
			Entity agent = new Entity(EntityType.AGENT);
			agent.setString("userName", agentUserName);
			agent.setString("password", password);

			return createEntity(session, agent);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public long createEntity(SessionToken session, Entity entity) throws OrgModelException, DataSourceException
	{
		// argument and state checks
		ArgChecks.notNull(entity, "entity");

		// IDs of ordinary entities are always generated. A null ID counts as unset.
		if (entity.containsAttribute("id") && !entity.isNull("id"))
		{
			String msg = "The entity ID cannot be explicitly set.";
			throw new IllegalArgumentException(msg);
		}

		sessionActive(session);

		try
		{
			return createOrUpdateEntity(session, entity, true, false);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	void createSystemEntity(SessionToken session, Entity entity) throws OrgModelException, DataSourceException
	{
		sessionActive(session);
		try
		{
			// System entities must bring their own negative ID. Negative IDs cannot clash with
			// sequence values and are refused by deleteEntity.
			if (!entity.containsAttribute("id") || entity.isNull("id") || entity.getInteger("id") >= 0)
			{
				String msg = "ID for system entity is missing or not negative.";
				throw new IllegalArgumentException(msg);
			}

			createOrUpdateEntity(session, entity, true, false);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void updateEntity(SessionToken session, Entity entity) throws OrgModelException, DataSourceException
	{
		// state checks

		if (entity.containsAttribute("id") && !entity.isNull("id"))
		{
			sessionActive(session);

			try
			{
				createOrUpdateEntity(session, entity, false, false);
			}
			finally
			{
				sessionFinished(session);
			}
		}
		else
		{
			String msg = "The attribute '%s' must be provided in the given entity!";
			msg = String.format(msg, "id");
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * This method creates an entity or updates an existing one of the type
	 * passed via the {@link Entity} object.
	 * <p>
	 * The service attribute 'id' is mandatory for an update (as it specifies
	 * which entity to update). It has to be of the data type INTEGER and could
	 * be null to create a new entity instance. For entities of the type AGENT
	 * the mandatory agent attributes ('userName' and 'password') are set to
	 * random values if they are not provided in the given entity
	 * representation. An empty string is not allowed to be set via the
	 * 'entity' parameter.
	 * 
	 * @param session
	 *            session token into an administrative session
	 * 
	 * @param entity
	 *            entity to be created or updated
	 * 
	 * @param create
	 *            specifies whether a create or update operation should be
	 *            performed
	 * 
	 * @param writeReadOnly
	 *            specifies whether the data of an entity with non-writable
	 *            properties should be written nonetheless. This parameter must
	 *            be used with great care, since data that is written using this
	 *            method is written directly and without any checks.
	 * 
	 * @return When the parameter create is set to true the ID of the created
	 *         entity is returned. Otherwise, if create is set to false, it
	 *         returns the specified ID of the entity that was updated.
	 * 
	 * @throws OrgModelException
	 *             The exception is thrown when organisational model specific
	 *             properties or criteria have been violated
	 * 
	 * @throws DataSourceException
	 *             This exception encapsulates possible interactions with the
	 *             underlying data structure of the service
	 */
	public long createOrUpdateEntity(SessionToken session, Entity entity, boolean create, boolean writeReadOnly)
		throws OrgModelException, DataSourceException
	{
		// argument and state checks
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(entity, "entity");
		// An update must name its target through a non-null ID. A create may leave the ID unset.
		if (!create && (!entity.containsAttribute("id") || entity.isNull("id")))
		{
			String msg = "The ID of the entity to be updated must be specified.";
			throw new IllegalArgumentException(msg);
		}
		// IDs must be INTEGER values, because they are read with getInteger and used as long.
		if (entity.containsAttribute("id") && entity.get("id") != null
			&& DataType.getDataTypeForObject(entity.get("id")) != DataType.INTEGER)
		{
			String msg = "The attribute '%s' must have the data type INTEGER!";
			msg = String.format(msg, "id");
			throw new IllegalArgumentException(msg);
		}

		sessionActive(session);
		try
		{
			// get the entity type from the given entity
			EntityType entType = entity.getType();

			// add missing mandatory agent attributes if necessary
			if (create && entity.getType() == EntityType.AGENT)
			{
				String[] reqAttrs = { "userName", "password" };
				for (String reqAttr : reqAttrs)
				{
					if (!entity.containsAttribute(reqAttr))
					{
						// A missing user name or password is filled with a random UUID so a new
						// agent is never stored without these values. The random password is still
						// hashed below.
						entity.setString(reqAttr, UUIDTools.createRandomUUID().toString());
					}
				}
			}
			if (create && !entity.containsAttribute("enabled"))
			{
				// New entities are enabled by default, so a new agent is counted by the known user
				// limit check that follows.
				entity.setInteger("enabled", 1L);
			}

			// check known user limit
			if (entType == EntityType.AGENT && entity.containsAttribute("enabled") && 0L < entity.getInteger("enabled")
				&& service.knownUserLimitReached(session))
			{
				String msg =
					"Cannot create or enable agent since this would violate the known user limit. Disable or delete other agents before creating/enabling this agent.";
				throw new OrgModelException(msg);
			}

			// check and execute update operation
			ExtendedConnection con = null;
			PreparedStatement pstmt = null;

			long entityID;

			try
			{
				con = getTxManager().startTransaction(session, false, false);

				// get current OM extensions to check for the mappings
				Map<String, OrgModelExtension> omExts = service.getOrgModelExtsMap();
				Map<String, String> omExtUids = new HashMap<String, String>(omExts.size());

				// An explicit ID is kept. This covers updates and system entities, whose IDs are
				// negative. Otherwise a new ID is drawn from the entity type's sequence and
				// written back into the entity, where callers can see it.
				if (entity.containsAttribute("id") && !entity.isNull("id"))
				{
					// detect and set the entity ID
					entityID = entity.getInteger("id");
					if (!create)
					{
						// The stored entity supplies the UIDs that link it to each org model
						// extension. Only linked extensions receive mapped attribute values.
						Entity entityOrig = exp().getEntity(session, entType, entityID);
						for (String omExt : omExts.keySet())
						{
							String extUid = service.getUidColNameFor(omExt);
							if (entityOrig.containsAttribute(extUid)
								&& StringTools.hasValue(entityOrig.getString(extUid)))
							{
								omExtUids.put(omExt, entityOrig.getString(extUid));
							}
						}
					}
				}
				else
				{
					// detect sequence name
					String seqName = SQLTableNames.getSequenceNameFor(entType);
					entityID = con.nextID(seqName);
					entity.setInteger("id", entityID);
				}

				// get the relevant metadata information about the attributes
				AttributeMetaData meta = exp().getAttributeMetaData(session, entType);

				// assemble the map to synchronise mapped OM extension attribute
				// data with extensions, {OM extension Id, {attribute name,
				// attribute value}}
				Map<String, Map<String, String>> omExtAttributes = new HashMap<String, Map<String, String>>(omExts
					.size());
				List<String> omAttributes = new ArrayList<String>();

				boolean enablementUpdated = false;

				// check each of the attributes
				for (String attrName : entity.getAttributeNames())
				{
					AttributeMetaData.MetaDataElement attr = meta.get(attrName);

					if (attr == null)
					{
						String msg = "Entity type '%s' does not have an attribute '%s'.";
						msg = String.format(msg, entType, attrName);
						throw new OrgModelException(msg);
					}

					// With writeReadOnly, only the attributes the entity type itself marks
					// read-only are skipped, and the metadata readOnly flag is ignored. Without
					// it, the metadata flag decides. Skipped attributes are neither validated nor
					// written.
					if (writeReadOnly ? !entType.hasReadOnlyAttribute(attrName) : !attr.isReadOnly())
					{
						// check the datatype
						Object value = entity.get(attrName);

						DataType odt = DataType.getDataTypeForObject(value);
						if (odt == null)
						{
							String msg =
								"The type of the value object (" + value.getClass().getName()
									+ ") could not be mapped to one of the defined DataTypes!";
							throw new IllegalArgumentException(msg);
						}

						DataType adt = exp().getAttributeDataType(session, entType, attrName);

						if (!adt.isAssignableFrom(odt))
						{
							String msg =
								"The encountered value object type '%s' cannot be assigned to the attribute's data type '%s'!";
							throw new OrgModelException(String.format(msg, new Object[] { odt, adt }));
						}

						if (entType == EntityType.AGENT)
						{
							// User name and password are checked only when present. Missing values
							// on create were replaced with random UUIDs above.
							if (attrName.equalsIgnoreCase("userName"))
							{
								String newAgentUserName = (String) value;
								if (newAgentUserName == null)
								{
									throw new NullArgumentException("The new user name must not be null!");
								}
								else if (newAgentUserName.equals(""))
								{
									throw new IllegalArgumentException("The new user name must not be an empty string!");
								}
							}
							else if (attrName.equalsIgnoreCase("password"))
							{
								String newPassword = (String) value;
								{
									if (newPassword == null)
									{
										throw new NullArgumentException("The new password must not be null!");
									}
									else if (newPassword.equals(""))
									{
										throw new IllegalArgumentException("The new password must not be an empty string!");
									}
								}
							}
						}

						// check OM extensions mapped mappings
						String extId = null;
						String mappedTo = null;
						if (attr.getMappedTo() != null)
						{
							SerialisablePair<String, String> pair = attr.getMappedTo();
							extId = pair.getFirst();
							mappedTo = pair.getSecond();
						}

						// Values of mapped attributes go to the extension only when the stored
						// entity already has a UID for that extension. Those UIDs are collected
						// only on update, so on create every mapped value falls through to the
						// entity table instead. With writeReadOnly set, nothing is sent to
						// extensions.
						if (extId != null && omExtUids.containsKey(extId) && !writeReadOnly)
						{
							Map<String, String> extAttrs;
							if (omExtAttributes.containsKey(extId))
							{
								extAttrs = omExtAttributes.get(extId);
							}
							else
							{
								extAttrs = new HashMap<String, String>();
								omExtAttributes.put(extId, extAttrs);
							}
							extAttrs.put(mappedTo, value == null ? null : value.toString());
						}

						// A value is written to the entity table when it is unmapped, when it is
						// imported, or when the entity has no UID in its extension. A mapped,
						// non-imported attribute of a linked entity is kept only in the extension.
						if (extId == null || attr.isImported() || !omExtUids.containsKey(extId))
						{
							if (attrName.equals("enabled"))
							{
								enablementUpdated = true;
							}
							omAttributes.add(attrName);
						}
					}
				}

				if (omExtAttributes.size() > 0)
				{
					// synchronise the org model extension with all mapped
					// attributes
					for (Map.Entry<String, Map<String, String>> entry : omExtAttributes.entrySet())
					{
						String omExtName = entry.getKey();
						OrgModelExtension omExt = omExts.get(omExtName);

						final String uid = omExtUids.get(omExtName);

						// If an extension is no longer loaded, its attribute values are logged and
						// dropped. The rest of the update still proceeds.
						if (omExt == null)
						{
							String msg =
								"The org model extension '%s' is missing. "
									+ "Cannot write the corresponding attributes '%s' for entity '%s'.";
							msg = String.format(msg, omExtName, entry.getValue().keySet(), uid);
							logger.warning(msg);
						}
						else
						{
							final Map.Entry<String, Map<String, String>> finalEntry = entry;
							ThrowableCreatingCallable<Void, RuntimeException> tcc = new ThrowableCreatingCallable<Void, RuntimeException>()
							{
								@Override
								public Void call()
								{
									// The raw Map cast adapts the String map to the extension's
									// parameter type.
									omExt.setEntityAttributes(uid, (Map) finalEntry.getValue());
									return null;
								}

								@Override
								public Pair<InternalServiceException, Level> replaceThrowable(String msg, Throwable thrown)
								{
									return Pair.pair(new InternalServiceException(msg), null);
								}
							};

							// Any exception thrown by the extension surfaces as an
							// InternalServiceException, which aborts the transaction before the
							// table write.
							new ExceptionConvertingCallable<>(tcc, logger).call();
						}
					}
				}

				// need to "create" an entry in the entity table even when there
				// are no attributes. otherwise it could happen that an entity
				// without any (remaining) properties cannot be updated
				// --> always execute the create SQL statement below!
				if (create || omAttributes.size() > 0)
				{
					// enter the basic information of an entity in its table in
					// the database
					String entityTypeTableName = SQLTableNames.getTableNameFor(entType);

					// store password hash in database and not the cleartext
					// password
					if (omAttributes.contains("password"))
					{
						// The hash algorithm name is stored in a column next to the hashed
						// password so the hash can be checked later. It is appended last, so its
						// parameter index follows all entity attributes.
						omAttributes.add("hashalg");
					}

					String sql;
					if (create)
					{
						// For example, with omAttributes [userName, password, hashalg] and ID 7
						// this becomes "INSERT INTO T (id, userName, password, hashalg) VALUES (7,
						// ?, ?, ?)". The ID is inlined and the rest are parameters in list order.
						sql = "INSERT INTO %s (id%s) VALUES (%d%s)";

						sql =
							String.format(sql, entityTypeTableName, StringTools.join("", StringTools.prefix(", ",
								omAttributes)), entityID, StringTools.repeat(", ?", omAttributes.size()));
					}
					else
					{
						// For example, with [enabled] and ID 7 this becomes "UPDATE T SET enabled
						// = ? WHERE id = 7". The parameter order must match the loop below.
						sql = "UPDATE %s SET %s WHERE id = %d";

						sql =
							String.format(sql, entityTypeTableName, StringTools.join(", ", StringTools.suffix(" = ?",
								omAttributes)), entityID);
					}

					pstmt = con.prepareStatement(sql);

					// JDBC parameter indexes are 1-based, so the index is incremented before it is
					// first used.
					int columnIndex = 0;
					for (String attrName : omAttributes)
					{
						columnIndex++;

						Object value;

						// check for some agent specific attributes
						if (attrName.equalsIgnoreCase("hashalg"))
						{
							// hashalg is never taken from the entity. It always records the
							// algorithm actually used for hashing below.
							value = defaultHashAlg.getAlgName();
						}
						else
						{
							value = entity.get(attrName);
							if (entType == EntityType.AGENT && attrName.equalsIgnoreCase("userName"))
							{
								// valid change of user name is ensured at this
								// point, because we already initialised it to a
								// random UUID before
							}
							else if (attrName.equalsIgnoreCase("password"))
							{
								// Only the hash is stored, never the cleartext. The password was
								// already checked to be non-null and non-empty above, or generated
								// randomly on create.
								value = OmmDefImplTools.hashPassword((String) value, defaultHashAlg);
							}
						}

						if (value == null)
						{
							// A null carries no runtime type, so the JDBC type code comes from the
							// attribute's declared data type.
							pstmt.setNull(columnIndex, OmmDefImplTools.dataTypeToJdbcTypeCode(meta.get(attrName)
								.getDataType()));
							continue;
						}

						DataType dataType = DataType.getDataTypeForObject(value);

						if (dataType == DataType.TIMESTAMP)
						{
							if (!(value instanceof Timestamp))
							{
								// java.util.Date values are converted so that setTimestamp can be
								// used. Timestamps are always written with a UTC calendar, so the
								// stored value does not depend on the server time zone.
								value = new Timestamp(((Date) value).getTime());
							}
							pstmt.setTimestamp(columnIndex, (Timestamp) value, JDBCTools.createUTCCalendar());
						}
						else
						{
							pstmt.setObject(columnIndex, value);
						}
					}
					pstmt.executeUpdate();

					// Policy resolution tables depend on which entities are enabled, so they are
					// rebuilt only when enabled was written.
					if (enablementUpdated)
					{
						service.getPolicyResolution().invalidateRecTablesFor(entType);
					}

					pstmt = getTxManager().close(pstmt);
				}

				getTxManager().finishTransaction(session);
			}
			catch (SQLException ex)
			{
				// A unique violation on an agent with a user name is reported as a probable
				// duplicate user name. Every other SQL failure becomes a DataSourceException.
				if (entity.getType() == EntityType.AGENT && entity.containsAttribute("userName")
					&& entity.getString("userName") != null && con != null && con.isUniqueViolation(ex))
				{
					String msg =
						"Unique constraint violation while creating/updating an agent. Is the user name '%s' already in use?";
					msg = String.format(msg, entity.getString("userName"));
					throw new OrgModelException(msg, ex);
				}
				else
				{
					throw new DataSourceException(ex);
				}
			}
			finally
			{
				getTxManager().closeTransaction(pstmt, session);
			}

			// The licence check runs only after the transaction is closed, so it sees the
			// committed state.
			if (entType == EntityType.AGENT)
				service.checkLicenceViolation(session);

			return entityID;

		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void deleteEntity(SessionToken session, EntityType entType, long id) throws OrgModelException,
		DataSourceException
	{
		this.deleteEntity(session, entType, id, false);
	}

	@Override
	public void deleteEntity(SessionToken session, EntityType entType, long id, boolean recursive)
		throws OrgModelException, DataSourceException
	{
		// argument and state checks
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(entType, "entType");

		sessionActive(session);

		try
		{
			// Negative IDs are reserved for system entities, which can never be deleted.
			if (id < 0)
			{
				String msg = "System entities cannot be deleted.";
				throw new OrgModelException(msg);
			}

			ensureEntityExists(session, entType, id);

			ExtendedConnection con = null;
			PreparedStatement pstmt = null;
			try
			{
				con = getTxManager().startTransaction(session, false, false);

				List<Entity> subEntities;
				String entityTypeTableName = SQLTableNames.getTableNameFor(entType);
				RelationType relType;

				if (entType == EntityType.ORG_UNIT || entType == EntityType.PROJECT_GROUP
					|| entType == EntityType.ROLE)
				{
					if (recursive)
					{
						if (entType == EntityType.ORG_UNIT)
						{
							// find org position affiliations as they are
							// ORG_UNIT-specific
							List<Entity> orgPositions =
								exp().getRelatedEntities(session, EntityType.ORG_UNIT, id,
									RelationType.ORG_POSITION_AFFILIATION, true, false);
							for (Entity orgPos : orgPositions)
							{
								// Org positions belong to exactly one org unit, so they are
								// deleted with it. This uses the non-recursive overload.
								deleteEntity(session, EntityType.ORG_POSITION, orgPos.getInteger("id"));
							}
						}

						switch (entType)
						{
							case ORG_UNIT:
								relType = RelationType.ORG_UNIT_SUBORDINATION;
								break;
							case PROJECT_GROUP:
								relType = RelationType.PROJECT_GROUP_SUBORDINATION;
								break;
							case ROLE:
								relType = RelationType.ROLE_SPECIALISATION;
								break;
							default:
								throw new AssertionError("entity type not allowed/supported here: " + entType);
						}

						subEntities = exp().getRelatedEntities(session, entType, id, relType, true, false);
						for (Entity sub : subEntities)
						{
							// Subordinate entities are deleted depth-first, so every child row is
							// gone before its parent row is deleted.
							deleteEntity(session, entType, sub.getInteger("id"), true);
						}
					}
					else
					{
						// find and delete relation when deleted entity type is
						// ORG_UNIT, PROJECT_GROUP or ROLE
						relType = null;
						switch (entType)
						{
							case ORG_UNIT:
								relType = RelationType.ORG_UNIT_SUBORDINATION;
								break;
							case PROJECT_GROUP:
								relType = RelationType.PROJECT_GROUP_SUBORDINATION;
								break;
							case ROLE:
								relType = RelationType.ROLE_SPECIALISATION;
								break;
							default:
								String msg = String.format("Nonrelevant entity type '%s' found!", entType);
								logger.finest(msg);
						}

						if (relType != null)
						{
							subEntities = exp().getRelatedEntities(session, entType, id, relType, true, false);

							for (Entity sub : subEntities)
							{
								deleteRelation(session, relType, id, sub.getInteger("id"));
							}
						}
					}
				}
				else if (entType == EntityType.ORG_POSITION)
				{
					// Substitution rules in both directions are removed before the org position
					// row is deleted.
					List<Entity> rules =
						exp().getRelatedEntities(session, EntityType.ORG_POSITION, id,
							RelationType.ORG_POSITION_SUBSTITUTION, true, false);
					for (Entity rule : rules)
					{
						deleteRelation(session, RelationType.ORG_POSITION_SUBSTITUTION, id, rule.getInteger("id"));
					}

					rules =
						exp().getRelatedEntities(session, EntityType.ORG_POSITION, id,
							RelationType.ORG_POSITION_SUBSTITUTE, true, false);
					for (Entity rule : rules)
					{
						deleteRelation(session, RelationType.ORG_POSITION_SUBSTITUTE, id, rule.getInteger("id"));
					}
				}
				if (entType == EntityType.ROLE)
				{
					List<Entity> rules =
						exp().getRelatedEntities(session, EntityType.ROLE, id, RelationType.ROLE_SUBSTITUTION, true,
							false);
					for (Entity rule : rules)
					{
						deleteRelation(session, RelationType.ROLE_SUBSTITUTION, id, rule.getInteger("id"));
					}
				}

				String query = String.format("DELETE FROM %s WHERE id = %d", entityTypeTableName, id);
				pstmt = con.prepareStatement(query);

				pstmt.executeUpdate();

				pstmt = getTxManager().close(pstmt);
				getTxManager().finishTransaction(session);

				// The recursion tables of policy resolution are rebuilt after commit because the
				// entity set has changed.
				service.getPolicyResolution().invalidateRecTablesFor(entType);
			}
			catch (SQLException e)
			{
				throw new DataSourceException(e);
			}
			finally
			{
				getTxManager().closeTransaction(pstmt, session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void addRelation(SessionToken session, RelationType relType, long id1, long id2) throws OrgModelException,
		DataSourceException
	{
		// state checks
		sessionActive(session);

		try
		{
			// argument checks
			if (relType == null)
			{
				throw new NullArgumentException("The parameter 'relType' must not be null!");
			}

			ensureEntityExists(session, relType.leftHandEntityType(), id1);
			ensureEntityExists(session, relType.rightHandEntityType(), id2);

			ExtendedConnection con = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			String recTableName = null;
			try
			{
				con = getTxManager().startTransaction(session, false, false);

				// The check runs inside the open transaction, directly before the insert or
				// update.
				checkRelation(session, relType, id1, id2, false);

				// check whether an OrgPosition substitutes itself
				if ((relType == RelationType.ORG_POSITION_SUBSTITUTION && exp().relationExists(session,
					RelationType.ORG_POSITION_SUBSTITUTE, id1, id2, false))
					|| (relType == RelationType.ORG_POSITION_SUBSTITUTE && exp().relationExists(session,
						RelationType.ORG_POSITION_SUBSTITUTION, id1, id2, false)))
				{
					throw new OrgModelException(String.format("An OrgPosition (id = %s) can't substitute itself!", id1));
				}

				// N:M relations are stored as rows in a link table. Other relations are stored as
				// a reference column in the right-hand entity's table.
				if (relType.isNMRelation())
				{
					String column1 = OmmDefImplTools.getColumnNameInNMRelation(relType.leftHandEntityType());
					String column2 = OmmDefImplTools.getColumnNameInNMRelation(relType.rightHandEntityType());

					String relationTypeTableName = SQLTableNames.getTableNameFor(relType);
					String query =
						String.format("INSERT INTO %s (%s, %s) VALUES( ?, ? )", relationTypeTableName, column1, column2);
					stmt = con.prepareStatement(query);
					stmt.setLong(1, id1);
					stmt.setLong(2, id2);

					stmt.executeUpdate();
					stmt = getTxManager().close(stmt);
				}
				else
				{
					// check for cyclic relations
					if (relType.isRecursive())
					{
						final String[] attributes = exp().getAttributeNames(session, relType.leftHandEntityType());
						// The recursion table holds id2 and everything below it, up to
						// maxRecursionDepth levels. If id1 appears in it, adding id1 -> id2 would
						// close a cycle.
						final String startCondition = "id = " + id2;

						ParentToChildConnection[] cons = new ParentToChildConnection[1];
						cons[0] = new ParentToChildConnection("id", "=", relType.oneToMReferenceAttribute());
						recTableName =
							con.createRecursionTable(attributes, SQLTableNames.getTableNameFor(relType
								.leftHandEntityType()), startCondition, cons, maxRecursionDepth);

						boolean cycleDetected;
						try
						{
							String query = String.format("SELECT id FROM %s WHERE id = ?", recTableName);
							stmt = con.prepareStatement(query);
							stmt.setLong(1, id1);
							rs = stmt.executeQuery();

							cycleDetected = rs.next();
							rs = getTxManager().close(rs);
							stmt = getTxManager().close(stmt);
						}
						finally
						{
							// The temporary recursion table is dropped even when the query fails,
							// so it is not left behind in the transaction.
							con.dropRecursionTable(recTableName);
						}

						if (cycleDetected)
						{
							throw new OrgModelException(
								String
									.format(
										"Adding the relation %2$s(%1$s = %3$d) -> %4$s(%1$s = %5$d) of type %6$s would create a cycle!",
										"id", relType.leftHandEntityType(), id1, relType.rightHandEntityType(), id2,
										relType));
						}
					}

					// relations need to be unique for one-to-m relation types
					// so manually ensure this invariant
					String rightHandEntityTypeTableName = SQLTableNames.getTableNameFor(relType.rightHandEntityType());
					// In a one-to-m relation, an entity has at most one parent, held in its
					// reference column. A non-null value means it is already related.
					String query =
						String.format("SELECT id FROM %s WHERE id = ? AND %s IS NOT NULL",
							rightHandEntityTypeTableName, relType.oneToMReferenceAttribute());
					stmt = con.prepareStatement(query);
					stmt.setLong(1, id2);
					rs = stmt.executeQuery();
					boolean inRelation = rs.next();

					rs = getTxManager().close(rs);
					stmt = getTxManager().close(stmt);

					if (inRelation)
					{
						throw new OrgModelException(
							String
								.format("The entity %2$s(%1$s = %3$d) is already in a relation of the type %4$s and can only be in one!",
									"id", relType.rightHandEntityType(), id2, relType));
					}

					query =
						String.format("UPDATE %s SET %s = ? WHERE id = ?", rightHandEntityTypeTableName, relType
							.oneToMReferenceAttribute());
					stmt = con.prepareStatement(query);
					// The parent ID id1 is written into the reference column of the child id2.
					stmt.setLong(1, id1);
					stmt.setLong(2, id2);

					stmt.executeUpdate();
					stmt = getTxManager().close(stmt);
				}

				getTxManager().finishTransaction(session);

				// Relation changes affect policy resolution, so its recursion tables for this
				// relation type are invalidated after commit.
				service.getPolicyResolution().invalidateRecTables(relType);
			}
			catch (SQLException e)
			{
				throw new DataSourceException(e);
			}
			finally
			{
				getTxManager().closeTransaction(rs, stmt, session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void deleteRelation(SessionToken session, RelationType relType, long id1, long id2)
		throws OrgModelException, DataSourceException
	{
		// state checks
		sessionActive(session);

		try
		{
			// argument checks
			if (relType == null)
			{
				throw new NullArgumentException("The parameter 'relType' must not be null!");
			}

			ensureEntityExists(session, relType.leftHandEntityType(), id1);
			ensureEntityExists(session, relType.rightHandEntityType(), id2);

			ExtendedConnection con = null;
			PreparedStatement pstmt = null;
			try
			{
				con = getTxManager().startTransaction(session, false, false);

				checkRelation(session, relType, id1, id2, true);

				if (relType.isNMRelation())
				{
					String column1 = OmmDefImplTools.getColumnNameInNMRelation(relType.leftHandEntityType());
					String column2 = OmmDefImplTools.getColumnNameInNMRelation(relType.rightHandEntityType());

					String relationTypeTableName = SQLTableNames.getTableNameFor(relType);
					String query =
						String.format("DELETE FROM %s WHERE %s = %d AND %s = %d", relationTypeTableName, column1, id1,
							column2, id2);
					pstmt = con.prepareStatement(query);

					pstmt.executeUpdate();
				}
				else
				{
					// set reference to null:

					String rightHandEntityTypeTableName = SQLTableNames.getTableNameFor(relType.rightHandEntityType());
					// Removing a one-to-m relation clears the child's reference column. The child
					// entity itself stays.
					String query =
						String.format("UPDATE %s SET %s = null WHERE id = %d", rightHandEntityTypeTableName, relType
							.oneToMReferenceAttribute(), id2);
					pstmt = con.prepareStatement(query);

					pstmt.executeUpdate();
				}
				pstmt = getTxManager().close(pstmt);

				getTxManager().finishTransaction(session);

				service.getPolicyResolution().invalidateRecTables(relType);
			}
			catch (SQLException e)
			{
				throw new DataSourceException(e);
			}
			finally
			{
				getTxManager().closeTransaction(pstmt, session);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * Returns the TxManager of the superior organizational model manager
	 * 
	 * @return The TxManager of the organizational model manager
	 */
	private TxManager<SessionToken> getTxManager()
	{
		return service.getTxManager();
	}

	/**
	 * Returns the model explorer of the superior organisational model manager.
	 * 
	 * @return the model explorer of the organisational model manager
	 */
	private DefaultModelExplorer exp()
	{
		return service.getModelExplorer();
	}

	/**
	 * Ensures that the entity of the specified type and ID exists.
	 * 
	 * @param session
	 *            session token into an administrative session
	 * 
	 * @param entType
	 *            the type of the entity in question
	 * 
	 * @param id
	 *            the ID of the entity in question
	 * 
	 * @throws OrgModelException
	 *             thrown when the specified entity does not exist
	 * 
	 * @throws DataSourceException
	 *             thrown when a data source interaction failed
	 */
	private void ensureEntityExists(SessionToken session, EntityType entType, long id) throws OrgModelException,
		DataSourceException
	{
		// Only the existence flag of the returned pair is used. Disabled entities count as
		// existing.
		boolean exists = exp().entityExistsEnabled(session, entType, id).getFirst();

		if (!exists)
		{
			// For example, this produces "The entity AGENT(id = 5) does not exist!". %1$s is "id",
			// %2$s the type and %3$d the ID.
			throw new OrgModelException(String.format("The entity %2$s(%1$s = %3$d) does not exist!", "id", entType, id));
		}
	}

	/**
	 * Ensures that the attribute name is valid or otherwise throws
	 * {@link IllegalArgumentException}.
	 * 
	 * @param attrName
	 *            the user given attribute name that needs to be checked
	 */
	private void ensureAttributeNameIsValid(String attrName) throws IllegalArgumentException
	{
		if (!OrgModelTools.isValidAttributeName(attrName))
		{
			String msg = "The parameter 'attrName' = " + attrName + " is not a valid attribute name!";
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Checks whether the relation of the specified {@link RelationType} between
	 * entities with the specified IDs exists or not, as required.
	 * 
	 * @param session
	 *            session token into an administrative session
	 * 
	 * @param relType
	 *            the type of the relation to be checked
	 * 
	 * @param id1
	 *            the ID of left-hand side entity.
	 * 
	 * @param id2
	 *            the ID of right-hand side entity.
	 * 
	 * @param mustExist
	 *            true, if the relation is checked to exist, false of it is
	 *            checked to not exists
	 * 
	 * @throws OrgModelException
	 *             thrown if the checked relation does not exist although it
	 *             must, or exists although it must not
	 * 
	 * @throws DataSourceException
	 *             thrown when an interaction with the data source fails
	 */
	private void checkRelation(SessionToken session, RelationType relType, long id1, long id2, boolean mustExist)
		throws OrgModelException, DataSourceException
	{
		// The final false argument is passed through unchanged to the explorer's relationExists.
		boolean exists = exp().relationExists(session, relType, id1, id2, false);

		if (mustExist)
		{
			if (!exists)
			{
				String msg = "The relation %2$s(%1$s = %3$d) -> %4$s(%1$s = %5$d) of type %6$s does not exist!";
				msg =
					String.format(msg, "id", relType.leftHandEntityType(), id1, relType.rightHandEntityType(), id2,
						relType);
				throw new OrgModelException(msg);
			}
		}
		else if (exists)
		{
			String msg = "The relation %2$s(%1$s = %3$d) -> %4$s(%1$s = %5$d) of type %6$s already exists!";
			msg = String.format(msg, "id", relType.leftHandEntityType(), id1, relType.rightHandEntityType(), id2, relType);
			throw new OrgModelException(msg);
		}
	}
}
