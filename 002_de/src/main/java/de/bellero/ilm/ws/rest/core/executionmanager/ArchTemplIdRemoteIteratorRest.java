/*
 * Exposes paging over a server-side iterator of template UUIDs as a JAX-RS sub-resource.
 * ExecutionManagerRest builds it in createWebService, serves it under /TemplateIdIterator and
 * fills it from archiveTemplate through the inherited initIteratorAndRespStatus. Each endpoint
 * adds only the HTTP method, path and operation ID to the matching RemoteIteratorRest method and
 * delegates to it. Unlike the instance-ID-pair counterpart, no method here carries an ApiLevel
 * annotation.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.processmodel.TemplIdRemoteIteratorData;
import de.bellero.ilm.ws.model.processmodel.TemplIdRemoteIteratorWebService;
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
@Resource("ArchTemplIdRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ArchTemplIdRemoteIteratorRest extends RemoteIteratorRest<UUID, TemplIdRemoteIteratorData> {

	/**
	 * Collaborators go unchanged to the base class. The object mapper arrives as a supplier and is
	 * fetched only when the base class needs it, and headerDataExcpAdapter adapts session-token
	 * exceptions as the owning resource does.
	 */
	public ArchTemplIdRemoteIteratorRest(TemplIdRemoteIteratorWebService iteratorService, RequestHandler reqHandler, ResponseHandler respHandler,
			ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(iteratorService, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * count defaults via the {iteratorDefaultCount} placeholder. start has no default, so an
	 * omitted start reaches the base class as null.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "archTemplIdGetNext")
	public TemplIdRemoteIteratorData getNext(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@QueryParam("start") Integer start) {
		return super.getNext(iteratorId, count, start);
	}

	/**
	 * Reads the preceding chunk with the same count default as getNext.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "archTemplIdGetPrevious")
	public TemplIdRemoteIteratorData getPrevious(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * aliveTime carries no parameter annotation, so it is taken from the JSON body and defaults to
	 * {iteratorDefaultAliveTime}. The returned Long is passed through from the base class.
	 */
	@Override
	@POST
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "archTemplIdKeepAlive")
	public Long keepAlive(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultAliveTime}") Long aliveTime) {
		return super.keepAlive(iteratorId, aliveTime);
	}

	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "archTemplIdDrop")
	public void drop(@PathParam("iteratorId") UUID iteratorId) {
		super.drop(iteratorId);
	}

}
