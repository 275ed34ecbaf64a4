/*
 * Exposes the model explorer web service as a JSON sub-resource under JAX-RS. Each endpoint builds
 * a session from the request's session header with Transformation.fromRest, calls the matching
 * ModelExplorerWebService method and returns its result. The endpoints that list agents or
 * entities get back a first batch and hand it to one of two iterator sub-resources built in the
 * constructor. The locator methods return those same instances, so later page requests under
 * /RichAgentIterator and /EntityIterator reach the object that set the iterator up. Parameter and
 * org-model exceptions pass through adaptHeaderData and become 400, while data-source and
 * data-consistency exceptions become 500.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.RaInitialRemoteIteratorData;
import de.bellero.ilm.core.orgmodelmanager.AttributeMetaData;
import de.bellero.ilm.core.orgmodelmanager.EntityEnabled;
import de.bellero.ilm.core.orgmodelmanager.OrgModelException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.orgmodel.Entity;
import de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData;
import de.bellero.ilm.model.orgmodel.EntityType;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.orgmodelmanager.ModelExplorerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.RaRemoteIteratorRest;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.orgmodel.EntityRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.orgmodel.FilterWithProjection;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Reached through the /ModelExplorer locator of OrgModelManagerRest. The class sets JSON for both
 * Produces and Consumes and carries ApiLevel PLUS; several methods carry their own ApiLevel and
 * getEntitiesForPolicy declares its own Consumes.
 */
