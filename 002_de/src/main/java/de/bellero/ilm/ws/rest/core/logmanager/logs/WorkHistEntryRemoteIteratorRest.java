package de.bellero.ilm.ws.rest.core.logmanager.logs;

import static de.bellero.adept2.model.communication.webservice.ApiLevel.Level.ADVANCED;
import static de.bellero.adept2.model.communication.webservice.ApiLevel.Level.PLUS;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.ilm.ws.core.logmanager.logs.WorkHistEntryRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * REST resource for remote iterating the {@link WorkHistoryEntry}s resp. {@link WorkHistoryEntryData}. Remote functionality mainly inherited
 * from {@link RemoteIteratorRest}.
 *
 */
@Resource("WorkHistEntryRemoteIteratorRest")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class WorkHistEntryRemoteIteratorRest extends RemoteIteratorRest<WorkHistoryEntry, WorkHistEntryRemoteIteratorData> {

	/**
	 * Constructor setting the {@link WorkHistEntryRemoteIteratorWebService} to communicate with.
	 *
	 * @param service
	 *           {@link WorkHistEntryRemoteIteratorWebService} to communicate with
	 * @param reqHandler
	 *           {@link RequestHandler} to extract the request metadata from
	 * @param respHandler
	 *           {@link ResponseHandler} to use for response requiring non-body metadata
	 * @param excpHandler
	 *           {@link ExceptionHandler}
	 * @param srConf
	 *           {@link ServiceResourceConfig}
	 * @param objectMapper
	 *           {@link Supplier} for determining the Jackson {@link ObjectMapper} to use
	 * @param headerDataExcpAdapter
	 *           {@link UnaryOperator} for the adaption of potential {@link Exception}s from header data extraction
	 */
	public WorkHistEntryRemoteIteratorRest(WorkHistEntryRemoteIteratorWebService service, RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
		ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		// All handlers and the header adapter are passed on unchanged. Iterator behaviour lives in
		// RemoteIteratorRest.
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "workHistEntryGetNext")
	public WorkHistEntryRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
		@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start) {
		// This override exists only to attach the JAX-RS path and a distinct operationId. Paging
		// logic stays in the superclass; start may be null because it has no default.
		return super.getNext(iteratorId, count, start);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "workHistEntryGetPrevious")
	@ApiLevel(PLUS)
	public WorkHistEntryRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
		@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
		// This override is also limited to path, operationId and API level annotations. A null
		// count is left for the superclass to handle.
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@POST
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "workHistEntryKeepAlive")
	@ApiLevel(ADVANCED)
	public Long keepAlive(@PathParam("iteratorId") UUID iteratorId, @Default("{iteratorDefaultAliveTime}") Long aliveTime) {
		// aliveTime is taken from the request body, as it has no parameter annotation. Its default
		// comes from the configured iterator alive time placeholder.
		return super.keepAlive(iteratorId, aliveTime);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "workHistEntryDrop")
	@ApiLevel(ADVANCED)
	public void drop(@PathParam("iteratorId") UUID iteratorId) {
		// Dropping removes the server-side iterator. Later calls with this iteratorId are resolved
		// by the superclass.
		super.drop(iteratorId);
	}

}
