/*
 * Exposes activity execution operations as JSON POST endpoints: selecting, deselecting, starting
 * and resuming an activity, sending and answering enquiries, and reading execution contexts. Every
 * endpoint builds the session from the request header with Transformation.fromRest and forwards
 * the request body to the matching call on the wrapped ActivityStartingWebService. It then turns
 * the checked exceptions it expects into a wrapped error with status 400 or 500. Two list
 * endpoints return only the first batch of a remote iterator. The two iterator sub-resources built
 * in the constructor serve the later requests on those iterators, sharing this resource's
 * handlers, config, object mapper and header adapter.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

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
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.executionmanager.ActivityStartingWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QaRemoteIteratorRest;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.execution.EcRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.execution.EnquiryData;
import de.bellero.ilm.ws.rest.model.execution.EnquiryRecData;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

/**
 * The class-level media types make every endpoint below consume and produce JSON. Methods without
 * their own ApiLevel, such as startActivity, carry no level in this class.
 */
@Resource("ActivityStarting")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ActivityStartingRest extends AbstractSubResource<ActivityStartingWebService> {

  /**
   * Iterator resource for enquiry recipients. getEnquiryRecipients hands it the first batch to
   * register, and getEnquiryRecipientIterator routes every later request under that path to this
   * same instance.
   */
  protected final QaRemoteIteratorRest qarir;
  /**
   * Iterator resource for execution contexts, used the same way by getExecutionContexts and
   * getExecutionContextIterator.
   */
  protected final EcRemoteIteratorRest erir;

  /**
   * All arguments go unchanged to the superclass, and the getters used below read them back from
   * it. The super call must therefore finish before the iterator resources are built.
   */
  public ActivityStartingRest(ActivityStartingWebService service, RequestHandler reqHandler,
      ResponseHandler respHandler,
      ExceptionHandler excpHandler, ServiceResourceConfig srConf,
      Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter) {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper,
        headerDataExcpAdapter);

    // The iterator resource gets the nested iterator service of the wrapped web service plus this
    // resource's handlers and config. The object mapper and header adapter are passed as method
    // references, so the iterator calls back into this resource's getObjectMapper and
    // adaptHeaderData each time it needs them.
    this.qarir = new QaRemoteIteratorRest(this.getWebService().getQaRemoteIteratorWebService(),
        this.getRequestHandler(),
        this.getResponseHandler(),
        this.getExceptionHandler(), this.getServiceResourceConfig(), this::getObjectMapper,
        this::adaptHeaderData);
    this.erir = new EcRemoteIteratorRest(this.getWebService().getEcRemoteIteratorWebService(),
        this.getRequestHandler(),
        this.getResponseHandler(),
        this.getExceptionHandler(), this.getServiceResourceConfig(), this::getObjectMapper,
        this::adaptHeaderData);
  }

  /**
   * Requires a non-null body that passes bean validation before the method runs. Each of the five
   * caught exception types is passed through adaptHeaderData and then wrapped with status 400. Any
   * other exception propagates unchanged.
   */
  @POST
  @SessionHeader
  @Path("/activity-selection")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class, de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.ilm.model.processmodel.InvalidInstanceStateException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  public void selectActivity(@NotNull @Valid de.bellero.ilm.model.processmodel.EbpInstanceReference act) {
    try {
      // Per the annotation description, invalid header data for the session token surfaces from
      // this call as ParameterException.
      this.getWebService().selectActivity(Transformation.fromRest(this.getRequestHandler()), act);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException |
        de.bellero.ilm.model.processmodel.InvalidInstanceStateException |
        de.bellero.ilm.model.execution.WrongAgentException |
        de.bellero.adept2.model.execution.WrongExecutionManagerException e) {
      // The wrapped exception is thrown rather than returned, so the method never completes
      // normally after a caught error.
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }

  /**
   * Deselects the referenced activity. It uses the same validation and the same 400 mapping as
   * selectActivity, over the same five exception types.
   */
  @POST
  @SessionHeader
  @Path("/activity-deselection")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class, de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.ilm.model.processmodel.InvalidInstanceStateException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class,
      de.bellero.ilm.model.execution.WrongAgentException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  public void deselectActivity(
      @NotNull @Valid de.bellero.ilm.model.processmodel.EbpInstanceReference act) {
    try {
      this.getWebService().deselectActivity(Transformation.fromRest(this.getRequestHandler()), act);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException |
        de.bellero.ilm.model.processmodel.InvalidInstanceStateException |
        de.bellero.adept2.model.execution.WrongExecutionManagerException |
        de.bellero.ilm.model.execution.WrongAgentException e) {
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }

  /**
   * Starts the referenced activity in the given execution mode. Without the executionMode query
   * parameter, the Default annotation supplies PRODUCTION. Six exception types map to 400 after
   * header adaptation.
   */
  @POST
  @SessionHeader
  @Path("/activity-start")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class, de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.ilm.model.processmodel.InvalidInstanceStateException.class,
      de.bellero.ilm.model.execution.AgentUnknownException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class,
      de.bellero.ilm.model.execution.WrongAgentException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  public void startActivity(
      @QueryParam("executionMode") @Default("PRODUCTION") ProcessConstants.ExecutionMode executionMode,
      @NotNull @Valid de.bellero.ilm.model.processmodel.EbpInstanceReference act) {
    try {
      // Unlike the other activity calls, the execution mode is passed as a third argument after
      // the activity reference.
      this.getWebService().startActivity(Transformation.fromRest(this.getRequestHandler()), act,
          executionMode);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException |
        de.bellero.ilm.model.processmodel.InvalidInstanceStateException |
        de.bellero.ilm.model.execution.AgentUnknownException |
        de.bellero.adept2.model.execution.WrongExecutionManagerException |
        de.bellero.ilm.model.execution.WrongAgentException e) {
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }

  /**
   * Resumes the referenced activity. The catch list matches startActivity's, and each caught type
   * is mapped to 400 after header adaptation.
   */
  @POST
  @SessionHeader
  @Path("/activity-continuation")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class, de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.ilm.model.processmodel.InvalidInstanceStateException.class,
      de.bellero.ilm.model.execution.WrongAgentException.class,
      de.bellero.ilm.model.execution.AgentUnknownException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  @ApiLevel(ApiLevel.Level.PLUS)
  public void resumeActivity(
      @NotNull @Valid de.bellero.ilm.model.processmodel.EbpInstanceReference act) {
    try {
      this.getWebService().resumeActivity(Transformation.fromRest(this.getRequestHandler()), act);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException |
        de.bellero.ilm.model.processmodel.InvalidInstanceStateException |
        de.bellero.ilm.model.execution.WrongAgentException |
        de.bellero.ilm.model.execution.AgentUnknownException |
        de.bellero.adept2.model.execution.WrongExecutionManagerException e) {
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }

  /**
   * Returns the first batch of enquiry recipients for an activity as a remote iterator. Per the
   * response annotations, the status is 201 while the iterator still holds data on the server, and
   * 200 once it has been dropped. Header errors give 400, and data source or consistency errors
   * give 500.
   */
  @POST
  @SessionHeader
  @Path("/EnquiryRecipientIterator/enquiry-recipient")
  @OperationResponses({
  @OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description =
      "If the returned remote iterator has more data, it will remain on server-side " +
          "until dropped. If the iterator has no more, it will be dropped on server-side and the " +
          "default code HTTP_OK (200) will be returned."),
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class, description =
      "Caused by invalid header data for deserialising session token."),
  @OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = {
      de.bellero.ilm.util.DataSourceException.class,
      de.bellero.ilm.model.common.DataConsistencyException.class
  })
  })
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @Valid
  public de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData getEnquiryRecipients(
      @QueryParam("count") @Default("{iteratorDefaultCount}") @Positive Integer count,
      @QueryParam("aliveTime") @Default("{iteratorDefaultAliveTime}") Long aliveTime,
      @NotNull @Valid de.bellero.ilm.model.processmodel.EbpInstanceReference act) {
    // Falls back to the configured iterator count when no count arrives. For example, with a
    // configured default of 50, an absent parameter makes the service call receive 50. aliveTime
    // gets no such fallback here and is passed on as received.
    if (null == count) {
      count = this.getServiceResourceConfig().getIteratorDefaultCount();
    }

    try {
      de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData ret =
          this.getWebService().getEnquiryRecipients(Transformation.fromRest(this.getRequestHandler()),
              act, count);

      // initIteratorAndRespStatus registers the batch with the alive time and picks between the
      // 201 and 200 outcomes described above.
      return this.qarir.initIteratorAndRespStatus(ret, aliveTime);
    } catch (de.bellero.ilm.util.ParameterException pe) {
      // Only the ParameterException goes through adaptHeaderData, because it is the one tied to
      // the session header.
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(pe),
          Status.BAD_REQUEST);
    } catch (de.bellero.ilm.util.DataSourceException |
        de.bellero.ilm.model.common.DataConsistencyException e) {
      // Data source and consistency failures are wrapped as 500 without header adaptation.
      throw this.getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * With no HTTP method annotation, this acts as a JAX-RS sub-resource locator for every path
   * below EnquiryRecipientIterator. The POST above has a longer literal path and is matched ahead
   * of this locator.
   */
  @Path("/EnquiryRecipientIterator")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @NotNull
  public QaRemoteIteratorRest getEnquiryRecipientIterator() {
    return this.qarir;
  }

  /**
   * Sends an enquiry about an activity. The body's act, recipients and text fields are unpacked
   * into separate service arguments. Five exception types map to 400 after header adaptation.
   */
  @POST
  @SessionHeader
  @Path("/activity-enquiry")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class,
      de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.ilm.model.processmodel.InvalidInstanceStateException.class,
      de.bellero.ilm.model.execution.WrongAgentException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  public void enquireActivity(@NotNull @Valid EnquiryRecData enqRequest) {
    try {
      this.getWebService().enquireActivity(Transformation.fromRest(this.getRequestHandler()),
          enqRequest.act, enqRequest.recipients, enqRequest.text);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException |
        de.bellero.ilm.model.processmodel.InvalidInstanceStateException |
        de.bellero.ilm.model.execution.WrongAgentException |
        de.bellero.adept2.model.execution.WrongExecutionManagerException e) {
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }

  /**
   * Answers an enquiry. Only the act and text fields of the body reach the service. The 400
   * mapping matches enquireActivity's.
   */
  @POST
  @SessionHeader
  @Path("/enquiry-reply")
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class,
      de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.ilm.model.processmodel.InvalidInstanceStateException.class,
      de.bellero.ilm.model.execution.WrongAgentException.class,
      de.bellero.adept2.model.execution.WrongExecutionManagerException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  public void replyEnquiry(@NotNull @Valid EnquiryData enqReply) {
    try {
      this.getWebService().replyEnquiry(Transformation.fromRest(this.getRequestHandler()),
          enqReply.act, enqReply.text);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException |
        de.bellero.ilm.model.processmodel.InvalidInstanceStateException |
        de.bellero.ilm.model.execution.WrongAgentException |
        de.bellero.adept2.model.execution.WrongExecutionManagerException e) {
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Status.BAD_REQUEST);
    }
  }

  /**
   * Returns the execution context of a single activity. Session and state errors map to 400 after
   * header adaptation. Per the annotation, an unexpected data container implementation class maps
   * to 500.
   */
  @POST
  @SessionHeader
  @Path("/execution-context")
  @OperationResponses({
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = {
      ParameterException.class,
      de.bellero.ilm.model.execution.InvalidActivityStateException.class,
      de.bellero.ilm.model.processmodel.InvalidInstanceStateException.class,
      de.bellero.ilm.model.execution.WrongAgentException.class
  }, description = "ParameterException is caused by invalid header data for deserialising session token."),
  @OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = {
      de.bellero.ilm.model.datamanagement.InvalidDataContainerException.class
  }, description = "Caused by unexpected implementation class for data container.")
  })
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @NotNull
  @Valid
  public de.bellero.ilm.model.execution.ExecutionContext getExecutionContext(
      @NotNull @Valid de.bellero.ilm.model.processmodel.EbpInstanceReference act) {
    try {
      return this.getWebService().getExecutionContext(Transformation.fromRest(this.
          getRequestHandler()), act);
    } catch (de.bellero.ilm.util.ParameterException |
        de.bellero.ilm.model.execution.InvalidActivityStateException |
        de.bellero.ilm.model.processmodel.InvalidInstanceStateException |
        de.bellero.ilm.model.execution.WrongAgentException e) {
      throw this.getExceptionHandler()
          .wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    } catch (de.bellero.ilm.model.datamanagement.InvalidDataContainerException idce) {
      // The data container error skips adaptHeaderData, since it does not come from header data.
      throw this.getExceptionHandler().wrapExpectedException(idce, Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Batch form of getExecutionContext. The collection must be non-empty, and each reference in it
   * is validated. Only the first batch is returned directly, with status 201 or 200 chosen as for
   * getEnquiryRecipients.
   */
  @POST
  @SessionHeader
  @Path("/ExecutionContextIterator/execution-context")
  @OperationResponses({
  @OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description =
      "If the returned remote iterator has more data, it will remain on server-side " +
          "until dropped. If the iterator has no more, it will be dropped on server-side and the " +
          "default code HTTP_OK (200) will be returned."),
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class, description =
      "ParameterException is caused by invalid header data for deserialising session token."),
  @OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = {
      de.bellero.ilm.util.DataSourceException.class,
      de.bellero.ilm.model.common.DataConsistencyException.class,
      de.bellero.ilm.model.datamanagement.InvalidDataContainerException.class
  }, description = "InvalidDataContainerException is caused by unexpected implementation class for a data container.")
  })
  @ApiLevel(ApiLevel.Level.EXPERT)
  @Valid
  public de.bellero.ilm.model.execution.EcInitialRemoteIteratorData getExecutionContexts(
      @QueryParam("count") @Default("{iteratorDefaultCount}") @Positive Integer count,
      @QueryParam("aliveTime") @Default("{iteratorDefaultAliveTime}") Long aliveTime,
      @NotEmpty Collection<de.bellero.ilm.model.processmodel.@Valid EbpInstanceReference> activities) {
    try {
      // Same count fallback as in getEnquiryRecipients. Here it sits inside the try block, which
      // changes nothing because the config call declares no caught exception.
      if (null == count) {
        count = this.getServiceResourceConfig().getIteratorDefaultCount();
      }
      de.bellero.ilm.model.execution.EcInitialRemoteIteratorData ret =
          this.getWebService().getExecutionContexts(
              Transformation.fromRest(this.getRequestHandler()),
              activities, count
          );
      // The result goes to the execution-context iterator resource, not the enquiry-recipient one.
      return this.erir.initIteratorAndRespStatus(ret, aliveTime);
    } catch (de.bellero.ilm.util.ParameterException pe) {
      throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(pe),
          Status.BAD_REQUEST);
    } catch (de.bellero.ilm.util.DataSourceException |
        de.bellero.ilm.model.common.DataConsistencyException |
        de.bellero.ilm.model.datamanagement.InvalidDataContainerException e) {
      // Data source, consistency and data container failures all map to 500 without header
      // adaptation.
      throw this.getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Sub-resource locator for later requests on execution-context iterators. It returns the single
   * shared instance built in the constructor.
   */
  @Path("/ExecutionContextIterator")
  @ApiLevel(ApiLevel.Level.EXPERT)
  @NotNull
  public EcRemoteIteratorRest getExecutionContextIterator() {
    return this.erir;
  }
}
