/*
 * Serves JSON REST operations that read and write configurations per namespace, either globally or
 * for an agent and org position, and that open remote iterators over the namespace names. Each
 * operation turns the request handler's session data into a token with Transformation.fromRest,
 * calls the GlobalUserConfigurationWebService, and maps the expected checked exceptions to 400 or
 * 500 through the exception handler. Parameter and access-control errors pass through
 * adaptHeaderData before wrapping. Both listing operations give their first batch to one shared
 * NamespaceRemoteIteratorRest, which also serves the follow-up paging requests under
 * /NamespaceIterator.
 */
package de.bellero.ilm.ws.rest.core.globalprovider;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.core.globalprovider.NamespaceInitialRemoteIteratorData;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.globalprovider.GlobalUserConfigurationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Resource("GlobalUserConfiguration")
@Produces(value = MediaType.APPLICATION_JSON)
@Consumes(value = MediaType.APPLICATION_JSON)
public class GlobalUserConfigurationRest
	extends
		AbstractSubResource<GlobalUserConfigurationWebService>
{
	/**
	 * Built once in the constructor and shared by both listing operations and the locator, so
	 * iterators opened here are paged and dropped through this same object.
	 */
	protected final NamespaceRemoteIteratorRest nrir;

	public GlobalUserConfigurationRest(GlobalUserConfigurationWebService service, RequestHandler reqHandler,
		ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
		Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
	{
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);

		// The iterator sub-resource uses this resource's handlers and configuration, and its
		// header data exceptions go through this resource's adaptHeaderData.
		nrir = new NamespaceRemoteIteratorRest(getWebService().getNamespaceRemoteIteratorWebService(), //
			getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), //
			this::getObjectMapper, this::adaptHeaderData);
	}

	@GET
	@Path(value = "/NamespaceIterator/global-namespace")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses(value = {
		@OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class,
			description = "If the returned remote iterator has more data, it will remain on server-side until dropped. "
				+ "If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200)"
				+ " will be returned."),
		@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token."),
		@OperationResponse(statusCode = HTTP_INTERNAL_ERROR,
			value = {DataSourceException.class, DataConsistencyException.class})})
	@Valid
	public NamespaceInitialRemoteIteratorData getGlobalNamespaces(
		@Positive @Default(value = "{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@Default(value = "{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime)
	{
		// A missing count query parameter arrives as null and is replaced by the configured
		// iterator default count before the web service call; aliveTime is passed on unchanged,
		// even when null.
		if(null == count)
			count = getServiceResourceConfig().getIteratorDefaultCount();

		try
		{
			// The web service returns the first batch, and initIteratorAndRespStatus registers it
			// with the alive time. As the declared responses state, the status is 201 when more
			// data remains and the iterator is kept, and 200 when it is already dropped.
			NamespaceInitialRemoteIteratorData ret = getWebService().getGlobalNamespaces(Transformation.fromRest(getRequestHandler()), count);
			return nrir.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch(ParameterException e)
		{
			// A ParameterException here comes from invalid session header data; it is adapted
			// first and then reported as 400.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
		catch(DataSourceException | DataConsistencyException e)
		{
			// Storage and consistency failures are server errors and become 500.
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	@GET
	@Path(value = "/NamespaceIterator/user-namespace")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponses(value = {
		@OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class,
			description = "If the returned remote iterator has more data, it will remain on server-side until dropped. "
				+ "If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200)"
				+ " will be returned."),
		@OperationResponse(statusCode = HTTP_BAD_REQUEST,
			value = {ParameterException.class, ServiceAccessControlException.class},
			description = "ParameterException caused by invalid header data for deserialising session token."),
		@OperationResponse(statusCode = HTTP_INTERNAL_ERROR,
			value = {DataSourceException.class, DataConsistencyException.class})})
	@Valid
	public NamespaceInitialRemoteIteratorData getNamespaces(@NotNull @QueryParam("agentId") Long agentId,
		@NotNull @QueryParam("orgPosId") Long orgPosId,
		@Positive @Default(value = "{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@Default(value = "{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime)
	{
		// Same null handling as the global listing: an absent count becomes the configured default
		// count.
		if(null == count)
			count = getServiceResourceConfig().getIteratorDefaultCount();

		try
		{
			NamespaceInitialRemoteIteratorData ret = getWebService().getNamespaces(Transformation.fromRest(getRequestHandler()), agentId,
				orgPosId, count);
			return nrir.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch(ParameterException | ServiceAccessControlException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
		catch(DataSourceException | DataConsistencyException e)
		{
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Sub-resource locator with no HTTP method; it returns the same iterator resource the listing
	 * operations registered their iterators with.
	 */
	@Path(value = "/NamespaceIterator")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@NotNull
	public NamespaceRemoteIteratorRest getNamespaceIterator()
	{
		return nrir;
	}

	@GET
	@Path(value = "/global-configuration/{namespace}")
	@SessionHeader
	@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
		description = "Caused by invalid header data for deserialising session token.")
	@Valid
	public AfConfiguration getGlobalConfiguration(@NotNull @PathParam("namespace") String namespace)
	{
		// Only ParameterException is mapped here; any other exception from the web service is not
		// caught by this method.
		try
		{
			return getWebService().getGlobalConfiguration(Transformation.fromRest(getRequestHandler()), namespace);
		}
		catch(ParameterException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	@PUT
	@Path(value = "/global-configuration/{namespace}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponse(statusCode = HTTP_BAD_REQUEST,
		value = {ParameterException.class, ServiceAccessControlException.class},
		description = "ParameterException caused by invalid header data for deserialising session token.")
	public void setGlobalConfiguration(@NotNull @PathParam("namespace") String namespace, @Valid AfConfiguration conf)
	{
		// The body is checked by @Valid before this runs; a denied write surfaces as
		// ServiceAccessControlException and is reported as 400, not 403.
		try
		{
			getWebService().setGlobalConfiguration(Transformation.fromRest(getRequestHandler()), namespace, conf);
		}
		catch(ParameterException | ServiceAccessControlException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	@GET
	@Path(value = "/user-configuration/{namespace}")
	@SessionHeader
	@OperationResponse(statusCode = HTTP_BAD_REQUEST,
		value = {ParameterException.class, ServiceAccessControlException.class},
		description = "ParameterException caused by invalid header data for deserialising session token.")
	@Valid
	public AfConfiguration getConfiguration(@NotNull @PathParam("namespace") String namespace,
		@NotNull @QueryParam("agentId") Long agentId, @NotNull @QueryParam("orgPosId") Long orgPosId)
	{
		// agentId and orgPosId are required by @NotNull, so a request without them is rejected
		// before the web service is called.
		try
		{
			return getWebService().getConfiguration(Transformation.fromRest(getRequestHandler()), namespace, agentId, orgPosId);
		}
		catch(ParameterException | ServiceAccessControlException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	@PUT
	@Path(value = "/user-configuration/{namespace}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponse(statusCode = HTTP_BAD_REQUEST,
		value = {ParameterException.class, ServiceAccessControlException.class},
		description = "ParameterException caused by invalid header data for deserialising session token.")
	public void setConfiguration(@NotNull @PathParam("namespace") String namespace,
		@NotNull @QueryParam("agentId") Long agentId, @NotNull @QueryParam("orgPosId") Long orgPosId,
		@Valid AfConfiguration conf)
	{
		// Same mapping as the global write: both parameter and access-control failures become 400
		// after header adaptation.
		try
		{
			getWebService().setConfiguration(Transformation.fromRest(getRequestHandler()), namespace, agentId, orgPosId, conf);
		}
		catch(ParameterException | ServiceAccessControlException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}
}
