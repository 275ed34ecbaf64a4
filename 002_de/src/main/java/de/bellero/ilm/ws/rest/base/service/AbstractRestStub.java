package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.util.PlainTextException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Base class for REST stubs in ILM services.
 * Implements methods for the execution of the REST operations, i.e., assembling the URL, attaching headers and parameters,
 * serializing and deserializing entities, retrieving the response, handling the response, etc.
 *
 * <b>Just extend this class to query an REST service of the ILM.</b>
 *
 */
public class AbstractRestStub extends AbstractStub
{

  /**
   * Base URL for the REST server for a concrete ILM service to connect to.
   */
  protected final URL baseUrl;

  /**
   * Requested version for both sides of the connection.
   */
  protected final String version;

  /**
   * Constructor for subclasses of this class.
   *
   * @param baseUrl
   *          URL to connect for the REST services.
   * @param version
   *          Acceptable version for both sides of the connection.
   * @param om
   *          Supplier for object mapper for JSON.
   * @param logService
   *          Logger for warnings, errors, etc.
   */
  protected AbstractRestStub(URL baseUrl, String version, Supplier<ObjectMapper> om, LogService logService)
  {
    super(om, logService);
    // Both values are checked on construction because every request path and the version header
    // are built from them.
    this.baseUrl = ArgChecks.notNull(baseUrl, "baseUrl");
    this.version = ArgChecks.notBlank(version, "version");
  }

  //##################################################################################################

  /**
   * Starts building a GET callback request for this stub.
   *
   * @param path
   *          Context path of the callback.
   * @return Callback for this stub.
   */
  public Request get(String path)
  {
    // Each call starts a fresh Request, so headers, query parameters and mappings are never shared
    // between calls.
    return new Request(path, "GET");
  }

  /**
   * Starts building a POST callback request for this stub.
   *
   * @param path
   *          Context path of the callback.
   * @return Callback for this stub.
   */
  public Request post(String path)
  {
    return new Request(path, "POST");
  }

  /**
   * Starts building a DELETE callback request for this stub.
   *
   * @param path
   *          Context path of the callback.
   * @return Callback for this stub.
   */
  public Request delete(String path)
  {
    return new Request(path, "DELETE");
  }

  /**
   * Starts building a PUT callback request for this stub.
   *
   * @param path
   *          Context path of the callback.
   * @return Callback for this stub.
   */
  public Request put(String path)
  {
    return new Request(path, "PUT");
  }

  //##################################################################################################

  /**
   * Represents a REST request with all parts to assemble it, e.g., query parameters and HTTP headers.
   *
   */
  public class Request
  {

    /**
     * Context path for the request to the REST service.
     */
    protected final String path;

    /**
     * Name of the HTTP method.
     */
    protected final String method;

    /**
     * HTTP header parameters, e.g., application version number.
     */
    protected final Map<String, List<String>> headerParams;

    /**
     * Request query parameters, i.e., everything following '?' in the GET URL.
     */
    protected final Map<String, String> queryParams;

    /**
     * Request body, e.g., for POST or PUT.
     */
    protected String body;

    /**
     * Mapping HTTP status codes to exceptional classes (to create exceptions from server responses).
     * Boolean value indicates whether the response can also be plain text instead of JSON-encoded.
     */
    protected final Map<Response.StatusType, Pair<Boolean, Class<? extends IlmException>>> excpRespStatus;

    /**
     * Mapping HTTP status code families to exceptional classes (to create exceptions from server responses).
     * Boolean value indicates whether the response can also be plain text instead of JSON-encoded.
     */
    protected final Map<Response.Status.Family, Pair<Boolean, Class<? extends IlmException>>> excpRespFamily;

    /**
     * Sets the different collections and the name of the HTTP method.
     *
     * @param path
     *          Context path of the callback.
     * @param method
     *          Name of the HTTP method.
     */
    protected Request(final String path, final String method)
    {
      ArgChecks.notBlank(path, "path");
      // The context path is appended to the base URL path with exactly one separator in between.
      // For example, base "/ilm" and path "tasks" become "/ilm/tasks", and base "/ilm/" gives the
      // same result. A path that itself starts with '/' would produce a double slash.
      String complPath = baseUrl.getPath();
      if (!complPath.endsWith("/")) {
        complPath += "/";
      }
      complPath += path;
      this.path = complPath;
      this.method = ArgChecks.notBlank(method, "method");
      this.headerParams = new HashMap<>();
      List<String> list = new ArrayList<>();
      // Each header gets its own mutable list, because addHeaderParam appends to these lists
      // later.
      list.add(MediaType.APPLICATION_JSON);
      this.headerParams.put(HttpHeaders.CONTENT_TYPE, list);
      list = new ArrayList<>();
      list.add(MediaType.APPLICATION_JSON);
      this.headerParams.put(HttpHeaders.ACCEPT, list);
      list = new ArrayList<>();
      list.add(version);
      // Every request announces the stub's version, so both sides can check that they are
      // compatible.
      this.headerParams.put("x-AF-Accept-Version", list);
      this.queryParams = new HashMap<>();
      this.excpRespStatus = new HashMap<>();
      this.excpRespFamily = new HashMap<>();
    }

