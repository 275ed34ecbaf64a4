/*
 * Exposes incremental iterators over administrative worklist items as JSON endpoints. Each
 * override makes the protected IncWorklistRest operation public and attaches its route, operation
 * id, API level and documented error codes. It then calls the base method, which supplies the
 * default page size, queries the web service and maps exceptions to HTTP statuses. The function
 * handed to the constructor converts initial iterator data from the web service into the REST
 * model.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.ilm.model.worklistmodel.IncAdminWorklistData;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistsWebService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Resource("IncAdminWorklists")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IncAdminWorklistRest
extends IncWorklistRest<AdministrativeWorklistItem, IncAdminWorklistData,
												InitialIncAdminWorklistData, de.bellero.ilm.model.worklistmodel.InitialIncAdminWorklistData> {
	
	/**
	 * Passes every collaborator unchanged to the base class; initDataTransform turns the web
	 * service's InitialIncAdminWorklistData into the REST type of the same simple name.
	 */
	public IncAdminWorklistRest(
			IncWorklistsWebService<?, AdministrativeWorklistItem, ?, IncAdminWorklistData> service,
			RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
			ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter,
			Function<de.bellero.ilm.model.worklistmodel.InitialIncAdminWorklistData,
					InitialIncAdminWorklistData> initDataTransform)
	{
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter, initDataTransform);
	}
	
	/**
	 * @see IncWorklistRest#getNext(UUID, Integer, Integer)
	 */
	@Override
	@GET
	@Path("/{incWlId}/next")
	@Operation(operationId = "incAdminWlGetNext")
	@ApiLevel (ApiLevel.Level.PLUS)
	@OperationResponses ({
		// These codes mirror the base catch blocks: IllegalArgumentException becomes 400, and
		// IllegalStateException or ServiceConnectionException becomes 410.
		@OperationResponse (statusCode = 400, value = IllegalArgumentException.class),
		@OperationResponse (statusCode = 410, value = { IllegalStateException.class, ServiceConnectionException.class })
	})
	public IncAdminWorklistData getNext(@PathParam("incWlId") UUID incWlId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start) {
		// count and start keep the @Positive and @PositiveOrZero constraints of the overridden
		// base method, because Bean Validation does not let overrides change parameter
		// constraints.
		return super.getNext(incWlId, count, start);
	}
	
	/**
	 * @see IncWorklistRest#getPrevious(UUID, Integer)
	 */
	@Override
	@GET
	@Path("/{incWlId}/previous")
	@Operation(operationId = "incAdminWlGetPrevious")
	@ApiLevel (ApiLevel.Level.ADVANCED)
	@OperationResponses ({
		@OperationResponse (statusCode = 400, value = IllegalArgumentException.class),
		@OperationResponse (statusCode = 410, value = { IllegalStateException.class, ServiceConnectionException.class })
	})
	public IncAdminWorklistData getPrevious(@PathParam("incWlId") UUID incWlId, @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
		// Unlike getNext, there is no start offset; only the identifier and count reach the web
		// service.
		return super.getPrevious(incWlId, count);
	}
	
	/**
	 * @see IncWorklistRest#drop(UUID)
	 */
	@Override
	@DELETE
	@Path("/{incWlId}")
	@Operation(operationId = "incAdminWlDrop")
	@ApiLevel (ApiLevel.Level.EXPERT)
	@OperationResponses ({
		// Deletion maps IllegalArgumentException to 404 rather than the 400 used by the read
		// operations, and it has no IllegalStateException case.
		@OperationResponse (statusCode = 404, value = IllegalArgumentException.class),
		@OperationResponse (statusCode = 410, value = ServiceConnectionException.class)})
	public void drop(@PathParam("incWlId") UUID incWlId) {
		super.drop(incWlId);
	}
}
