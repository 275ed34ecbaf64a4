/*
 * Exposes JSON endpoints over a configurable service's settings: the whole configuration, one
 * value by key, the keys that may be changed, and setting a value. Each endpoint builds the web
 * service's session input with Transformation.fromRest from the current request handler and passes
 * it to the matching web service method from getWebService(). Expected failures go through
 * adaptSessionTokenParam and are thrown as wrapped exceptions with status 400. The type parameters
 * require the web service class to serve the same service type S.
 */
package de.bellero.ilm.ws.rest.base.service;

import de.bellero.adept2.base.service.ConfigurableService;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.configuration.ConfigurationException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceConfigurableWebService;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import java.util.List;
import java.util.Map;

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
import javax.ws.rs.core.Response;

/**
 * Base class for the REST root resources of configurable services, providing access to their configuration.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Resource("ConfigurableBelleRoService")
public abstract class AbstractConfigurableRootResource<S extends ConfigurableService, W extends AbstractRootResourceConfigurableWebService<S>> extends AbstractRootResource<S, W> {


    @GET
    @Path("/complete-configuration")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
    public Map<String, String> getConfiguration(@Context Application application) {
        try {
            // The session conversion runs inside the try, so a ParameterException from fromRest is
            // handled the same way as one from the service call.
            return getWebService().getConfiguration(Transformation.fromRest(getRequestHandler()));
        } catch (ParameterException pe) {
            // The wrapped exception is thrown rather than returned, so the client gets status 400
            // instead of a server error.
            throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
        }
    }

    @POST
    @Path("/configuration-value")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @Consumes("application/x-www-form-urlencoded")
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
    public String getConfigurationValue(@NotNull @FormParam(value = "key") String key) {
        try {
            return getWebService().getConfigurationValue(Transformation.fromRest(getRequestHandler()), key);
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * GET and PUT share the /configuration path, so the HTTP method alone selects between listing
     * changeable keys and setting a value.
     */
    @GET
    @Path("/configuration")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
    public List<String> getChangeableConfigurationKeys(@Context Application application) {
        try {
            return getWebService().getChangeableConfigurationKeys(Transformation.fromRest(getRequestHandler()));
        } catch (ParameterException pe) {
            throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
        }
    }

    @PUT
    @Path("/configuration")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @Consumes("application/x-www-form-urlencoded")
    @OperationResponse(statusCode = 400, value = {ParameterException.class, ConfigurationException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
    public void setConfigurationValue(@NotNull @FormParam(value = "key") String key,
                                      @NotNull @FormParam(value = "value") String value) {
        try {
            getWebService().setConfigurationValue(Transformation.fromRest(getRequestHandler()), key, value);
        } catch (ParameterException | ConfigurationException e) {
            // Both exception types share one handler, so a ConfigurationException also passes
            // through adaptSessionTokenParam and maps to 400, the same status as bad session
            // header data.
            throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(e), Response.Status.BAD_REQUEST);
        }
    }

}