    //##################################################################################################

    /**
     * Adds a HTTP header parameter, e.g., the application version number.
     *
     * @param name
     *          Name of the parameter, e.g., 'Content-Type'.
     * @param value
     *          Value of the parameter 'name'.
     * @return Request this method has been called on.
     */
    public Request addHeaderParam(final String name, final String value)
    {
      ArgChecks.notBlank(name, "name");
      ArgChecks.notBlank(value, "value");

      final List<String> list;
      if (this.headerParams.containsKey(name)) {
        list = this.headerParams.get(name);
      }
      else {
        list = new ArrayList<>();
        this.headerParams.put(name, list);
      }
      // Values are kept per header without duplicates, so adding text/plain repeatedly (for
      // example once per exceptional mapping and again when the request runs) sends it only once.
      if (!list.contains(value)) {
        list.add(value);
      }

      return this;
    }

    /**
     * Adds a parameter appearing in the query string of the URL.
     *
     * @param name
     *          Parameter name 'p' for URL query parameter 'p=v'
     * @param value
     *          Value of the parameter 'name'.
     * @return Request this method has been called on.
     */
    public Request addQueryParam(final String name, final String value)
    {
      ArgChecks.notBlank(name, "name");
      ArgChecks.notBlank(value, "value");
      // Name and value are URL encoded (UTF-8) before being placed in the query string. A later
      // call with the same encoded name replaces the earlier value.
      this.queryParams.put(URLEncoder.encode(name, StandardCharsets.UTF_8), URLEncoder.encode(value, StandardCharsets.UTF_8));
      return this;
    }

    /**
     * Sets the body that is given as body for a POST or PUT
     *
     * @param value
     *          the body.
     * @return Request this method has been called on.
     */
    public Request setBody(final String value)
    {
      // A null body means no request body is written; any non-null value, even an empty string, is
      // sent.
      this.body = value;
      return this;
    }

    /**
     * Adds a mapping for an HTTP status code to exception classes extending
     * {@link IlmException} (to create exceptions from server responses).
     *
     * @param status
     *          Status code resulting in this exception.
     * @param allowPlainText
     *          If true, the response can also be plane text instead of JSON-encoded.
     * @param excpClass
     *          Class extending {@link IlmException} to create the correct exception from the server response.
     * @return This request.
     */
    public Request addExceptionalResponse(final Response.StatusType status, boolean allowPlainText, final Class<? extends IlmException> excpClass)
    {
      this.excpRespStatus.put(status, new Pair<>(allowPlainText, excpClass));
      if (allowPlainText) {
        // Accept is widened to plain text so that the server may answer this status with text; the
        // request still asks for JSON as well.
        this.addHeaderParam(HttpHeaders.ACCEPT, MediaType.TEXT_PLAIN);
      }
      return this;
    }

    /**
     * Adds a mapping for status code families to exception classes extending {@link IlmException}
     * (to create exceptions from server responses).
     *
     * @param family
     *          Status code family.
     * @param allowPlainText
     *          If true, the response can also be plane text instead of JSON-encoded.
     * @param excpClass
     *          Class extending {@link IlmException} to create the correct exception from the server response.
     * @return This request.
     */
    public Request addExceptionalResponse(final Response.Status.Family family, boolean allowPlainText, final Class<? extends IlmException> excpClass)
    {
      this.excpRespFamily.put(family, new Pair<>(allowPlainText, excpClass));
      if (allowPlainText) {
        this.addHeaderParam(HttpHeaders.ACCEPT, MediaType.TEXT_PLAIN);
      }
      return this;
    }

    //##################################################################################################

    /**
     * Executes the represented REST request and checks the returned HTTP response status code,
     * which must be '204 - No content'.
     *
     * @throws IlmException
     *           If the response status code is not 204.
     * @throws InternalServiceException
     *           In case of problems regarding the deserialization or the communication (JSON/pipe reading or writing).
     */
    public void getVoidResponse() throws IlmException, InternalServiceException
    {
      // A null type name together with a null reader means no body is read after the status check;
      // any status other than 204 is an error.
      getResponse(Response.Status.NO_CONTENT, false, null, null);
    }

