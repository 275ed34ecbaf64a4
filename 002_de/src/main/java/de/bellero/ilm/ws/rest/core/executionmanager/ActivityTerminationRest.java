/*
 * Exposes the calls that end, reset or checkpoint a running activity as JSON POST endpoints:
 * finishing, suspending, two kinds of reset, failing and flushing its data container. Each
 * endpoint unpacks the fields of a validated request wrapper into plain arguments and builds the
 * session from the request header with Transformation.fromRest. It then calls the same-named
 * method on the wrapped ActivityTerminationWebService. In each endpoint, ParameterException and
 * InvalidActivityStateException are passed through adaptHeaderData and wrapped with status 400.
 * Any other exception propagates unchanged.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.executionmanager.ActivityTerminationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithDcData;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithDcSpData;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithFailureData;
import de.bellero.ilm.ws.rest.model.execution.ActivityRefWithSpData;
import de.bellero.ilm.ws.rest.model.execution.ActivityReferenceData;

import java.net.HttpURLConnection;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

/**
 * The class-level EXPERT level applies to all six endpoints, since none declares its own.
 */
@Resource("ActivityTermination")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(ApiLevel.Level.EXPERT)
public class ActivityTerminationRest extends AbstractSubResource<ActivityTerminationWebService> {

  /**
   * Only forwards its arguments to the superclass. Unlike ActivityStartingRest, this resource
   * builds no iterator sub-resources.
   */
  public ActivityTerminationRest(ActivityTerminationWebService service, RequestHandler reqHandler,
      ResponseHandler respHandler,
      ExceptionHandler excpHandler, ServiceResourceConfig srConf,
      Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter) {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper,
        headerDataExcpAdapter);
  }

  /**
   * Reports the activity as finished, passing the activity reference and its data container from
   * the body.
   */
  @POST
  @SessionHeader
  @Path("/activity-finishing")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class,
      de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void activityFinished(@NotNull @Valid ActivityRefWithDcData act) {
    try {
      this.getWebService()
          .activityFinished(Transformation.fromRest(this.getRequestHandler()), act.act, act.dc);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException e) {
      // The wrapped exception is thrown, so the caller gets the 400 response instead of an empty
      // success.
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }

  /**
   * Reports the activity as suspended. The sp field is passed after the data container, in the
   * order the service call expects.
   */
  @POST
  @SessionHeader
  @Path("/activity-suspension")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class,
      de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void activitySuspended(@NotNull @Valid ActivityRefWithDcSpData act) {
    try {
      this.getWebService()
          .activitySuspended(Transformation.fromRest(this.getRequestHandler()), act.act, act.dc,
          act.sp);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException e) {
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }

  /**
   * Resets the activity. Only the activity reference is taken from the body.
   */
  @POST
  @SessionHeader
  @Path("/activity-reset")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class,
      de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void activityReset(@NotNull @Valid ActivityReferenceData act) {
    try {
      this.getWebService().activityReset(Transformation.fromRest(this.getRequestHandler()), act.act);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException e) {
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }

  /**
   * Resets the activity using the body's sp value. No data container is sent.
   */
  @POST
  @SessionHeader
  @Path("/activity-reset-to")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class,
      de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void activityResetTo(@NotNull @Valid ActivityRefWithSpData act) {
    try {
      this.getWebService()
          .activityResetTo(Transformation.fromRest(this.getRequestHandler()), act.act, act.sp);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException e) {
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }

  /**
   * Reports the activity as failed. Five body fields are passed in a fixed order: the reference,
   * error code, error message, state and data container.
   */
  @POST
  @SessionHeader
  @Path("/activity-failure")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class,
      de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void activityFailed(@NotNull @Valid ActivityRefWithFailureData act) {
    try {
      this.getWebService()
          .activityFailed(Transformation.fromRest(this.getRequestHandler()), act.act, act.errorCode,
          act.errorMsg, act.state, act.dc);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException e) {
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }

  /**
   * Flushes the activity's data container. It takes the same body type and the same two fields as
   * activityFinished but calls the flush operation instead.
   */
  @POST
  @SessionHeader
  @Path("/datacontainer-flush")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class,
      de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void flushDataContainer(@NotNull @Valid ActivityRefWithDcData act) {
    try {
      this.getWebService()
          .flushDataContainer(Transformation.fromRest(this.getRequestHandler()), act.act, act.dc);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException e) {
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }
}
