/*
 * Declares the JSON-over-REST contract through which a listener receives instance state
 * notifications. It has five POST operations, one per state change. Each one reads the caller's
 * accepted version from the x-AF-Accept-Version header, takes a non-null notification body and
 * returns nothing. Every operation documents -51010 as the status for an IlmException, which may
 * also arrive as plain text. The path constants are shared with the REST stub, which posts to
 * these same paths as the sending side.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.model.execution.AutoStartPendingData;
import de.bellero.ilm.ws.rest.model.execution.InstanceFailedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceFinishedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceResumedRestData;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Resource(value = "InstanceStateNotification", explicitHeaderParameters = true)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface InstanceStateNotificationRest {

	final String PATH_FINISHED = "instance-finish";
	final String PATH_SUSPENDED = "instance-suspension";
	final String PATH_RESUMED = "instance-continuation";
	final String PATH_FAILED = "instance-failure";
	final String PATH_PENDING = "autostart-pending";

	@POST
	@Path("/" + PATH_FINISHED)
	@OperationResponse(statusCode = -51010,
					   allowPlainText = true,
					   value = IlmException.class,
					   description = "An unexpected problem occurred.")
	void instanceFinished(@HeaderParam("x-AF-Accept-Version") String acceptVersion,
						  @NotNull @Valid InstanceFinishedData data);

	@POST
	@Path("/" + PATH_SUSPENDED)
	@OperationResponse(statusCode = -51010,
					   allowPlainText = true,
					   value = IlmException.class,
					   description = "An unexpected problem occurred.")
	void instanceSuspended(@HeaderParam("x-AF-Accept-Version") String acceptVersion,
						   @NotNull UUID instId);

	@POST
	@Path("/" + PATH_RESUMED)
	@OperationResponse(statusCode = -51010,
					   allowPlainText = true,
					   value = IlmException.class,
					   description = "An unexpected problem occurred.")
	void instanceResumed(@HeaderParam("x-AF-Accept-Version") String acceptVersion,
						 @NotNull @Valid InstanceResumedRestData data);

	@POST
	@Path("/" + PATH_FAILED)
	@OperationResponse(statusCode = -51010,
					   allowPlainText = true,
					   value = IlmException.class,
					   description = "An unexpected problem occurred.")
	void instanceFailed(@HeaderParam("x-AF-Accept-Version") String acceptVersion,
						@NotNull @Valid InstanceFailedData data);

	/**
	 * The body's instance id is copied from the activity reference by the sender, so it duplicates
	 * activity.instanceId.
	 */
	@POST
	@Path("/" + PATH_PENDING)
	@OperationResponse(statusCode = -51010,
					   allowPlainText = true,
					   value = IlmException.class,
					   description = "An unexpected problem occurred.")
	void autoStartPending(@HeaderParam("x-AF-Accept-Version") String acceptVersion,
						  @NotNull @Valid AutoStartPendingData data);

}
