/*
 * Exposes the template manager as a JSON REST sub-resource. Each iterator endpoint fills in a
 * missing count from the service configuration and builds the session from the request with
 * Transformation.fromRest. It then calls the wrapped web service and passes the initial iterator
 * data, together with aliveTime, to the matching iterator sub-resource to produce the response.
 * Those five iterator sub-resources are built once in the constructor and share this resource's
 * handlers, configuration, object-mapper supplier and header-data adapter; the locator methods
 * return the same instances. The status endpoints get and lock, set, or unlock one template
 * status, and checked exceptions are wrapped as 400 or 500 responses by the exception handler.
 */
package de.bellero.ilm.ws.rest.core.processmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.core.processmanager.TemplKindInitialRemoteIteratorData;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.processmodel.DataEdge;
import de.bellero.ilm.model.processmodel.Edge;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.processmodel.Node;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplateStatus;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.LockException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.processmanager.TemplateManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.processmodel.TemplIdRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.TemplRefRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.TemplStatusRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.TemplateRemoteIteratorRest;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Registered under the resource name TemplateManager; every method reads and writes JSON unless it
 * overrides these class-level media types.
 */
@Resource("TemplateManager")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class TemplateManagerRest
    extends AbstractSubResource<TemplateManagerWebService>
{
    /**
     * Template-id iterator sub-resource. getAllTemplateIds uses it to initialise the iterator it
     * returns, and getTemplateIdIterator exposes the same instance for follow-up requests, so both
     * paths share one object.
     */
    protected final TemplIdRemoteIteratorRest   tirir;

    /**
     * Template-reference iterator sub-resource, shared by getTemplateRefs and the
     * getTemplateReferenceIterator locator.
     */
    protected final TemplRefRemoteIteratorRest  trrir;

    /**
     * Template iterator sub-resource, shared by getTemplates and the getTemplateIterator locator.
     */
    protected final TemplateRemoteIteratorRest  trir;

    /**
     * Template-kind iterator sub-resource, shared by getTemplateKinds and the
     * getTemplateKindIterator locator.
     */
    protected final TemplKindRemoteIteratorRest tkrir;

    /**
     * Template-status iterator sub-resource, shared by getTemplateStatuses and the
     * getTemplateStatusIterator locator.
     */
    protected final TemplStatusRemoteIteratorRest tsrir;

    /**
     * The arguments go to the superclass unchanged. Each iterator sub-resource is then wired from
     * them through this object's getters, so all six resources use the same request, response and
     * exception handlers and the same configuration.
     */
    public TemplateManagerRest( TemplateManagerWebService service, RequestHandler reqHandler,
                                ResponseHandler respHandler, ExceptionHandler excpHandler,
                                ServiceResourceConfig srConf,
                                Supplier<ObjectMapper> objectMapper,
                                UnaryOperator<Exception> headerDataExcpAdapter )
    {
        // Must run first, because the getters used below to build the iterator sub-resources
        // return what the superclass stores here.
        super( service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter );

        // The object mapper and the header-data adapter are passed as method references bound to
        // this resource rather than as values. Each use therefore goes through this resource's
        // getObjectMapper and adaptHeaderData.
        this.tirir = new TemplIdRemoteIteratorRest( getWebService().getTemplIdRemoteIteratorWebService(), getRequestHandler(),
                                                    getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
                                                    this::getObjectMapper, this::adaptHeaderData );

        // Uses the reference-iterator web service obtained from the same wrapped service.
        this.trrir = new TemplRefRemoteIteratorRest( getWebService().getTemplRefRemoteIteratorWebService(), getRequestHandler(),
                                                     getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
                                                     this::getObjectMapper, this::adaptHeaderData );

        this.trir = new TemplateRemoteIteratorRest( getWebService().getTemplRemoteIteratorWebService(), getRequestHandler(),
                                                    getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
                                                    this::getObjectMapper, this::adaptHeaderData );

        // The kind iterator's web service comes from the wrapped service in the same way as the
        // other four.
        this.tkrir = new TemplKindRemoteIteratorRest( getWebService().getTemplKindRemoteIteratorWebService(), getRequestHandler(),
                                                      getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
                                                      this::getObjectMapper, this::adaptHeaderData );

        this.tsrir = new TemplStatusRemoteIteratorRest( getWebService().getTemplStatusRemoteIteratorWebService(), getRequestHandler(),
                                                        getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
                                                        this::getObjectMapper, this::adaptHeaderData );
    }

    @POST
    @Path( "/TemplateIdIterator/template-id" )
    @SessionHeader
    @ApiLevel( ApiLevel.Level.PLUS )
    @OperationResponses( {
            @OperationResponse( statusCode = 201,
                                value = OperationResponse.DefaultResponsePlaceholder.class,
                                description = "If the returned remote iterator has more data, it will remain on server-side until dropped. "
                                        + "If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned." ),
            @OperationResponse( statusCode = 400,
                                value = {ParameterException.class, IllegalArgumentException.class},
                                description = "ParameterException caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500,
                                value = {DataSourceException.class, DataConsistencyException.class} ) } )
    @Valid
    public TemplIdInitialRemoteIteratorData getAllTemplateIds( @Positive @Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count,
                                                               @Default( "{iteratorDefaultAliveTime}" ) @QueryParam( "aliveTime" ) Long aliveTime,
                                                               @Size( min = 1 ) @Default( "[NORMAL]" ) List<TemplateManager.TemplateKind> templKinds )
    {
        // A request without a count query parameter arrives with null. In that case the configured
        // iterator default is used, so an omitted count and the declared {iteratorDefaultCount}
        // give the same page size. @Positive only rejects values that were actually sent, such as
        // count=0. aliveTime gets no such fallback here and is passed on as received.
        if( null == count ) {
            count = getServiceResourceConfig().getIteratorDefaultCount();
        }

        try {
            // Transformation.fromRest turns the current request, including the session header this
            // endpoint requires, into the session argument of the web-service call. It can throw
            // ParameterException, which the first catch maps to 400.
            TemplIdInitialRemoteIteratorData ret = getWebService()
                    .getAllTemplateIds( Transformation.fromRest( getRequestHandler() ), templKinds, count );
            // The iterator sub-resource receives both the first batch and the alive time, and the
            // endpoint returns whatever it returns.
            return this.tirir.initIteratorAndRespStatus( ret, aliveTime );
        }
        catch( ParameterException | IllegalArgumentException e ) {
            // Client-side failures are first passed through adaptHeaderData, which turns
            // session-header problems into their reported form, and are then wrapped as 400.
            // Server-side failures in the next catch are wrapped as 500 without that adaptation.
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Response.Status.BAD_REQUEST );
        }
        catch( DataSourceException | DataConsistencyException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Response.Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Sub-resource locator: it has no HTTP method annotation, so JAX-RS hands any request below
     * /TemplateIdIterator to the returned iterator resource. Its own methods then handle paging
     * and dropping.
     */
    @Path( "/TemplateIdIterator" )
    @ApiLevel( ApiLevel.Level.PLUS )
    @NotNull
    public TemplIdRemoteIteratorRest getTemplateIdIterator()
    {
        return this.tirir;
    }

    @POST
    @Path( "/TemplateRefIterator/template-reference" )
    @SessionHeader
    @OperationResponses( {
            @OperationResponse( statusCode = 201,
                                value = OperationResponse.DefaultResponsePlaceholder.class,
                                description = "If the returned remote iterator has more data, it will remain on server-side until dropped. "
                                        + "If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned." ),
            @OperationResponse( statusCode = 400,
                                value = {ParameterException.class, IllegalArgumentException.class},
                                description = "ParameterException caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500,
                                value = {DataSourceException.class, DataConsistencyException.class} ) } )
    @Valid
    public TemplRefInitialRemoteIteratorData getTemplateRefs( @Positive @Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count,
                                                              @Default( "{iteratorDefaultAliveTime}" ) @QueryParam( "aliveTime" ) Long aliveTime,
                                                              @Size( min = 1 ) List<UUID> templIds )
    {
        // Same null-count fallback as in getAllTemplateIds.
        if( null == count ) {
            count = getServiceResourceConfig().getIteratorDefaultCount();
        }

        try {
            TemplRefInitialRemoteIteratorData ret = getWebService()
                    .getTemplateRefs( Transformation.fromRest( getRequestHandler() ), templIds, count );
            // Handing the data to trrir lets the iterator be continued later through
            // getTemplateReferenceIterator.
            return this.trrir.initIteratorAndRespStatus( ret, aliveTime );
        }
        catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Response.Status.BAD_REQUEST );
        }
        catch( DataSourceException | DataConsistencyException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Response.Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Locator for the reference iterator. Like getTemplateRefs, it declares no API level.
     */
    @Path( "/TemplateRefIterator" )
    @NotNull
    public TemplRefRemoteIteratorRest getTemplateReferenceIterator()
    {
        return this.trrir;
    }

    /**
     * Starts a remote iterator over full templates for a non-empty list of ids. count and
     * aliveTime are handled exactly as in the other iterator endpoints.
     */
    @POST
    @Path( "/TemplateIterator/template" )
    @SessionHeader
    @OperationResponses( {
            @OperationResponse( statusCode = 201,
                                value = OperationResponse.DefaultResponsePlaceholder.class,
                                description = "If the returned remote iterator has more data, it will remain on server-side until dropped. "
                                        + "If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned." ),
            @OperationResponse( statusCode = 400,
                                value = {ParameterException.class, IllegalArgumentException.class},
                                description = "ParameterException caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500,
                                value = {DataSourceException.class, DataConsistencyException.class} ) } )
    @Valid
    public TemplInitialRemoteIteratorData getTemplates( @Positive @Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count,
                                                        @Default( "{iteratorDefaultAliveTime}" ) @QueryParam( "aliveTime" ) Long aliveTime,
                                                        @NotEmpty List<UUID> templIds )
    {
        // Same null-count fallback as in getAllTemplateIds.
        if( null == count ) {
            count = getServiceResourceConfig().getIteratorDefaultCount();
        }

        try {
            TemplInitialRemoteIteratorData ret = getWebService()
                    .getTemplates( Transformation.fromRest( getRequestHandler() ), templIds, count );
            // trir is also the instance returned by getTemplateIterator, so later requests reach
            // the iterator set up here.
            return this.trir.initIteratorAndRespStatus( ret, aliveTime );
        }
        catch( ParameterException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Response.Status.BAD_REQUEST );
        }
        catch( DataSourceException | DataConsistencyException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Response.Status.INTERNAL_SERVER_ERROR );
        }
    }

    @Path( "/TemplateIterator" )
    @NotNull
    public TemplateRemoteIteratorRest getTemplateIterator()
    {
        return this.trir;
    }

    /**
     * Starts a remote iterator over the kinds of the given templates, at EXPERT API level. The
     * body must be a non-empty list of template ids.
     */
    @POST
    @Path( "/TemplateKindIterator/template-kind" )
    @SessionHeader
    @ApiLevel( ApiLevel.Level.EXPERT )
    @OperationResponses( {
            @OperationResponse( statusCode = 201,
                                value = OperationResponse.DefaultResponsePlaceholder.class,
                                description = "If the returned remote iterator has more data, it will remain on server-side until dropped. "
                                        + "If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned." ),
            @OperationResponse( statusCode = 400,
                                value = {ParameterException.class, IllegalArgumentException.class},
                                description = "ParameterException caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500,
                                value = {DataSourceException.class, DataConsistencyException.class} ) } )
    @Valid
    public TemplKindInitialRemoteIteratorData getTemplateKinds( @Positive @Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count,
                                                                @Default( "{iteratorDefaultAliveTime}" ) @QueryParam( "aliveTime" ) Long aliveTime,
                                                                @NotEmpty List<UUID> templIds )
    {
        // Same null-count fallback as in getAllTemplateIds.
        if( null == count ) {
            count = getServiceResourceConfig().getIteratorDefaultCount();
        }

        try {
            TemplKindInitialRemoteIteratorData ret = getWebService()
                    .getTemplateKinds( Transformation.fromRest( getRequestHandler() ), templIds, count );
            return this.tkrir.initIteratorAndRespStatus( ret, aliveTime );
        }
        catch( ParameterException pe ) {
            // Only ParameterException is caught for the 400 mapping in this method, and it goes
            // through adaptHeaderData like the others.
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( pe ), Response.Status.BAD_REQUEST );
        }
        catch( DataSourceException | DataConsistencyException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Response.Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Locator for the kind iterator, declared at the same EXPERT level as the endpoint that
     * creates it.
     */
    @Path( "/TemplateKindIterator" )
    @ApiLevel( ApiLevel.Level.EXPERT )
    @NotNull
    public TemplKindRemoteIteratorRest getTemplateKindIterator()
    {
        return this.tkrir;
    }

    /**
     * Starts a remote iterator over statuses of the given templates, at ADVANCED API level. Its
     * argument handling matches getTemplateKinds.
     */
    @POST
    @Path( "/TemplateStatusIterator/template-status" )
    @SessionHeader
    @ApiLevel( ApiLevel.Level.ADVANCED )
    @OperationResponses( {
            @OperationResponse( statusCode = 201,
                                value = OperationResponse.DefaultResponsePlaceholder.class,
                                description = "If the returned remote iterator has more data, it will remain on server-side until dropped. "
                                        + "If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned." ),
            @OperationResponse( statusCode = 400,
                                value = {ParameterException.class, IllegalArgumentException.class},
                                description = "ParameterException caused by invalid header data for deserialising session token." ),
            @OperationResponse( statusCode = 500,
                                value = {DataSourceException.class, DataConsistencyException.class} ) } )
    @Valid
    public TemplStatusInitialRemoteIteratorData getTemplateStatuses( @Positive @Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count,
                                                                     @Default( "{iteratorDefaultAliveTime}" ) @QueryParam( "aliveTime" ) Long aliveTime,
                                                                     @NotEmpty List<UUID> templIds )
    {
        // Same null-count fallback as in getAllTemplateIds.
        if( null == count ) {
            count = getServiceResourceConfig().getIteratorDefaultCount();
        }

        try {
            TemplStatusInitialRemoteIteratorData ret = getWebService()
                    .getTemplateStatuses( Transformation.fromRest( getRequestHandler() ), templIds, count );
            // tsrir is the same instance getTemplateStatusIterator returns for follow-up requests.
            return this.tsrir.initIteratorAndRespStatus( ret, aliveTime );
        }
        catch( ParameterException pe ) {
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( pe ), Response.Status.BAD_REQUEST );
        }
        catch( DataSourceException | DataConsistencyException e ) {
            throw getExceptionHandler().wrapExpectedException( e, Response.Status.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Locator for the status iterator, at the same ADVANCED level as getTemplateStatuses.
     */
    @Path( "/TemplateStatusIterator" )
    @ApiLevel( ApiLevel.Level.ADVANCED )
    @NotNull
    public TemplStatusRemoteIteratorRest getTemplateStatusIterator()
    {
        return this.tsrir;
    }

    @GET
    @Path( "/template-status/{templId}" )
    @SessionHeader
    @ApiLevel( ApiLevel.Level.FULL )
    @OperationResponse( statusCode = 400,
                        value = {ParameterException.class, LockException.class, IllegalArgumentException.class},
                        description = "ParameterException caused by invalid header data for deserialising session token." )
    @NotNull
    @Valid
    public TemplateStatus getAndLockTemplateStatus( @NotNull @PathParam( "templId" ) UUID templId )
    {
        try {
            // The same session built from the request header is passed to setTemplateStatus and
            // unlockTemplateStatus, so those calls act for the session that made this one.
            return getWebService().getAndLockTemplateStatus( Transformation.fromRest( getRequestHandler() ), templId );
        }
        catch( ParameterException | LockException | IllegalArgumentException e ) {
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Response.Status.BAD_REQUEST );
        }
    }

    /**
     * Writes a template status sent as the JSON body, which is validated before the call. Lock and
     * template-state errors are reported as 400 alongside parameter errors.
     */
    @PUT
    @Path( "/template-status" )
    @SessionHeader
    @ApiLevel( ApiLevel.Level.FULL )
    @OperationResponse( statusCode = 400,
                        value = {ParameterException.class, LockException.class, InvalidTemplateStateException.class},
                        description = "ParameterException caused by invalid header data for deserialising session token." )
    public void setTemplateStatus( @NotNull @Valid TemplateStatus templStatus )
    {
        try {
            // The status object from the body is passed to the web service as is, and nothing is
            // returned, so success is an empty response.
            getWebService().setTemplateStatus( Transformation.fromRest( getRequestHandler() ), templStatus );
        }
        catch( ParameterException | LockException | InvalidTemplateStateException e ) {
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Response.Status.BAD_REQUEST );
        }
    }

    /**
     * Shares its path with getAndLockTemplateStatus. JAX-RS tells them apart by HTTP method: GET
     * reads and locks, POST unlocks.
     */
    @POST
    @Path( "/template-status/{templId}" )
    @SessionHeader
    @ApiLevel( ApiLevel.Level.FULL )
    @OperationResponse( statusCode = 400,
                        value = {ParameterException.class, LockException.class},
                        description = "ParameterException caused by invalid header data for deserialising session token." )
    public void unlockTemplateStatus( @NotNull @PathParam( "templId" ) UUID templId )
    {
        try {
            // Asks the web service to release the lock for this template id in the caller's
            // session; a LockException from it becomes 400.
            getWebService().unlockTemplateStatus( Transformation.fromRest( getRequestHandler() ), templId );
        }
        catch( ParameterException | LockException e ) {
            throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Response.Status.BAD_REQUEST );
        }
    }

    // intentionally empty endpoints that only declare the model types as request bodies
    @POST
    @Path( "/node/model-types" )
    public void addNodeToModel( Node node )
    {}

    /**
     * Edge counterpart of addNodeToModel: the body is accepted and ignored.
     */
    @POST
    @Path( "/edge/model-types" )
    public void addEdgeToModel( Edge edge )
    {}

    /**
     * Declares DataEdge as a request body type; the method does nothing with it.
     */
    @POST
    @Path( "/data-edge/model-types" )
    public void addDataEdgeToModel( DataEdge dataEdge )
    {}

    /**
     * Declares SimpleParameter as a request body type. The empty body ignores the argument.
     */
    @POST
    @Path( "/sp/model-types" )
    public void addSimpleParameterToModel( SimpleParameter sp )
    {}
}