    //##################################################################################################

    /**
     * Executes the represented REST request and checks the returned HTTP response status code
     * and, in case of success, returns the response body as string.
     * The body may be a JSON string or plain text.
     *
     * @param expStatus
     *          Expected status code if REST access was successful.
     *
     * @return The response body as string.
     *
     * @throws IlmException
     *           If the REST call did not return the expected status code, just denoting an exceptional status code.
     * @throws InternalServiceException
     *           In case of problems regarding the deserialization or the communication (JSON/pipe reading or writing).
     */
    public String getStringResponse(final Response.StatusType expStatus) throws IlmException, InternalServiceException
    {
      // The String class combined with allowPlainText lets a JSON string or raw text be returned
      // unchanged in form.
      return getResponse(expStatus, true, String.class);
    }

    /**
     * Executes the represented REST request and checks the returned HTTP response status code
     * and, in case of success, deserializes the JSON message sent as response to a Java object of the specified type.
     * If the {@code expType} does have type parameters use the {@link #getResponse(Response.StatusType, TypeReference)} variant.
     *
     * @param <T>
     *          Type of the expected object.
     * @param expStatus
     *          Expected status code if REST access was successful.
     * @param expType
     *          Class of the expected type of deserialized object as JSON object.
     *
     * @return Object of the expected type as deserialized JSON value.
     *
     * @throws IlmException
     *           If the REST call did not return the expected status code, just denoting an exceptional status code.
     * @throws InternalServiceException
     *           In case of problems regarding the deserialization or the communication (JSON/pipe reading or writing).
     */
    public <T> T getResponse(final Response.StatusType expStatus, Class<T> expType) throws IlmException, InternalServiceException
    {
      return getResponse(expStatus, false, expType);
    }

    /**
     * Executes the represented REST request and checks the returned HTTP response status code
     * and, in case of success, deserializes the JSON message sent as response to a Java object of the specified type.
     *
     * @param <T>
     *          Type of the expected object.
     * @param expStatus
     *          Expected status code if REST access was successful.
     * @param expType
     *          Type reference of the expected type of deserialized object as JSON object.
     *
     * @return Object of the expected type as deserialized JSON value.
     *
     * @throws IlmException
     *           If the REST call did not return the expected status code, just denoting an exceptional status code.
     * @throws InternalServiceException
     *           In case of problems regarding the deserialization or the communication (JSON/pipe reading or writing).
     */
    public <T> T getResponse(final Response.StatusType expStatus,
                             TypeReference<T> expType) throws IlmException, InternalServiceException
    {
      // The type name is used only for log messages, and a non-null name also signals that a body
      // must be read. A null expType therefore skips deserialization and the method returns null.
      String expTypeName = null != expType ? expType.getType().toString() : null;
      Function<InputStream, Pair<T,IOException>> readValue = (stream) -> {
        T value = null;
        IOException readException = null;
        try {
          value = om.get().readValue(stream, expType);
        } catch (IOException ioe) {
          readException = ioe;
        }
        return new Pair<>(value, readException);
      };
      return getResponse(expStatus,false, expTypeName, readValue);
    }

    /**
     * Executes the represented REST request and checks the returned HTTP response status code
     * and, in case of success, deserializes the JSON message sent as response to a Java object of the specified type.
     * If {@code allowPlainText} is true, a plain text response body is returned as string.
     *
     * @param <T>
     *          Type of the expected object.
     * @param expStatus
     *          Expected status code if REST access was successful.
     * @param allowPlainText
     *          If true, plain text as result is allowed as well.
     * @param expType
     *          Class of the expected type of deserialized object as JSON object.
     *
     * @return Object of the expected type as deserialized JSON value.
     *
     * @throws IlmException
     *           If the REST call did not return the expected status code, just denoting an exceptional status code.
     * @throws InternalServiceException
     *           In case of problems regarding the deserialization or the communication (JSON/pipe reading or writing).
     */
    protected <T> T getResponse(final Response.StatusType expStatus, boolean allowPlainText, Class<T> expType) throws IlmException, InternalServiceException
    {
      String expTypeName = null != expType ? expType.getName() : null;
      Function<InputStream, Pair<T,IOException>> readValue = (i) -> {
        T ret = null;
        IOException ret2 = null;
        try {
          ret = om.get().readValue(i, expType);
        } catch (IOException ioe) {
          ret2 = ioe;
        }
        return new Pair<>(ret, ret2);
      };
      return getResponse(expStatus, allowPlainText, expTypeName, readValue);
    }
    
