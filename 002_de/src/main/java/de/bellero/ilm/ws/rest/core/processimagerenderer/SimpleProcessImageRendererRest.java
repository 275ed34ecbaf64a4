package de.bellero.ilm.ws.rest.core.processimagerenderer;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processimagerenderer.SimpleProcessImageRenderer;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.graphical.ProcessImageData;
import de.bellero.ilm.model.processmodel.DataEdge;
import de.bellero.ilm.model.processmodel.Edge;
import de.bellero.ilm.model.processmodel.ExecutableBusinessProcess;
import de.bellero.ilm.model.processmodel.Node;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.processimagerenderer.SimpleProcessImageRendererWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.model.graphical.InstanceWithRenderOptions;
import de.bellero.ilm.ws.rest.model.graphical.TemplateWithRenderOptions;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Session-less variant of the image renderer: no session header is read and no token is passed, so
 * only client-supplied templates and instances can be rendered. explicitHeaderParameters marks
 * that headers are declared as method parameters instead.
 */
@OpenAPIDefinition(info = @Info(version = SimpleProcessImageRendererRest.VERSION, title = "{servletName}/SimpleProcessImageRenderer"))
@Resource(value = "SimpleProcessImageRenderer", explicitHeaderParameters = true)
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SimpleProcessImageRendererRest extends AbstractRootResource<SimpleProcessImageRenderer, SimpleProcessImageRendererWebService>
{

    /** version */
    public static final String VERSION = "2.0.0";


    /**
     * @see de.bellero.ilm.ws.rest.base.service.AbstractRootResource#getVersion()
     */
    @Override
    protected String getVersion()
    {
        // Reported version and the OpenAPI info version both come from this constant.
        return VERSION;
    }

    /**
     * @see AbstractRootResource#createWebService(IService,
     *      ServiceMetaData)
     */
    @Override
    protected SimpleProcessImageRendererWebService createWebService(SimpleProcessImageRenderer serv,
            ServiceMetaData smd) throws ServiceNotKnownException
    {
        // Creates the web service the base class hands out via getWebService().
        return new SimpleProcessImageRendererWebService(serv, smd);
    }

    /**
     * Generates a {@link ProcessImageData} for the given {@link TemplateWithRenderOptions}.
     * 
     * @param tro
     *        the {@link TemplateWithRenderOptions}
     * 
     * @return the generated image
     */
    @PUT
    @Path("/rendered-template")
    @Valid
    public ProcessImageData renderTemplate(@HeaderParam(value = "x-AF-Accept-Version") String xAfAcceptVersion, @NotNull @Valid TemplateWithRenderOptions tro)
    {
        // The accept-version header is declared so it is part of the API description but is not
        // read here. No exception is caught, since no session token is deserialised.
        return getWebService().renderTemplate(tro.template, tro.options);
    }

    /**
     * Generates a {@link ProcessImageData} for the given {@link InstanceWithRenderOptions}.
     * 
     * @param iro
     *        the {@link InstanceWithRenderOptions}
     * 
     * @return the generated image
     */
    @PUT
    @Path("/rendered-instance")
    @Valid
    public ProcessImageData renderInstance(@HeaderParam(value = "x-AF-Accept-Version") String xAfAcceptVersion, @NotNull @Valid InstanceWithRenderOptions iro)
    {
        // As in renderTemplate, the version header is unused in the body and errors propagate
        // unmapped.
        return getWebService().renderInstance(iro.instance, iro.options);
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
