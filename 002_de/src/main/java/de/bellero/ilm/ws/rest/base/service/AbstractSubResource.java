/*
 * Holds what a sub-resource receives from its creator and exposes it through protected getters:
 * the web service, the request, response and exception handlers, the configuration, the mapper
 * supplier and an exception adapter. All fields are final and set once in the constructor. Only
 * the logger is derived, taken from the web service's metadata for the runtime subclass.
 */
package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

public abstract class AbstractSubResource<W extends AbstractSubResourceWebService<?>>
{
	private final Logger					logger;
	private final W							webService;
	private final RequestHandler			reqHandler;
	private final ResponseHandler			respHandler;
	private final ExceptionHandler			excpHandler;
	private final ServiceResourceConfig		srConf;
	private final Supplier<ObjectMapper>	objectMapper;
	private final UnaryOperator<Exception>	headerDataExcpAdapter;



	protected AbstractSubResource(W webService, RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
			ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
	{
		// Uses webService before storing it, so a null web service fails here with
		// NullPointerException; the other arguments are stored without checks.
		this.logger = webService.getServiceMetaData().getLogger(getClass());
		this.webService = webService;
		this.reqHandler = reqHandler;
		this.respHandler = respHandler;
		this.excpHandler = excpHandler;
		this.srConf = srConf;
		this.objectMapper = objectMapper;
		this.headerDataExcpAdapter = headerDataExcpAdapter;
	}

	protected RequestHandler getRequestHandler()
	{
		return this.reqHandler;
	}

	protected ResponseHandler getResponseHandler()
	{
		return this.respHandler;
	}

	protected ExceptionHandler getExceptionHandler()
	{
		return this.excpHandler;
	}

	protected ServiceResourceConfig getServiceResourceConfig()
	{
		return this.srConf;
	}

	protected W getWebService()
	{
		return this.webService;
	}

	protected Logger getLogger()
	{
		return this.logger;
	}

	protected com.fasterxml.jackson.databind.ObjectMapper getObjectMapper()
	{
		// Calls the supplier on each access instead of caching the mapper.
		return this.objectMapper.get();
	}

	protected Exception adaptHeaderData(Exception e)
	{
		// The result is whatever the adapter passed in at construction returns for e.
		return this.headerDataExcpAdapter.apply(e);
	}
}
