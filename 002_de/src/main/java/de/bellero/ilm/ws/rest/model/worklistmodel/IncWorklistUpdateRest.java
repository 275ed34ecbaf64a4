/*
 * Serves incremental iterators over worklist update data as JSON endpoints. Unlike the worklist
 * resources, it is not generic and has no operation base class to delegate to. Its public methods
 * therefore carry the routes themselves and repeat the same steps: fill a missing count from the
 * service resource configuration, call the IncWorklistUpdateWebService, and map expected
 * exceptions to HTTP statuses. initIteratorAndRespStatus returns the model's initial update data
 * itself, without the conversion step the worklist resources use.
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
import de.bellero.ilm.model.worklistmodel.IncWorklistUpdateData;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistUpdateData;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistUpdateWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Resource("IncWorklistUpdate")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IncWorklistUpdateRest extends AbstractSubResource<IncWorklistUpdateWebService> {
	
	/**
	 * Unlike the worklist resources, it takes no transform function, since initial update data is
	 * returned as is.
	 */
	public IncWorklistUpdateRest(
			IncWorklistUpdateWebService service,
			RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
			ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
	{
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}
	
	/**
	 * Returns its argument unchanged and records 201 Created for the current response unless the
	 * data is null or marks the iterator as dropped.
	 */
	public InitialIncWorklistUpdateData initIteratorAndRespStatus(InitialIncWorklistUpdateData iiwud) {
		if (null != iiwud && !iiwud.dropped)
			getResponseHandler().setCurrentStatus(Response.Status.CREATED, iiwud.getClass());
		return iiwud;
	}
	
	/**
	 * Exposed at BASIC API level, lower than the PLUS level of the worklist getNext operations.
	 */
	@GET
	@Path("/{incUpdId}/next")
	@Operation(operationId = "incWlUpdtGetNext")
	@ApiLevel (ApiLevel.Level.BASIC)
	@OperationResponses ({
		// Matches the catch blocks: 400 for IllegalArgumentException, and 410 for
		// IllegalStateException or ServiceConnectionException.
		@OperationResponse (statusCode = 400, value = IllegalArgumentException.class),
		@OperationResponse (statusCode = 410, value = { IllegalStateException.class, ServiceConnectionException.class })
	})
	@Valid
	public IncWorklistUpdateData getNext(@NotNull @PathParam("incUpdId") UUID incUpdId,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @PositiveOrZero @QueryParam("start") Integer start)
	{
		try {
			// An omitted count takes the configured iterator default; @Positive rules out 0, while
			// @PositiveOrZero allows start = 0.
			if (null == count)
				count = getServiceResourceConfig().getIteratorDefaultCount();
			
			// start may be null and reaches the web service unchanged.
			return getWebService().getNext(incUpdId, count, start);
		}
		catch (IllegalArgumentException iae) { throw getExceptionHandler().wrapExpectedException(iae, Response.Status.BAD_REQUEST);
		} catch (IllegalStateException | ServiceConnectionException e) { throw getExceptionHandler().wrapExpectedException(e, Response.Status.GONE); }
	}
	
	/**
	 * Backward paging with the same default count and exception mapping as getNext, but without a
	 * start offset.
	 */
	@GET
	@Path("/{incUpdId}/previous")
	@Operation(operationId = "incWlUpdtGetPrevious")
	@ApiLevel (ApiLevel.Level.PLUS)
	@OperationResponses ({
		@OperationResponse (statusCode = 400, value = IllegalArgumentException.class),
		@OperationResponse (statusCode = 410, value = { IllegalStateException.class, ServiceConnectionException.class })
	})
	@Valid
	public IncWorklistUpdateData getPrevious(@NotNull @PathParam("incUpdId") UUID incUpdId, @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
		try {
			if (null == count)
				count = getServiceResourceConfig().getIteratorDefaultCount();
			
			// Only the identifier and count reach the web service.
			return getWebService().getPrevious(incUpdId, count);
		}
		catch (IllegalArgumentException iae) { throw getExceptionHandler().wrapExpectedException(iae, Response.Status.BAD_REQUEST);
		} catch (IllegalStateException | ServiceConnectionException e) { throw getExceptionHandler().wrapExpectedException(e, Response.Status.GONE); }
	}
	
	/**
	 * Discards the update iterator; IllegalArgumentException maps to 404 and a lost service
	 * connection to 410.
	 */
	@DELETE
	@Path("/{incUpdId}")
	@Operation(operationId = "incWlUpdtDrop")
	@ApiLevel (ApiLevel.Level.EXPERT)
	@OperationResponses ({
		@OperationResponse (statusCode = 404, value = IllegalArgumentException.class),
		@OperationResponse (statusCode = 410, value = ServiceConnectionException.class)})
	public void drop(@NotNull @PathParam("incUpdId") UUID incUpdId) {
		try { getWebService().drop(incUpdId);
		}
		catch (IllegalArgumentException e) { throw getExceptionHandler().wrapExpectedException(e, Response.Status.NOT_FOUND);
		} catch (ServiceConnectionException e) { throw getExceptionHandler().wrapExpectedException(e, Response.Status.GONE); }
	}
}
