/*
 * Client-side counterpart of ClientWorklistRest: each callback method builds a request on the
 * matching path, serialises its argument to JSON where there is one, sends it and turns failures
 * into InternalServiceException. Request building, JSON conversion and response reading come from
 * AbstractRestStub. The order in each method is: build the request, set the body, register the
 * server-error mapping, then read the response. The client worklist id held here is only used in
 * error messages.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.ilm.core.worklistmanager.ClientWorklistRevRespectingCallback;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;

import java.io.IOException;
import java.net.URL;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

public class ClientWorklistRestStub extends AbstractRestStub
    implements ClientWorklistRevRespectingCallback
{
  protected final long clientWorklistId;

  public ClientWorklistRestStub(long clientWorklistId, URL serviceRoot,
      Supplier<ObjectMapper> objectMapper, LogService logService)
  {
    // The fixed version string is handed to the base stub together with the service root.
    super(serviceRoot, "4.1.0", objectMapper, logService);
    this.clientWorklistId = clientWorklistId;
  }

  @Override
  public void updateWorklist(WorklistUpdate update)
  {
    Request req = post(ClientWorklistRest.PATH_UPDATE_WORKLIST);
    try
    {
      // Serialisation failure is an IOException; it is wrapped with the worklist id, source
      // revision, target revision and request so the failing update can be identified from the
      // log.
      req.setBody(getJsonFor(WorklistUpdate.class, update));
    }
    catch(IOException ioe)
    {
      String msg = "Creating the JSON string failed for worklist update (worklist: '%s', clientWorklist: %d, initDate %d, updateCount %d, targetRevision %d) to be sent as body via '%s'.";
      msg = String.format(msg, update.worklistId, clientWorklistId, update.sourceRevision.initialisationDate, update.sourceRevision.updateCount, update.targetRevision, req);
      throw new InternalServiceException(msg, ioe);
    }
    // Registers that any 5xx response is to be read as an IlmException, which getVoidResponse then
    // throws; this has to happen before the response is read.
    req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);
    try
    {
      // A server-side IlmException is not part of this callback's contract, so it is rethrown as
      // an unchecked InternalServiceException carrying the request description.
      req.getVoidResponse();
    }
    catch (IlmException ie)
    {
      String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
      msg = String.format(msg, req);
      throw new InternalServiceException(msg, ie);
    }
  }

  @Override
  public void updateAvailable(WorklistUpdateNotification wuNotification)
  {
    Request req = post(ClientWorklistRest.PATH_UPDATE_AVAILABLE);
    try
    {
      // Unlike updateWorklist, the error message here formats the notification as a whole through
      // its toString instead of listing its fields.
      req.setBody(getJsonFor(WorklistUpdateNotification.class, wuNotification));
    }
    catch(IOException ioe)
    {
      String msg = "Creating the JSON string failed for worklist update notification '%s' to be sent as body via '%s'.";
      msg = String.format(msg, wuNotification, req);
      throw new InternalServiceException(msg, ioe);
    }
    req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);
    try
    {
      req.getVoidResponse();
    }
    catch (IlmException ie)
    {
      String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
      msg = String.format(msg, req);
      throw new InternalServiceException(msg, ie);
    }
  }

  @Override
  public WorklistRevision getRevision()
  {
    Request req = get(ClientWorklistRest.PATH_GET_REVISION);
    req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);
    try
    {
      // Only a 200 OK response is deserialised into a WorklistRevision; server errors arrive as
      // IlmException through the mapping registered above.
      return req.getResponse(Response.Status.OK, WorklistRevision.class);
    }
    catch (IlmException ie)
    {
      String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
      msg = String.format(msg, req);
      throw new InternalServiceException(msg, ie);
    }
  }
}
