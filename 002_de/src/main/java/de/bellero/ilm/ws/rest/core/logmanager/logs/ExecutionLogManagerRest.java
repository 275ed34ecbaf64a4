package de.bellero.ilm.ws.rest.core.logmanager.logs;

import static de.bellero.adept2.model.communication.webservice.ApiLevel.Level.ADVANCED;
import static de.bellero.adept2.model.communication.webservice.ApiLevel.Level.EXPERT;
import static de.bellero.adept2.model.communication.webservice.ApiLevel.Level.PLUS;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponse.DefaultResponsePlaceholder;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.core.logmanager.logs.ErrorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.logmanager.logs.ExecutionLogManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Management of the runtime process information (runtime data historisation):<br/>
 * Execution history entries for process instances can be retrieved in different ways. Instance error data and work history entries can be retrieved directly
 * by using the access path of this resource, whereas the according iterators' access path is redirected.
 *
 * @see ExecHistEntryRemoteIteratorRest
 * @see WorkHistEntryRemoteIteratorRest
 * @see ErrorDataRemoteIteratorRest
 *
 */
@Resource("ExecutionHistory")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(PLUS)
public class ExecutionLogManagerRest extends AbstractSubResource<ExecutionLogManagerWebService> {

	/**
	 * ACCESS PATH: /ExecutionHistoryEntryIterator
	 */
	protected final ExecHistEntryRemoteIteratorRest eherir;
	/**
	 * ACCESS PATH: /WorkHistoryEntryIterator
	 */
	protected final WorkHistEntryRemoteIteratorRest wherir;
	/**
	 * ACCESS PATH: /ErrorDataIterator
	 */
	protected final ErrorDataRemoteIteratorRest edrir;

	/**
	 * Constructor setting the {@link ExecutionLogManagerWebService} to communicate with.
	 *
	 * @param service
	 *           {@link ExecutionLogManagerWebService} to communicate with
	 * @param reqHandler
	 *           {@link RequestHandler} to extract the request metadata from
	 * @param respHandler
	 *           {@link ResponseHandler} to use for response requiring non-body metadata
	 * @param excpHandler
	 *           {@link ExceptionHandler}
	 * @param srConf
	 *           {@link ServiceResourceConfig}
	 * @param objectMapper
	 *           {@link Supplier} for determining the Jackson {@link ObjectMapper} to use
	 * @param headerDataExcpAdapter
	 *           {@link UnaryOperator} for the adaption of potential {@link Exception}s from header data extraction
	 */
	public ExecutionLogManagerRest(ExecutionLogManagerWebService service, RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
		ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		// The superclass must be initialised first, because the sub-resources below are built from
		// the handlers and config it stores.
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);

