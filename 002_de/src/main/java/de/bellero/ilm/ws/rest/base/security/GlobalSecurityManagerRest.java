package de.bellero.ilm.ws.rest.base.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.security.AuthDataOrgPos;
import de.bellero.ilm.base.security.AuthDataOrgPosList;
import de.bellero.ilm.base.security.AuthenticationData;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.security.GlobalSecurityManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.ClientSessionDetails;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * The ILM's GlobalSecurityManager REST Web service.
 */
@Resource("GlobalSecurityManager")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GlobalSecurityManagerRest
    extends
      AbstractSubResource<GlobalSecurityManagerWebService> {

  /** Fully-fledged sample cookie set after authentication. */
  protected static final String SET_COOKIE_EXAMPLE =
      "x-AF-Security-Token=YCNdXiheI3x-YQ=;Version=1;Comment=x-AF-Security-Token;Path=/{servletName}/,"
          + "x-AF-Caller-URI=https://client;Version=1;Comment=x-AF-Caller-URI;Path=/{servletName}/";

  /** Fully-fledged sample cookie set after logoff, i.e. invalidating the session token. */
  protected static final String UNSET_COOKIE_EXAMPLE =
      "x-AF-Security-Token=;Version=1;Comment=x-AF-Security-Token;Path=/{servletName}/,"
          + "x-AF-Caller-URI=https://client;Version=1;Comment=x-AF-Caller-URI;Path=/{servletName}/";


  /**
   * Creates a new instance.
   *
   * @param service webservice
   * @param reqHandler request handler used by this resource
   * @param respHandler response handler used by this resource
   * @param excpHandler exception handler used by this resource
   * @param srConf service resource config providing webable services
   * @param objectMapper object mapper getter
   * @param headerDataExcpAdapter functional interface allowing to adapt an exception thrown
   *        during de-serialisation of header data to a WebApplicationException if necessary
   */
  public GlobalSecurityManagerRest(GlobalSecurityManagerWebService service,
      RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
      ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter) {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper,
        headerDataExcpAdapter);
  }


  /*** GlobalSecurityManager methods ***********************************************************************************/


  /**
   * Authenticates the user/external system with given userName and password against the organisational
   * model or similar and returns, for each matching org position, an agent qualifying this
   * user/system. If several agents are returned, the user/system occupies several org positions and a
   * specific agent may be selected to log in.
   * <p>
   * If an Authorization header is present, it is used as OAuth2 token instead of the password.
   *
   * @param userName The user(name) to authenticate.
   * @param password User(name) credential.
   * @return A List of agents qualifying the user/system.
   */
  @PUT
  @Path("/pre-authentication")
  @ApiLevel(ApiLevel.Level.PLUS)
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @OperationResponses({
      @OperationResponse(
          statusCode = 400,
          value = AuthenticationException.class),
      @OperationResponse(
          statusCode = 500,
          value = DataSourceException.class)})
  @NotEmpty
  public List<@Valid QualifiedAgent> preAuthenticate(@NotBlank @FormParam("userName") String userName,
      @FormParam("password") @Parameter(
          description = ""
              + "If no password is provided, the Authorization header will be parsed as OAuth2 token if present.") String password) {

    Pair<String, List<AuthenticationData>> p =
        Transformation.oAuthPasswordFromRest(getRequestHandler(), userName, password);

    // A null method means neither an OAuth2 header nor a non-empty password was supplied, so the
    // request is rejected before the web service is called.
    if (null == p.getFirst()) {
      String msg =
          "preAuthentication requires either a password or an OAuth2 token in the header.";
      AuthenticationException ae = new AuthenticationException(
          new de.bellero.adept2.base.security.AuthenticationException(msg, false));
      throw getExceptionHandler().wrapExpectedException(ae,
          Response.Status.BAD_REQUEST);
    }

    try {
      // Only the credential list goes to the web service; the method name is used only for the
      // null check above.
      return getWebService().preAuthenticate(p.getSecond());

    } catch (AuthenticationException ae) {
      throw getExceptionHandler().wrapExpectedException(ae,
          Response.Status.BAD_REQUEST);
    } catch (DataSourceException dse) {
      throw getExceptionHandler().wrapExpectedException(dse,
          Response.Status.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * Authenticates the entity (user/external system/...) with given credentials against the
   * organisational model or similar and returns, for each matching org position, an agent qualifying
   * this entity. If several agents are returned, the entity occupies several org positions and a
   * specific agent may be selected to log in.
   * <p>
   * {@code method} is the authentication method used and may be anything the underlying
   * GlobalSecurityManager plug-in requires.
   *
   * @param method Authentication method.
   * @param authData Authentication data.
   * @return A List of agents qualifying the entity.
   */
  @PUT
  @Path("/pre-generic-authentication")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @OperationResponse(
      statusCode = 400,
      value = {
          AuthenticationException.class,
          IllegalArgumentException.class})
  @NotEmpty
  public List<@Valid QualifiedAgent> preAuthenticateMethod(@NotBlank @QueryParam("method") String method,
      List<@NotNull @Valid AuthenticationData> authData) {

    try {
      // AuthenticationException and IllegalArgumentException both become 400; any other exception
      // is not mapped here.
      return getWebService().preAuthenticate(method, authData);

    } catch (AuthenticationException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(e,
          Response.Status.BAD_REQUEST);
    }
  }


  /**
   * Authenticates the user with the given user name and password (or the OAuth2 token from the
   * Authorization header) for the given org position and sets the session token and the caller URI as
   * cookies. If no org position is given, the user needs to occupy exactly one org position.
   *
   * @param userName Name of the user that is to be authenticated
   * @param orgPosId Org Position that is to be used during this authentication
   * @param callerUri the url of the caller of this service (client).
   * @param password User(name) credential.
   * @return The session details of the authenticated session.
   */
  @PUT
  @Path("/authentication-cookie")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @ApiResponse(
      headers = @Header(
          name = HttpHeaders.SET_COOKIE,
          description = "Sets the cookie providing authentication data.",
          schema = @Schema(
              type = "string",
              example = SET_COOKIE_EXAMPLE)))
  @OperationResponses({
      @OperationResponse(
          statusCode = 400,
          value = {
              AuthenticationException.class,
              IllegalArgumentException.class}),
      @OperationResponse(
          statusCode = 500,
          value = IOException.class,
          description = "java.io.IOException is caused by failing to Base64-URL-encode the security token.")})
  @NotNull
  @Valid
  public ClientSessionDetails authenticateCookie(@NotBlank @FormParam("userName") String userName,
      @FormParam("orgPosId") Long orgPosId, @NotNull @FormParam("callerUri") URI callerUri,
      @FormParam("password") @Parameter(
          description = ""
              + "If no password is provided, the Authorization header will be parsed as OAuth2 token if present.") String password) {

    Pair<String, List<AuthenticationData>> p =
        Transformation.oAuthPasswordFromRest(getRequestHandler(), userName, password);

    if (null == p.getFirst()) {
      String msg = "Authentication requires either a password or an OAuth2 token in the header.";
      AuthenticationException ae = new AuthenticationException(
          new de.bellero.adept2.base.security.AuthenticationException(msg, false));
      throw getExceptionHandler().wrapExpectedException(ae,
          Response.Status.BAD_REQUEST);
    }

    // Without an org position, the org position is taken from pre-authentication, which has to
    // yield exactly one agent.
    if (null == orgPosId) {
      // auto-determine orgPosId
      List<QualifiedAgent> agents = preAuthenticateMethod(p.getFirst(), p.getSecond());
      // Reached both for zero and for several agents, although the message speaks only of several
      // org positions.
      if (1 != agents.size()) {
        String msg =
            "Authentication without org position is only possible for an agent with exactly one org position. "
                + "User '%s' occupies several org positions.";
        msg = String.format(msg, userName);
        AuthenticationException ae = new AuthenticationException(
            new de.bellero.adept2.base.security.AuthenticationException(msg, false));
        throw getExceptionHandler().wrapExpectedException(ae,
            Response.Status.BAD_REQUEST);
      }
      // The id of the single agent becomes the org position that is sent with the credentials.
      orgPosId = agents.get(0).orgPosId;
    }
    AuthDataOrgPos ad = new AuthDataOrgPos();
    ad.orgPosId = orgPosId;
    // This changes the credential list in place, so it must run after pre-authentication, which
    // has to see the list without the org position entry.
    p.getSecond().add(ad);

    // Calling the method directly skips the @Size(min = 2) check; the list then holds at least the
    // user name and the org position.
    return authenticateMethodCookie(p.getFirst(), callerUri, p.getSecond());
  }


  /**
   * Authenticates the user/external system with the specified credentials against the organisational
   * model or similar and sets the session token and the caller URI as cookies.
   * <p>
   * {@code method} is the authentication method used and may be anything the underlying
   * GlobalSecurityManager plug-in requires.
   *
   * @param method Authentication method.
   * @param callerUri the url of the caller of this service (client).
   * @param authData Authentication data.
   * @return The session details of the authenticated session.
   */
  @PUT
  @Path("/generic-authentication-cookie")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @ApiResponse(
      headers = @Header(
          name = HttpHeaders.SET_COOKIE,
          description = "Sets the cookie providing authentication data.",
          schema = @Schema(
              type = "string",
              example = SET_COOKIE_EXAMPLE)))
  @OperationResponses({
      @OperationResponse(
          statusCode = 400,
          value = {
              AuthenticationException.class,
              IllegalArgumentException.class}),
      @OperationResponse(
          statusCode = 500,
          value = IOException.class,
          description = "java.io.IOException is caused by failing to Base64-URL-encode the security token.")})
  @NotNull
  @Valid
  public ClientSessionDetails authenticateMethodCookie(@NotBlank @QueryParam("method") String method,
      @NotNull @QueryParam("callerUri") URI callerUri,
      @NotNull @Size(
          min = 2) List<@NotNull @Valid AuthenticationData> authData) {

    ClientSessionDetails ret;

    try {
      // The session is turned into its REST form first so that its token can be put into the
      // cookie.
      ret = de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.toRest(
          getWebService().authenticate(method, authData));

      URL url = getWebService().getServiceMetaData().getBaseUrl();

      // Both cookies use the path of the service base URL and a max age of -1, so they are session
      // cookies that are not marked secure.
      getResponseHandler().addCurrentCookies(
          new NewCookie("x-AF-Security-Token", ret.token, url.getPath(), null,
              "x-AF-Security-Token", -1, false),
          new NewCookie("x-AF-Caller-URI", callerUri.toASCIIString(), url.getPath(), null,
              "x-AF-Caller-URI", -1, false));

    } catch (AuthenticationException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(e,
          Response.Status.BAD_REQUEST);
    } catch (IOException ioe) {
      throw getExceptionHandler().wrapExpectedException(ioe,
          Response.Status.INTERNAL_SERVER_ERROR);
    }

    // The caller URI is set only after the cookies have been added without error; it is not part
    // of the authentication result.
    ret.callerUri = callerUri;
    return ret;
  }


  /**
   * Authenticates the user with the given user name and password (or the OAuth2 token from the
   * Authorization header). If an org position is given, only this one is used; otherwise all agents
   * found by pre-authentication are used.
   *
   * @param userName Name of the user that is to be authenticated
   * @param orgPosId Org Position that is to be used during this authentication
   * @param callerUri the url of the caller of this service (client).
   * @param password User(name) credential.
   * @return The session details for each successful authentication.
   */
  @PUT
  @Path("/authentication")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @OperationResponses({
      @OperationResponse(
          statusCode = 400,
          value = {
              AuthenticationException.class,
              IllegalArgumentException.class}),
      @OperationResponse(
          statusCode = 500,
          value = IOException.class,
          description = "java.io.IOException is caused by failing to Base64-URL-encode the security token.")})
  @NotNull
  public List<@Valid ClientSessionDetails> authenticateAll(@NotBlank @FormParam("userName") String userName,
      @FormParam("orgPosId") Long orgPosId, @NotNull @FormParam("callerUri") URI callerUri,
      @FormParam("password") @Parameter(
          description = ""
              + "If no password is provided, the Authorization header will be parsed as OAuth2 token if present.") String password) {

    Pair<String, List<AuthenticationData>> p =
        Transformation.oAuthPasswordFromRest(getRequestHandler(), userName, password);

    if (null == p.getFirst()) {
      String msg = "Authentication requires either a password or an OAuth2 token in the header.";
      AuthenticationException ae = new AuthenticationException(
          new de.bellero.adept2.base.security.AuthenticationException(msg, false));
      throw getExceptionHandler().wrapExpectedException(ae,
          Response.Status.BAD_REQUEST);
    }

    // Without an org position, every agent found by pre-authentication is passed on, so several
    // sessions may be returned.
    if (null == orgPosId) {
      // auto-determine orgPosId
      AuthDataOrgPosList adop = new AuthDataOrgPosList();
      adop.agents = preAuthenticateMethod(p.getFirst(), p.getSecond());
      // Adding either entry here means authenticateAllMethod finds an org position and does not
      // pre-authenticate again.
      p.getSecond().add(adop);
    } else {
      AuthDataOrgPos ad = new AuthDataOrgPos();
      ad.orgPosId = orgPosId;
      p.getSecond().add(ad);
    }
    return authenticateAllMethod(p.getFirst(), callerUri, p.getSecond());
  }


  /**
   * Authenticates the user/external system with given credentials against the organisational model or
   * similar and returns the client session details for each successful authentication.
   * <p>
   * If the authentication data contains neither an {@link AuthDataOrgPos} nor an
   * {@link AuthDataOrgPosList}, the agents found by pre-authentication are added as
   * {@link AuthDataOrgPosList}.
   * <p>
   * {@code method} is the authentication method used and may be anything the underlying
   * GlobalSecurityManager plug-in requires.
   *
   * @param method Authentication method.
   * @param callerUri the url of the caller of this service (client).
   * @param authData Authentication data.
   * @return The session details for each successful authentication.
   */
  @PUT
  @Path("/generic-authentication")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @OperationResponses({
      @OperationResponse(
          statusCode = 400,
          value = {
              AuthenticationException.class,
              IllegalArgumentException.class}),
      @OperationResponse(
          statusCode = 500,
          value = IOException.class,
          description = "java.io.IOException is caused by failing to serialise and Base64-URL-encode the security token.")})
  @NotNull
  public List<@Valid ClientSessionDetails> authenticateAllMethod(@NotBlank @QueryParam("method") String method,
      @NotNull @QueryParam("callerUri") URI callerUri,
      List<@NotNull @Valid AuthenticationData> authData) {

    // Scans the credentials for an org position entry of either type; one is enough.
    boolean orgPosSpecified = false;
    for (AuthenticationData ad : authData) {
      if (ad instanceof AuthDataOrgPos || ad instanceof AuthDataOrgPosList) {
        orgPosSpecified = true;
        break;
      }
    }

    // Pre-authentication runs on the list before the agent list is added to it, so it sees only
    // the original credentials.
    if (!orgPosSpecified) {
      AuthDataOrgPosList adop = new AuthDataOrgPosList();
      adop.agents = preAuthenticateMethod(method, authData);
      // The caller's list is changed in place, so it has to be a modifiable list.
      authData.add(adop);
    }

    List<de.bellero.ilm.base.sessionmanagement.ClientSessionDetails> csdList;

    try {
      csdList = getWebService().authenticateCombined(method, authData);
    } catch (AuthenticationException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(e,
          Response.Status.BAD_REQUEST);
    } catch (IOException ioe) {
      throw getExceptionHandler().wrapExpectedException(ioe,
          Response.Status.INTERNAL_SERVER_ERROR);
    }

    // Sized to the web service result so that the conversion loop does not resize the list.
    List<ClientSessionDetails> ret = new ArrayList<>(csdList.size());
    for (de.bellero.ilm.base.sessionmanagement.ClientSessionDetails csd : csdList) {
      try {
        // The first failing conversion aborts the whole request with 500, and the sessions created
        // so far are not returned.
        ret.add(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.toRest(csd));
      } catch (IOException ioe) {
        throw getExceptionHandler().wrapExpectedException(ioe,
            Response.Status.INTERNAL_SERVER_ERROR);
      }
    }

    // Every returned session gets the same caller URI from the request.
    ret.forEach((csd) -> csd.callerUri = callerUri);

    return ret;
  }


  /**
   * Logs off the session of the session token provided in the header and invalidates the
   * authentication cookies.
   */
  @PUT
  @Path("/logoff")
  @SessionHeader
  @ApiResponse(
      headers = @Header(
          name = HttpHeaders.SET_COOKIE,
          description = "Invalidates the cookie providing authentication data.",
          schema = @Schema(
              type = "string",
              example = UNSET_COOKIE_EXAMPLE)))
  @OperationResponse(
      statusCode = 400,
      value = {
          ParameterException.class,
          AuthenticationException.class},
      description = "ParameterException caused by invalid header data for deserialising session token.")
  public void logoff() {
    try {
      // The session token is read from the request header, so a malformed header fails here as a
      // ParameterException.
      getWebService().logoff(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(
              getRequestHandler()));
    } catch (ParameterException | AuthenticationException e) {
      // Header errors are adapted before being reported as 400; after this the cookies are not
      // cleared.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e),
          Response.Status.BAD_REQUEST);
    }

    URL url = getWebService().getServiceMetaData().getBaseUrl();

    // Null values with the same name and path replace the cookies set at authentication, which
    // invalidates them on the client.
    getResponseHandler().addCurrentCookies(
        new NewCookie("x-AF-Security-Token", null, url.getPath(), null,
            "x-AF-Security-Token", -1, false),
        new NewCookie("x-AF-Caller-URI", null, url.getPath(), null, "x-AF-Caller-URI", -1,
            false));
  }
}
