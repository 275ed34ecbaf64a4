package de.bellero.adept2.base.communication.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;

/**
 * The <code>ServiceResource</code> represents an implementation of the REST service.
 */
public interface ServiceResource {

  /**
   * Initialises the service. This method is called before any request is processed.
   *
   * @param reqHandler
   *     The service wide request handler to handle its resources.
   * @param respHandler
   *     The service wide response handled to handle the responses.
   * @param srConf
   *     The configuration for the {@code ServiceResource}.
   * @return The exception handler for the service.
   */
  ExceptionHandler init(RequestHandler reqHandler, ResponseHandler respHandler, ServiceResourceConfig srConf);

  /**
   * Creates the whole REST service interface and connects it to the relevant ADEPT2 service implementation.
   *
   * @param service
   *     The ADEPT2 service implementation to connect to.
   * @param sfSupplier
   *     Creates the ServiceFactory, which is required to execute methods of the service.
   * @param serviceUris
   *     All URIs under which this service is published on publish / subscribe.
   * @param webAppBaseUrl
   *     The base URL, on which the REST service is available.
   * @param serviceAccess
   *     The service access.
   * @param objectMapper
   *     The {@link ObjectMapper} that must be used for de-/serialising the data within the REST service.
   * @throws AbortServiceException
   *     Is thrown when the service implementation cannot be exported.
   */
  void exportService(ADEPT2Service service, Supplier<SessionFactory> sfSupplier, URI[] serviceUris, URL webAppBaseUrl, ServiceAccess serviceAccess, Supplier<ObjectMapper> objectMapper) throws AbortServiceException;

  /**
   * Disconnects the REST service interface from the relevant ADEPT2 service implementation.
   */
  void unregisterService();
}
