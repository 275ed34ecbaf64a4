package de.bellero.adept2.base.communication.rest;

import java.util.Map;

import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * Methods to handle additional information within a response.
 */
public interface ResponseHandler {

  /**
   * Sets the default API version of the response package.
   *
   * @param defaultApiLevel
   *     The API level used for the responses the client requested and which is not its interface default API level.
   * @return The ResponseHandler instance referenced.
   */
  ResponseHandler setDefaultVersion(String defaultApiLevel);

  /**
   * Sets the current API version of the response package. If the version is null, the default version is used.
   *
   * @param currentApiLevel
   *     The current API level of the response package.
   * @return The ResponseHandler instance referenced.
   */
  ResponseHandler setCurrentVersion(String currentApiLevel);

  /**
   * Sets the current status of the response package. If the state is null, the status is determined depending on the clazz.
   *
   * @param state
   *     The current status of the response package.
   * @param clazz
   *     Determines the current status to set if NULL has been given.
   * @return The ResponseHandler instance referenced.
   */
  ResponseHandler setCurrentStatus(Response.StatusType state, Class<?> clazz);

  /**
   * Adds additional headers to the response package.
   *
   * @param additionalHeaders
   *     The headers that must be added to the response package.
   * @return The ResponseHandler instance referenced.
   */
  ResponseHandler addCurrentHeaders(Map<String, String> additionalHeaders);

  /**
   * Sets headers in the response package.
   *
   * @param headers
   *     The headers in the response package.
   * @return The ResponseHandler instance referenced.
   */
  ResponseHandler setCurrentHeaders(Map<String, String> headers);

  /**
   * Adds additional cookies to the response package.
   *
   * @param additionalCookies
   *     The cookies that must be added to the response package.
   * @return The ResponseHandler instance referenced.
   */
  ResponseHandler addCurrentCookies(NewCookie... additionalCookies);

  /**
   * Sets cookies in the response package.
   *
   * @param cookies
   *     The cookies in the response package.
   * @return The ResponseHandler instance referenced.
   */
  ResponseHandler setCurrentCookies(NewCookie... cookies);

}
