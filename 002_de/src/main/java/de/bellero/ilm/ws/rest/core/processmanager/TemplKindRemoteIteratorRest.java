/*
 * Exposes a remote iterator over template kinds as JSON REST endpoints, returning pages of
 * TemplateManager.TemplateKind values as TemplKindRemoteIteratorData. Every endpoint only binds
 * the iterator UUID and its options, then hands them unchanged to RemoteIteratorRest, which holds
 * the iteration behaviour. The overrides exist to attach routes, template-kind operation ids and
 * API levels.
 */
package de.bellero.ilm.ws.rest.core.processmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.core.processmanager.TemplKindRemoteIteratorData;
import de.bellero.ilm.ws.core.processmanager.TemplKindRemoteIteratorWebService;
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

@Resource("TemplKindRemoteIteratorRest")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class TemplKindRemoteIteratorRest extends RemoteIteratorRest<TemplateManager.TemplateKind, TemplKindRemoteIteratorData> {

	/**
	 * All handlers, the object mapper supplier and the exception adapter go unchanged to the
	 * superclass, which uses them for every request.
	 */
	public TemplKindRemoteIteratorRest(TemplKindRemoteIteratorWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
			ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * When the count query parameter is absent, the annotated default applies. A missing start is
	 * passed on as null.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "templKindGetNext")
	public TemplKindRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@QueryParam("start") Integer start) {
		return super.getNext(iteratorId, count, start);
	}

	/**
	 * Unlike getNext, this takes no start position and is offered only at the PLUS API level.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "templKindGetPrevious")
	@ApiLevel(ApiLevel.Level.PLUS)
	public TemplKindRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * aliveTime has no query or path annotation, so it is bound from the JSON request body, with
	 * an annotated default when absent. The returned Long comes straight from the superclass.
	 */
	@Override
	@POST
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "templKindKeepAlive")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	public Long keepAlive(@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultAliveTime}") Long aliveTime) {
		return super.keepAlive(iteratorId, aliveTime);
	}

	/**
	 * Removes the iterator with the given UUID. This is exposed only at the ADVANCED API level.
	 */
	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "templKindDrop")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	public void drop(@PathParam("iteratorId") UUID iteratorId) {
		super.drop(iteratorId);
	}

}