    /**
     * Executes the represented REST request and checks the returned HTTP response status code
     * and, in case of success, deserializes the JSON message sent as response to a Java object of the specified type using the
     * given readValue function.
     * If {@code allowPlainText} is true, a plain text response body is returned as string.
     *
     *
     * @param <T>
     *          Type of the expected object.
     * @param expStatus
     *          Expected status code if REST access was successful.
     * @param allowPlainText
     *          If true, plain text as result is allowed as well.
     * @param expTypeName
     *          Name of the expected type used for log Messages.
     * @param readValue
     *          the function to convert the string body using an object mapper.
     *
     * @return Object of the expected type as deserialized JSON value.
     *
     * @throws IlmException
     *           If the REST call did not return the expected status code, just denoting an exceptional status code.
     * @throws InternalServiceException
     *           In case of problems regarding the deserialization or the communication (JSON/pipe reading or writing).
     */
    protected <T> T getResponse(final Response.StatusType expStatus, boolean allowPlainText,
                                String expTypeName,
                                Function<InputStream, Pair<T, IOException>> readValue) throws IlmException, InternalServiceException
    {
      // This adds a header permanently to this Request, so running the same Request again keeps
      // text/plain in Accept.
      if (allowPlainText) {
        addHeaderParam(HttpHeaders.ACCEPT, MediaType.TEXT_PLAIN);
      }

      // Add query parameters
      final StringBuilder complPath = new StringBuilder(this.path);
      // Query entries come from a HashMap, so their order in the URL is not fixed. The trailing
      // '&' is removed afterwards; for example, a=1 and b=2 give "?a=1&b=2" in some order.
      if (!this.queryParams.isEmpty()) {
        complPath.append("?");
        for (Map.Entry<String, String> queryParam : this.queryParams.entrySet()) {
          complPath.append(queryParam.getKey()).append('=');
          complPath.append(queryParam.getValue()).append('&');
        }
        complPath.deleteCharAt(complPath.length() - 1);
      }

      if (logger.isLoggable(Level.FINE)) {
        String msg = "About to create %s callback request for '%s' with context path and query parameters '%s'.";
        msg = String.format(msg, this.method, baseUrl, complPath.toString());
        logger.fine(msg);
      }

      final URL url;
      final HttpURLConnection conn;
      try {
        // The assembled path is resolved against the base URL. Because it starts with the base
        // path, the result keeps the base host and port.
        url = new URL(baseUrl, complPath.toString());
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(this.method);
      }
      catch (IOException ioe) {
        String msg = "Creating URL or setting the method for %s callback request for '%s' with context path and query parameters '%s' failed.";
        msg = String.format(msg, this.method, baseUrl, complPath.toString());
        throw new InternalServiceException(msg, ioe);
      }

      // Add header parameters
      if (!this.headerParams.isEmpty()) {
        for (final Map.Entry<String, List<String>> headerParam : this.headerParams.entrySet()) {
          final List<String> list = headerParam.getValue();
          // The first value replaces any existing header value, and the remaining values are
          // appended with addRequestProperty. For example, Accept with [application/json,
          // text/plain] is sent as two Accept values.
          conn.setRequestProperty(headerParam.getKey(), list.get(0));
          if (0 < list.size()) {
            for (int i = 1; list.size() > i; ++i) {
              conn.addRequestProperty(headerParam.getKey(), list.get(i));
            }
          }

          if (logger.isLoggable(Level.FINER)) {
            String msg = "Set header of %s callback request for URL '%s': %s = %s";
            msg = String.format(msg, this.method, url, headerParam.getKey(), list);
            logger.finer(msg);
          }
        }
      }

      try {
        if (null != body) {
          // Output is only enabled when a body is set, so body-less GET and DELETE requests send
          // no content.
          conn.setDoOutput(true);

          OutputStream os = null;
          try {
            os = conn.getOutputStream();
            Writer out = null;
            try {
              out = new BufferedWriter(new OutputStreamWriter(os, GlobalProperties.getUtf8Charset()));
              out.write(this.body);
            }
            finally {
              // Closing the writer flushes the buffered text into the connection; without it the
              // body could be sent incomplete.
              FileTools.closeQuietly(out);
            }

            if (logger.isLoggable(Level.FINER)) {
              String msg = "Set body of %s callback request for URL '%s': %s";
              msg = String.format(msg, this.method, url, body);
              logger.finer(msg);
            }
          }
          catch (IOException ioe) {
            String msg = "Writing the body of %s callback request for '%s' failed: %s";
            msg = String.format(msg, this.method, url, this.body);
            throw new InternalServiceException(msg, ioe);
          }
          finally {
            FileTools.closeQuietly(os);
          }
        }

        InputStream is = null;
        try {
          conn.connect();
        }
        catch (IOException ioe) {
          String msg = "Connecting to '%s' for a %s callback failed.";
          msg = String.format(msg, url, this.method);
          throw new InternalServiceException(msg, ioe);
        }

        try {

          final int respCode;
          final Response.Status respStatus;
          final String respMsg;
          final MediaType mt;
          final Charset charset;
          try {
            respCode = conn.getResponseCode();
            respStatus = Response.Status.fromStatusCode(respCode);
            respMsg = conn.getResponseMessage();
            Pair<MediaType, Charset> pair = getResponseMediaType(conn);
            mt = pair.getFirst();
            charset = pair.getSecond();
            // A 204 response is exempt from the content-type check because it carries no body. Any
            // other status must declare JSON or plain text; a missing or unparsable type gives a
            // null media type and fails here. This check runs before the status is compared with
            // the expected one, so it applies to error responses too.
            if (Response.Status.NO_CONTENT != respStatus && (null == mt || !(MediaType.APPLICATION_JSON_TYPE.isCompatible(mt) || MediaType.TEXT_PLAIN_TYPE.isCompatible(mt)))) {
              String msg = "The content type '%s' of the response for the %s callback for '%s' is not valid. Only '%s' and possibly'%s' are allowed if content is present (status != '%s'). Please inform the implementor of the REST service about respecting the corresponding OpenAPI.";
              msg = String.format(msg, mt, this.method, url, MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN, Response.Status.NO_CONTENT);
              throw new InternalServiceException(msg);
            }

            // Only 2xx responses are read through getInputStream; for other codes
            // HttpURLConnection throws on getInputStream, and the body has to be taken from the
            // error stream instead.
            if (Response.Status.Family.SUCCESSFUL == Response.Status.Family.familyOf(respCode)) {
              is = conn.getInputStream();
            }
            else {
              is = conn.getErrorStream();
            }

            is = new BufferedInputStream(is);
            // Marks the start of the body with an unlimited read-ahead so every later reader can
            // reset() to it. The body may be parsed up to four times: as the mapped exception, as
            // the expected type, and then as IlmException, JSON string or plain text. Each attempt
            // starts from the beginning, and the whole body stays buffered in memory until the
            // stream is closed.
            is.mark(Integer.MAX_VALUE);
          }
          catch (final IOException ioe) {
            String msg = "Retrieving the response for the %s callback for '%s' failed.";
            msg = String.format(msg, this.method, url);
            throw new InternalServiceException(msg, ioe);
          }

          if (logger.isLoggable(Level.INFO)) {
            String msg = "Received response with code %d and message '%s' to %s request for '%s'.";
            msg = String.format(msg, respCode, respMsg, this.method, url);
            logger.info(msg);
          }

          // As expected status code is provided as part of the method signature, if an unexpected status is found, interpret the error message associated to it,
          // i.e., throw the mapped exception if the status code is mapped to an exception.
          // If the error message cannot be read as the mapped exception, read it from the body via readExceptionalBody.
          if (expStatus.getStatusCode() != respCode) {

            // Look for exceptional class for the received status or family (throw corresponding excpClass)
            if (excpRespStatus.containsKey(respStatus) || excpRespFamily.containsKey(Response.Status.Family.familyOf(respCode))) {
              final Pair<Boolean, Class<? extends IlmException>> pair;
              if (excpRespStatus.containsKey(respStatus)) {
                pair = excpRespStatus.get(respStatus);
              }
              else {
                pair = excpRespFamily.get(Response.Status.Family.familyOf(respCode));
              }
              final boolean textAllowed = allowPlainText || Boolean.TRUE.equals(pair.getFirst());
              try {
                // Rewinds to the mark so that reading starts at the first byte of the body,
                // whatever an earlier attempt consumed.
                is.reset();
                IlmException expExcp;
                if (MediaType.APPLICATION_JSON_TYPE.isCompatible(mt)) {
                  expExcp = om.get().readValue(is, pair.getSecond());
                }
                else if(textAllowed && MediaType.TEXT_PLAIN_TYPE.isCompatible(mt)) {
                  final String textBody = readString(is, charset);
                  String msg = "Response to %s request for '%s' has expected response code %d and plain text as response body:\n%s";
                  msg = String.format(msg, this.method, url, respCode, textBody);
                  expExcp = new PlainTextException(msg, textBody);
                }
                else {
                  String msg = "The response for exceptional status code '%s' has the invalid content type '%s' for the %s callback for '%s'. Only %s allowed. Please inform the implementor of the REST service about respecting the corresponding OpenAPI.";
                  if (textAllowed) {
                    msg = String.format(msg, respCode, mt, this.method, url, String.format("'%s' and '%s' are", MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN));
                  }
                  else {
                    msg = String.format(msg, respCode, mt, this.method, url, String.format("'%s' is", MediaType.APPLICATION_JSON));
                  }
                  throw new InternalServiceException(msg);
                }
                if (logger.isLoggable(Level.FINE)) {
                  String msg = "Received response to %s request for '%s' has expected exceptional response code %d, read exception of type '%s':";
                  msg = String.format(msg, this.method, url, respCode, pair.getSecond().getName());
                  logger.log(Level.FINE, msg, expExcp);
                }
                // Exceptions mapped for this status are thrown as the result of the call; they are
                // deserialized from the server body rather than built locally.
                throw expExcp;
              }
              catch (final IOException | IllegalArgumentException ie) {
                if (logger.isLoggable(Level.FINE)) {
                  String msg = "Received response to %s request for '%s' has expected exceptional response code %d, but expected response type '%s' could not be read."
                               + " Trying to read the message body as IlmException or String and throwing a WebApplicationException.";
                  msg = String.format(msg, this.method, url, respCode, pair.getSecond().getName());
                  logger.log(Level.FINE, msg, ie);
                }
                // Passes true because this status was explicitly registered as exceptional; the
                // flag only changes the wording of the log messages.
                throw readExceptionalBody(url, respCode, true, respMsg, is, charset, (null != pair.getSecond()) ? pair.getSecond().getName() : null);
              }
            } // if exceptional status
            // Unmapped status => read the exception from the response body
            else {
              // A status that is neither expected nor mapped still tries to read a server
              // IlmException, and otherwise falls back to a string-based InternalServiceException.
              throw readExceptionalBody(url, respCode, false, respMsg, is, charset, null);
            }
          }

          final T ret;
          // A null type name means the caller wants no body (as in getVoidResponse), so nothing is
          // read and null is returned.
          if (null != expTypeName) {
            try {
              // Rewinds to the mark before deserializing, so the expected value is read from the
              // first byte of the body.
              is.reset();
              if (MediaType.APPLICATION_JSON_TYPE.isCompatible(mt)) {
                final Pair<T, IOException> pair = readValue.apply(is);
                if (null != pair.getSecond()) {
                  // The reader function reports a parse failure as the second element of the pair
                  // rather than throwing, because Function cannot throw checked exceptions.
                  // Rethrowing it here sends it into the IOException fallback below.
                  throw pair.getSecond();
                }
                ret = pair.getFirst();
              }
              else if (allowPlainText && MediaType.TEXT_PLAIN_TYPE.isCompatible(mt)) {
                // Unchecked cast: plain text is only accepted when allowPlainText is true. The
                // only public entry point that sets it is getStringResponse, where T is String.
                ret = (T) readString(is, charset);
              }
              else {
                String msg = "The response for status code '%s' has the invalid content type '%s' for the %s callback for '%s'. Only %s allowed. Please inform the implementor of the REST service about respecting the corresponding OpenAPI.";
                if (allowPlainText) {
                  msg = String.format(msg, respCode, mt, this.method, url, String.format("'%s' and '%s' are", MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN));
                }
                else {
                  msg = String.format(msg, respCode, mt, this.method, url, String.format("'%s' is", MediaType.APPLICATION_JSON));
                }
                throw new InternalServiceException(msg);
              }
              if (logger.isLoggable(Level.FINE)) {
                String msg = "Received response to %s request for '%s' has expected response code %d, read value of type '%s': %s.";
                msg = String.format(msg, this.method, url, respCode, expTypeName, ret);
                logger.fine(msg);
              }
            }
            catch (final IOException ioe) {
              if (logger.isLoggable(Level.FINE)) {
                String msg = "Received response to %s request for '%s' has expected response code %d, but expected response type '%s' could not be read."
                             + " Trying to read the message body as IlmException or String and throwing WebApplicationException.";
                msg = String.format(msg, this.method, url, respCode, expTypeName);
                logger.log(Level.FINE, msg, ioe);
              }
              // A body that has the expected status but cannot be parsed is treated as an error
              // body as well; the expected type name is added to the message.
              throw readExceptionalBody(url, respCode, false, respMsg, is, charset, expTypeName);
            }
          } // if response object expected
          else {
            ret = null;
          }

          return ret;
        }
        finally {
          FileTools.closeQuietly(is);
        }
      }
      finally {
        // Disconnecting in the outermost finally releases the connection even when an exception is
        // thrown or returned from above.
        conn.disconnect();
      }
    }