		// Each iterator sub-resource shares this resource's handlers and config, and gets the
		// object mapper and header adapter as method references rather than values. A later change
		// of the mapper or adapter in this resource therefore also reaches the iterators.
		this.eherir = new ExecHistEntryRemoteIteratorRest(getWebService().getExecutionHistoryRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
			getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
		this.wherir = new WorkHistEntryRemoteIteratorRest(getWebService().getWorkHistoryRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
			getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
		this.edrir = new ErrorDataRemoteIteratorRest(getWebService().getErrorDataRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
			getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
	}

	/**
	 * Returns the iterator-ID of the {@link ExecutionHistoryRemoteIterator} for the execution history of a process instance. Depending on the number of
	 * iterated log entries the iterator is able to iterate backwards, too.
	 *
	 * @param instLogId
	 *           {@link UUID} identifying the instance for which the iterator shall be generated
	 * @param startEntryId
	 *           id of the oldest (or youngest if <code>newerEntries==false</code>) <code>ExecutionHistoryEntry</code> to be iterated; negative for youngest
	 *           (or oldest if <code>newerEntries==false</code>); if <code>null</code>, the default value <code>-1</code> is used
	 * @param newerEntries
	 *           if <code>true</code>, only entries which are younger will be iterated
	 * @param maxEntries
	 *           maximal number of entries that shall be iterated
	 * @param sortAscending
	 *           chronological order, starting with oldest entry
	 * @param preferredLocales
	 *           user-provided {@link List} with preferred {@link Locale} identifiers for returned human-readable error messages; best match will be
	 *           returned, the order of the list is irrelevant
	 * @param count
	 *           maximal number of the remaining history entry data to be directly returned; if e.g. only <i>4</i> are <i>left</i> and 5 were given, a
	 *           <code>null</code>-{@link ExecHistEntryInitialRemoteIteratorData#getIterator()} is returned instead
	 * @param aliveTime
	 *           inactive alive time for the iterator in milliseconds
	 * @return {@link ExecHistEntryInitialRemoteIteratorData}; prepared for the use on Runtime-Client-side
	 */
	@POST
	@Path("/ExecutionHistoryEntryIterator/instance-history/{instLogId}")
	@de.bellero.adept2.model.communication.webservice.SessionHeader
	@OperationResponses({
			// Every iterator-creating operation documents the same split: 201 while the iterator
			// still holds data on the server, 200 once it is exhausted and dropped. That choice is
			// made by the iterator resource's initIteratorAndRespStatus, not here.
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = DefaultResponsePlaceholder.class,
				description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, "
					+ "it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
				description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
				value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public ExecHistEntryInitialRemoteIteratorData readInstanceHistory(@NotNull @PathParam("instLogId") UUID instLogId,
		@Positive @Default("0") @QueryParam("startEntryId") Long startEntryId, @Default("true") @QueryParam("newerEntries") Boolean newerEntries,
		@Default("100") @QueryParam("maxEntries") Integer maxEntries, @Default("false") @QueryParam("sortAscending") Boolean sortAscending,
		@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime, List<String> preferredLocales) {
		// The declared default is a config placeholder, so count may still arrive as null. It is
		// replaced with the configured iterator default, which keeps the web service from
		// receiving null.
		if (null == count) {
			count = this.getServiceResourceConfig().getIteratorDefaultCount();
		}
		// Only checked service exceptions are mapped here. Anything unchecked propagates unchanged
		// to the framework.
		try {
			ExecutionLogManagerWebService emw = this.getWebService();
			// The session comes from the request headers through Transformation.fromRest. A
			// malformed header surfaces as a ParameterException inside this try block.
			ExecHistEntryInitialRemoteIteratorData ret = emw.readInstanceHistory(Transformation.fromRest(getRequestHandler()), instLogId, startEntryId,
				newerEntries, maxEntries, sortAscending, preferredLocales, count);
			// The iterator is registered with the requested alive time and the response status is
			// set before returning. Without this step any iterator in the result would be unknown
			// to the iterator resource.
			return eherir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException e) {
			// Parameter problems are passed through adaptHeaderData first, so header-extraction
			// failures are reported as 400. Data source and consistency failures are reported as
			// 500.
			throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns the iterator-ID of the {@link ExecutionHistoryRemoteIterator} for an execution history of process instances defined by the given filters.
	 * Depending on the number of iterated log entries the iterator is able to iterate backwards, too.<br/>
	 * <code>null</code> can be specified for any of the filters in order to really select no entries (e.g. search for entries where instLogId=null). An
	 * empty {@link Set} means that all entries shall be selected (filter not applied). <code>startId</code>-values with default value <code>0</code> are
	 * kept, if the query param was not given.
	 *
	 * @param startEntryId
	 *           id of the oldest (or youngest if <code>newerEntries==false</code>) <code>ExecutionHistoryEntry</code> to be iterated; negative for youngest
	 *           (or oldest if <code>newerEntries==false</code>); if <code>null</code>, the default value <code>-1</code> is used
	 * @param newerEntries
	 *           if <code>true</code>, only entries which are younger will be iterated
	 * @param maxEntries
	 *           maximal number of entries that shall be iterated
	 * @param sortAscending
	 *           chronological order, starting with oldest entry
	 * @param count
	 *           maximal number of the remaining history entry data to be directly returned; if e.g. only <i>4</i> are <i>left</i> and 5 were given, a
	 *           <code>null</code>-{@link ExecHistEntryInitialRemoteIteratorData#getIterator()} is returned instead
	 * @param aliveTime
	 *           inactive alive time for the iterator in milliseconds
	 * @param filters
	 *           {@link DisjointFilterWithLocales} with all selected filters
	 * @return {@link ExecHistEntryInitialRemoteIteratorData}; prepared for the use on Runtime-Client-side
	 * @throws ParameterException
	 * @throws DataSourceException
	 * @throws DataConsistencyException
	 */
	@POST
	@Path("/ExecutionHistoryEntryIterator/filtered-history")
	@de.bellero.adept2.model.communication.webservice.SessionHeader
	@ApiLevel(EXPERT)
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = DefaultResponsePlaceholder.class,
				description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, "
					+ "it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, IllegalArgumentException.class },
				description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
				value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public ExecHistEntryInitialRemoteIteratorData readHistory(@Positive @Default("0") @QueryParam("startEntryId") Long startEntryId,
		@Default("true") @QueryParam("newerEntries") Boolean newerEntries, @Default("100") @QueryParam("maxEntries") Integer maxEntries,
		@Default("false") @QueryParam("sortAscending") Boolean sortAscending,
		@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime, @NotNull @Valid DisjointFilterWithLocales filters)
		throws ParameterException, DataSourceException, DataConsistencyException {
		// As in the other operations, a null count falls back to the configured iterator default.
		if (null == count) {
			count = this.getServiceResourceConfig().getIteratorDefaultCount();
		}
		try {
			ExecutionLogManagerWebService emw = this.getWebService();

			// The body object carries both the filter and the preferred locales. The @NotNull and
			// @Valid checks on the parameter guarantee the object is present before its fields are
			// read.
			ExecHistEntryInitialRemoteIteratorData ret = emw.readHistory(Transformation.fromRest(getRequestHandler()), filters.disjointFilter, startEntryId,
				newerEntries, maxEntries, sortAscending, filters.preferredLocales, count);
			return eherir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException | IllegalArgumentException e) {
			throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Returns the number of log entries of the given instance.
	 *
	 * @param instLogId
	 *           {@link UUID} identifying the instance for the operation
	 * @return total number of history entries for instance
	 * @throws ParameterException
	 * @throws DataSourceException
	 */
	@GET
	@Path("/instance-history-entries/{instLogId}")
	@de.bellero.adept2.model.communication.webservice.SessionHeader
	@ApiLevel(ADVANCED)
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
				description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@NotNull
	public Long countInstanceHistoryEntries(@NotNull @PathParam("instLogId") UUID instLogId) throws ParameterException, DataSourceException {
		// The count is returned directly, and no iterator is created, so no alive time or status
		// handling is needed.
		try {
			return this.getWebService().countInstanceHistoryEntries(Transformation.fromRest(this.getRequestHandler()), instLogId);
		} catch (ParameterException e) {
			throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException e) {
			// This operation lists only DataSourceException as a server error, because the web
			// service call declares no DataConsistencyException.
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns the iterator-ID of the {@link ExecutionHistoryRemoteIterator} for all previous steps of the given node instance of the given process instance.
	 *
	 * @param instLogId
	 *           {@link UUID} of the instance
	 * @param nodeId
	 *           node ID of the node for which all previous steps shall be returned
	 * @param nodeIteration
	 *           iteration of the node for which all previous steps shall be returned
	 * @param count
	 *           maximal number of the remaining history entry data to be directly returned; if e.g. only <i>4</i> are <i>left</i> and 5 were given, a
	 *           <code>null</code>-{@link ExecHistEntryInitialRemoteIteratorData#getIterator()} is returned instead
	 * @param aliveTime
	 *           inactive alive time for the iterator in milliseconds
	 * @return {@link ExecHistEntryInitialRemoteIteratorData}; prepared for the use on Runtime-Client-side
	 */
	@POST
	@Path("/ExecutionHistoryEntryIterator/previous-steps/{instLogId}")
	@de.bellero.adept2.model.communication.webservice.SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = DefaultResponsePlaceholder.class,
				description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, "
					+ "it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
				description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
				value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public ExecHistEntryInitialRemoteIteratorData readPreviousSteps(@NotNull @PathParam("instLogId") UUID instLogId, @NotNull @QueryParam("nodeId") Integer nodeId,
		@NotNull @QueryParam("nodeIteration") Integer nodeIteration, @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime) {
		// The default count is applied before the call, since the web service receives count
		// directly.
		if (null == count) {
			count = this.getServiceResourceConfig().getIteratorDefaultCount();
		}
		try {
			ExecutionLogManagerWebService emw = this.getWebService();
			ExecHistEntryInitialRemoteIteratorData ret = emw.readPreviousSteps(Transformation.fromRest(getRequestHandler()), instLogId, nodeId, nodeIteration,
				count);
			// The previous-steps result is an execution history iterator, so it is registered with
			// the execution history sub-resource.
			return eherir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException e) {
			throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Rest resource representing the {@link ExecutionHistoryRemoteIterator}
	 */
	@Path("/ExecutionHistoryEntryIterator")
	@NotNull
	public ExecHistEntryRemoteIteratorRest getExecutionHistoryEntryIterator() {
		// JAX-RS sub-resource locator. Requests under this path that are not matched by the POST
		// operations above are handled by the shared iterator instance built in the constructor.
		return this.eherir;
	}

	/**
	 * Returns the iterator-ID of the {@link WorkHistoryRemoteIterator} for the execution log of an organizational unit and a work item agent within a time
	 * range. Every time a work item of a matching agent is finished for a process instance in the process model with the ID inside the given list a new
	 * WorkHistoryEntry is generated. If one of these access the field setPerformed, the corresponding elapsed time for this step is added to the counter
	 * for a <code>PerformedElapsedTime</code> instance. These persisted counter are iterated by this WorkHistoryRemoteIterator.
	 *
	 * @param maxEntries
	 *           maximal number of entries that shall be iterated
	 * @param sortAscending
	 *           (descending by default)
	 * @param count
	 *           maximal number of the remaining history entry data to be directly returned; if e.g. only <i>4</i> are <i>left</i> and 5 were given, a
	 *           <code>null</code>-{@link WorkHistEntryInitialRemoteIteratorData#getIterator()} is returned instead
	 * @param aliveTime
	 *           inactive alive time for the iterator in milliseconds
	 * @param params
	 *           {@link AgentWithTime}
	 * @return {@link WorkHistEntryInitialRemoteIteratorData}; prepared for the use on Runtime-Client-side
	 */
	@POST
	@Path("/WorkHistoryEntryIterator/completed-steps-time")
	@de.bellero.adept2.model.communication.webservice.SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = DefaultResponsePlaceholder.class,
				description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, "
					+ "it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
				description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
				value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public WorkHistEntryInitialRemoteIteratorData readCompletedStepsTime(@Default("100") @QueryParam("maxEntries") Integer maxEntries,
		@Default("false") @QueryParam("sortAscending") Boolean sortAscending, @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime, @NotNull @Valid AgentWithTime params) {
		// A null count is replaced by the configured default before the web service call.
		if (null == count) {
			count = this.getServiceResourceConfig().getIteratorDefaultCount();
		}
		try {
			ExecutionLogManagerWebService emw = this.getWebService();
			// Agent, org positions, the time range and the locales all come from the validated
			// body. Only paging and sort options are query parameters.
			WorkHistEntryInitialRemoteIteratorData ret = emw.readCompletedStepsTime(Transformation.fromRest(getRequestHandler()),
				params.agentId, params.orgPosIds, params.from, params.to, maxEntries, sortAscending, params.preferredLocales, count);
			// Work history results go to the work history iterator resource, not to the execution
			// history one.
			return wherir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException e) {
			throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns the iterator-ID of the {@link WorkHistoryRemoteIterator} for the execution log of an organizational unit and a work item agent within a id
	 * range. Every time a work item of a matching agent is finished for a process instance in the process model with the ID inside the given list a new
	 * WorkHistoryEntry is generated. If one of these access the field setPerformed, the corresponding elapsed time for this step is added to the counter
	 * for a <code>PerformedElapsedTime</code> instance. These persisted counter are iterated by this WorkHistoryRemoteIterator.
	 *
	 * @param startEntryId
	 *           id of the oldest (or youngest if <code>newerEntries==false</code>) <code>ExecutionHistoryEntry</code> to be iterated; negative for youngest
	 *           (or oldest if <code>newerEntries==false</code>); if <code>null</code>, the default value <code>-1</code> is used
	 * @param newerEntries
	 *           if <code>true</code>, only entries which are younger will be iterated
	 * @param maxEntries
	 *           maximal number of entries that shall be iterated
	 * @param sortAscending
	 *           (descending by default)
	 * @param count
	 *           maximal number of the remaining history entry data to be directly returned; if e.g. only <i>4</i> are <i>left</i> and 5 were given, a
	 *           <code>null</code>-{@link WorkHistEntryInitialRemoteIteratorData#getIterator()} is returned instead
	 * @param aliveTime
	 *           inactive alive time for the iterator in milliseconds
	 * @param params
	 *           {@link AgentLocales}
	 * @return {@link WorkHistEntryInitialRemoteIteratorData}; prepared for the use on Runtime-Client-side
	 */
	@POST
	@Path("/WorkHistoryEntryIterator/completed-steps-entries")
	@de.bellero.adept2.model.communication.webservice.SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = DefaultResponsePlaceholder.class,
				description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, "
					+ "it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
				description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
				value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public WorkHistEntryInitialRemoteIteratorData readCompletedStepsEntries(@Positive @Default("0") @QueryParam("startEntryId") Long startEntryId,
		@Default("true") @QueryParam("newerEntries") Boolean newerEntries, @Default("100") @QueryParam("maxEntries") Integer maxEntries,
		@Default("false") @QueryParam("sortAscending") Boolean sortAscending, @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime, @NotNull @Valid AgentLocales params) {
		// A null count is replaced by the configured default before the web service call.
		if (null == count) {
			count = this.getServiceResourceConfig().getIteratorDefaultCount();
		}
		try {
			ExecutionLogManagerWebService emw = this.getWebService();
			// Unlike the time-based variant, the range here is given by startEntryId and
			// newerEntries instead of from/to.
			WorkHistEntryInitialRemoteIteratorData ret = emw.readCompletedStepsEntries(Transformation.fromRest(getRequestHandler()),
				params.agentId, params.orgPosIds, startEntryId, newerEntries, maxEntries, sortAscending,
				params.preferredLocales, count);
			return wherir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException e) {
			throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Rest resource representing the {@link WorkHistoryRemoteIterator}
	 */
	@Path("/WorkHistoryEntryIterator")
	@NotNull
	public WorkHistEntryRemoteIteratorRest getWorkHistoryEntryIterator() {
		// Sub-resource locator returning the single work history iterator instance for follow-up
		// paging calls.
		return this.wherir;
	}

	/**
	 * Returns data found in the log if a process instance has an error status at the moment. Whether the log is empty depends on the log mode of the process
	 * type version of the process instance and an error status at this certain moment. Error indications are immediately written to the logs.
	 *
	 * @param instLogId
	 *           {@link UUID} of the instance for which the error information shall be retrieved
	 * @return {@link ErrorData}
	 * @throws ParameterException
	 * @throws DataSourceException
	 */
	@GET
	@Path("/instance-error-information/{instLogId}")
	@de.bellero.adept2.model.communication.webservice.SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
				description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@Valid
	public ErrorData readInstanceErrorInformation(@NotNull @PathParam("instLogId") UUID instLogId) {
		// Error information is returned as plain data, so no iterator registration or alive time
		// applies.
		try {
			ExecutionLogManagerWebService emw = this.getWebService();
			return emw.readInstanceErrorInformation(Transformation.fromRest(getRequestHandler()), instLogId);
		} catch (ParameterException e) {
			throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Returns the iterator-ID of the {@link ErrorDataRemoteIterator} over all matching {@link ExecutionErrorEntry}s of the given process instance. If there
	 * are more entries for the given criteria, the iterator is able to iterate until the last of them.<br/>
	 * <em>Note that if there are unprocessed external events associated to this node, the name of these receive event nodes is transmitted as value of the
	 * <code>errCode</code> field in the ErrorData Objects, the code before the actual message is <code>-1</code>.</em>
	 *
	 * @param instLogId
	 *           {@link UUID} of the instance
	 * @param nodeId
	 *           node ID of the node for which the error iterator shall be returned
	 * @param nodeIteration
	 *           iteration of the node for which the error iterator shall be returned
	 * @param count
	 *           maximal number of the remaining error data to be directly returned; if e.g. only <i>4</i> are <i>left</i> and 5 were given, a
	 *           <code>null</code>-{@link ErrorDataInitialRemoteIteratorData#getIterator()} is returned instead
	 * @param aliveTime
	 *           inactive alive time for the iterator in milliseconds
	 * @return {@link ErrorDataInitialRemoteIteratorData}; prepared for the use on Runtime-Client-side
	 */
	@POST
	@Path("/ErrorDataIterator/node-errors/{instLogId}")
	@de.bellero.adept2.model.communication.webservice.SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = DefaultResponsePlaceholder.class,
				description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, "
					+ "it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
				description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
				value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public ErrorDataInitialRemoteIteratorData readNodeErrorInformation(@NotNull @PathParam("instLogId") UUID instLogId, @NotNull @QueryParam("nodeId") Integer nodeId,
		@NotNull @QueryParam("nodeIteration") Integer nodeIteration, @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
		@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime) {
		// The default count is applied first, because the web service uses count to decide how
		// much data is returned directly.
		if (null == count) {
			count = this.getServiceResourceConfig().getIteratorDefaultCount();
		}
		try {
			ExecutionLogManagerWebService emw = this.getWebService();

			ErrorDataInitialRemoteIteratorData ret = emw.readNodeErrorInformation(Transformation.fromRest(getRequestHandler()), instLogId, nodeId, nodeIteration,
				count);
			// Node errors are registered with the error data iterator resource, so follow-up calls
			// must go through /ErrorDataIterator.
			return edrir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException e) {
			throw this.getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw this.getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Rest resource representing the {@link ErrorDataRemoteIterator}
	 */
	@Path("/ErrorDataIterator")
	@NotNull
	public ErrorDataRemoteIteratorRest getErrorDataIterator() {
		// Sub-resource locator for the error data iterator shared with readNodeErrorInformation.
		return this.edrir;
	}

}
