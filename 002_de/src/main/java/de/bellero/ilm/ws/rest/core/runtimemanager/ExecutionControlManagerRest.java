/*
 * Exposes execution control of single activities over REST (reading control properties and state,
 * suspending, finishing, resetting, aborting, signalling, waiting for termination) by forwarding
 * each call to the wrapped ExecutionControlManagerWebService. Every endpoint builds the caller's
 * session from the request headers with Transformation.fromRest(getRequestHandler()) and passes
 * the activity reference from the JSON body. Expected failures become HTTP errors:
 * ParameterException and similar go through adaptHeaderData and become 400, data source problems
 * become 500, and an InterruptException becomes 504. Listing activity states is split in two:
 * getActivitiesIterator creates an iterator, and the shared asrir sub-resource under
 * /ActivityStateIterator serves the later calls on it.
 */
package de.bellero.ilm.ws.rest.core.runtimemanager;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponse.DefaultResponsePlaceholder;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.ExecutionControlProperties;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.runtimeenvironment.ActivityState;
import de.bellero.ilm.model.runtimeenvironment.AsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.InterruptException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.runtimemanager.ExecutionControlManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.AsRemoteIteratorRest;

import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Resource("ExecutionControlManager")
// The following two annotations's values are used for all calls to all resources in this class ...
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
// The level is used for the generated doc for all calls to all resources in this class ...
@ApiLevel(ApiLevel.Level.ADVANCED)
public class ExecutionControlManagerRest extends AbstractSubResource<ExecutionControlManagerWebService<ExecutionControlManager>> {

  /**
   * Built once in the constructor and used in two ways: getActivitiesIterator initialises new
   * iterators through it, and getActivityStateIterator hands it to JAX-RS for follow-up paths, so
   * both routes work on the same instance.
   */
  protected final AsRemoteIteratorRest asrir;


