/*
 * Exposes a server-side iterator over qualified agents as a JSON REST resource. Each operation
 * takes the iterator's UUID from its path and hands the work to the shared RemoteIteratorRest
 * logic, so this class only binds the generic types, the routes and each operation's API level.
 */
package de.bellero.ilm.ws.rest.base.sessionmanagement;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest;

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

@Resource("QaRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class QaRemoteIteratorRest extends RemoteIteratorRest<QualifiedAgent, QaRemoteIteratorData>
{

	/**
	 * Passes every collaborator unchanged to the base class, typed to the qualified-agent iterator
	 * service.
	 */
	public QaRemoteIteratorRest(QaRemoteIteratorWebService service, RequestHandler reqHandler,
	        ResponseHandler respHandler, ExceptionHandler excHandler,
	        ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
	        UnaryOperator<Exception> headerDataExcpAdapter)
	{
		super(service, reqHandler, respHandler, excHandler, srConf, objectMapper,
		    headerDataExcpAdapter);
	}

	@GET
	@Path("/{iteratorId}/next")
	@ApiLevel(Level.PLUS)
	@Override
	public QaRemoteIteratorData getNext(
	        @PathParam("iteratorId") UUID iteratorId,
	        @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
	        @QueryParam("start") Integer start)
	{
		return super.getNext(iteratorId, count, start);
	}

	@GET
	@Path("/{iteratorId}/previous")
	@ApiLevel(Level.ADVANCED)
	@Override
	public QaRemoteIteratorData getPrevious(
	        @PathParam("iteratorId") UUID iteratorId,
	        @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count)
	{
		// Steps back by count entries with the same default as getNext, but needs the ADVANCED API
		// level rather than PLUS.
		return super.getPrevious(iteratorId, count);
	}

	@POST
	@Path("/{iteratorId}/remaining-alive-time")
	@ApiLevel(Level.EXPERT)
	@Override
	public Long keepAlive(
	        @PathParam("iteratorId") UUID iteratorId,
	        @Default("{iteratorDefaultAliveTime}") Long aliveTime)
	{
		return super.keepAlive(iteratorId, aliveTime);
	}

	@DELETE
	@Path("/{iteratorId}")
	@ApiLevel(Level.EXPERT)
	@Override
	public void drop(@PathParam("iteratorId") UUID iteratorId)
	{
		super.drop(iteratorId);
	}
}
