package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.DataSourceException;

/**
 * Changes the org model: the attributes of the entity types, the entities and their relations.
 */
public interface ModelChangeOperations {

	/**
	 * Adds an attribute without size hint (not for strings).
	 *
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param attrName the name of the attribute
	 * @param dataType the data type of the attribute
	 * @throws OrgModelException if the attribute exists already
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType)
			throws OrgModelException, DataSourceException;

	/**
	 * Adds an attribute.
	 *
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param attrName the name of the attribute
	 * @param dataType the data type of the attribute
	 * @param sizeHint the maximum length of strings (required for strings only)
	 * @throws OrgModelException if the attribute exists already
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType, int sizeHint)
			throws OrgModelException, DataSourceException;

	/**
	 * Adds an attribute without size hint (not for strings) mapped to an org model extension.
	 *
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param attrName the name of the attribute
	 * @param dataType the data type of the attribute
	 * @param omExtension the ID of the org model extension
	 * @param mappedTo the name of the attribute in the extension
	 * @param isImported whether the values are imported into the org model
	 * @param isReadOnly whether the attribute cannot be written
	 * @throws OrgModelException if the attribute exists already
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType, String omExtension,
			String mappedTo, boolean isImported, boolean isReadOnly) throws OrgModelException, DataSourceException;

	/**
	 * Adds an attribute mapped to an org model extension.
	 *
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param attrName the name of the attribute
	 * @param dataType the data type of the attribute
	 * @param sizeHint the maximum length of strings (required for strings only)
	 * @param omExtension the ID of the org model extension
	 * @param mappedTo the name of the attribute in the extension
	 * @param isImported whether the values are imported into the org model
	 * @param isReadOnly whether the attribute cannot be written
	 * @throws OrgModelException if the attribute exists already
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType, int sizeHint,
			String omExtension, String mappedTo, boolean isImported, boolean isReadOnly)
			throws OrgModelException, DataSourceException;

	/**
	 * Changes the mapping of an attribute within its org model extension.
	 *
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param attrName the name of the attribute
	 * @param mappedTo the name of the attribute in the extension, <code>null</code> for none
	 * @param isImported whether the values are imported into the org model
	 * @param isReadOnly whether the attribute cannot be written
	 * @throws OrgModelException if the attribute does not exist or cannot be mapped
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void modifyAttribute(SessionToken session, EntityType entType, String attrName, String mappedTo, boolean isImported,
			boolean isReadOnly) throws OrgModelException, DataSourceException;

	/**
	 * Changes the mapping of an attribute.
	 *
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param attrName the name of the attribute
	 * @param omExt the ID of the org model extension, <code>null</code> for none
	 * @param mappedTo the name of the attribute in the extension, <code>null</code> for none
	 * @param isImported whether the values are imported into the org model
	 * @param isReadOnly whether the attribute cannot be written
	 * @throws OrgModelException if the attribute does not exist or cannot be mapped
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void modifyAttribute(SessionToken session, EntityType entType, String attrName, String omExt, String mappedTo,
			boolean isImported, boolean isReadOnly) throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param attrName the name of the attribute
	 * @throws OrgModelException if the attribute does not exist or cannot be deleted
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void deleteAttribute(SessionToken session, EntityType entType, String attrName)
			throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param agentUserName the user name of the new agent
	 * @param password the password of the new agent
	 * @return the ID of the new agent
	 * @throws OrgModelException if the agent cannot be created
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	long createAgent(SessionToken session, String agentUserName, String password)
			throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entity the new entity (without ID)
	 * @return the ID of the new entity
	 * @throws OrgModelException if the entity cannot be created
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	long createEntity(SessionToken session, Entity entity) throws OrgModelException, DataSourceException;

	/**
	 * Writes the attributes set in the entity to the entity with its ID.
	 *
	 * @param session the session of the caller
	 * @param entity the entity
	 * @throws OrgModelException if the entity cannot be updated
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void updateEntity(SessionToken session, Entity entity) throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param id the ID of the entity
	 * @throws OrgModelException if the entity cannot be deleted
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void deleteEntity(SessionToken session, EntityType entType, long id) throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param id the ID of the entity
	 * @param recursive whether subordinate entities are deleted as well
	 * @throws OrgModelException if the entity cannot be deleted
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void deleteEntity(SessionToken session, EntityType entType, long id, boolean recursive)
			throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param relType the relation type
	 * @param id1 the ID of the left-hand entity
	 * @param id2 the ID of the right-hand entity
	 * @throws OrgModelException if the relation cannot be added
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void addRelation(SessionToken session, RelationType relType, long id1, long id2)
			throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param relType the relation type
	 * @param id1 the ID of the left-hand entity
	 * @param id2 the ID of the right-hand entity
	 * @throws OrgModelException if the relation does not exist
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void deleteRelation(SessionToken session, RelationType relType, long id1, long id2)
			throws OrgModelException, DataSourceException;
}
