/*
 * Shared implementation behind the administrative and client incremental worklist resources. Every
 * operation fills a missing count from the service resource configuration, forwards the call to
 * the IncWorklistsWebService, and turns expected exceptions into HTTP errors through the exception
 * handler. The methods are protected and carry no HTTP method annotations, so a subclass must
 * override them to publish endpoints.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.ilm.model.worklistmodel.IncWorklistData;
import de.bellero.ilm.model.worklistmodel.WorklistItem;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistsWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;

import java.util.UUID;
import java.util.function.Function;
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
 * Subresource for incremental worklists.
 *
 * @param <N> the type of {@link IncWorklistData}
 * @param <IRD> the type of {@link InitialIncWorklistData}
 * @param <ID> the type of {@link de.bellero.ilm.model.worklistmodel.InitialIncWorklistData} used in the webservice
 *
 * @see IncAdminWorklistRest
 * @see IncClientWorklistRest
 */
public abstract class IncWorklistRest<WI extends WorklistItem, N extends IncWorklistData<WI>, IRD extends InitialIncWorklistData<WI>,
																												ID extends de.bellero.ilm.model.worklistmodel.InitialIncWorklistData<WI>>
extends AbstractSubResource<IncWorklistsWebService<?, WI, ?, N>>
{
	/**
	 * Converts the web service's initial iterator data into the REST type IRD; it is fixed at
	 * construction and used only by initIteratorAndRespStatus.
	 */
	private final Function<ID, ? extends IRD> initDataTransform;
	
	protected IncWorklistRest(
			IncWorklistsWebService<?, WI, ?, N> service,
			RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
			ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter,
			Function<ID, ? extends IRD> initDataTransform)
	{
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
		this.initDataTransform = initDataTransform;
	}
	
	/**
	 * Returns the REST form of newly created iterator data and records 201 Created for the current
	 * response while the iterator is still open.
	 */
	public IRD initIteratorAndRespStatus(ID iiwd) {
		// Applied before the null check, so the transform also receives a null argument.
		IRD ret = initDataTransform.apply(iiwd);
		// A null or dropped iterator leaves the response status unchanged; otherwise CREATED is
		// stored together with the runtime class of the converted value.
		if (null != iiwd && !iiwd.dropped)
			getResponseHandler().setCurrentStatus(Response.Status.CREATED, ret.getClass());
		return ret;
	}
	
	@Valid
	protected N getNext(@NotNull @PathParam("incWlId") UUID incWlId,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @PositiveOrZero @QueryParam("start") Integer start)
	{
		// Argument errors map to 400, while IllegalStateException or a lost service connection
		// maps to 410 Gone.
		try {
			// A missing count becomes getIteratorDefaultCount(), so a request without ?count uses
			// the configured value; @Positive excludes zero or negative counts.
			if (null == count)
				count = getServiceResourceConfig().getIteratorDefaultCount();
			
			// start may be null and is passed through unchanged.
			return getWebService().getNext(incWlId, count, start);
		}
		catch (IllegalArgumentException iae) { throw getExceptionHandler().wrapExpectedException(iae, Response.Status.BAD_REQUEST);
		} catch (IllegalStateException | ServiceConnectionException e) { throw getExceptionHandler().wrapExpectedException(e, Response.Status.GONE); }
	}
	
	@Valid
	protected N getPrevious(@NotNull @PathParam("incWlId") UUID incWlId, @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
		try {
			// Same default as getNext: an absent count falls back to the configured iterator
			// default.
			if (null == count)
				count = getServiceResourceConfig().getIteratorDefaultCount();
			
			return getWebService().getPrevious(incWlId, count);
		}
		catch (IllegalArgumentException iae) { throw getExceptionHandler().wrapExpectedException(iae, Response.Status.BAD_REQUEST);
		} catch (IllegalStateException | ServiceConnectionException e) { throw getExceptionHandler().wrapExpectedException(e, Response.Status.GONE); }
	}
	
	/**
	 * IllegalArgumentException becomes 404 Not Found, and ServiceConnectionException becomes 410
	 * Gone.
	 */
	protected void drop(@NotNull @PathParam("incWlId") UUID incWlId) {
		try { getWebService().drop(incWlId);
		}
		catch (IllegalArgumentException e) { throw getExceptionHandler().wrapExpectedException(e, Response.Status.NOT_FOUND);
		} catch (ServiceConnectionException e) { throw getExceptionHandler().wrapExpectedException(e, Response.Status.GONE); }
	}
}
