/*
 * Offers activity execution controls over REST: listing savepoints, suspending an activity,
 * resetting it to a given or a previous savepoint, and aborting it. Each POST operation first
 * builds a session token from the request's session header data. It then passes that token,
 * together with the body and the query flags, to the execution web service. Expected checked
 * exceptions are given to adaptHeaderData and then wrapped as a 400 response. The class-level
 * ADVANCED API level covers every operation, and every flag defaults to false when its query
 * parameter is missing.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.executionmanager.ActivityExecutionControlWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithFailureData;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithSpData;

import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Resource("ActivityExecutionControl")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(Level.ADVANCED)
public class ActivityExecutionControlRest extends
    AbstractSubResource<ActivityExecutionControlWebService>
{

	/**
	 * Collaborators go straight to AbstractSubResource, which supplies the web service, request
	 * handler and exception handler used below.
	 */
	public ActivityExecutionControlRest(ActivityExecutionControlWebService service, RequestHandler reqHandler,
	        ResponseHandler respHandler, ExceptionHandler excHandler,
	        ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
	        UnaryOperator<Exception> headerDataExcpAdapter)
	{
		super(service, reqHandler, respHandler, excHandler, srConf, objectMapper,
		    headerDataExcpAdapter);
	}

	@POST
	@Path("/savepoints")
	@SessionHeader
	@OperationResponse(statusCode = 400, value =
	{ ParameterException.class, InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public List<String> getSavepoints(@NotNull @Valid EbpInstanceReference act)
	{
		try
		{
			// The token is built while the arguments are evaluated, so a ParameterException raised
			// while building it stops the call before the service is reached.
			return getWebService().getSavepoints(Transformation.fromRest(getRequestHandler()), act);
		} catch (ParameterException | InvalidActivityStateException e)
		{
			// adaptHeaderData runs before wrapping so that header-related failures can be reported
			// in their adapted form; both exception kinds end as BAD_REQUEST.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	@POST
	@Path("/suspension")
	@SessionHeader
	@OperationResponse(statusCode = 400, value =
	{ ParameterException.class, InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Boolean suspendActivity(@NotNull @Valid EbpInstanceReference act,
	        @QueryParam("waitForAck") @Default("false") Boolean waitForAck,
	        @QueryParam("propagate") @Default("false") Boolean propagate)
	{
		try
		{
			// waitForAck and propagate are passed in this order, and swapping them would still
			// compile because both are Boolean. The result is the service's Boolean, which is
			// declared non-null for the response.
			return getWebService().suspendActivity(Transformation.fromRest(getRequestHandler()), act, waitForAck,
			        propagate);
		} catch (ParameterException | InvalidActivityStateException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	@POST
	@Path("/reset")
	@SessionHeader
	@OperationResponse(statusCode = 400, value =
	{ ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void resetActivity(@QueryParam("force") @Default("false") Boolean force,
	        @NotNull @Valid ActivityRefWithSpData act)
	{
		try
		{
			// The body bundles the activity reference with the savepoint, and both are unpacked
			// into the service's argument order of session, activity, force flag and savepoint.
			getWebService().resetActivity(Transformation.fromRest(getRequestHandler()), act.act, force, act.sp);
		} catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException e)
		{
			// InvalidInstanceStateException is also mapped to 400 here, as the OperationResponse
			// declaration announces.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	@POST
	@Path("/reset-to-previous-savepoint")
	@SessionHeader
	@OperationResponse(statusCode = 400, value =
	{ ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public String resetToPrevSavepoint(@QueryParam("force") @Default("false") Boolean force,
	        @NotNull @Valid EbpInstanceReference act)
	{
		try
		{
			// No savepoint is sent here, only the activity and the force flag, and the String the
			// service returns becomes the response.
			return getWebService().resetToPrevSavepoint(Transformation.fromRest(getRequestHandler()), act, force);
		} catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	@POST
	@Path("/abortion")
	@SessionHeader
	@OperationResponse(statusCode = 400, value =
	{ ParameterException.class, InvalidActivityStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void abortActivity(@QueryParam("force") @Default("false") Boolean force,
	        @QueryParam("propagate") @Default("false") Boolean propagate,
	        @NotNull @Valid ActivityRefWithFailureData act)
	{
		try
		{
			// The error code and message come from the body alongside the activity reference,
			// while force and propagate come from the query and become false when they are
			// missing.
			getWebService().abortActivity(Transformation.fromRest(getRequestHandler()), act.act, act.errorCode,
			        act.errorMsg, force, propagate);
		} catch (ParameterException | InvalidActivityStateException e)
		{
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}
}