@Resource("ModelExplorer")
@ApiLevel(ApiLevel.Level.PLUS)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ModelExplorerRest extends AbstractSubResource<ModelExplorerWebService> {

	/**
	 * Iterator resource for rich-agent results. getRichAgents registers its first batch here, and
	 * getRichAgentIterator returns this instance for follow-up calls.
	 */
	protected final RaRemoteIteratorRest rarir;
	/**
	 * Iterator resource for entity results, shared by getEntitiesForType, getEntitiesForPolicy,
	 * getEntitiesFiltered and getRelatedEntities, and returned by getEntityIterator.
	 */
	protected final EntityRemoteIteratorRest erir;

	/**
	 * Handlers, config and both callbacks go to the superclass first, and the same handler objects
	 * and config are then handed to both iterator resources.
	 */
	public ModelExplorerRest(final ModelExplorerWebService service, final RequestHandler req, final ResponseHandler resp, final ExceptionHandler excp, final ServiceResourceConfig conf,
			final Supplier<ObjectMapper> objectMapperProvider, final UnaryOperator<Exception> headerDataExcpAdapt) {
		super(service, req, resp, excp, conf, objectMapperProvider, headerDataExcpAdapt);
		// This runs after super so the inherited getters already return what the superclass
		// stored. Because getObjectMapper and adaptHeaderData are passed as method references, the
		// iterator calls back into this resource on each use instead of holding a mapper or
		// adapter of its own.
		this.rarir = new RaRemoteIteratorRest(this.getWebService().getRaRemoteIteratorWebService(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(),
				this.getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
		// Wired the same way as the rich-agent iterator, but over the service's entity iterator
		// web service.
		this.erir = new EntityRemoteIteratorRest(this.getWebService().getEntityRemoteIteratorWebService(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(),
				this.getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
	}

	/**
	 * Resolves the posted qualified agents, which must be non-empty, into rich agents and returns
	 * the first batch as a remote iterator. The declared responses say 201 means more data stays
	 * on the server until dropped, and 200 means the iterator was already dropped.
	 */
	@POST
	@Path("/RichAgentIterator/rich-agent")
	@SessionHeader
	@OperationResponses( {
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public RaInitialRemoteIteratorData getRichAgents(
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime,
			@NotEmpty Collection<@Valid QualifiedAgent> agents) {

		try {
			// A missing count falls back to the configured iterator default, so the web service
			// never receives null here.
			if (null == count) {
				count = this.getServiceResourceConfig().getIteratorDefaultCount();
			}
			// Transformation.fromRest turns the request handler's session header into the session
			// argument, and invalid header data surfaces as ParameterException.
			RaInitialRemoteIteratorData ret = this.getWebService().getRichAgents(Transformation.fromRest(this.getRequestHandler()), agents, count);
			// The rich-agent iterator takes the batch together with aliveTime and picks the
			// response status. aliveTime is passed on as received, even when null.
			return this.rarir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException pe) {
			// The exception goes through adaptHeaderData before wrapping, so the 400 carries the
			// adapted exception rather than the raw one.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			// Data-source and consistency failures skip the adapter and are wrapped as 500
			// unchanged.
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * This is a sub-resource locator, since it has a Path but no HTTP method. It returns the
	 * constructor-built iterator, so every call yields the same object that getRichAgents
	 * registered its batch with.
	 */
	@Path("/RichAgentIterator")
	@NotNull
	public RaRemoteIteratorRest getRichAgentIterator() {
		return this.rarir;
	}

	/**
	 * Returns the attribute metadata of one entity type, taken from the entityType path segment.
	 * The result is declared non-empty, and each element non-null and valid.
	 */
	@GET
	@Path("/{entityType}/attribute-meta-data")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses( {
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@NotEmpty
	public List<@NotNull @Valid AttributeMetaData> getAttributeMetaData(@NotNull @PathParam("entityType") EntityType entType) {

		try {
			return this.getWebService().getAttributeMetaData(Transformation.fromRest(this.getRequestHandler()), entType);
		} catch (ParameterException pe) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		} catch (DataSourceException dse) {
			throw this.getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Looks up the agent entity for a user name from the path. Both ParameterException and
	 * OrgModelException lead to 400, while a data-source failure leads to 500.
	 */
	@GET
	@Path("/agent/{userName}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses( {
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, OrgModelException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@NotNull
	@Valid
	public Entity getAgentForUserName(@NotNull @PathParam("userName") String agentUserName) {

		try {
			return this.getWebService().getAgentForUserName(Transformation.fromRest(this.getRequestHandler()), agentUserName);
		} catch (ParameterException | OrgModelException e) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException dse) {
			throw this.getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns the EntityEnabled result for one entity, given by type and id. Only header errors
	 * (400) and data-source errors (500) are caught.
	 */
	@GET
	@Path("/{entityType}/{id}/exists")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponses( {
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@NotNull
	@Valid
	public EntityEnabled entityExistsEnabled(@NotNull @PathParam("entityType") EntityType entType, @NotNull @PathParam("id") Long id) {

		try {
			return this.getWebService().entityExistsEnabled(Transformation.fromRest(this.getRequestHandler()), entType, id);
		} catch (ParameterException pe) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		} catch (DataSourceException dse) {
			throw this.getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Fetches one entity by type and id from the path. The attribute names come from the JSON
	 * body, each must be non-blank, and the list goes to the web service as received.
	 */
	@POST
	@Path("/{entityType}/{id}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses( {
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, OrgModelException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@NotNull
	@Valid
	public Entity getEntity(@NotNull @PathParam("entityType") EntityType entType, @NotNull @PathParam("id") Long id, List<@NotBlank String> attributeNames) {

		try {
			return this.getWebService().getEntity(Transformation.fromRest(this.getRequestHandler()), entType, id, attributeNames);
		} catch (ParameterException | OrgModelException e) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException dse) {
			throw this.getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Opens an entity iterator over all entities of one type. excludeDisabled defaults to true,
	 * and the attribute names from the body are passed through.
	 */
	@POST
	@Path("/EntityIterator/{entityType}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses( {
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, OrgModelException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public EntityInitialRemoteIteratorData getEntitiesForType(@NotNull @PathParam("entityType") EntityType entType,
			@Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime, List<@NotBlank String> attributeNames) {

		try {
			// Same null-count fallback as getRichAgents, so the configured default count applies
			// when the query omits it.
			if (null == count) {
				count = this.getServiceResourceConfig().getIteratorDefaultCount();
			}
			EntityInitialRemoteIteratorData ret = this.getWebService().getEntitiesForType(Transformation.fromRest(this.getRequestHandler()), entType, excludeDisabled, attributeNames, count);
			// The entity iterator is used here, not the rich-agent one, so follow-up pages are
			// served under /EntityIterator.
			return this.erir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException | OrgModelException e) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Locator for the constructor-built entity iterator. Every call returns the same instance that
	 * the four entity-listing endpoints register their batches with.
	 */
	@Path("/EntityIterator")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@NotNull
	public EntityRemoteIteratorRest getEntityIterator() {
		return this.erir;
	}

	/**
	 * Lists entities for the orgPolicy form field. This method consumes form-urlencoded data
	 * instead of the class's JSON, so the policy and attrNames come from form fields while
	 * excludeDisabled, count and aliveTime stay in the query string.
	 */
	@POST
	@Path("/EntityIterator/policy")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponses( {
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, OrgModelException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public EntityInitialRemoteIteratorData getEntitiesForPolicy(@Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime, @NotBlank @FormParam("orgPolicy") String orgPolicy,
			@FormParam("attrNames") List<@NotBlank String> attributeNames) {

		try {
			if (null == count) {
				count = this.getServiceResourceConfig().getIteratorDefaultCount();
			}
			// The web service takes the policy first, then excludeDisabled, the attribute names
			// and count. This differs from the type-based calls, which pass the entity type in
			// that first position.
			EntityInitialRemoteIteratorData ret = this.getWebService().getEntitiesForPolicy(Transformation.fromRest(this.getRequestHandler()), orgPolicy, excludeDisabled, attributeNames, count);
			return this.erir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException | OrgModelException e) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Opens a filtered entity iterator for one type. The JSON body carries both the filter and the
	 * attribute names to project, and IllegalArgumentException is declared as 400 for filters with
	 * unsupported properties.
	 */
	@POST
	@Path("/EntityIterator/{entityType}/filter")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponses( {
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, OrgModelException.class,
					IllegalArgumentException.class }, description = "ParameterException is caused by invalid header data for deserialising session token. IllegalArgumentException for a filter with unsupported properties (see exception message for details)."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public EntityInitialRemoteIteratorData getEntitiesFiltered(@NotNull @PathParam("entityType") EntityType entType,
			@Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime, @NotNull FilterWithProjection filterProj) {

		try {
			if (null == count) {
				count = this.getServiceResourceConfig().getIteratorDefaultCount();
			}
			// Reads the filter and attributeNames fields straight from the body object. The body
			// is declared @NotNull, and its fields are passed on as they are.
			EntityInitialRemoteIteratorData ret = this.getWebService().getEntitiesFiltered(Transformation.fromRest(this.getRequestHandler()), entType, filterProj.filter, excludeDisabled,
					filterProj.attributeNames, count);
			return this.erir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException | OrgModelException | IllegalArgumentException e) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns the count of entities of one type. excludeDisabled defaults to true when the query
	 * omits it, and only header and data-source errors are caught.
	 */
	@GET
	@Path("/{entityType}/count")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponses( {
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@NotNull
	public Integer getEntityCount(@NotNull @PathParam("entityType") EntityType entType, @Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled) {

		try {
			return this.getWebService().getEntityCount(Transformation.fromRest(this.getRequestHandler()), entType, excludeDisabled);
		} catch (ParameterException pe) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		} catch (DataSourceException dse) {
			throw this.getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Asks whether a relation of relType exists between id1 and id2, passing the ids in path order
	 * along with excludeDisabled, which defaults to true.
	 */
	@GET
	@Path("/{relationType}/{id1}/{id2}/exists")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponses( {
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, OrgModelException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@NotNull
	public Boolean relationExists(@NotNull @PathParam("relationType") RelationType relType, @NotNull @PathParam("id1") Long id1, @NotNull @PathParam("id2") Long id2,
			@Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled) {

		try {
			// OrgModelException is caught here as well, unlike the entity count, and goes through
			// the adapter to 400.
			return this.getWebService().relationExists(Transformation.fromRest(this.getRequestHandler()), relType, id1, id2, excludeDisabled);
		} catch (ParameterException | OrgModelException e) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException dse) {
			throw this.getExceptionHandler().wrapExpectedException(dse, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	@POST
	@Path("/EntityIterator/{relationType}/{leftToRight}/{id}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses( {
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, OrgModelException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public EntityInitialRemoteIteratorData getRelatedEntities(@NotNull @PathParam("id") Long id, @NotNull @PathParam("relationType") RelationType relType,
			@PathParam("leftToRight") Boolean leftToRight, @Default("true") @QueryParam("excludeDisabled") Boolean excludeDisabled,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime, List<@NotBlank String> attributeNames) {

		try {
			if (null == count) {
				count = this.getServiceResourceConfig().getIteratorDefaultCount();
			}
			// The web service gets id, relType and leftToRight in the Java parameter order, not in
			// the path order relationType/leftToRight/id.
			EntityInitialRemoteIteratorData ret = this.getWebService().getRelatedEntities(Transformation.fromRest(this.getRequestHandler()), id, relType, leftToRight,
					excludeDisabled, attributeNames, count);
			return this.erir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException | OrgModelException e) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}
}
