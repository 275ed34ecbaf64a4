package de.bellero.ilm.ws.rest.core.processmanager;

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
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.processmodel.InstIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstStatusInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.processmanager.InstanceManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.processmodel.InstIdRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.InstRefRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.InstStatusRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.InstanceRemoteIteratorRest;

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
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Sub-resource for querying process instances. Each query returns the first chunk of a server-side
 * remote iterator, and continued paging goes through the iterator sub-resources held in the fields
 * below.
 */
@Resource(value = "InstanceManager")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class InstanceManagerRest extends AbstractSubResource<InstanceManagerWebService>
{
    /**
     * All collaborators are passed to the base class; the iterator fields are initialised after
     * this super call, so they can use the getters.
     */
    public InstanceManagerRest(InstanceManagerWebService service, RequestHandler reqHandler,
            ResponseHandler respHandler, ExceptionHandler excpHandler,
            ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
            UnaryOperator<Exception> headerDataExcpAdapter)
    {
        // Must run before the field initialisers below, which read the web service, handlers and
        // config from the base class.
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper,
                headerDataExcpAdapter);
    }

    /** remote iterator impls to use to serve requests to the iterator sub-resources */
    protected final InstIdRemoteIteratorRest iirir = new InstIdRemoteIteratorRest(
            getWebService().getInstIdRemoteIteratorWebService(), getRequestHandler(),
            getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
            this::adaptHeaderData);
    /**
     * Shared by getInstanceRefs and getInstanceRefsOf, so both result kinds page through the same
     * sub-resource.
     */
    protected final InstRefRemoteIteratorRest irrir = new InstRefRemoteIteratorRest(
            getWebService().getInstRefRemoteIteratorWebService(), getRequestHandler(),
            getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
            this::adaptHeaderData);
    /**
     * Sub-resource for iterators over full instance data, as returned by getInstances.
     */
    protected final InstanceRemoteIteratorRest irir = new InstanceRemoteIteratorRest(
            getWebService().getInstRemoteIteratorWebService(), getRequestHandler(),
            getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
            this::adaptHeaderData);
    /**
     * Sub-resource for status iterators, as returned by getInstanceStatuses.
     */
    protected final InstStatusRemoteIteratorRest isrir = new InstStatusRemoteIteratorRest(
            getWebService().getInstStatusRemoteIteratorWebService(), getRequestHandler(),
            getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
            this::adaptHeaderData);

    /**
     * Returns IDs (in the form of remote iterators) of process instances of the user assigned with
     * the specified logical IDs.
     * <p>
     * To retrieve and iterate over the collected data, one of the <i>getNext()</i> methods can be
     * used on the returned {@link InstIdInitialRemoteIteratorData} object.
     * <p>
     * If, with this first call, the iterator has no more data, it is automatically closed on the
     * server-side.
     * 
     * @see InstanceManager#getLogicalInstanceIds(de.bellero.adept2.base.SessionToken,
     *      java.util.List, int)
     * 
     * @param count
     *        size of the internal buffer
     * @param aliveTime
     *        alive time of the initial iterator object (if exceeded, the iterator is closed on
     *        the server-side, deleting associated object instances)
     * @param instLogIds
     *        logical instance IDs
     * 
     * @return the initial iterator data returned by the according web service operation
     */
    @POST
    @Path("/InstanceIdIterator/logical-instance-id")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @OperationResponses({ //
            @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."), //
            @OperationResponse(statusCode = 400, value = { ParameterException.class,
                    IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."), //
            @OperationResponse(statusCode = 500, value = { DataSourceException.class,
                    DataConsistencyException.class }) //
    })
    @Valid
    public InstIdInitialRemoteIteratorData getLogicalInstanceIds(@Positive @Default("{iteratorDefaultCount}")
            @QueryParam("count") Integer count, @Default("{iteratorDefaultAliveTime}")
            @QueryParam("aliveTime") Long aliveTime, @NotEmpty List<UUID> instLogIds)
    {
        // Default annotations only document the default; if the query parameter is absent, count
        // arrives as null and has to be filled in from configuration here. aliveTime is passed on
        // as received, possibly null.
        if (null == count)
            count = getServiceResourceConfig().getIteratorDefaultCount();

        // Both the token derivation and the query run inside the try, so header failures and
        // parameter failures share the 400 handler.
        try
        {
            // count is the server-side buffer size, that is, how many IDs the first response
            // carries, for example 50 IDs out of 120 with the rest left for later getNext calls.
            InstIdInitialRemoteIteratorData ret = getWebService().getLogicalInstanceIds(
                    Transformation.fromRest(getRequestHandler()), instLogIds, count);
            // Registers the iterator with its alive time and chooses the response status: 201 when
            // data remains and the iterator stays on the server, 200 when it was already exhausted
            // and dropped.
            return iirir.initIteratorAndRespStatus(ret, aliveTime);
        }
        catch (ParameterException | IllegalArgumentException e)
        {
            // adaptHeaderData rewrites session header problems before the 400 wrapping;
            // IllegalArgumentException from the service is reported as a client error as well.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
                    Response.Status.BAD_REQUEST);
        }
        catch (DataSourceException | DataConsistencyException e)
        {
            // Storage and consistency failures are server faults and are reported as 500 without
            // adaptation.
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the sub-resource serving instance ID iterators. This allows, for example, the
     * retrieval of an id iterator which was created through 'getLogicalInstanceIds()' and
     * stopped due to the expiration of the alive time.
     * 
     * @return the iterator rest class
     */
    @Path("/InstanceIdIterator")
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @NotNull
    public InstIdRemoteIteratorRest getInstanceIdIterator()
    {
        // Sub-resource locator with no HTTP method, so the JAX-RS runtime dispatches the remaining
        // path to the returned object. It is the same instance the query above registered its
        // iterator with.
        return iirir;
    }

    /**
     * Returns references of process instances of the user with the specified instance IDs.
     * <p>
     * To retrieve and iterate over the collected data, one of the <i>getNext()</i> methods can be
     * used on the returned {@link InstRefInitialRemoteIteratorData} object.
     * <p>
     * If, with this first call, the iterator has no more data, it is automatically closed on the
     * server-side.
     * 
     * @see InstanceManager#getInstanceRefs(de.bellero.adept2.base.SessionToken,
     *      java.util.List, int)
     * 
     * @param count
     *        size of the internal data buffer
     * @param aliveTime
     *        alive time of the initial iterator object (if exceeded, the iterator is closed on
     *        the server-side, deleting associated object instances)
     * @param instIds
     *        instance IDs
     * 
     * @return the initial iterator data returned by the according web service operation
     */
    @POST
    @Path("/InstanceRefIterator/instance-reference")
    @SessionHeader
    @OperationResponses({ //
            @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."), //
            @OperationResponse(statusCode = 400, value = { ParameterException.class,
                    IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."), //
            @OperationResponse(statusCode = 500, value = { DataSourceException.class,
                    DataConsistencyException.class }) //
    })
    @Valid
    public InstRefInitialRemoteIteratorData getInstanceRefs(@Positive @Default("{iteratorDefaultCount}")
            @QueryParam("count") Integer count, @Default("{iteratorDefaultAliveTime}")
            @QueryParam("aliveTime") Long aliveTime, @NotEmpty List<UUID> instIds)
    {
        // Fills in the configured default when count is missing, because the Default annotation
        // does not inject a value.
        if (null == count)
            count = getServiceResourceConfig().getIteratorDefaultCount();

        // Token derivation sits inside the try so a bad session header becomes 400.
        try
        {
            // IDs are passed as received; the list is non-empty by constraint.
            InstRefInitialRemoteIteratorData ret = getWebService().getInstanceRefs(
                    Transformation.fromRest(getRequestHandler()), instIds, count);
            // Uses the reference iterator resource, which also serves getInstanceRefsOf, and sets
            // 201 or 200 depending on whether data remains.
            return irrir.initIteratorAndRespStatus(ret, aliveTime);
        }
        catch (ParameterException | IllegalArgumentException e)
        {
            // Parameter and argument errors become 400, with header errors adapted first.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
                    Response.Status.BAD_REQUEST);
        }
        catch (DataSourceException | DataConsistencyException e)
        {
            // Data source and consistency failures become 500.
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns references of all process instances of the users that are based on the specified
     * process templates.
     * <p>
     * To retrieve and iterate over the collected data, one of the <i>getNext()</i> methods can be
     * used on the returned {@link InstRefInitialRemoteIteratorData} object.
     * <p>
     * If, with this first call, the iterator has no more data, it is automatically closed on the
     * server-side.
     * 
     * @see InstanceManager#getInstanceRefsOf(de.bellero.adept2.base.SessionToken,
     *      java.util.List, boolean, int)
     * 
     * @param recursively
     *        if true, considers all process instances of subprocess which were initiated through
     *        the specified templates
     * @param count
     *        size of the internal data buffer
     * @param aliveTime
     *        alive time of the initial iterator object (if exceeded, the iterator is closed on
     *        the server-side, deleting associated object instances)
     * @param templIds
     *        template IDs
     * 
     * @return the initial iterator data returned by the according web service operation
     */
    @POST
    @Path("/InstanceRefIterator/instance-of-reference")
    @SessionHeader
    @OperationResponses({ //
            @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."), //
            @OperationResponse(statusCode = 400, value = { ParameterException.class,
                    IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."), //
            @OperationResponse(statusCode = 500, value = { DataSourceException.class,
                    DataConsistencyException.class }) //
    })
    @Valid
    public InstRefInitialRemoteIteratorData getInstanceRefsOf(@Default("false")
            @QueryParam("recursively") Boolean recursively, @Positive @Default("{iteratorDefaultCount}")
            @QueryParam("count") Integer count, @Default("{iteratorDefaultAliveTime}")
            @QueryParam("aliveTime") Long aliveTime, @Size(min = 1) List<UUID> templIds)
    {
        // Same defaulting for count. recursively has a documented default of false but is passed
        // on unchanged, even when null.
        if (null == count)
            count = getServiceResourceConfig().getIteratorDefaultCount();

        // The token is derived inside the try for uniform 400 handling.
        try
        {
            // Size(min = 1) requires at least one template ID, equivalent to the NotEmpty used
            // elsewhere.
            InstRefInitialRemoteIteratorData ret = getWebService().getInstanceRefsOf(
                    Transformation.fromRest(getRequestHandler()), templIds, recursively, count);
            // Registers with the shared reference iterator resource, so follow-up paging uses the
            // InstanceRefIterator path.
            return irrir.initIteratorAndRespStatus(ret, aliveTime);
        }
        catch (ParameterException | IllegalArgumentException e)
        {
            // Header-related failures are adapted and reported as 400.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
                    Response.Status.BAD_REQUEST);
        }
        catch (DataSourceException | DataConsistencyException e)
        {
            // Server-side data failures are reported as 500.
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the sub-resource serving instance reference iterators. This allows, for
     * example, the retrieval of a reference iterator which was created through
     * 'getInstanceRefs(...)' or 'getInstanceRefsOf(...)' and stopped due to the expiration
     * of the alive time.
     * 
     * @return the iterator rest class
     */
    @Path("/InstanceRefIterator")
    @NotNull
    public InstRefRemoteIteratorRest getInstanceReferenceIterator()
    {
        // Locator shared by both reference queries; returns the same instance they register
        // iterators with.
        return irrir;
    }

    /**
     * Returns instances of the users with the specified instance IDs.
     * <p>
     * To retrieve and iterate over the collected data, one of the <i>getNext()</i> methods can be
     * used on the returned {@link InstInitialRemoteIteratorData} object.
     * <p>
     * If, with this first call, the iterator has no more data, it is automatically closed on the
     * server-side.
     * 
     * @see InstanceManager#getInstances(de.bellero.adept2.base.SessionToken,
     *      java.util.List, int)
     * 
     * @param count
     *        size of the internal data buffer
     * @param aliveTime
     *        alive time of the initial iterator object (if exceeded, the iterator is closed on
     *        the server-side, deleting associated object instances)
     * @param instIds
     *        instance IDs
     * 
     * @return the initial iterator data returned by the according web service operation
     */
    @POST
    @Path("/InstanceIterator/instance")
    @SessionHeader
    @OperationResponses({ //
            @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."), //
            @OperationResponse(statusCode = 400, value = { ParameterException.class,
                    IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."), //
            @OperationResponse(statusCode = 500, value = { DataSourceException.class,
                    DataConsistencyException.class }) //
    })
    @Valid
    public InstInitialRemoteIteratorData getInstances(@Positive @Default("{iteratorDefaultCount}")
            @QueryParam("count") Integer count, @Default("{iteratorDefaultAliveTime}")
            @QueryParam("aliveTime") Long aliveTime, @NotEmpty List<UUID> instIds)
    {
        // The configured default is applied when count is absent.
        if (null == count)
            count = getServiceResourceConfig().getIteratorDefaultCount();

        // Token derivation inside the try gives the same 400 handling as the other queries.
        try
        {
            InstInitialRemoteIteratorData ret = getWebService().getInstances(
                    Transformation.fromRest(getRequestHandler()), instIds, count);
            // The full-instance iterator resource tracks alive time and picks 201 or 200.
            return irir.initIteratorAndRespStatus(ret, aliveTime);
        }
        catch (ParameterException | IllegalArgumentException e)
        {
            // ParameterException and IllegalArgumentException become 400 after header adaptation.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
                    Response.Status.BAD_REQUEST);
        }
        catch (DataSourceException | DataConsistencyException e)
        {
            // Storage and consistency failures become 500.
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the sub-resource serving instance iterators. This allows, for example, the
     * retrieval of an instance iterator which was created through 'getInstances(...)' and
     * stopped due to the expiration of the alive time.
     * 
     * @return the iterator rest class
     */
    @Path("/InstanceIterator")
    @NotNull
    public InstanceRemoteIteratorRest getInstanceIterator()
    {
        // Returns the iterator resource used by getInstances for follow-up paging.
        return irir;
    }

    /**
     * Returns the statuses of process instances of the user corresponding to the specified instance
     * IDs.
     * <p>
     * To retrieve and iterate over the collected data, one of the <i>getNext()</i> methods can be
     * used on the returned {@link InstStatusInitialRemoteIteratorData} object.
     * <p>
     * If, with this first call, the iterator has no more data, it is automatically closed on the
     * server-side.
     * 
     * @see InstanceManager#getInstanceStatuses(de.bellero.adept2.base.SessionToken,
     *      java.util.List, int)
     * 
     * @param count
     *        size of the internal data buffer
     * @param aliveTime
     *        alive time of the initial iterator object (if exceeded, the iterator is closed on
     *        the server-side, deleting associated object instances)
     * @param instIds
     *        instance IDs
     * 
     * @return the initial iterator data returned by the according web service operation
     */
    @POST
    @Path("/InstanceStatusIterator/instance-status")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @OperationResponses({ //
            @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."), //
            @OperationResponse(statusCode = 400, value = { ParameterException.class,
                    IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."), //
            @OperationResponse(statusCode = 500, value = { DataSourceException.class,
                    DataConsistencyException.class }) //
    })
    @Valid
    public InstStatusInitialRemoteIteratorData getInstanceStatuses(@Positive @Default("{iteratorDefaultCount}")
            @QueryParam("count") Integer count, @Default("{iteratorDefaultAliveTime}")
            @QueryParam("aliveTime") Long aliveTime, @NotEmpty List<UUID> instIds)
    {
        // Same null-count defaulting as the other queries.
        if (null == count)
            count = getServiceResourceConfig().getIteratorDefaultCount();

        // Token and query share one try block.
        try
        {
            InstStatusInitialRemoteIteratorData ret = getWebService().getInstanceStatuses(
                    Transformation.fromRest(getRequestHandler()), instIds, count);
            // Status iterator registration and the 201 or 200 decision.
            return isrir.initIteratorAndRespStatus(ret, aliveTime);
        }
        catch (ParameterException | IllegalArgumentException e)
        {
            // As in the other queries, ParameterException and IllegalArgumentException are
            // mapped to 400 after header adaptation, as the response annotation lists.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
                    Response.Status.BAD_REQUEST);
        }
        catch (DataSourceException | DataConsistencyException e)
        {
            // Data failures become 500.
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the sub-resource serving instance status iterators. This allows, for example,
     * the retrieval of a status iterator which was created through 'getInstanceStatuses(...)'
     * and stopped due to the expiration of the alive time.
     * 
     * @return the iterator rest class
     */
    @Path("/InstanceStatusIterator")
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @NotNull
    public InstStatusRemoteIteratorRest getInstanceStatusIterator()
    {
        // Returns the status iterator resource shared with getInstanceStatuses.
        return isrir;
    }
}
