/*
 * Publishes the org-model queries of a wrapped ModelExplorer as web-service calls, translating
 * between the ILM types of the web layer and the adept2 types of the service. Each method converts
 * the session token (and entity type or filter where present), calls the service, converts the
 * answer back and rethrows adept2 OrgModelException and DataSourceException as their ILM
 * counterparts. Entity results are never converted without attribute metadata: each entity method
 * first asks the service for the AttributeMetaData of the relevant type and passes it into the
 * conversion or into the iterator setup. Results that may be large are not returned whole; they
 * are wrapped in a RemoteIterator and registered with one of two child iterator services built in
 * the constructor, whose init returns the initial data for paging. Those children are owned by
 * this instance and shut down together with it.
 */
package de.bellero.ilm.ws.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.RaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.orgmodelmanager.AttributeMetaData;
import de.bellero.ilm.core.orgmodelmanager.EntityEnabled;
import de.bellero.ilm.core.orgmodelmanager.OrgModelException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.filter.Filter;
import de.bellero.ilm.model.orgmodel.Entity;
import de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData;
import de.bellero.ilm.model.orgmodel.EntityType;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.sessionmanagement.RaRemoteIteratorWebService;
import de.bellero.ilm.ws.model.orgmodel.EntityRemoteIteratorWebService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class ModelExplorerWebService extends AbstractSubResourceWebService<ModelExplorer> {

	/**
	 * Child service that pages RichAgent lists; created with this instance as its parent and used
	 * only by the count-taking getRichAgents overload.
	 */
	protected final RaRemoteIteratorWebService rriws;
	/**
	 * Child service that pages entity lists together with the attribute metadata needed to convert
	 * them.
	 */
	protected final EntityRemoteIteratorWebService eriws;

	public ModelExplorerWebService(ModelExplorer service, AbstractSubResourceWebService<?> parent) {
		super(service, parent);
		this.rriws = new RaRemoteIteratorWebService(this);
		this.eriws = new EntityRemoteIteratorWebService(this);
	}

	/**
	 * The two child iterator services are created by this class, so it must also shut them down;
	 * they are stopped after the superclass.
	 */
	@Override
	public void shutdown() {
		super.shutdown();
		this.rriws.shutdown();
		this.eriws.shutdown();
	}

	public RaRemoteIteratorWebService getRaRemoteIteratorWebService() {
		return rriws;
	}

	public EntityRemoteIteratorWebService getEntityRemoteIteratorWebService() {
		return eriws;
	}

	/**
	 * Both the session and the qualified agent are converted to adept2 form; an agent the model
	 * cannot resolve surfaces as the translated OrgModelException.
	 */
	public @Valid @NotNull RichAgent getRichAgent(@NotNull @Valid SessionToken session, @NotNull @Valid QualifiedAgent agent)
			throws OrgModelException, DataSourceException, ParameterException {
		try {
			return Transformation.toIlm(getService().getRichAgent(Transformation.fromIlm(getSessionFactory(), session),
					Transformation.fromIlm(agent)));
		} catch (de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
			throw new OrgModelException(ome);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * The agents are converted before the try, so a failure there is not translated; in the result
	 * both keys and values are converted back, giving one entry per agent the service returned.
	 */
	public @NotNull Map<@Valid QualifiedAgent, @Valid RichAgent> getRichAgents(@NotNull @Valid SessionToken session,
			@NotNull Collection<@Valid QualifiedAgent> agents) throws DataSourceException, ParameterException {
		Collection<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> fromWsAgents =
				CollectionTools.transformList(agents, Transformation::fromIlm);
		try {
			Map<de.bellero.adept2.base.sessionmanagement.QualifiedAgent, de.bellero.adept2.base.sessionmanagement.RichAgent> ret =
					getService().getRichAgent(Transformation.fromIlm(getSessionFactory(), session), fromWsAgents);
			return CollectionTools.transformMap(ret, Transformation::toIlm, Transformation::toIlm);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	public @Valid RaInitialRemoteIteratorData getRichAgents(@NotNull @Valid SessionToken session,
			@NotNull Collection<@Valid QualifiedAgent> agents, @Positive Integer count)
			throws DataSourceException, DataConsistencyException, ParameterException {
		Collection<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> fromWsAgents =
				CollectionTools.transformList(agents, Transformation::fromIlm);
		try {
			Map<de.bellero.adept2.base.sessionmanagement.QualifiedAgent, de.bellero.adept2.base.sessionmanagement.RichAgent> ret =
					getService().getRichAgent(Transformation.fromIlm(getSessionFactory(), session), fromWsAgents);
			RemoteIterator<List<de.bellero.adept2.base.sessionmanagement.RichAgent>> ri =
					new MemoryBasedCopyingRemoteIterator<>(ret.values());
			return rriws.init(ri, count);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * Arrays.asList gives a fixed-size view over the returned array, so callers cannot add or
	 * remove names.
	 */
	public @NotNull @NotEmpty List<@NotBlank String> getAttributeNames(@NotNull @Valid SessionToken session,
			@NotNull EntityType entType) throws DataSourceException, ParameterException {
		try {
			String[] ret = getService().getAttributeNames(Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType));
			return Arrays.asList(ret);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	public @NotNull Boolean hasAttribute(@NotNull @Valid SessionToken session, @NotNull EntityType entType,
			@NotBlank String attrName) throws DataSourceException, ParameterException {
		try {
			return getService().hasAttribute(Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType), attrName);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	public @NotNull DataType getAttributeDataType(@NotNull @Valid SessionToken session, @NotNull EntityType entType,
			@NotBlank String attrName) throws OrgModelException, DataSourceException, ParameterException {
		try {
			return getService().getAttributeDataType(Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType), attrName);
		} catch (de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
			throw new OrgModelException(ome);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	public @NotEmpty List<@NotNull @Valid AttributeMetaData> getAttributeMetaData(@NotNull @Valid SessionToken session,
			@NotNull EntityType entType) throws DataSourceException, ParameterException {
		try {
			return de.bellero.ilm.core.orgmodelmanager.Transformation
					.toIlm(getService().getAttributeMetaData(Transformation.fromIlm(getSessionFactory(), session),
							de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType)));
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * Agent metadata is loaded with the adept2 AGENT type directly and the same converted session
	 * is reused for both service calls, so the session is converted only once.
	 */
	public @NotNull @Valid Entity getAgentForUserName(@NotNull @Valid SessionToken session,
			@NotEmpty String agentUserName) throws OrgModelException, DataSourceException, ParameterException {
		try {
			de.bellero.adept2.base.sessionmanagement.SessionToken jSession = Transformation.fromIlm(getSessionFactory(), session);
			de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd = getService().getAttributeMetaData(jSession,
					de.bellero.adept2.model.orgmodel.EntityType.AGENT);
			return de.bellero.ilm.model.orgmodel.Transformation.toIlm(getService().getAgentForUserName(jSession, agentUserName),
					amd);
		} catch (de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
			throw new OrgModelException(ome);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	public @NotNull @Valid EntityEnabled entityExistsEnabled(@NotNull @Valid SessionToken session,
			@NotNull EntityType entType, @NotNull Long id) throws DataSourceException, ParameterException {
		try {
			return de.bellero.ilm.core.orgmodelmanager.Transformation
					.toIlmEntEnabled(getService().entityExistsEnabled(Transformation.fromIlm(getSessionFactory(), session),
							de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType), id));
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * A null attribute list becomes an empty array before the call; a list such as ["name",
	 * "mail"] becomes a two-element String array in the same order. Metadata is loaded for the
	 * requested type so the returned entity can be converted.
	 */
	public @NotNull @Valid Entity getEntity(@NotNull @Valid SessionToken session, @NotNull EntityType entType, @NotNull Long id,
			List<@NotBlank String> attributes) throws OrgModelException, DataSourceException, ParameterException {
		String[] attrs = ObjectTools.transformNullRepl(attributes, l -> ArrayTools.toArray(l, String.class), () -> new String[0]);
		try {
			de.bellero.adept2.base.sessionmanagement.SessionToken jSession = Transformation.fromIlm(getSessionFactory(), session);
			de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd = getService().getAttributeMetaData(jSession,
					de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType));
			return de.bellero.ilm.model.orgmodel.Transformation
					.toIlm(getService().getEntity(jSession, de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType),
							id.longValue(), attrs), amd);
		} catch (de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
			throw new OrgModelException(ome);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	public @Valid EntityInitialRemoteIteratorData getEntitiesForType(@NotNull @Valid SessionToken session,
			@NotNull EntityType entType, @Default("true") Boolean excludeDisabled, List<@NotBlank String> attributes,
			@Positive Integer count)
			throws OrgModelException, DataSourceException, DataConsistencyException, ParameterException {
		// The web layer's @Default("true") does not cover direct Java calls or a null argument, so
		// a missing value is set to true here as well.
		if (null == excludeDisabled)
			excludeDisabled = Boolean.TRUE;
		String[] attrs = ObjectTools.transformNullRepl(attributes, l -> ArrayTools.toArray(l, String.class), () -> new String[0]);
		try {
			de.bellero.adept2.base.sessionmanagement.SessionToken jSession = Transformation.fromIlm(getSessionFactory(), session);
			de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd = getService().getAttributeMetaData(jSession,
					de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType));
			// The service returns an iterator over batches of entities; it is not drained here but
			// handed to eriws, which takes it over together with the metadata and count.
			RemoteIterator<List<de.bellero.adept2.model.orgmodel.Entity>> ret = getService().getEntitiesIterator(jSession,
					de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType), excludeDisabled.booleanValue(), attrs);
			return eriws.init(ret, count, amd);
		} catch (de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
			throw new OrgModelException(ome);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * A policy gives no entity type up front, so the entities are fetched eagerly as one list and
	 * the type is only known after the call.
	 */
	public @Valid EntityInitialRemoteIteratorData getEntitiesForPolicy(@NotNull @Valid SessionToken session,
			@NotBlank String orgPolicy, @Default("true") Boolean excludeDisabled, List<@NotBlank String> attributes,
			@Positive Integer count)
			throws OrgModelException, DataSourceException, DataConsistencyException, ParameterException {
		if (null == excludeDisabled)
			excludeDisabled = Boolean.TRUE;
		String[] attrs = ObjectTools.transformNullRepl(attributes, l -> ArrayTools.toArray(l, String.class), () -> new String[0]);
		try {
			de.bellero.adept2.base.sessionmanagement.SessionToken jSession = Transformation.fromIlm(getSessionFactory(), session);
			List<de.bellero.adept2.model.orgmodel.Entity> list =
					getService().getEntities(jSession, orgPolicy, excludeDisabled.booleanValue(), attrs);
			EntityInitialRemoteIteratorData ret;
			// No match (null or empty list) returns null, not an empty iterator, so callers must
			// check for null before paging.
			if (null == list || list.isEmpty()) {
				ret = null;
			} else {
				// Metadata is looked up only for the type of the first entity and then used for
				// converting the whole list.
				de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd =
						getService().getAttributeMetaData(jSession, list.get(0).getType());
				ret = eriws.init(new MemoryBasedCopyingRemoteIterator<>(list), count, amd);
			}
			return ret;
		} catch (de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
			throw new OrgModelException(ome);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * Same flow as getEntitiesForType, except the ILM filter is converted by the core
	 * orgmodelmanager Transformation and passed to the service to narrow the result.
	 */
	public @Valid EntityInitialRemoteIteratorData getEntitiesFiltered(@NotNull @Valid SessionToken session,
			@NotNull EntityType entType, @NotNull Filter filter, @Default("true") Boolean excludeDisabled,
			List<@NotBlank String> attributes, @Positive Integer count)
			throws OrgModelException, DataSourceException, DataConsistencyException, ParameterException {
		if (null == excludeDisabled)
			excludeDisabled = Boolean.TRUE;
		String[] attrs = ObjectTools.transformNullRepl(attributes, l -> ArrayTools.toArray(l, String.class), () -> new String[0]);
		try {
			de.bellero.adept2.base.sessionmanagement.SessionToken jSession = Transformation.fromIlm(getSessionFactory(), session);
			de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd = getService().getAttributeMetaData(jSession,
					de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType));
			RemoteIterator<List<de.bellero.adept2.model.orgmodel.Entity>> ret = getService().getEntitiesIterator(jSession,
					de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType),
					de.bellero.ilm.core.orgmodelmanager.Transformation.fromIlm(filter), excludeDisabled.booleanValue(), attrs);
			return eriws.init(ret, count, amd);
		} catch (de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
			throw new OrgModelException(ome);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * Counting needs no metadata or iterator; only the session and entity type are converted and
	 * the count is returned as is.
	 */
	public @NotNull Integer getEntityCount(@NotNull @Valid SessionToken session, @NotNull EntityType entType,
			@Default("true") Boolean excludeDisabled) throws DataSourceException, ParameterException {
		if (null == excludeDisabled)
			excludeDisabled = Boolean.TRUE;
		try {
			return getService().getEntityCount(Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.orgmodel.Transformation.fromIlm(entType), excludeDisabled);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * relType is already the adept2 RelationType and goes to the service without conversion; both
	 * ids must be given, and excludeDisabled defaults to true.
	 */
	public @NotNull Boolean relationExists(@NotNull @Valid SessionToken session, @NotNull RelationType relType,
			@NotNull Long id1, @NotNull Long id2, @Default("true") Boolean excludeDisabled)
			throws OrgModelException, DataSourceException, ParameterException {
		if (null == excludeDisabled)
			excludeDisabled = Boolean.TRUE;
		try {
			return getService().relationExists(Transformation.fromIlm(getSessionFactory(), session), relType, id1, id2,
					excludeDisabled);
		} catch (de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
			throw new OrgModelException(ome);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * Both direction and the disabled filter default to true when missing; the direction decides
	 * which end of the relation is the given entity and which end is returned.
	 */
	public @Valid EntityInitialRemoteIteratorData getRelatedEntities(@NotNull @Valid SessionToken session,
			@NotNull Long entityId, @NotNull RelationType relType, @Default("true") Boolean leftToRight,
			@Default("true") Boolean excludeDisabled, List<@NotBlank String> attributes, @Positive Integer count)
			throws OrgModelException, DataSourceException, DataConsistencyException, ParameterException {
		if (null == leftToRight)
			leftToRight = Boolean.TRUE;
		if (null == excludeDisabled)
			excludeDisabled = Boolean.TRUE;
		String[] attrs = ObjectTools.transformNullRepl(attributes, l -> ArrayTools.toArray(l, String.class), () -> new String[0]);
		try {
			de.bellero.adept2.model.orgmodel.EntityType sourceType;
			de.bellero.adept2.model.orgmodel.EntityType targetType;
			// With leftToRight true the given id is taken from the relation's left-hand type and
			// related entities of the right-hand type are returned; with false the two roles are
			// swapped.
			if (leftToRight.booleanValue()) {
				sourceType = relType.leftHandEntityType();
				targetType = relType.rightHandEntityType();
			} else {
				sourceType = relType.rightHandEntityType();
				targetType = relType.leftHandEntityType();
			}
			de.bellero.adept2.base.sessionmanagement.SessionToken jSession = Transformation.fromIlm(getSessionFactory(), session);
			// Metadata is loaded for the target type because the iterator yields entities of that
			// type, not of the source type.
			de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd = getService().getAttributeMetaData(jSession, targetType);
			// The direction flag is passed on as well as the source type chosen from it.
			RemoteIterator<List<de.bellero.adept2.model.orgmodel.Entity>> ret = getService().getRelatedEntitiesIterator(jSession,
					sourceType, entityId.longValue(), relType, leftToRight.booleanValue(), excludeDisabled.booleanValue(), attrs);
			return eriws.init(ret, count, amd);
		} catch (de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
			throw new OrgModelException(ome);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

}
