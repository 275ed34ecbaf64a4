/*
 * Declares the JSON REST contract for pushing worklist changes to a client worklist and reading
 * its current revision, as three operations on the ClientWorklist resource. Each operation takes
 * the x-AF-Accept-Version header explicitly and documents status -51010 with an IlmException body,
 * which may also arrive as plain text. ClientWorklistRestStub builds its request paths from the
 * constants declared here, so changing a constant moves both the server route and the client call.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;
import de.bellero.ilm.util.IlmException;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Resource(value = "ClientWorklist", explicitHeaderParameters = true)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ClientWorklistRest
{
  /**
   * Path segments are kept as constants so that the annotations below and the client stub share
   * one spelling.
   */
  String PATH_UPDATE_WORKLIST = "worklist-update";
  String PATH_UPDATE_AVAILABLE = "worklist-update-notification";
  String PATH_GET_REVISION = "revision";

  @POST
  @Path("/" + PATH_UPDATE_WORKLIST)
  @OperationResponse(statusCode = -51010, value = IlmException.class, description = "An unexpected problem occurred.", allowPlainText = true)
  public void updateWorklist(
      @HeaderParam(value = "x-AF-Accept-Version") String acceptVersion,
      @NotNull @Valid WorklistUpdate worklistUpdate);

  @POST
  @Path("/" + PATH_UPDATE_AVAILABLE)
  @OperationResponse(statusCode = -51010, value = IlmException.class, description = "An unexpected problem occurred.", allowPlainText = true)
  public void updateAvailable(
      @HeaderParam(value = "x-AF-Accept-Version") String acceptVersion,
      @NotNull @Valid WorklistUpdateNotification worklistUpdateNotification);

  /**
   * Read-only GET with no request body; validation requires the returned revision to be non-null
   * and valid.
   */
  @GET
  @Path("/" + PATH_GET_REVISION)
  @OperationResponse(statusCode = -51010, value = IlmException.class, description = "An unexpected problem occurred.", allowPlainText = true)
  public @NotNull @Valid WorklistRevision getRevision(
      @HeaderParam(value = "x-AF-Accept-Version") String acceptVersion);
}
