/*
 * Exposes the calling client's own account settings as REST operations under the
 * ClientAdministration resource: password, mail address and preferred locale. Each method
 * delegates to a ClientAdministrationWebService. Every operation follows the same path. It turns
 * the session header data held by the request handler into a service request via fromRest, calls
 * the matching web service method, and maps checked exceptions to HTTP errors through the shared
 * exception handler. Parameter-type failures pass through adaptHeaderData and become 400, and data
 * source failures become 500. JSON is the class-level default, which individual methods widen to
 * form or plain-text bodies.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import static de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.PasswordPolicyException;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.orgmodelmanager.ClientAdministrationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;

import java.net.HttpURLConnection;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

/**
 * Rest endpoint for client administration.
 * 
 * @see ClientAdministrationWebService
 */
@Resource("ClientAdministration")
@ApiLevel(Level.PLUS)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ClientAdministrationRest extends AbstractSubResource<ClientAdministrationWebService>
{
    /**
     * @see AbstractSubResource
     */
    public ClientAdministrationRest(ClientAdministrationWebService service, RequestHandler requestHandler,
	    ResponseHandler responseHandler, ExceptionHandler exceptionHandler, ServiceResourceConfig serviceResourceConfig,
	    Supplier<ObjectMapper> objectMapperSupplier, UnaryOperator<Exception> headerDataExcpAdapter)
    {
        // All collaborators are handed unchanged to AbstractSubResource; the getWebService,
        // getRequestHandler, getExceptionHandler and adaptHeaderData calls below are not defined
        // in this class and come from that superclass chain.
        super(service, requestHandler, responseHandler, exceptionHandler, serviceResourceConfig,
                objectMapperSupplier, headerDataExcpAdapter);
    }


    /**
     * Changes the own password. Requires the old password.
     * 
     * @param oldPassword the old password
     * @param newPassword the new password
     */
    @POST
    @Path("/password")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @SessionHeader
    @OperationResponses(
        {
            // The 400 and 500 entries here describe, for API documentation, the two status codes
            // the catch blocks below produce.
            @OperationResponse(
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST, 
                    value = ParameterException.class,
                    description = "Caused by invalid header data for deserialising session token."
            ),
            @OperationResponse(
                    statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, 
                    value = DataSourceException.class
            )
        })
    public void changePassword(@NotNull @FormParam("oldPassword") String oldPassword,
            @NotBlank @FormParam("newPassword") String newPassword)
    {
        // oldPassword is only @NotNull, so an empty string passes validation, while @NotBlank on
        // newPassword requires at least one non-whitespace character before this body runs.
        try
        {
            // The form fields arrive URL-encoded, overriding the class-level JSON consumption; the
            // method returns void, so success yields an empty response.
            getWebService().changePassword(fromRest(getRequestHandler()), oldPassword, newPassword);
        }
        catch (ParameterException | AuthenticationException | PasswordPolicyException e)
        {
            // Three checked exception types share the 400 path, and each is first passed through
            // adaptHeaderData; the wrapped exception is thrown rather than returned, so this
            // branch never completes normally.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
        }
        catch (DataSourceException e)
        {
            // Data source failures are wrapped directly, without adaptHeaderData, and map to 500
            // Internal Server Error.
            throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * @return own mail address
     * @see ClientAdministrationWebService#getMailAddress(WSRequest)
     */
    @GET
    @Path("/mail-address")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @SessionHeader
    @OperationResponses(
        {
                // Same 400/500 contract as the password operation; only ParameterException and
                // DataSourceException are caught in this method.
                @OperationResponse(
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST, 
                    value = ParameterException.class,
                    description = "Caused by invalid header data for deserialising session token."
                ),
                @OperationResponse(
                        statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, 
                        value = DataSourceException.class
                )
        })
    public String getMailAddress(@Context Application app)
    {
        // The injected Application parameter is never read in this body; the returned string
        // becomes the response entity, serialised as JSON or plain text according to the client's
        // Accept header.
        try
        {
            // The mail address is looked up for the session identified by the request's session
            // header, so no address parameter is needed.
            return getWebService().getMailAddress(fromRest(getRequestHandler()));
        }
        catch (ParameterException pe)
        {
            // A ParameterException here arises from the session data conversion or the lookup, and
            // is adapted and reported as 400 Bad Request.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
        }
        catch (DataSourceException e)
        {
            throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Changes the preferred mail address of the current client.
     * 
     * @param mailAddress the new mail address
     * @return current agent information for consistency purposes
     * @see ClientAdministrationWebService#changeMailAddress(WSRequest, String)
     */
    @PUT
    @Path("/mail-address")
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @SessionHeader
    @OperationResponses(
        {
                // Shares the GET's path but is selected by the PUT method; the body may be JSON or
                // plain text.
                @OperationResponse(
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST, 
                    value = ParameterException.class,
                    description = "Caused by invalid header data for deserialising session token."
                ),
                @OperationResponse(
                        statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, 
                        value = DataSourceException.class
                )
        })
    @NotNull
    @Valid
    public RichAgent changeMailAddress(@Email String mailAddress)
    {
        // @Email makes bean validation reject a malformed address before this body runs, but under
        // standard Bean Validation a null value satisfies @Email.
        try
        {
            // The returned RichAgent is declared @NotNull and @Valid, so a null or
            // constraint-violating result from the web service fails validation instead of
            // reaching the client.
            return getWebService().changeMailAddress(fromRest(getRequestHandler()), mailAddress);
        }
        catch (ParameterException pe)
        {
            // Identical error mapping to the mail address GET, keeping both verbs on this path
            // consistent.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
        }
        catch (DataSourceException e)
        {
            throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * @return the preferred locale of the current client by language tag
     */
    @GET
    @Path("/preferred-locale")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @SessionHeader
    @OperationResponses(
        {
            // Documents the same 400 and 500 outcomes as the other session-bound operations.
            @OperationResponse(
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST, 
                    value = ParameterException.class,
                    description = "Caused by invalid header data for deserialising session token."
            ),
            @OperationResponse(
                    statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, 
                    value = DataSourceException.class
            )
        })
    public String getPreferredLocale(@Context Application app)
    {
        // As with getMailAddress, the Application parameter is unused and the language tag string
        // is returned as the body in the negotiated media type.
        try
        {
            // The locale is read for the session carried in the request header, not taken from any
            // request parameter.
            return getWebService().getPreferredLocale(fromRest(getRequestHandler()));
        }
        catch (ParameterException pe)
        {
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
        }
        catch (DataSourceException e)
        {
            // Storage failures map to 500 regardless of which lookup step failed.
            throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Changes the preferred locale of the current client.
     * 
     * @param langTag the language tag
     * @return current agent information for consistency purposes
     * @see ClientAdministrationWebService#changePreferredLocale(WSRequest, String)
     */
    @PUT
    @Path("/preferred-locale")
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @SessionHeader
    @OperationResponses(
        {
                // Same 400/500 contract as the other operations; the PUT body carries the new
                // language tag.
                @OperationResponse(
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST, 
                    value = ParameterException.class,
                    description = "Caused by invalid header data for deserialising session token."
                ),
                @OperationResponse(
                        statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, 
                        value = DataSourceException.class
                )
        })
    @NotNull
    @Valid
    public RichAgent changePreferredLocale(String langTag)
    {
        // langTag has no bean validation constraint, so any string, including an empty one,
        // reaches the web service call unchecked by this layer.
        try
        {
            // The updated agent is returned so callers see their current state after the change;
            // @NotNull and @Valid on the method apply to that result.
            return getWebService().changePreferredLocale(fromRest(getRequestHandler()), langTag);
        }
        catch (ParameterException pe)
        {
            // ParameterException is adapted through adaptHeaderData before wrapping, matching the
            // other endpoints' 400 handling.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
        }
        catch (DataSourceException e)
        {
            // DataSourceException is wrapped as 500 without adaptation, like every other endpoint
            // in this class.
            throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
        }
    }
}
