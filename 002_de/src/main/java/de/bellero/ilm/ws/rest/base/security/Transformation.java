package de.bellero.ilm.ws.rest.base.security;

import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.security.AuthDataArbitrary;
import de.bellero.ilm.base.security.AuthDataPassword;
import de.bellero.ilm.base.security.AuthDataUserName;
import de.bellero.ilm.base.security.AuthenticationData;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles Transformations for authentications methods for REST which require a bit more effort than
 * setting a few fields.
 */
public class Transformation {

  /**
   * Creates the authentication method and data for the given user name and either the OAuth2 token
   * from the Authorization header or, if there is none, the given password.
   *
   * @param reqHandler The caller request.
   * @param userName The name of the user that is to be authenticated.
   * @param password An optional password, used if no OAuth2 token is provided.
   * @return The pair (method, auth-data); the method is null if neither an OAuth2 token nor a password
   *         is provided.
   */
  public static Pair<String, List<AuthenticationData>> oAuthPasswordFromRest(RequestHandler reqHandler, String userName,
      String password) {
    // Capacity 5 covers the most entries this method adds: the user name plus a password and its
    // byte form.
    List<AuthenticationData> authDataList = new ArrayList<>(5);

    // user name
    AuthenticationData ad = new AuthDataUserName();
    ((AuthDataUserName) ad).userName = userName;
    authDataList.add(ad);

    String method = null;
    // An Authorization header takes precedence; when it is present, the password is ignored.
    String oAuth2Data = reqHandler.getAuthorisation();
    if (StringTools.hasValue(oAuth2Data)) {
      // OAuth2 token
      oAuth2Data = oAuth2Data.trim();
      // A "Bearer" prefix is removed once and the remainder trimmed, so "Bearer abc" yields "abc";
      // without the prefix the whole header is used as the token.
      if (oAuth2Data.startsWith("Bearer")) {
        // The WebService only expects the OAuth2 token.
        oAuth2Data = oAuth2Data.replaceFirst("Bearer", "");
        oAuth2Data = oAuth2Data.trim();
      }

      method = "OAUTH2_TOKEN";
      ad = new AuthDataArbitrary();
      ((AuthDataArbitrary) ad).data = oAuth2Data.getBytes(GlobalProperties.getUtf8Charset());
      authDataList.add(ad);

    } else if (StringTools.hasValue(password)) {
      // The password is added both as text and as its UTF-8 bytes, so either form is available for
      // this method.
      method = "UTF-8_PASSWORD";
      ad = new AuthDataPassword();
      ((AuthDataPassword) ad).password = password;
      authDataList.add(ad);
      ad = new AuthDataArbitrary();
      ((AuthDataArbitrary) ad).data = password.getBytes(GlobalProperties.getUtf8Charset());
      authDataList.add(ad);
    }

    // When there is neither a token nor a non-empty password, the list holds only the user name
    // and the method is null, which callers check.
    return new Pair<>(method, authDataList);
  }
}
