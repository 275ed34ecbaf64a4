/*
 * Exposes XPath evaluation over the resource model as JSON REST endpoints, and each endpoint hands
 * its expression and process-node context to the wrapped web service together with a session built
 * from the current request. Two endpoints return resources or resource instances as remote
 * iterators: they settle the batch count, evaluate, then pass the first batch to an iterator
 * sub-resource that is also reachable through a locator for later paging calls. The other
 * endpoints return one boolean, integer, float, string or XML value. Parameter and XPath errors go
 * through the header-data adapter and become 400 responses; the iterator endpoints also turn
 * data-source and consistency errors into 500 responses.
 */
package de.bellero.ilm.ws.rest.core.resmodelmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.core.resmodelmanager.XPathEvaluationException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.resmodelmanager.ResModelExpressionEvaluationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.resourcemodel.ResInstRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.resourcemodel.ResRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.resourcemodel.XpathExprWithContext;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Resource("ResModelExpressionEvaluation")
@ApiLevel(ApiLevel.Level.ADVANCED)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResModelExpressionEvaluationRest
    extends
    AbstractSubResource<ResModelExpressionEvaluationWebService>
{

	/**
	 * ResModelManagerRest passes its own adaptSessionTokenParam as headerDataExcpAdapter, so the
	 * adaptHeaderData calls in the catch blocks below work on session-token errors.
	 */
	public ResModelExpressionEvaluationRest(ResModelExpressionEvaluationWebService subResService, RequestHandler reqHandler,
		ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
		Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
	{
		super(subResService, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}


	/**
	 * Instance initializers run only after super(...) has returned, so getWebService() and the
	 * handler getters here can rely only on state the superclass constructor has set up; this
	 * instance then serves every iterator request made through this object.
	 */
	protected final ResRemoteIteratorRest rrir = new ResRemoteIteratorRest( getWebService().getResRemoteIteratorWebService(),
		getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
		this::adaptHeaderData);

	/**
	 * Built the same way as rrir but over the resource-instance iterator service, so resource and
	 * resource-instance iterators are handled by separate objects.
	 */
	protected final ResInstRemoteIteratorRest ririr = new ResInstRemoteIteratorRest( getWebService().getResInstRemoteIteratorWebService(),
		getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
		this::adaptHeaderData);


	@POST
	@Path("/ResourceIterator/resource")
	@SessionHeader
	@OperationResponses(value =
	{
	  @OperationResponse(
	      statusCode = 201,
	      value = OperationResponse.DefaultResponsePlaceholder.class,
	      description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
	  @OperationResponse(
	      statusCode = 400,
	      value =
	      {
	        ParameterException.class, XPathEvaluationException.class
	      },
	      description = "ParameterException is caused by invalid header data for deserialising session token."),
	  @OperationResponse(
	      statusCode = 500,
	      value =
	      {
	        DataSourceException.class, DataConsistencyException.class
	      })
	})
	@Valid
	public ResInitialRemoteIteratorData evaluateResources(
	    @Default("false")    @QueryParam("includeParents") Boolean includeParents,
	    @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
	    @Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime,
	    @NotNull @Valid  XpathExprWithContext xPathExprWithContext)
	{
		try {
			// Makes sure the web service never gets a null count: for example, a request without
			// count and a configured default of 50 reaches the service with count 50.
			if(null == count)
				count = getServiceResourceConfig().getIteratorDefaultCount();

			// The session comes from the request handler's header data, which is why a
			// ParameterException is documented as bad header data; includeParents is passed
			// through unchanged.
			ResInitialRemoteIteratorData ret = getWebService().evaluateResources(Transformation.fromRest(getRequestHandler()),
		        xPathExprWithContext.xPath, xPathExprWithContext.processNodeContext, includeParents, count);

			// The first batch and aliveTime go to the same rrir that getResourceIterator exposes,
			// so a client can keep paging through the iterator that was created here.
			return rrir.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch(ParameterException | XPathEvaluationException e) {
			// Client-side failures go through adaptHeaderData before being wrapped as 400, and the
			// wrapped exception is thrown rather than returned.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
		catch(DataSourceException | DataConsistencyException e) {
			// Server-side failures are wrapped as 500 without header-data adaptation.
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}


	/**
	 * Has no HTTP method, so JAX-RS treats it as a sub-resource locator, and every request below
	 * /ResourceIterator is sent to the single rrir instance.
	 */
	@Path("/ResourceIterator")
	@NotNull
	public ResRemoteIteratorRest getResourceIterator()
	{
		return rrir;
	}


	@POST
	@Path("/ResourceInstIterator/resource-instance")
	@SessionHeader
	@OperationResponses(value =
	{
	  @OperationResponse(
	      statusCode = 201,
	      value = OperationResponse.DefaultResponsePlaceholder.class,
	      description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
	  @OperationResponse(
	      statusCode = 400,
	      value =
	      {
	        ParameterException.class, XPathEvaluationException.class
	      },
	      description = "ParameterException is caused by invalid header data for deserialising session token."),
	  @OperationResponse(
	      statusCode = 500,
	      value =
	      {
	        DataSourceException.class, DataConsistencyException.class
	      })
	})
	@Valid
	public ResInstInitialRemoteIteratorData evaluateResourceInsts(@Default("false")    @QueryParam("includeParents") Boolean includeParents,
	    @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
	    @Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime,
	    @NotNull @Valid  XpathExprWithContext xPathExprWithContext)
	{
		try {
			// Same fallback to the configured iterator default as in evaluateResources.
			if(null == count)
				count = getServiceResourceConfig().getIteratorDefaultCount();

			// Mirrors evaluateResources but calls the resource-instance evaluation, so the result
			// type is ResInstInitialRemoteIteratorData.
			ResInstInitialRemoteIteratorData ret = getWebService().evaluateResourceInsts(Transformation.fromRest(getRequestHandler()),
		        xPathExprWithContext.xPath, xPathExprWithContext.processNodeContext, includeParents, count);

			// Uses ririr, not rrir, so the iterator it creates is reachable under
			// /ResourceInstIterator.
			return ririr.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch(ParameterException | XPathEvaluationException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
		catch(DataSourceException | DataConsistencyException e) {
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}


	/**
	 * Sub-resource locator like getResourceIterator, returning the ririr instance that
	 * evaluateResourceInsts uses to start iterators.
	 */
	@Path("/ResourceInstIterator")
	@NotNull
	public ResInstRemoteIteratorRest getResourceInstIterator()
	{
		return ririr;
	}


	@POST
	@Path("/evaluation/boolean")
	@SessionHeader
	@OperationResponse(
	    statusCode = 400,
	    value =
	    {
	      ParameterException.class, XPathEvaluationException.class
	    },
	    description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Boolean evaluateBoolean(@NotNull @Valid XpathExprWithContext xPathExprWithContext)
	{
		try {
			// Single-value evaluations need no count or aliveTime and only map ParameterException
			// and XPathEvaluationException, both to 400; any other failure from the service is not
			// caught here.
			return getWebService().evaluateBoolean(Transformation.fromRest(getRequestHandler()), xPathExprWithContext.xPath,
			    xPathExprWithContext.processNodeContext);
		}
		catch(ParameterException | XPathEvaluationException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}


	@POST
	@Path("/evaluation/integer")
	@SessionHeader
	@OperationResponse(
	    statusCode = 400,
	    value =
	    {
	      ParameterException.class, XPathEvaluationException.class
	    },
	    description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Long evaluateInteger(@NotNull @Valid XpathExprWithContext xPathExprWithContext)
	{
		try {
			// The result is a Long, so integer XPath results are handed back as 64-bit values.
			return getWebService().evaluateInteger(Transformation.fromRest(getRequestHandler()), xPathExprWithContext.xPath,
			    xPathExprWithContext.processNodeContext);
		}
		catch(ParameterException | XPathEvaluationException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}


	@POST
	@Path("/evaluation/float")
	@SessionHeader
	@OperationResponse(
	    statusCode = 400,
	    value =
	    {
	      ParameterException.class, XPathEvaluationException.class
	    },
	    description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Double evaluateFloat(@NotNull @Valid XpathExprWithContext xPathExprWithContext)
	{
		try {
			// The float endpoint returns a Double, a 64-bit floating-point value.
			return getWebService().evaluateFloat(Transformation.fromRest(getRequestHandler()), xPathExprWithContext.xPath,
			    xPathExprWithContext.processNodeContext);
		}
		catch(ParameterException | XPathEvaluationException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}


	@POST
	@Path("/evaluation/string")
	@SessionHeader
	@OperationResponse(
	    statusCode = 400,
	    value =
	    {
	      ParameterException.class, XPathEvaluationException.class
	    },
	    description = "ParameterException is caused by invalid header data for deserialising session token.")
	public String evaluateString(@NotNull @Valid XpathExprWithContext xPathExprWithContext)
	{
		try {
			// Unlike the boolean, integer and float endpoints, this method has no @NotNull on its
			// result.
			return getWebService().evaluateString(Transformation.fromRest(getRequestHandler()), xPathExprWithContext.xPath,
			    xPathExprWithContext.processNodeContext);
		}
		catch(ParameterException | XPathEvaluationException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}


	@POST
	@Path("/evaluation/xml")
	@SessionHeader
	@OperationResponse(
	    statusCode = 400,
	    value =
	    {
	      ParameterException.class, XPathEvaluationException.class
	    },
	    description = "ParameterException is caused by invalid header data for deserialising session token.")
	public String evaluateXml(@NotNull @Valid XpathExprWithContext xPathExprWithContext)
	{
		try {
			// Returns the XML result as a String, with the same session and error handling as
			// evaluateString.
			return getWebService().evaluateXml(Transformation.fromRest(getRequestHandler()), xPathExprWithContext.xPath,
			    xPathExprWithContext.processNodeContext);
		}
		catch(ParameterException | XPathEvaluationException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

}
