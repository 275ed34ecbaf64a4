/*
 * Root REST resource of the runtime manager, mounted at "/" and documented for OpenAPI under
 * version 4.0.0. Inside createWebService it builds the RuntimeManagerWebService and, from its
 * parts, three sub-resources: the logoff node-state iterator, execution control and synchronous
 * activity starting. Each gets the same handlers, config, object mapper and
 * this::adaptSessionTokenParam. Its own endpoints cover logon, updating the client session and
 * logoff with activity termination; expected exceptions become 400 or 500. The sub-resource fields
 * are set only in createWebService, so the locator methods return null until it has run.
 */
package de.bellero.ilm.ws.rest.core.runtimemanager;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponse.DefaultResponsePlaceholder;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.runtimemanager.RuntimeManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.ClientSessionDetails;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.NsRemoteIteratorRest;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.io.IOException;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@OpenAPIDefinition(
        info = @Info(
                version = RuntimeManagerRest.VERSION,
                title = "{servletName}/RuntimeManager"
        )
)
@Resource("RuntimeManager")
@Path("/")
// The following two annotations's values are used for all calls to all resources in this class ...
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class RuntimeManagerRest extends AbstractRootResource<RuntimeManager, RuntimeManagerWebService> {

  /**
   * Must stay a compile-time constant because the OpenAPIDefinition annotation reads it;
   * getVersion returns the same value, so the documented and reported versions always match.
   */
  public static final String VERSION = "4.0.0";

  /**
   * Not final because it is assigned in createWebService rather than in a constructor; the same
   * holds for ecm and as.
   */
  private NsRemoteIteratorRest nsrir;
  private ExecutionControlManagerRest ecm;
  private SynchronousActivityStartingRest as;


  @Override
  protected String getVersion() {
    return VERSION;
  }


  /**
   * Each sub-resource is built from the matching part of the new web service, so it only exists
   * once that service does. The ecm resource receives this::adaptSessionTokenParam as its
   * exception adapter argument, the same as the other two.
   */
  @Override
  protected RuntimeManagerWebService createWebService(RuntimeManager serv, ServiceMetaData smd) throws ServiceNotKnownException {
    RuntimeManagerWebService ret = new RuntimeManagerWebService(serv, smd);
    this.nsrir = new NsRemoteIteratorRest(ret.getNsRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
            getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
    this.ecm = new ExecutionControlManagerRest(ret.getExecutionControlManager(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
            getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
    this.as = new SynchronousActivityStartingRest(ret.getActivityStarting(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
            getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
    return ret;
  }


  @POST
  @Path("/logon")
  @SessionHeader
  @OperationResponses({
          @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
          @OperationResponse(statusCode = HTTP_INTERNAL_ERROR, value = {ClassNotFoundException.class, IOException.class}, description = "java.lang.ClassNotFoundException or java.io.IOException are caused by failing to deserialise the security token from the ClientSessionDetails."),
  })
  public void logon(
          @NotNull @Valid ClientSessionDetails csd
  ) {
    try {
      // Both the session header and the ClientSessionDetails body are converted with
      // Transformation.fromRest before the web service sees them.
      getWebService().logon(Transformation.fromRest(getRequestHandler()), Transformation.fromRest(csd));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), BAD_REQUEST);
    } catch (ClassNotFoundException | IOException e) {
      // A ClassNotFoundException or IOException means the security token in the body could not be
      // deserialised; this is a server-side 500 and is not passed through adaptSessionTokenParam.
      throw getExceptionHandler().wrapExpectedException(e, INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * Shares the /logon path with logon but answers PUT, updating the client session factory instead
   * of logging on; its exception mapping is the same.
   */
  @PUT
  @Path("/logon")
  @SessionHeader
  @OperationResponses({
          @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
          @OperationResponse(statusCode = HTTP_INTERNAL_ERROR, value = {ClassNotFoundException.class, IOException.class}, description = "java.lang.ClassNotFoundException or java.io.IOException are caused by failing to deserialise the security token from the ClientSessionDetails."),
  })
  public void updateClientSessionFactory(
          @NotNull @Valid ClientSessionDetails csd
  ) {
    try {
      getWebService().updateClientSessionFactory(Transformation.fromRest(getRequestHandler()), Transformation.fromRest(csd));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), BAD_REQUEST);
    } catch (ClassNotFoundException | IOException e) {
      throw getExceptionHandler().wrapExpectedException(e, INTERNAL_SERVER_ERROR);
    }
  }


  @PUT
  @Path("/LogoffIterator/logoff")
  @SessionHeader
  @OperationResponses({
          @OperationResponse(
                  statusCode = HTTP_CREATED,
                  value = DefaultResponsePlaceholder.class,
                  description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."
          ),
          @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
          @OperationResponse(statusCode = HTTP_INTERNAL_ERROR, value = {DataSourceException.class, DataConsistencyException.class,}),
  })
  @Valid
  public NsInitialRemoteIteratorData logoffAndTerminateActivities(
          @Default("false") @QueryParam("forceTerm") Boolean forceTerm,
          @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
          @Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime,
          @NotNull @Valid QualifiedAgent agent
  ) {
    // Logs off the given agent; forceTerm defaults to false and is passed on unchanged. As in the
    // activity iterator, the web service returns the first batch and nsrir keeps or drops the
    // iterator, answering 201 or 200 as annotated.
    try {
      // A null count becomes getIteratorDefaultCount(), so logoffAndTerminateActivities never
      // receives null.
      if (null == count) {
        count = getServiceResourceConfig().getIteratorDefaultCount();
      }
      NsInitialRemoteIteratorData ret = getWebService().logoffAndTerminateActivities(Transformation.fromRest(getRequestHandler()), agent, forceTerm, count);
      return nsrir.initIteratorAndRespStatus(ret, aliveTime);
    } catch (ParameterException pe) {
      // Only ParameterException is treated as a header problem and adapted before being mapped to
      // 400.
      throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), BAD_REQUEST);
    } catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * Locator for follow-up iterator calls; it returns the nsrir that logoffAndTerminateActivities
   * initialised, so iterators created there stay reachable under /LogoffIterator.
   */
  @Path("/LogoffIterator")
  @NotNull
  public NsRemoteIteratorRest getNodeStateIterator() {
    return nsrir;
  }


  /**
   * Delegates every path below /ExecutionControlManager to the ecm instance built in
   * createWebService.
   */
  @Path("/ExecutionControlManager")
  @NotNull
  public ExecutionControlManagerRest getExecutionControlManager() {
    return ecm;
  }


  /**
   * Hands paths under /SynchronousActivityStarting to the activity-starting resource built from
   * the web service's activity starting part.
   */
  @Path("/SynchronousActivityStarting")
  @NotNull
  public SynchronousActivityStartingRest getActivityStarting() {
    return as;
  }

}
