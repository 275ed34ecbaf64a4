package de.bellero.ilm.ws.rest.model.common.collection;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.ws.model.common.collection.AddDataTransformatorRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Abstract super class for REST remote iterator sub resources. It provides pass through methods, which implement the
 * JAX-RS specific API bits and pass everything else to the appropriate methods of the referenced web service model.
 * 
 * @see AbstractSubResource
 * @see AddDataTransformatorRemoteIteratorWebService
 *
 * @param <WI> The work item type contained in a remote iterator data object referenced from the implemented methods
 * @param <NI>
 *        The "next iteration" remote iterator data type of the web service to which this sub resource class belongs
 */
public abstract class RemoteIteratorRest<WI, NI extends RemoteIteratorData<WI>>
		extends AbstractSubResource<AddDataTransformatorRemoteIteratorWebService<?, WI, ?, ?, NI>> {

	/**
	 * Creates a pass through tier for the given service implementation and call processing support.
	 * 
	 * @param service the service implementation
	 * @param reqHandler the request handler tier
	 * @param respHandler the response handler tier
	 * @param excpHandler the exception handler tier
	 * @param srConf the service resource configuration
	 * @param objectMapper the object mapper
	 * @param headerDataExcpAdapter the exception adapter function for header data access exceptions
	 */
	protected RemoteIteratorRest( AddDataTransformatorRemoteIteratorWebService<?, WI, ?, ?, NI> service,
			RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
			ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter )
	{
		// Only forwards to the sub resource base; this class keeps no state of its own.
		super( service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter );
	}

	/*
	 * Sets the response status to CREATED for a newly initialised, not dropped iterator and extends its alive time if
	 * an alive time is given.
	 */
	public <RID extends RemoteIteratorData<WI>> RID initIteratorAndRespStatus( RID rid, Long aliveTime )
	{
		// A null or dropped iterator is returned untouched, so neither the CREATED status nor an
		// alive time extension is applied to it.
		if ( null == rid || rid.dropped )
			return rid;
		// The status is set before the keep alive call, so a failing keep alive still leaves
		// CREATED recorded for this data class.
		getResponseHandler().setCurrentStatus( Response.Status.CREATED, rid.getClass() );
		// Without an alive time the remaining alive time of the data object keeps whatever value
		// the service set.
		if ( null != aliveTime )
			rid.remAliveTime = keepAlive( rid.iteratorId, aliveTime );
		return rid;
	}

	/**
	 * Processes a call to the corresponding method of the referenced web service.
	 * 
	 * @param iteratorId The ID of the remote collection iterator in question
	 * @param count The maximum expected number of items. If this is {@code null}, the configured default iterator
	 *        count is used.
	 * @param start An optional offset for the first item.
	 * @return an instance of the respective data object with the next items to process
	 * @throws BadRequestException in case of an illegal argument or if the referenced service does not support this
	 *         operation
	 * @throws GoneException in case the iteration cannot be continued or the service connection failed
	 * @throws InternalServerErrorException in case of data source or data consistency problems
	 */
	@OperationResponses( {
			// These declared status codes must match the catch clauses below, or the published API
			// and the actual responses differ.
			@OperationResponse( statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class } ),
			@OperationResponse( statusCode = 400, value = { IllegalArgumentException.class,
					UnsupportedOperationException.class } ),
			@OperationResponse( statusCode = 410, value = { IllegalStateException.class, ServiceConnectionException.class } ) } )
	@Valid
	public NI getNext( @NotNull @PathParam( "iteratorId" ) UUID iteratorId,
			@Positive @Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count,
			@PositiveOrZero @QueryParam( "start" ) Integer start )
	{
		// All three catch groups wrap into an exception that is thrown, so no checked or listed
		// unchecked exception leaves this method unmapped.
		try {
			// The default also applies when a subclass or direct caller bypasses the injected
			// "{iteratorDefaultCount}" value, so the service never gets a null count.
			if ( null == count )
				count = getServiceResourceConfig().getIteratorDefaultCount();
			// Start stays nullable and is passed through as is, leaving the offset choice to the
			// service.
			return getWebService().getNext( iteratorId, count, start );
		} catch ( DataSourceException | DataConsistencyException e ) {
			// Data source and consistency failures are server side faults, hence 500 instead of a
			// client error.
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.INTERNAL_SERVER_ERROR );
		} catch ( IllegalArgumentException | UnsupportedOperationException e ) {
			// Illegal arguments and unsupported operations are the caller's fault, hence 400.
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.BAD_REQUEST );
		} catch ( IllegalStateException | ServiceConnectionException e ) {
			// An iteration that cannot continue, or a lost service connection, is reported as 410
			// since the iterator is no longer usable.
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.GONE );
		}
	}

	/**
	 * Processes a call to the corresponding method of the referenced web service.
	 * 
	 * @param iteratorId The ID of the remote collection iterator in question
	 * @param count The maximum expected number of items. If this is {@code null}, the configured default iterator
	 *        count is used.
	 * @return an instance of the respective data object with the previous items to process
	 * @throws BadRequestException in case of an illegal argument or if the referenced service does not support this
	 *         operation
	 * @throws GoneException in case the iteration cannot be continued or the service connection failed
	 * @throws InternalServerErrorException in case of data source or data consistency problems
	 */
	@OperationResponses( {
			// Same mapping as for getNext; keep both in sync with their catch clauses.
			@OperationResponse( statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class } ),
			@OperationResponse( statusCode = 400, value = { IllegalArgumentException.class,
					UnsupportedOperationException.class } ),
			@OperationResponse( statusCode = 410, value = { IllegalStateException.class, ServiceConnectionException.class } ) } )
	@Valid
	public NI getPrevious( @NotNull @PathParam( "iteratorId" ) UUID iteratorId,
			@Positive @Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count )
	{
		try {
			// Unlike getNext there is no start offset; only the count falls back to the configured
			// default.
			if ( null == count )
				count = getServiceResourceConfig().getIteratorDefaultCount();
			return getWebService().getPrevious( iteratorId, count );
		} catch ( DataSourceException | DataConsistencyException e ) {
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.INTERNAL_SERVER_ERROR );
		} catch ( IllegalArgumentException | UnsupportedOperationException e ) {
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.BAD_REQUEST );
		} catch ( IllegalStateException | ServiceConnectionException e ) {
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.GONE );
		}
	}

	/**
	 * Processes a call to the corresponding method of the referenced web service.
	 * 
	 * @param iteratorId The ID of the remote collection iterator in question
	 * @param aliveTime The number of milliseconds to extend the alive time of the referenced iterator. If this is
	 *        {@code null}, the alive time extension of the service meta data is used.
	 * @return the remaining alive time of the referenced iteration in milliseconds
	 * @throws NotFoundException in case the given iterator ID does not refer to a known iteration
	 * @throws GoneException in case the service connection failed
	 * @throws InternalServerErrorException in case of data source problems
	 */
	@OperationResponses( {
			// Here an IllegalArgumentException means an unknown iterator ID, so it maps to 404
			// instead of 400.
			@OperationResponse( statusCode = 500, value = DataSourceException.class ),
			@OperationResponse( statusCode = 404, value = IllegalArgumentException.class ),
			@OperationResponse( statusCode = 410, value = ServiceConnectionException.class ) } )
	@NotNull
	public Long keepAlive( @NotNull @PathParam( "iteratorId" ) UUID iteratorId,
			@PositiveOrZero @Default( "{iteratorDefaultAliveTime}" ) Long aliveTime )
	{
		// The fallback comes from the service meta data, not the resource config, and is resolved
		// outside the try, so a failure there is not mapped to a status.
		if ( null == aliveTime )
			aliveTime = getWebService().getServiceMetaData().getIteratorAliveTimeExtension();
		try {
			// The result is the remaining alive time in milliseconds, which
			// initIteratorAndRespStatus stores in the data object.
			return getWebService().keepAlive( iteratorId, aliveTime );
		} catch ( DataSourceException e ) {
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.INTERNAL_SERVER_ERROR );
		} catch ( IllegalArgumentException e ) {
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.NOT_FOUND );
		} catch ( ServiceConnectionException e ) {
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.GONE );
		}
	}

	/**
	 * Processes a call to the corresponding method of the referenced web service.
	 * 
	 * @param iteratorId The ID of the remote collection iterator in question
	 * @throws NotFoundException in case the given iterator ID does not refer to a known iteration
	 * @throws GoneException in case the service connection failed
	 * @throws InternalServerErrorException in case of data source problems
	 */
	@OperationResponses( {
			// Same status mapping as keepAlive, since both only address an existing iterator by
			// ID.
			@OperationResponse( statusCode = 500, value = DataSourceException.class ),
			@OperationResponse( statusCode = 404, value = IllegalArgumentException.class ),
			@OperationResponse( statusCode = 410, value = ServiceConnectionException.class ) } )
	public void drop( @NotNull @PathParam( "iteratorId" ) UUID iteratorId )
	{
		try {
			// Dropping an unknown ID surfaces as 404 through the IllegalArgumentException below.
			getWebService().drop( iteratorId );
		} catch ( DataSourceException e ) {
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.INTERNAL_SERVER_ERROR );
		} catch ( IllegalArgumentException e ) {
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.NOT_FOUND );
		} catch ( ServiceConnectionException e ) {
			throw getExceptionHandler().wrapExpectedException( e, Response.Status.GONE );
		}
	}
}
