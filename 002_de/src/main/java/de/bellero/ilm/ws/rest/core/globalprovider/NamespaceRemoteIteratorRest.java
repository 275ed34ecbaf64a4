/*
 * Serves the paging requests for namespace remote iterators, addressing each iterator by UUID:
 * fetch next, fetch previous, extend its alive time, and drop it. Iterators are opened by
 * GlobalUserConfigurationRest through initIteratorAndRespStatus, and this class only adds the HTTP
 * paths and distinct operation ids. Each override delegates unchanged to RemoteIteratorRest, typed
 * here for String namespace elements.
 */
package de.bellero.ilm.ws.rest.core.globalprovider;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.core.globalprovider.NamespaceRemoteIteratorData;
import de.bellero.ilm.ws.core.globalprovider.NamespaceRemoteIteratorWebService;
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

@Resource("NamespaceRemoteIterator")
@Produces(value = MediaType.APPLICATION_JSON)
@Consumes(value = MediaType.APPLICATION_JSON)
public class NamespaceRemoteIteratorRest
	extends
		RemoteIteratorRest<String, NamespaceRemoteIteratorData>
{
	/**
	 * Forwards all arguments to RemoteIteratorRest without changes.
	 */
	public NamespaceRemoteIteratorRest(NamespaceRemoteIteratorWebService service, RequestHandler reqHandler,
		ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
		Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
	{
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * The namespace-specific operation id keeps this endpoint distinct from other iterator
	 * resources in the generated API description.
	 */
	@Override
	@GET
	@Path(value = "/{iteratorId}/next")
	@Operation(operationId = "namespaceGetNext")
	public NamespaceRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
		@Default(value = "{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@QueryParam("start") Integer start)
	{
		// start is optional and reaches the superclass as null when absent; count is forwarded as
		// given.
		return super.getNext(iteratorId, count, start);
	}

	@Override
	@GET
	@Path(value = "/{iteratorId}/previous")
	@Operation(operationId = "namespaceGetPrevious")
	public NamespaceRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
		@Default(value = "{iteratorDefaultCount}") @QueryParam("count") Integer count)
	{
		// Unlike getNext, this variant accepts no start parameter.
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * POST, because it changes the iterator's server-side lifetime.
	 */
	@Override
	@POST
	@Path(value = "/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "namespaceKeepAlive")
	public Long keepAlive(@PathParam("iteratorId") UUID iteratorId,
		@Default(value = "{iteratorDefaultAliveTime}") Long aliveTime)
	{
		// aliveTime carries no @QueryParam, so it is taken from the JSON request body; the
		// returned Long is what the superclass reports for the iterator.
		return super.keepAlive(iteratorId, aliveTime);
	}

	@Override
	@DELETE
	@Path(value = "/{iteratorId}")
	@Operation(operationId = "namespaceDrop")
	public void drop(@PathParam("iteratorId") UUID iteratorId)
	{
		// Drops the iterator identified by the path UUID; later next or previous calls use an
		// iterator that has already been dropped.
		super.drop(iteratorId);
	}
}
