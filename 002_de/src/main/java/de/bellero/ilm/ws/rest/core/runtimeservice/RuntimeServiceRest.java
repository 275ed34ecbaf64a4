/*
 * Serves the runtime service as a root JSON REST resource: it wraps a RuntimeService in a
 * RuntimeServiceWebService and publishes five child resources beside one direct logoff operation.
 * createWebService is where the children are built; each gets the matching part of the new web
 * service together with this resource's request, response and exception handlers, configuration,
 * object mapper supplier and adaptSessionTokenParam as exception adapter. The locator methods only
 * return the stored children, so they rely on createWebService having run first. The logoff
 * operation hands its first iterator data to the NsRemoteIteratorRest child, the same instance
 * served under /LogoffIterator.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.runtimeservice.RuntimeServiceWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.NsRemoteIteratorRest;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Provides a RESTful interface for {@link RuntimeService} implementations.
 */
//@formatter:off
@OpenAPIDefinition(info = @Info(version = "4.0.0", title = "{servletName}/RuntimeService"))
@Resource("RuntimeService")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
//@formatter:on
public class RuntimeServiceRest extends AbstractRootResource<RuntimeService, RuntimeServiceWebService> {

	//Constants
	public static final String VERSION = "4.0.0";

	//Child resources, created together with the web service
	private NsRemoteIteratorRest nsrir;
	/**
	 * These child fields stay null until createWebService assigns them, and the locator methods
	 * return them without any check.
	 */
	private RemoteExecutionControlManagerRest ecm;
	private RemoteActivityStartingRest as;
	private RemoteRuntimeEnvironmentRest re;
	/**
	 * Each child is created once per web service and then reused for every request routed to it.
	 */
	private RemoteProgressMonitorRest pm;

	//Construction
	@Override
	protected String getVersion() {
		// The string equals the version in @OpenAPIDefinition, but the two are separate literals,
		// so changing one does not change the other.
		return VERSION;
	}

	/**
	 * The web service is built first because every child is constructed from one of its parts.
	 */
	@Override
	protected RuntimeServiceWebService createWebService(RuntimeService serv, ServiceMetaData smd) throws ServiceNotKnownException {
		// Construction may throw ServiceNotKnownException, which leaves this method before any
		// child field is assigned.
		RuntimeServiceWebService ret = new RuntimeServiceWebService(serv, smd);
		// this::getObjectMapper is a method reference, so each child fetches the mapper when it
		// needs it rather than receiving one fixed instance now.
		this.nsrir = new NsRemoteIteratorRest(ret.getNsRemoteIteratorWebService(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		this.ecm = new RemoteExecutionControlManagerRest(ret.getExecutionControlManager(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		this.as = new RemoteActivityStartingRest(ret.getActivityStarting(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		// This is the RemoteRuntimeEnvironmentRest child, wired to the web service's runtime
		// environment part.
		this.re = new RemoteRuntimeEnvironmentRest(ret.getRuntimeEnvironment(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		this.pm = new RemoteProgressMonitorRest(ret.getProgressMonitor(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		// All five children are assigned before the web service is returned.
		return ret;
	}

	//Methods -> Normal
	/**
	 * See
	 * {@link de.bellero.adept2.core.runtimeservice.RuntimeService#logoffAndTerminateActivities(SessionToken, boolean, Integer)}.
	 *
	 * @param forceTerm
	 * @param count
	 * @param aliveTime
	 *
	 * @return
	 */
	@PUT
	@Path("/LogoffIterator/logoff")
	@SessionHeader
	@ApiLevel(value = Level.PLUS)
	//@formatter:off
	@OperationResponses({
		// Per this declaration, 201 signals an iterator with more data still held on the server,
		// while an exhausted iterator is dropped and plain 200 is returned.
		@OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
		@OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
		@OperationResponse(statusCode = 500, value = {DataSourceException.class, DataConsistencyException.class})
		})
	//@formatter:on
	@Valid
	public NsInitialRemoteIteratorData logoffAndTerminateActivities(@Default("false") @QueryParam(value = "forceTerm") Boolean forceTerm, @Positive @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count, @Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime) {
		// count must be positive, so count=0 or count=-3 is rejected by validation before the
		// method runs.
		try {
			// A missing count falls back to the configured default here, so a request without
			// count uses that value while count=10 passes 10.
			if (null == count) count = this.getServiceResourceConfig().getIteratorDefaultCount();
			// forceTerm is declared with default false; the session token is built from the
			// request headers.
			NsInitialRemoteIteratorData ret = this.getWebService().logoffAndTerminateActivities(Transformation.fromRest(this.getRequestHandler()), forceTerm, count);
			// The first iterator data and the possibly null aliveTime go to the iterator child,
			// whose initIteratorAndRespStatus produces the value sent back.
			return this.nsrir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException pe) {
			// Only ParameterException goes through adaptSessionTokenParam before it is wrapped
			// with status 400.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			// Data source and consistency failures are wrapped unchanged with status 500.
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	//Child Resources
	/**
	 * Returns the {@link NsRemoteIteratorRest}.
	 *
	 * @return The {@link NsRemoteIteratorRest}.
	 */
	@Path("/LogoffIterator")
	@ApiLevel(value = Level.PLUS)
	@NotNull
	public NsRemoteIteratorRest getNodeStateIterator() {
		// Returns the same NsRemoteIteratorRest that logoffAndTerminateActivities uses, so
		// iterators it registers are reached under /LogoffIterator.
		return this.nsrir;
	}

	/**
	 * Returns the {@link RemoteExecutionControlManagerRest}.
	 *
	 * @return The {@link RemoteExecutionControlManagerRest}.
	 */
	@Path("/RemoteExecutionControlManager")
	@NotNull
	public RemoteExecutionControlManagerRest getExecutionControlManager() {
		// Null until createWebService has run, even though the method is marked @NotNull.
		return this.ecm;
	}

	/**
	 * Returns the {@link RemoteActivityStartingRest}.
	 *
	 * @return The {@link RemoteActivityStartingRest}.
	 */
	@Path("/RemoteActivityStarting")
	@NotNull
	public RemoteActivityStartingRest getActivityStarting() {
		// The same stored instance is returned for every request.
		return this.as;
	}

	/**
	 * Returns the {@link RemoteRuntimeEnvironmentRest}.
	 *
	 * @return The {@link RemoteRuntimeEnvironmentRest}.
	 */
	@Path("/RemoteRuntimeEnvironment")
	@NotNull
	public RemoteRuntimeEnvironmentRest getRuntimeEnvironment() {
		// The RemoteRuntimeEnvironmentRest built in createWebService; its endpoints hang below
		// /RemoteRuntimeEnvironment.
		return this.re;
	}

	/**
	 * Returns the {@link RemoteProgressMonitorRest}.
	 *
	 * @return The {@link RemoteProgressMonitorRest}.
	 */
	@Path("/RemoteProgressMonitor")
	@NotNull
	public RemoteProgressMonitorRest getProgressMonitor() {
		// Like the other locators, it returns the instance assigned in createWebService.
		return this.pm;
	}

}