  public ExecutionControlManagerRest(ExecutionControlManagerWebService<ExecutionControlManager> ws, RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
    super(ws, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    // Runs after super(...), so the getters already return the values passed in. The iterator
    // resource gets this resource's handlers and config, and through method references its object
    // mapper and header-data adapter, so iterator calls serialise and adapt errors the same way.
    this.asrir = new AsRemoteIteratorRest(getWebService().getAsRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
            getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
  }


  /**
   * A read mapped to PUT, which lets the activity reference arrive as a validated JSON body; the
   * result is whatever the web service returns for that activity.
   */
  @PUT
  @Path("/execution-control-properties")
  @SessionHeader
  @OperationResponse(
          statusCode = HTTP_BAD_REQUEST,
          value = {ParameterException.class, IllegalArgumentException.class},
          description = "ParameterException is caused by invalid header data for deserialising session token."
  )
  @Valid
  public ExecutionControlProperties getExecutionControlProperties(@NotNull @Valid EbpInstanceReference activity) {
    try {
      return getWebService().getExecutionControlProperties(Transformation.fromRest(getRequestHandler()), activity);
    } catch (ParameterException | IllegalArgumentException e) {
      // A ParameterException here comes from bad session-token header data, so it is first adapted
      // with adaptHeaderData; an IllegalArgumentException takes the same path and also ends as
      // 400.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
    }
  }


  @POST
  @Path("/suspension")
  @SessionHeader
  @OperationResponse(
          statusCode = HTTP_BAD_REQUEST,
          value = {ParameterException.class, IllegalArgumentException.class},
          description = "ParameterException is caused by invalid header data for deserialising session token."
  )
  public void suspendActivity(@NotNull @Valid EbpInstanceReference activity) {
    // Suspension only forwards the session and the activity; no result is returned, so success
    // shows as an empty response.
    try {
      getWebService().suspendActivity(Transformation.fromRest(getRequestHandler()), activity);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
    }
  }


  @POST
  @Path("/closing")
  @SessionHeader
  @OperationResponse(
          statusCode = HTTP_BAD_REQUEST,
          value = {ParameterException.class, IllegalArgumentException.class},
          description = "ParameterException is caused by invalid header data for deserialising session token."
  )
  public void finishActivity(@NotNull @Valid EbpInstanceReference activity) {
    // The /closing path maps to finishActivity; errors are handled exactly as in suspendActivity.
    try {
      getWebService().finishActivity(Transformation.fromRest(getRequestHandler()), activity);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
    }
  }


  @POST
  @Path("/reset")
  @SessionHeader
  @OperationResponse(
          statusCode = HTTP_BAD_REQUEST,
          value = {ParameterException.class, IllegalArgumentException.class},
          description = "ParameterException is caused by invalid header data for deserialising session token."
  )
  public void resetActivity(@NotNull @Valid EbpInstanceReference activity) {
    // Resetting follows the same session, forward and 400-mapping pattern as the other void
    // control calls.
    try {
      getWebService().resetActivity(Transformation.fromRest(getRequestHandler()), activity);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
    }
  }


  @POST
  @Path("/abortion")
  @SessionHeader
  @OperationResponse(
          statusCode = HTTP_BAD_REQUEST,
          value = {ParameterException.class, IllegalArgumentException.class},
          description = "ParameterException is caused by invalid header data for deserialising session token."
  )
  @NotNull
  public Boolean abortActivity(
          @Default("" + Long.MAX_VALUE) @QueryParam("timeToRespond") Long timeToRespond,
          @NotNull @Valid EbpInstanceReference activity
  ) {
    // timeToRespond defaults to the string form of Long.MAX_VALUE, which is allowed in the
    // annotation because "" + Long.MAX_VALUE is a compile-time constant. It goes to the web
    // service unchanged after the activity, and the Boolean result is returned as is, declared
    // @NotNull.
    try {
      return getWebService().abortActivity(Transformation.fromRest(getRequestHandler()), activity, timeToRespond);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
    }
  }


  @POST
  @Path("/signal")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.EXPERT)
  @OperationResponse(
          statusCode = HTTP_BAD_REQUEST,
          value = {ParameterException.class, IllegalArgumentException.class},
          description = "ParameterException is caused by invalid header data for deserialising session token."
  )
  public void sendSignalToActivity(
          @NotNull @QueryParam("signal") Integer signal,
          @NotNull @Valid EbpInstanceReference activity
  ) {
    // The required integer signal is passed after the activity without checks here; the endpoint
    // is marked EXPERT, so it is documented at a higher level than the class-wide ADVANCED.
    try {
      getWebService().sendSignalToActivity(Transformation.fromRest(getRequestHandler()), activity, signal);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
    }
  }


  @POST
  @Path("/activity-state")
  @SessionHeader
  @OperationResponse(
          statusCode = HTTP_BAD_REQUEST,
          value = {ParameterException.class},
          description = "ParameterException is caused by invalid header data for deserialising session token."
  )
  @Valid
  public ActivityState getActivityState(@NotNull @Valid EbpInstanceReference activity) {
    // Unlike most sibling endpoints, only ParameterException is caught and mapped to 400; any
    // other exception leaves the method unwrapped.
    try {
      return getWebService().getActivityState(Transformation.fromRest(getRequestHandler()), activity);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), BAD_REQUEST);
    }
  }


  @POST
  @Path("/ActivityStateIterator/activity-state")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.EXPERT)
  @OperationResponses({
          @OperationResponse(
                  statusCode = HTTP_CREATED,
                  value = DefaultResponsePlaceholder.class,
                  description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."
          ),
          @OperationResponse(
                  statusCode = HTTP_BAD_REQUEST,
                  value = {ParameterException.class, ServiceAccessControlException.class},
                  description = "ParameterException is caused by invalid header data for deserialising session token."
          ),
          @OperationResponse(statusCode = HTTP_INTERNAL_ERROR, value = {DataSourceException.class, DataConsistencyException.class,})
  })
  @Valid
  public AsInitialRemoteIteratorData getActivitiesIterator(
          @Default("false") @QueryParam("allActivities") Boolean allActivities,
          @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
          @Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime,
          @NotNull List<State> states
  ) {
    // Creates a server-side iterator over activity states filtered by the states list.
    // allActivities defaults to false, and the web service returns the initial data for the first
    // batch. According to the response annotation, asrir then answers 201 and keeps the iterator
    // for aliveTime if more data remains, or answers 200 and drops it.
    try {
      // Covers a count that arrives as null. For example, with no usable count parameter the value
      // from getIteratorDefaultCount() is used, so the web service never receives null.
      if (null == count) {
        count = getServiceResourceConfig().getIteratorDefaultCount();
      }

      AsInitialRemoteIteratorData ret = getWebService().getActivitiesIterator(Transformation.fromRest(getRequestHandler()), states, count, allActivities);

      // The iterator must be set up on asrir rather than on a new instance, because later requests
      // to /ActivityStateIterator reach only that shared object.
      return asrir.initIteratorAndRespStatus(ret, aliveTime);
    } catch (ParameterException | ServiceAccessControlException e) {
      // ServiceAccessControlException is grouped with the header error and also adapted and mapped
      // to 400.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), BAD_REQUEST);
    } catch (DataSourceException | DataConsistencyException e) {
      // Data source and consistency failures do not come from the header, so they are wrapped as
      // 500 without adaptHeaderData.
      throw getExceptionHandler().wrapExpectedException(e, INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * A sub-resource locator with no HTTP method. JAX-RS resolves the rest of the path on the
   * returned object, the same one on which getActivitiesIterator initialised iterators.
   */
  @Path("/ActivityStateIterator")
  @ApiLevel(ApiLevel.Level.EXPERT)
  @NotNull
  public AsRemoteIteratorRest getActivityStateIterator() {
    return asrir;
  }


  @POST
  @Path("/awaiting-termination")
  @SessionHeader
  @OperationResponses({
          @OperationResponse(
                  statusCode = HTTP_BAD_REQUEST,
                  value = {ParameterException.class},
                  description = "ParameterException is caused by invalid header data for deserialising session token."
          ),
          @OperationResponse(statusCode = HTTP_GATEWAY_TIMEOUT, value = {InterruptException.class})
  })
  @Valid
  public ActivityState waitForTermination(
          @Default("" + Long.MAX_VALUE) @QueryParam("timeToRespond") Long timeToRespond,
          @NotNull @Valid EbpInstanceReference activity
  ) {
    try {
      // timeToRespond again defaults to Long.MAX_VALUE and is handed to the web service along with
      // the activity; the returned ActivityState is passed through unchanged.
      return getWebService().waitForTermination(Transformation.fromRest(getRequestHandler()), activity, timeToRespond);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), BAD_REQUEST);
    } catch (InterruptException ie) {
      // An InterruptException is mapped to 504 Gateway Timeout and, unlike header errors, is
      // wrapped without adaptation.
      throw getExceptionHandler().wrapExpectedException(ie, Response.Status.GATEWAY_TIMEOUT);
    }
  }

}
