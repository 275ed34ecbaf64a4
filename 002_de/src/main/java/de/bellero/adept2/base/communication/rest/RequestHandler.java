package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.model.communication.webservice.ParameterException;
import de.bellero.adept2.model.communication.webservice.ParameterTypeException;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Methods to handle additional information within a request.
 */
public interface RequestHandler {

  /**
   * Header name {@value}. Represents the header field of the API version accepted by the client.
   */
  String ACCEPT_VERSION = "x-AF-Accept-Version";
  /**
   * Header name {@value}. Represents the header field of the security token.
   */
  String SECURITY_TOKEN = "x-AF-Security-Token";
  /**
   * Header name {@value}. Represents the header field of the caller URI.
   */
  String CALLER_URI = "x-AF-Caller-URI";
  /**
   * Header name {@value}. Represents the name used for the unique session id of the rest communication package.
   */
  String SESSION_ID = "x-AF-Session-ID";
  /**
   * Header name {@value}. Represents the header field that can contain additional URL encoded attributes which are stored at the addAttributes.
   */
  String ADD_ATTRIBUTE = "x-AF-Add-UrlEnc-Attr";
  /**
   * Header name {@value}. Represents the header field that shows whether the client expects a complete exception stack or not.
   */
  String EXCEPTION_STACK = "x-AF-Exception-Stack";
  /**
   * Constant {@value}. Represents the location of the security token within the communication if the authorisation protocol is header.
   */
  String LOCATION_HEADER = "header";
  /**
   * Constant {@value}. Represents the location of the security token within the communication if the authorisation protocol is cookie.
   */
  String LOCATION_COOKIE = "cookie";

  /**
   * Gets the location of the authorisation protocol from the request.
   *
   * @return The field name <code>x-AF-Security-Token</code>, <code>header</code> if the authorisation is contained within the header or
   *     <code>cookie</code> if the authorisation is contained within the cookie.
   */
  String getAuthorisation();

  /**
   * Gets the API version used by the client when defined.
   *
   * @return The defined version used by the client.
   */
  String getApiVersion();

  /**
   * Checks whether the exception stack shall be transferred to the client upon thrown exceptions.
   *
   * @return <code>true</code>, if a complete stack trace of this exception and all nested layered exceptions shall be transfered to the client (if
   *     the client is a member of the ADEPT2 network).
   */
  boolean keepExceptionStack();

  /**
   * Gets the token from the request package.
   *
   * @return The byte encoded token parsed from the request header.
   * @throws ParameterException
   *           Is thrown when the token could not be parsed.
   */
  byte[] getSecurityToken() throws ParameterException;

  /**
   * Gets the caller status of the service invocation.
   *
   * @return The URIs where a service can be found that addressed by a method called by the current service. The last service call in this list is
   *         the current, not yet executed method call.
   * @throws ParameterException
   *           Is thrown when a caller URI is returned more than once or a caller URI cannot be parsed correctly.
   */
  List<URI> getCallerUri() throws ParameterException;

  /**
   * Gets the sessionId from the request package.
   *
   * @return The sessionId given via the header field <code>SESSION_ID</code>
   * @throws ParameterTypeException
   *           Is thrown when a session id cannot be parsed correctly.
   */
  UUID getSessionId() throws ParameterTypeException;

  /**
   * @return The map of additional URL encoded attributes that are given via the header field <code>ADD_ATTRIBUTE</code> of the REST client request.
   */
  Map<String, String> getAddAttributes();
}