    /**
     * Reads the media type and character encoding given in the context type of the response.
     *
     * @param conn
     *          REST connection.
     * @return The media type and character encoding of the response.
     */
    protected Pair<MediaType, Charset> getResponseMediaType(final HttpURLConnection conn)
    {
      MediaType mediaType = null;
      // UTF-8 is the default charset, used whenever neither the content type nor the
      // content-encoding header names a usable charset.
      Charset charset = GlobalProperties.getUtf8Charset();

      String contType = conn.getContentType();
      try {
        // MediaType.valueOf rejects a missing or malformed header with IllegalArgumentException;
        // that case is handled below by leaving the media type null.
        mediaType = MediaType.valueOf(contType);
        if (logger.isLoggable(Level.FINER)) {
          String msg = "Found media type '%s' for response.";
          msg = String.format(msg, mediaType);
          logger.finer(msg);
        }

        final Map<String, String> params = mediaType.getParameters();
        // The charset parameter is only taken from text/plain content types. For a JSON type the
        // content-encoding header is checked next.
        if (mediaType.isCompatible(MediaType.TEXT_PLAIN_TYPE) && params.containsKey(MediaType.CHARSET_PARAMETER)) {
          contType = params.get(MediaType.CHARSET_PARAMETER);
          if (logger.isLoggable(Level.FINER)) {
            String msg = "Found charset '%s' as parameter of content type '%s'. Using it.";
            msg = String.format(msg, contType, mediaType);
            logger.finer(msg);
          }
        }
        else {
          if (logger.isLoggable(Level.FINE)) {
            String msg = "Cannot retrieve encoding parameter from content type '%s' as encoding. Trying to retrieve the encoding from the header '%s' instead.";
            msg = String.format(msg, mediaType, HttpHeaders.CONTENT_ENCODING);
            logger.fine(msg);
          }
          contType = null;
        }
      }
      catch (IllegalArgumentException iae) {
        if (logger.isLoggable(Level.FINE)) {
          String msg = "Cannot parse '%s' as content type. Using null as media type, trying to retieve the encoding from the header '%s'.";
          msg = String.format(msg, contType, HttpHeaders.CONTENT_ENCODING);
          logger.log(Level.FINE, msg, iae);
        }
        contType = null;
      }

      if (null == contType) {
        // The content-encoding header is used as a charset name as a fallback. A value that is not
        // a charset name, such as a compression name, fails in Charset.forName and UTF-8 is kept.
        contType = conn.getContentEncoding();
        if (logger.isLoggable(Level.FINER)) {
          String msg = "Found content encoding '%s' for content type '%s'. Using it.";
          msg = String.format(msg, contType, mediaType);
          logger.finer(msg);
        }
      }

      if (null != contType) {
        try {
          // An unknown or illegal charset name leaves the UTF-8 default in place instead of
          // failing the request.
          charset = Charset.forName(contType);
        }
        catch (final IllegalArgumentException iae) {
          if (logger.isLoggable(Level.INFO)) {
            String msg = "Could not parse '%s' as character set for the response. Using '%s' instead.";
            msg = String.format(msg, contType, charset);
            logger.log(Level.INFO, msg, iae);
          }
        }
      }
      else if (logger.isLoggable(Level.INFO)) {
        String msg = "Could not retrieve character encoding from header. Using '%s' instead.";
        msg = String.format(msg, charset);
        logger.info(msg);
      }

      return new Pair<>(mediaType,charset);
    }

