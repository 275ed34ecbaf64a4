/*
 * Exposes paging over a server-side iterator of instance ID pairs as a JAX-RS sub-resource with no
 * class-level path. ExecutionManagerRest builds it in createWebService and serves it under
 * /InstanceIdPairIterator. Its archiveTemplate and archiveInstance calls register iterators here
 * through the inherited initIteratorAndRespStatus. Each endpoint only adds the HTTP method, path,
 * operation ID and API level to the inherited RemoteIteratorRest method and delegates to it, so
 * the paging, lifetime and error handling live in the base class.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.processmodel.InstIdPair;
import de.bellero.ilm.model.processmodel.InstIdPairRemoteIteratorData;
import de.bellero.ilm.ws.model.processmodel.InstIdPairRemoteIteratorWebService;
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
 * Access to chunks of the iterator's data
 *
 */
@Resource("ArchInstIdRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ArchInstIdRemoteIteratorRest extends RemoteIteratorRest<InstIdPair, InstIdPairRemoteIteratorData> {

	/**
	 * All collaborators go unchanged to the base class. The object mapper arrives as a supplier,
	 * so it is fetched only when the base class asks for it. headerDataExcpAdapter is the owning
	 * resource's session-token exception adapter.
	 */
	public ArchInstIdRemoteIteratorRest(InstIdPairRemoteIteratorWebService iteratorService, RequestHandler reqHandler, ResponseHandler respHandler,
			ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(iteratorService, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * Reads the next chunk. When the count query parameter is absent, it falls back to the
	 * configured {iteratorDefaultCount} placeholder. start has no default, so an omitted start
	 * reaches the base class as null.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "archInstIdGetNext")
	public InstIdPairRemoteIteratorData getNext(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@QueryParam("start") Integer start) {
		return super.getNext(iteratorId, count, start);
	}

	/**
	 * Marked as API level PLUS, whereas getNext carries no level; it uses the same count default
	 * as getNext.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "archInstIdGetPrevious")
	@ApiLevel(ApiLevel.Level.PLUS)
	public InstIdPairRemoteIteratorData getPrevious(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * aliveTime has no query or path annotation, so it is read from the JSON request body, with
	 * {iteratorDefaultAliveTime} as its default. The Long returned by the base class is what the
	 * path calls the remaining alive time.
	 */
	@Override
	@POST
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "archInstIdKeepAlive")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	public Long keepAlive(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultAliveTime}") Long aliveTime) {
		return super.keepAlive(iteratorId, aliveTime);
	}

	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "archInstIdDrop")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	public void drop(@PathParam("iteratorId") UUID iteratorId) {
		super.drop(iteratorId);
	}

}
