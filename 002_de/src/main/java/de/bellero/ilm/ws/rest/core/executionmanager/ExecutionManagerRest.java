/*
 * Serves the execution-manager REST API as a root resource. createWebService wraps the
 * ExecutionManager in an ExecutionManagerWebService and, from that wrapper, builds two
 * archive-iterator resources and four control sub-resources. All six share this resource's
 * handlers, configuration, object-mapper supplier and session-token exception adapter. Getters
 * annotated with a path but no HTTP method act as sub-resource locators and return the fields set
 * in createWebService. The other endpoints rebuild session data from the request, call the web
 * service and map checked failures to HTTP 400 or 500. The archive endpoints also register their
 * results with the iterator resources so that clients can page through them later.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.execution.ArchiveTemplateResponse;
import de.bellero.ilm.model.processmodel.InstIdPairInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.executionmanager.ExecutionManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractConfigurableRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@OpenAPIDefinition(info = @Info(version = ExecutionManagerRest.VERSION, title = "{servletName}/ExecutionManager"))
@Resource("ExecutionManager")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ExecutionManagerRest extends AbstractConfigurableRootResource<ExecutionManager, ExecutionManagerWebService> {

	/**
	 * Kept as a compile-time constant so that both the OpenAPI annotation and getVersion report
	 * the same value.
	 */
	public static final String VERSION = "4.0.0";

	@Override
	protected String getVersion() {
		return VERSION;
	}

	/**
	 * These are set only in createWebService. The archive endpoints and the iterator locators
	 * share these instances, so iterators registered by an archive call are the ones later paged
	 * through /TemplateIdIterator and /InstanceIdPairIterator.
	 */
	private ArchTemplIdRemoteIteratorRest archTemplIdRemoteIteratorRest;
	private ArchInstIdRemoteIteratorRest archInstIdRemoteIteratorRest;

	/**
	 * Also set only in createWebService and handed out by the locators below.
	 */
	private InstanceControlRest instanceControlRest;
	private ActivityStartingRest activityStartingRest;
	private ActivityTerminationRest activityTerminationRest;
	private ActivityExecutionControlRest activityExecutionControlRest;

	/**
	 * Builds the web service first, because each sub-resource is bound to one of its sub-services.
	 * Every sub-resource then gets the same handlers and config. It also gets method references,
	 * so the object mapper is fetched and session-token exceptions are adapted through this
	 * resource at call time.
	 */
	@Override
	protected ExecutionManagerWebService createWebService(ExecutionManager serv, ServiceMetaData smd) throws ServiceNotKnownException {
		ExecutionManagerWebService ret = new ExecutionManagerWebService(serv, smd);

		this.archTemplIdRemoteIteratorRest = new ArchTemplIdRemoteIteratorRest(ret.getTemplIdRemoteIteratorWebService(), getRequestHandler(),
				getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		this.archInstIdRemoteIteratorRest = new ArchInstIdRemoteIteratorRest(ret.getInstIdPairRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);

		this.instanceControlRest = new InstanceControlRest(ret.getInstanceControl(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
				getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		this.activityStartingRest = new ActivityStartingRest(ret.getActivityStarting(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
				getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		this.activityTerminationRest = new ActivityTerminationRest(ret.getActivityTermination(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
				getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		this.activityExecutionControlRest = new ActivityExecutionControlRest(ret.getActivityExecutionControl(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);

		return ret;
	}

	@Path("/InstanceControlRest")
	@NotNull
	public InstanceControlRest getInstanceControlRest() {
		return this.instanceControlRest;
	}

	@Path("/ActivityStartingRest")
	@NotNull
	public ActivityStartingRest getActivityStartingRest() {
		return this.activityStartingRest;
	}

	@Path("/ActivityTerminationRest")
	@NotNull
	public ActivityTerminationRest getActivityTerminationRest() {
		return this.activityTerminationRest;
	}

	@Path("/ActivityExecutionControlRest")
	@NotNull
	public ActivityExecutionControlRest getActivityExecutionControlRest() {
		return this.activityExecutionControlRest;
	}

	/**
	 * @param instId The ID of the instance.
	 * @return The service URI.
	 */
	@GET
	@Path("/{instId}/data-manager")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses(value = {
			@OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = 500, value = de.bellero.ilm.base.service.ServiceNotKnownException.class) })
	@NotNull
	public List<URI> getDataManager(@NotNull @PathParam("instId") UUID instId) {
		// Session data is rebuilt from the request headers via Transformation.fromRest before the
		// web service call. A ParameterException, documented as bad session header data, first
		// goes through adaptSessionTokenParam and is then sent as 400. The fully qualified
		// ServiceNotKnownException is the ilm.base.service class, distinct from the imported
		// adept2 one, and maps to 500.
		try {
			return this.getWebService().getDataManager(Transformation.fromRest(this.getRequestHandler()), instId);
		} catch (ParameterException pe) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
		} catch (de.bellero.ilm.base.service.ServiceNotKnownException snke) {
			throw this.getExceptionHandler().wrapExpectedException(snke, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * @param instId The ID of the instance.
	 * @return The service URI.
	 */
	@GET
	@Path("/{instId}/process-manager")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses(value = {
			@OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = 500, value = de.bellero.ilm.base.service.ServiceNotKnownException.class) })
	@NotNull
	public List<URI> getProcessManager(@NotNull @PathParam("instId") UUID instId) {
		// Uses the same session handling and error mapping as getDataManager, but asks the web
		// service for the process manager URIs.
		try {
			return this.getWebService().getProcessManager(Transformation.fromRest(this.getRequestHandler()), instId);
		} catch (ParameterException pe) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
		} catch (de.bellero.ilm.base.service.ServiceNotKnownException snke) {
			throw this.getExceptionHandler().wrapExpectedException(snke, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 
	 * @param templId The template's UUID
	 * @param count The maximum number of entities that shall be returned
	 * @param aliveTime The maximum remaining alive time on server-side
	 * @return The iterator for template IDs and the iterator for instance IDs
	 */
	@POST
	@Path("/TemplateIdIterator/template-archive/{templId}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponses(value = {
			@OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If one of the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = 400, value = { ParameterException.class, IllegalArgumentException.class, InvalidTemplateStateException.class,
					InvalidInstanceStateException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public ArchiveTemplateResponse archiveTemplate(@NotNull @PathParam("templId") UUID templId,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime) {

		// Covers a null count that the default placeholder left unfilled, so the web service
		// always receives a value. Bean validation treats a null value as passing @Positive, so
		// this check is what supplies it.
		if (null == count) {
			count = this.getServiceResourceConfig().getIteratorDefaultCount();
		}

		try {
			// Archives the template and collects the first chunks of template IDs and instance ID
			// pairs, with count passed as the chunk size.
			ArchiveTemplateResponse ret = this.getWebService().archiveTemplate(
					Transformation.fromRest(this.getRequestHandler()), templId, count);

			// A null result is returned unchanged. Otherwise, both iterator payloads are replaced
			// by what the matching iterator resource returns after registering them with
			// aliveTime. Per the documented 201 response, an iterator that still has data stays on
			// the server; one with no more data is dropped and yields 200.
			if (null != ret) {
				ret.templIds = this.archTemplIdRemoteIteratorRest.initIteratorAndRespStatus(ret.templIds, aliveTime);
				ret.instIdPairs = this.archInstIdRemoteIteratorRest.initIteratorAndRespStatus(ret.instIdPairs, aliveTime);
			}

			return ret;

		} catch (ParameterException | IllegalArgumentException | InvalidTemplateStateException | InvalidInstanceStateException e) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptSessionTokenParam(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Locator for paging the template-ID iterators created by archiveTemplate. The POST under
	 * /TemplateIdIterator/template-archive is a resource method of this class, and its longer
	 * literal path lets JAX-RS match it before this locator.
	 */
	@Path("/TemplateIdIterator")
	@ApiLevel(ApiLevel.Level.EXPERT)
	@NotNull
	public ArchTemplIdRemoteIteratorRest getTemplIdIterator() {
		return this.archTemplIdRemoteIteratorRest;
	}

	/**
	 * Locator for the instance-ID-pair iterators created by both archiveTemplate and
	 * archiveInstance.
	 */
	@Path("/InstanceIdPairIterator")
	@ApiLevel(ApiLevel.Level.EXPERT)
	@NotNull
	public ArchInstIdRemoteIteratorRest getInstIdPairIterator() {
		return this.archInstIdRemoteIteratorRest;
	}
	
	/**
	 * Archives a single instance and returns only an instance-ID-pair iterator, registered with
	 * aliveTime through the same iterator resource that archiveTemplate uses. The status follows
	 * the documented 201/200 rule for that one iterator.
	 */
	@POST
	@Path("/InstanceIdPairIterator/instance-archive/{instId}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponses(value = {
			@OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class,
					description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = 400, value = { ParameterException.class, IllegalArgumentException.class, InvalidInstanceStateException.class },
					description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public InstIdPairInitialRemoteIteratorData archiveInstance(@NotNull @PathParam("instId") UUID instId,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime) {

		// Applies the same null-count fallback as archiveTemplate.
		if (null == count) {
			count = this.getServiceResourceConfig().getIteratorDefaultCount();
		}

		try {
			InstIdPairInitialRemoteIteratorData ret = this.getWebService().archiveInstance(
					Transformation.fromRest(this.getRequestHandler()), instId, count);

			return this.archInstIdRemoteIteratorRest.initIteratorAndRespStatus(ret, aliveTime);

		} catch (ParameterException | IllegalArgumentException | InvalidInstanceStateException e) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptSessionTokenParam(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Only declares the parameter type for the API model; does nothing.
	 * 
	 */
	@POST
	@Path("/sp/model-types")
	public void addSimpleParameterToModel(SimpleParameter sp) {

	}

	/**
	 * Only declares the parameter type for the API model; does nothing.
	 * 
	 */
	@POST
	@Path("/afc/model-types")
	public void addAfConfigurationToModel(AfConfiguration afc) {

	}

}