    /**
     * Read a string from the given stream with the given charset encoding.
     *
     * @param is
     *          The response stream.
     * @param charset
     *          the encoding of the string sent as response.
     * @return The read string.
     */
    protected String readString(InputStream is, Charset charset) throws IOException
    {
      // The reader is not closed here, so closing the underlying stream remains the caller's job
      // and the stream can still be reset afterwards.
      final BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
      StringBuilder ret = new StringBuilder();
      String current = reader.readLine();
      while (null != current) {
        ret.append(current).append('\n');
        current = reader.readLine();
      }

      if (0 < ret.length()) {
        // Lines are rejoined with '\n' and the final added newline is removed. For example,
        // "a\r\nb\n" becomes "a\nb", and an empty body gives "".
        ret.deleteCharAt(ret.length() - 1);
      }

      return ret.toString();
    }

    /**
     * Reads an {@link IlmException} from the JSON-encoded response stream. If this fails, reads the body as
     * JSON string or plain text, logs the message, and throws a corresponding {@link InternalServiceException}.
     *
     * @param url
     *          URL of the REST service that sent exceptional response.
     * @param respCode
     *          Status code of the response.
     * @param excpCode
     *          Indicates whether the {@code respCode} is exceptional, i.e., denotes an error.
     * @param respMsg
     *          String representation of the {@code respCode} as returned by the response.
     * @param respBody
     *          Stream returning the response body.
     * @param charset
     *          Encoding of the response.
     * @param expType
     *          Expected type for the response body, only for messages if the response could not be extracted appropriately.
     * @return The {@link IlmException} read from the response body.
     */
    protected IlmException readExceptionalBody(final URL url, final int respCode, boolean excpCode, final String respMsg, final InputStream respBody,
                                                     final Charset charset, final String expType)
    {
      // These fragments only adjust the log and message text: whether the status was unexpected,
      // and which expected type could not be read.
      String unexpected = null == expType ? "un" : "";
      String expTypeMsg = null == expType ? "" : String.format("a %s nor ", expType);
      
      try {
        // Every fallback below rewinds to the same mark, so each parser sees the complete body and
        // not the remainder left by a failed attempt.
        respBody.reset();
        final IlmException ret = om.get().readValue(respBody, IlmException.class);
        if (logger.isLoggable(Level.FINE)) {
          String msg = "Received response to %s request for '%s' has %sexpected response code %d, read IlmException:";
          msg = String.format(msg, this.method, url, unexpected, respCode);
          logger.log(Level.FINE, msg, ret);
        }
        return ret;
      }
      catch (final IOException ioe) {
        if (logger.isLoggable(Level.FINE)) {
          String msg = "Received response to %s request for '%s' has %sexpected %sresponse code %d, but IlmException could not be read."
                       + " Trying to read the message body as JSON string and throwing a WebApplicationException.";
          msg = String.format(msg, this.method, url, unexpected, excpCode ?"exceptional ":"", respCode);
          logger.log(Level.FINE, msg, ioe);
        }
        
        try {
          respBody.reset();
          // The body is read as a JSON string literal. For example, the body "\"boom\"" yields the
          // text boom.
          final String excpBody = om.get().readValue(respBody, String.class);
          // This InternalServiceException is not an IOException, so it leaves all of these catch
          // blocks and reaches the caller.
          throw new InternalServiceException(excpBody, new WebApplicationException(respMsg, respCode));
        }
        catch (final IOException ioe2) {
          if (logger.isLoggable(Level.FINE)) {
            String msg = "Received response to %s request for '%s' has %sexpected %sresponse code %d, but neither IlmException nor a JSON string could be read."
                       + " Trying to read the message body as plain %s text and throwing a WebApplicationException.";
            msg = String.format(msg, this.method, url, unexpected, excpCode ?"exceptional ":"", respCode, charset);
            logger.log(Level.FINE, msg, ioe2);
          }
          
          try {
            respBody.reset();
            // The last attempt reads the raw body text in the response charset; only an I/O
            // failure gets past this step.
            final String excpBody = readString(respBody, charset);
            throw new InternalServiceException(excpBody, new WebApplicationException(respMsg, respCode));
          }
          catch (final IOException ioe3) {
            if (logger.isLoggable(Level.WARNING)) {
              String msg = "Received response to %s request for '%s' with %sexpected %sresponse code %d. Can neither read %sIlmException nor JSON string nor plain %s text from response body. Throwing an unspecified WebApplicationException instead.";
              msg = String.format(msg, this.method, url, unexpected, excpCode ?"exceptional ":"", respCode, expTypeMsg, charset);
              logger.log(Level.WARNING, msg, ioe3);
            }

            String msg = "Cannot read the JSON representation nor the plain text from the response of %s request to '%s'. Response with %sexpected response code %d does neither contain %san IlmException nor a JSON string nor plain %s text.";
            msg = String.format(msg, this.method, url, unexpected, respCode, expTypeMsg, charset);
            // This is the final fallback: the message describes every failed attempt, and the
            // WebApplicationException keeps the status and the last I/O cause.
            throw new InternalServiceException(msg, new WebApplicationException(respMsg, ioe3, respCode));
          }
        }
      }
    }

    //##################################################################################################

    @Override
    public String toString()
    {
      final StringBuilder ret = new StringBuilder();
      ret.append(this.method).append(" callback request for ").append(baseUrl);
      ret.append(", context path: ").append(this.path);
      return ret.toString();
    }

  } // class Request

}
