package de.bellero.adept2.core.orgmodelmanager;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.SerialisablePair;

/**
 * Reads the org model: entities, their attributes and relations. The methods that read entities
 * take the names of the attributes to read; none means all. Disabled entities can be excluded.
 */
public interface ModelExplorer {

	/**
	 * @param session the session of the caller
	 * @param agent an agent in an org position
	 * @return the agent with its name, mail address, locale and further attributes
	 * @throws DataSourceException if the org model cannot be accessed
	 * @throws OrgModelException if the agent does not exist
	 */
	RichAgent getRichAgent(SessionToken session, QualifiedAgent agent) throws DataSourceException, OrgModelException;

	/**
	 * @param session the session of the caller
	 * @param agents agents in org positions
	 * @return the existing agents with their data, in the order of the given ones
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	Map<QualifiedAgent, RichAgent> getRichAgent(SessionToken session, Collection<QualifiedAgent> agents)
			throws DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @return the names of the attributes of the type
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	String[] getAttributeNames(SessionToken session, EntityType entType) throws DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param attrName the name of an attribute, compared ignoring the case
	 * @return whether the type has the attribute
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	boolean hasAttribute(SessionToken session, EntityType entType, String attrName) throws DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param attrName the name of an attribute, compared ignoring the case
	 * @return the data type of the attribute
	 * @throws OrgModelException if the type does not have the attribute
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	DataType getAttributeDataType(SessionToken session, EntityType entType, String attrName)
			throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @return the meta data of the attributes of the type
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	AttributeMetaData getAttributeMetaData(SessionToken session, EntityType entType) throws DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param agentUserName the user name
	 * @return the agent with the user name
	 * @throws OrgModelException if there is no such agent
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	Entity getAgentForUserName(SessionToken session, String agentUserName) throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param id the ID of the entity
	 * @return whether the entity exists and whether it is enabled
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	SerialisablePair<Boolean, Boolean> entityExistsEnabled(SessionToken session, EntityType entType, long id)
			throws DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param id the ID of the entity
	 * @param attributes the attributes to read, none for all
	 * @return the entity
	 * @throws OrgModelException if the entity does not exist
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	Entity getEntity(SessionToken session, EntityType entType, long id, String... attributes)
			throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return all entities of the type
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	List<Entity> getEntities(SessionToken session, EntityType entType, boolean excludeDisabled, String... attributes)
			throws DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return an iterator over all entities of the type
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session, EntityType entType, boolean excludeDisabled,
			String... attributes) throws DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param orgPolicy an org policy whose parts all end at the same entity type
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return the entities the org policy describes
	 * @throws OrgModelException if the org policy cannot be resolved
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	List<Entity> getEntities(SessionToken session, String orgPolicy, boolean excludeDisabled, String... attributes)
			throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param orgPolicy an org policy whose parts all end at the same entity type
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return an iterator over the entities the org policy describes
	 * @throws OrgModelException if the org policy cannot be resolved
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session, String orgPolicy, boolean excludeDisabled,
			String... attributes) throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param attrName the name of the compared attribute
	 * @param cmpOperator the comparison operator
	 * @param value the value to compare with
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return the entities whose attribute compares as given
	 * @throws OrgModelException if the comparison is invalid
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	List<Entity> getEntities(SessionToken session, EntityType entType, String attrName, CmpOperator cmpOperator,
			Serializable value, boolean excludeDisabled, String... attributes) throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param attrName the name of the compared attribute
	 * @param cmpOperator the comparison operator
	 * @param value the value to compare with
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return an iterator over the entities whose attribute compares as given
	 * @throws OrgModelException if the comparison is invalid
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session, EntityType entType, String attrName,
			CmpOperator cmpOperator, Serializable value, boolean excludeDisabled, String... attributes)
			throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param filter the filter, <code>null</code> for all entities
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return the entities that pass the filter
	 * @throws OrgModelException if the filter is invalid
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	List<Entity> getEntities(SessionToken session, EntityType entType, Filter filter, boolean excludeDisabled,
			String... attributes) throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param filter the filter, <code>null</code> for all entities
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return an iterator over the entities that pass the filter
	 * @throws OrgModelException if the filter is invalid
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session, EntityType entType, Filter filter,
			boolean excludeDisabled, String... attributes) throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the entity type
	 * @param excludeDisabled whether disabled entities are not counted
	 * @return the number of entities of the type
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	int getEntityCount(SessionToken session, EntityType entType, boolean excludeDisabled) throws DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param relType the relation type
	 * @param id1 the ID of the left-hand entity
	 * @param id2 the ID of the right-hand entity
	 * @param excludeDisabled whether relations of disabled entities do not count
	 * @return whether the relation exists
	 * @throws OrgModelException if an entity does not exist
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	boolean relationExists(SessionToken session, RelationType relType, long id1, long id2, boolean excludeDisabled)
			throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the type of the given entity
	 * @param id the ID of the given entity
	 * @param relType the relation type
	 * @param leftToRight whether the given entity is the left-hand entity of the relation
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return the entities related to the given one
	 * @throws OrgModelException if the entity does not exist
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	List<Entity> getRelatedEntities(SessionToken session, EntityType entType, long id, RelationType relType,
			boolean leftToRight, boolean excludeDisabled, String... attributes) throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the type of the given entity
	 * @param id the ID of the given entity
	 * @param navFunction the navigation function to follow
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return the entities the function leads to
	 * @throws OrgModelException if the entity does not exist
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	List<Entity> getRelatedEntities(SessionToken session, EntityType entType, long id, NavFunction navFunction,
			boolean excludeDisabled, String... attributes) throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the type of the given entity
	 * @param id the ID of the given entity
	 * @param relType the relation type
	 * @param leftToRight whether the given entity is the left-hand entity of the relation
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return an iterator over the entities related to the given one
	 * @throws OrgModelException if the entity does not exist
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	RemoteIterator<List<Entity>> getRelatedEntitiesIterator(SessionToken session, EntityType entType, long id,
			RelationType relType, boolean leftToRight, boolean excludeDisabled, String... attributes)
			throws OrgModelException, DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param entType the type of the given entity
	 * @param id the ID of the given entity
	 * @param navFunction the navigation function to follow
	 * @param excludeDisabled whether disabled entities are left out
	 * @param attributes the attributes to read, none for all
	 * @return an iterator over the entities the function leads to
	 * @throws OrgModelException if the entity does not exist
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	RemoteIterator<List<Entity>> getRelatedEntitiesIterator(SessionToken session, EntityType entType, long id,
			NavFunction navFunction, boolean excludeDisabled, String... attributes) throws OrgModelException, DataSourceException;
}
