package de.bellero.ilm.ws.rest.core.processimagerenderer;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.graphical.ProcessImageData;
import de.bellero.ilm.model.graphical.RenderOptions;
import de.bellero.ilm.model.processmodel.DataEdge;
import de.bellero.ilm.model.processmodel.Edge;
import de.bellero.ilm.model.processmodel.ExecutableBusinessProcess;
import de.bellero.ilm.model.processmodel.Node;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.processimagerenderer.ProcessImageRendererWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.graphical.InstanceWithRenderOptions;
import de.bellero.ilm.ws.rest.model.graphical.TemplateWithRenderOptions;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST root resource for the process image renderer. Every operation except the model-type helpers
 * turns the request's session header into a session token before delegating, and reports a
 * ParameterException from that conversion or the call as HTTP 400.
 */
@OpenAPIDefinition(info = @Info(version = ProcessImageRendererRest.VERSION, title = "{servletName}/ProcessImageRenderer"))
@Resource(value = "ProcessImageRenderer")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ProcessImageRendererRest extends AbstractRootResource<ProcessImageRenderer, ProcessImageRendererWebService>
{

    /** version */
    public static final String VERSION = "3.0.0";


    /**
     * @see de.bellero.ilm.ws.rest.base.service.AbstractRootResource#getVersion()
     */
    @Override
    protected String getVersion()
    {
        // The same constant feeds the OpenAPI info annotation above, so changing it changes the
        // version both reported by the resource and published in the generated API description.
        return VERSION;
    }

    /**
     * @see AbstractRootResource#createWebService(IService,
     *      ServiceMetaData)
     */
    @Override
    protected ProcessImageRendererWebService createWebService(ProcessImageRenderer serv, ServiceMetaData smd)
            throws ServiceNotKnownException
    {
        // Called by the base class to create the web service that every operation reaches through
        // getWebService(); it receives the service and its metadata unchanged.
        return new ProcessImageRendererWebService(serv, smd);
    }

    /**
     * Generates a process image for the template with the specified ID.
     * 
     * @see ProcessImageRenderer#getTemplate(de.bellero.adept2.base.SessionToken,
     *      java.util.UUID, RenderOptions)
     * 
     * @param templId
     *        the ID of the process template for that the process image is to be generated
     * @param options
     *        the {@link RenderOptions}
     * 
     * @return the generated {@link ProcessImageData}
     */
    @PUT
    @Path("/template/{templId}")
    @SessionHeader
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
    @Valid
    public ProcessImageData getTemplate(@NotNull @PathParam("templId") UUID templId,
            @Valid RenderOptions options)
    {
        // The session token is built from the current request's headers inside the try, so a
        // header that cannot be deserialised ends up in the same 400 handler as a rejected
        // parameter.
        try
        {
            // The template ID is non-null thanks to the NotNull constraint, while options may be
            // null when no body is sent; how a null is handled is left to the web service.
            return getWebService().getTemplate(Transformation.fromRest(getRequestHandler()),
                    templId, options);
        }
        catch (ParameterException pe)
        {
            // adaptSessionTokenParam rewrites the exception before wrapping, so a failure in the
            // session header is reported in terms of the header rather than an internal parameter
            // name. Only ParameterException is mapped here; anything else propagates.
            throw getExceptionHandler().wrapExpectedException(
                    adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Generates a process image for the instance with the specified ID.
     * 
     * @see ProcessImageRenderer#getInstance(de.bellero.adept2.base.SessionToken,
     *      java.util.UUID, RenderOptions)
     * 
     * @param instId
     *        the ID of the process instance for that the process image is to be generated
     * @param options
     *        the {@link RenderOptions}
     * 
     * @return the generated {@link ProcessImageData}
     */
    @PUT
    @Path("/instance/{instId}")
    @SessionHeader
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
    @Valid
    public ProcessImageData getInstance(@NotNull @PathParam("instId") UUID instId,
            @Valid RenderOptions options)
    {
        // Same pattern as getTemplate: the token is derived per request, and parameter failures
        // are reported as 400.
        try
        {
            // The instance ID and options go to the web service unchanged.
            return getWebService().getInstance(Transformation.fromRest(getRequestHandler()),
                    instId, options);
        }
        catch (ParameterException pe)
        {
            // The exception is adapted before wrapping so header-related parameter errors point at
            // the session header.
            throw getExceptionHandler().wrapExpectedException(
                    adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Generates a {@link ProcessImageData} for the given {@link TemplateWithRenderOptions}.
     * 
     * @param trr
     *        the {@link TemplateWithRenderOptions}
     * 
     * @return the generated image
     */
    @PUT
    @Path("/rendered-template")
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @SessionHeader
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
    @Valid
    public ProcessImageData renderTemplate(@NotNull @Valid TemplateWithRenderOptions trr)
    {
        // Unlike getTemplate, the body carries the template itself rather than an ID, so nothing
        // is looked up on the server; the wrapper is NotNull and validated, but its fields are
        // read directly.
        try
        {
            // The token is still required even though the template is supplied by the client.
            return getWebService().renderTemplate(Transformation.fromRest(getRequestHandler()),
                    trr.template, trr.options);
        }
        catch (ParameterException pe)
        {
            // Only ParameterException becomes 400; other failures propagate to the base exception
            // handling.
            throw getExceptionHandler().wrapExpectedException(
                    adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Generates a {@link ProcessImageData} for the given {@link InstanceWithRenderOptions}.
     * 
     * @param irr
     *        the {@link InstanceWithRenderOptions}
     * 
     * @return the generated image
     */
    @PUT
    @Path("/rendered-instance")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
    @Valid
    public ProcessImageData renderInstance(@NotNull @Valid InstanceWithRenderOptions irr)
    {
        // Renders a client-supplied instance together with its options, with the same session and
        // error handling as renderTemplate.
        try
        {
            // Fields are read straight from the validated wrapper; the wrapper itself is non-null
            // by constraint.
            return getWebService().renderInstance(Transformation.fromRest(getRequestHandler()),
                    irr.instance, irr.options);
        }
        catch (ParameterException pe)
        {
            // Adapted and wrapped exactly like the other operations so all four report header
            // problems the same way.
            throw getExceptionHandler().wrapExpectedException(
                    adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Utility REST resource for Swagger models
     */
    @POST
    @Path("/node/model-types")
    public void addNodeToModel(Node node) {/* do nothing */}
    
    /**
     * Utility REST resource for Swagger models
     */
    @POST
    @Path("/edge/model-types")
    public void addEdgeToModel(Edge edge) {/* do nothing */}
    
    /**
     * Utility REST resource for Swagger models
     */
    @POST
    @Path("/data-edge/model-types")
    public void addDataEdgeToModel(DataEdge dataEdge) {/* do nothing */}
    
    /**
     * Utility REST resource for Swagger models
     */
    @POST
    @Path("/ebp/model-types")
    public void addExecutableBusinessProcessToModel(ExecutableBusinessProcess ebp) {/* do nothing */}
    
    /**
     * Utility REST resource for Swagger models
     */
    @POST
    @Path("/sp/model-types")
    public void addSimpleParameterToModel(SimpleParameter sp) {/* do nothing */}
    
}
