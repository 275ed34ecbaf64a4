/*
 * Declares the JAX-RS contract through which a remote side receives activity state changes as
 * seven JSON POST endpoints: closing, suspension, timed suspension, continuation, reset, signal
 * and failure. Each endpoint path is built from one of the PATH_ constants, and
 * ActivityStateNotificationRestStub in this document posts to those same constants, so changing a
 * constant moves both sides together. Every operation reads the requested version from the
 * x-AF-Accept-Version header and takes a body that must be non-null and pass bean validation. Each
 * declares IlmException, optionally as plain text, as its error response.
 */
package de.bellero.ilm.ws.rest.core.runtimemanager;

import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecFailedData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecResumedRestData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecSignalledData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityExecSuspendedData;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * @see de.bellero.ilm.core.runtimemanager.ActivityStateCallback
 */
@Resource(value = "ActivityStateNotification", explicitHeaderParameters = true)
@Produces(value = { "application/json" })
@Consumes(value = { "application/json" })
public interface ActivityStateNotificationRest {

   // Path segments shared by server and REST stub; the SSE stub uses its own event names such as
   // activity-closed instead of these, so the two transports do not share identifiers.
   public static final String PATH_CLOSED = "activity-closing";
   public static final String PATH_SUSPENDED = "activity-suspension";
   public static final String PATH_TIMED_SUSPENDED = "activity-timed-suspension";
   public static final String PATH_RESUMED = "activity-continuation";
   public static final String PATH_RESET = "activity-reset";
   public static final String PATH_SIGNALLED = "activity-signal";
   public static final String PATH_FAILED = "activity-failure";

   // The body carries only the activity reference and session id, the same shape used for
   // suspension and reset.
   @POST
   @Path("/" + PATH_CLOSED)
   @OperationResponse(statusCode = -51010, description = "An unexpected problem occurred.", allowPlainText = true, value = IlmException.class)
   void activityClosed(@HeaderParam("x-AF-Accept-Version") String acceptVersion, @NotNull @Valid ActivityExecData asnData);

   @POST
   @Path("/" + PATH_SUSPENDED)
   @OperationResponse(statusCode = -51010, description = "An unexpected problem occurred.", allowPlainText = true, value = IlmException.class)
   void activitySuspended(@HeaderParam("x-AF-Accept-Version") String acceptVersion, @NotNull @Valid ActivityExecData asnData);

   // Separate from the plain suspension endpoint because its body type, ActivityExecSuspendedData,
   // additionally carries the timeout.
   @POST
   @Path("/" + PATH_TIMED_SUSPENDED)
   @OperationResponse(statusCode = -51010, description = "An unexpected problem occurred.", allowPlainText = true, value = IlmException.class)
   void activityTimedSuspended(@HeaderParam("x-AF-Accept-Version") String acceptVersion, @NotNull @Valid ActivityExecSuspendedData asnData);

   // Uses the REST-specific resumed type, which the stub fills with the callback URL that later
   // notifications for the resumed activity should go to.
   @POST
   @Path("/" + PATH_RESUMED)
   @OperationResponse(statusCode = -51010, description = "An unexpected problem occurred.", allowPlainText = true, value = IlmException.class)
   void activityResumed(@HeaderParam("x-AF-Accept-Version") String acceptVersion, @NotNull @Valid ActivityExecResumedRestData asnData);

   @POST
   @Path("/" + PATH_RESET)
   @OperationResponse(statusCode = -51010, description = "An unexpected problem occurred.", allowPlainText = true, value = IlmException.class)
   void activityReset(@HeaderParam("x-AF-Accept-Version") String acceptVersion, @NotNull @Valid ActivityExecData asnData);

   // The body adds the integer signal to the activity reference and session id.
   @POST
   @Path("/" + PATH_SIGNALLED)
   @OperationResponse(statusCode = -51010, description = "An unexpected problem occurred.", allowPlainText = true, value = IlmException.class)
   void activitySignalled(@HeaderParam("x-AF-Accept-Version") String acceptVersion, @NotNull @Valid ActivityExecSignalledData asnData);

   // The body adds error code, error message and state; the error code is a boxed Long and may be
   // null.
   @POST
   @Path("/" + PATH_FAILED)
   @OperationResponse(statusCode = -51010, description = "An unexpected problem occurred.", allowPlainText = true, value = IlmException.class)
   void activityFailed(@HeaderParam("x-AF-Accept-Version") String acceptVersion, @NotNull @Valid ActivityExecFailedData asnData);

}
