package de.bellero.ilm.ws.rest.core.runtimeservice;

import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.ilm.util.IlmException;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Callback contract that a client implements when it starts or resumes an activity via a callback
 * URL. ExecutionMessageNotificationRestStub is the sending side of this interface.
 */
@Resource(value = "ExecutionMessageNotification", explicitHeaderParameters = true)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ExecutionMessageNotificationRest {

	/**
	 * This is both the POST path used by the REST stub and the SSE event name used by the SSE
	 * stub. It must stay equal to RemoteActivityStartingRest.SSE_NAME_EXECUTION_MESSAGE, which is
	 * the name documented to SSE clients.
	 */
	String PATH_DISPATCH = "execution-message";

	/**
	 * Processes a given execution message and return this message with an according response on the
	 * message.
	 * 
	 * @param acceptVersion
	 *          The version sent in the request's header.
	 * @param message
	 *          The message to process. Must not be {@code null}.
	 * @return The received message with a corresponding response.
	 */
	@POST
	@Path("/" + PATH_DISPATCH)

	@OperationResponse(statusCode = -51010, allowPlainText = true, value = IlmException.class,
			description = "An unexpected problem occurred.")
	@Valid
	ReplyMessage<?> dispatch(@HeaderParam("x-AF-Accept-Version") String acceptVersion,
			@NotNull @Valid ExecutionMessage message);

}
