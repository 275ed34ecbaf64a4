package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.GlobalAuthMethod;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.security.callbackhandler.AFCallbackHandlerWrapper;
import de.bellero.adept2.base.security.callbackhandler.NameHandler;
import de.bellero.adept2.base.security.callbackhandler.NameOrgPosSesIDAppNameHandler;
import de.bellero.adept2.base.security.callbackhandler.NamePasswordHandler;
import de.bellero.adept2.base.security.callbackhandler.NameStoringHandler;
import de.bellero.adept2.base.security.callbackhandler.PasswordHandler;
import de.bellero.adept2.base.security.callbacks.AppNameCallback;
import de.bellero.adept2.base.security.callbacks.OrgPositionChoiceCallback;
import de.bellero.adept2.base.security.callbacks.UserSessionIDCallback;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager.HashAlg;
import de.bellero.adept2.core.orgmodelmanager.extension.AuthPrioComparator;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelExtension;
import de.bellero.adept2.model.communication.InjectedCommContext;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.IntegrityException;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.threading.Delayer;
import de.bellero.adept2.util.threading.ExceptionConvertingCallable;
import de.bellero.adept2.util.threading.ThrowableCreatingCallable;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignedObject;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.configuration2.Configuration;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default implementation of the global security manager.
 */

public class DefaultGlobalSecurityManager extends AbstractSubService<DefaultOrgModelManager> implements GlobalSecurityManager
{
  protected final Map<String, String> appNameACL;

  protected final String ACL_APPNAME_OTHER;
  protected final String ACL_APPNAME_NULL;
  protected final boolean USE_JAAS;

  protected final List<List<Pair<String, String>>> SUBJECT_SIGNED_ACCEPTED_PRINCIPAL;
  protected final List<String> SUBJECT_SIGNED_ID_PRINCIPAL;

  protected final Collection<String> TRUSTED_NET_IP;
  protected final Collection<byte[]> TRUSTED_NET_MAC;
  protected final List<String> TRUSTED_SHARED_UTF8_KEYS;
  protected final URL OAUTH2_AUTH_URL_SERVER;
  protected final String OAUTH2_AUTH_URL_FILE;

  protected final String IMPLICIT_NETWORK_PROTOCOL;

  private static final String JAAS_APP_NAME = GlobalSecurityManager.class.getCanonicalName();

  private final PrivateKey privateKey;
  private final RSAPublicKey glbPublicKey;
  private final SerialisablePair<BigInteger, BigInteger> glbPublicKeyComp;
  private final RSAPublicKey locPublicKey;
  private final SerialisablePair<BigInteger, BigInteger> locPublicKeyComp;
  private final Map<UUID, LoginContext> loginContexts;
  private final Delayer<Thread> threadDelayer;
  private final Delayer<String> nameDelayer;
  private final JDBCDataSource dataSource;
  protected final List<OrgModelExtension> orgModelExts;
  private final boolean caseSensitiveUserName;
  private final List<HashAlg> usedHashAlgs;

  protected DefaultGlobalSecurityManager(Configuration configuration, boolean caseSensitiveUserName,
      HashAlg defaultHashAlg, JDBCDataSource dataSource, DefaultOrgModelManager orgModelManager)
      throws AbortServiceException
  {
    super(orgModelManager);

    this.dataSource = dataSource;
    this.caseSensitiveUserName = caseSensitiveUserName;

    try
    {
      if (!ConfigurationTools.propertyPresent(configuration, "GSMKeyModulus")
          || !ConfigurationTools.propertyPresent(configuration, "GSMKeyPublicExponent")
          || !ConfigurationTools.propertyPresent(configuration, "GSMKeyPrivateExponent"))
      {
        ConfigurationTools.insertNewGsmKeyPair(configuration, 3072, "GSMKeyModulus",
            "GSMKeyPublicExponent", "GSMKeyPrivateExponent", logger, null);
        if (logger.isLoggable(Level.INFO))
        {
          String msg = "Created new RSA key pair for global security manager.";
          logger.info(msg);
        }
      }

      BigInteger modulus = configuration.getBigInteger("GSMKeyModulus");
      BigInteger exponent = configuration.getBigInteger("GSMKeyPublicExponent");
      BigInteger privExp = configuration.getBigInteger("GSMKeyPrivateExponent");

      KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
      KeySpec keySpec = new RSAPrivateKeySpec(modulus, privExp);
      privateKey = factory.generatePrivate(keySpec);

      keySpec = new RSAPublicKeySpec(modulus, exponent);
      glbPublicKey = (RSAPublicKey) factory.generatePublic(keySpec);
      glbPublicKeyComp = new SerialisablePair<BigInteger, BigInteger>(modulus, exponent);

      modulus = configuration.getBigInteger("LSMKeyModulus");
      exponent = configuration.getBigInteger("LSMKeyPublicExponent");
      keySpec = new RSAPublicKeySpec(modulus, exponent);
      locPublicKey = (RSAPublicKey) factory.generatePublic(keySpec);
      locPublicKeyComp = new SerialisablePair<BigInteger, BigInteger>(modulus, exponent);
    }
    catch (NoSuchAlgorithmException nspe)
    {
      String msg = "Cannot find 'RSA' as algorithm for retrieving the RSA key. "
          + "Please check the security provider of your JVM.";
      throw new AbortServiceException(msg, nspe);
    }
    catch (InvalidKeySpecException ikse)
    {
      String msg = "Cannot parse the key spec of the retrieved private RSA key. "
          + "Please check that your JVM supports a RSAPrivateCrtKeySpec.";
      throw new AbortServiceException(msg, ikse);
    }

    if (configuration.getBoolean("DelayBadAuthentication"))
    {
      int tries = configuration.getInt("UndelayedTries");

      if (configuration.getBoolean("ThreadBasedDelay"))
      {
        threadDelayer = new Delayer<Thread>("LocalSecurityManager", tries);
        nameDelayer = null;
      }
      else
      {
        threadDelayer = null;
        nameDelayer = new Delayer<String>("LocalSecurityManager", tries);
      }
    }
    else
    {
      threadDelayer = null;
      nameDelayer = null;
    }

    Map<String, String> acls = new HashMap<String, String>(7);

    SessionToken session = orgModelManager.createSession();
    Configuration appNameACLs = BelleRoExpressionEngine
        .setExpressionEngine(configuration.subset("ACL.Logon.Application"));
    Iterator<String> appNameACLIt = appNameACLs.getKeys();
    String aclAppnameOther = null;
    String aclAppnameNull = null;

    while (appNameACLIt.hasNext())
    {
      String simpleAppName = appNameACLIt.next();
      String acl = appNameACLs.getString(simpleAppName);

      if (acl != null && acl.length() > 0)
      {
        checkResolvability(session, simpleAppName, acl);
      }
      else
      {
        acl = null;
      }

      acls.put(simpleAppName, acl);

      if ("Other".equals(simpleAppName))
      {
        aclAppnameOther = acl;
      }
      else if ("Null".equals(simpleAppName))
      {
        aclAppnameNull = acl;
      }
    }

    appNameACL = Collections.unmodifiableMap(acls);
    ACL_APPNAME_OTHER = aclAppnameOther;
    ACL_APPNAME_NULL = aclAppnameNull;

    USE_JAAS = configuration.getBoolean("UseJAAS");

    if (USE_JAAS)
    {
      loginContexts = new HashMap<UUID, LoginContext>();
    }
    else
    {
      loginContexts = null;
    }

    Pair<List<List<Pair<String, String>>>, List<String>> pair = parseSubjectSignedPrincipal(configuration);
    SUBJECT_SIGNED_ACCEPTED_PRINCIPAL = pair.getFirst();
    SUBJECT_SIGNED_ID_PRINCIPAL = pair.getSecond();

    TRUSTED_NET_IP = ConfigurationTools.getList(configuration, "NetTrustedIP");
    TRUSTED_NET_MAC = parseTrustedNetMAC(configuration);

    String urlString = configuration.getString("OAuth2ServerURL");
    if (StringTools.hasValue(urlString))
    {
      try
      {
        URL u = new URL(urlString);
        this.OAUTH2_AUTH_URL_SERVER = new URL(u, "");
        this.OAUTH2_AUTH_URL_FILE = u.getFile();
      }
      catch (MalformedURLException e)
      {
        String msg = "The configured value '%s' is not a valid URL for %s.";
        msg = String.format(msg, urlString, "OAuth2ServerURL");
        throw new ConfigurationException(msg);
      }
    }
    else
    {
      this.OAUTH2_AUTH_URL_SERVER = null;
      this.OAUTH2_AUTH_URL_FILE = null;
    }

    TRUSTED_SHARED_UTF8_KEYS = ConfigurationTools.getList(configuration, "TrustedSharedUtf8Keys");

    for (int i = 0; i < TRUSTED_SHARED_UTF8_KEYS.size(); ++i)
    {
      String password = TRUSTED_SHARED_UTF8_KEYS.get(i);
      String decrypted = ConfigurationTools.parsePasswordTolerant(password);
      if (decrypted != password)
      {
        TRUSTED_SHARED_UTF8_KEYS.set(i, decrypted);
      }
    }

    IMPLICIT_NETWORK_PROTOCOL = configuration.getString("Protocol");

    List<OrgModelExtension> omExts =
        new ArrayList<OrgModelExtension>(orgModelManager.getOrgModelExtsMap().values());
    Collections.sort(omExts, new AuthPrioComparator());
    Iterator<OrgModelExtension> iterator = omExts.iterator();

    OrgModelExtension lastExt = null;

    while (iterator.hasNext())
    {
      OrgModelExtension omExt = iterator.next();
      int authPrio = omExt.getAuthenticationPriority();

      if (authPrio < 0)
      {
        iterator.remove();
        continue;
      }

      if (lastExt != null && authPrio == lastExt.getAuthenticationPriority())
      {
        String msg = "Multiple OrgModelExtension with the same authentication priority detected. "
            + "Extensions '%s' and '%s' have both the priority %s.";
        msg =
            String.format(msg, lastExt.getId(), omExt.getId(), omExt.getAuthenticationPriority());
        throw new ConfigurationException(msg);
      }

      lastExt = omExt;
    }

    orgModelExts = Collections.unmodifiableList(omExts);

    Set<String> hashAlgs = new HashSet<String>();
    ExtendedConnection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      con = dataSource.getConnection(true);
      stmt = con.prepareStatement("SELECT hashalg FROM OM_Agent");
      rs = stmt.executeQuery();

      while (rs.next())
      {
        hashAlgs.add(rs.getString(1));
      }

      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);
      con = JDBCTools.close(con);
    }
    catch (SQLException sqle)
    {
      String msg = "Cannot determine the algorithms used for hashing passwords. "
          + "Make sure the database can be accessed.";
      throw new AbortServiceException(msg, sqle);
    }
    finally
    {
      JDBCTools.closeQuietly(con, stmt, rs);
    }

    List<HashAlg> hashAlgList = new ArrayList<HashAlg>(hashAlgs.size());

    hashAlgList.add(defaultHashAlg);
    hashAlgs.remove(defaultHashAlg.getAlgName());

    for (String hashAlg : hashAlgs)
    {
      HashAlg ha = HashAlg.fromName(hashAlg);

      if (null != ha)
      {
        hashAlgList.add(ha);
      }
      else
      {
        String msg =
            "Found hashing algorithm '%s' in the database. This is not supported. "
                + "The password of agents using this algorithm have to be reset to allow logons again.";
        logger.severe(String.format(msg, hashAlg));
      }
    }

    this.usedHashAlgs = Collections.unmodifiableList(hashAlgList);
  }

  protected void checkResolvability(SessionToken session, String appName, String acl)
      throws ConfigurationException
  {
    try
    {
      PolicyResolution polRes = service.getPolicyResolution();
      OrgPolicyReport report = polRes.checkResolvability(session, acl, false, true);

      if (report.getOverallResult() != OrgPolicyReport.ResultType.OK)
      {
        String msg = "The ACL '%s' restricting access to application '%s' is not a valid org policy. "
            + "Please adapt the configuration of the org model/security manager.";
        throw new ConfigurationException(String.format(msg, acl, appName));
      }
    }
    catch (DataSourceException dse)
    {
      String msg = "Could not verify the ACL '%s' restricting access to application '%s' "
          + "due to problems with the data source.";
      throw new InternalServiceException(String.format(msg, acl, appName), dse);
    }
  }

  protected Pair<List<List<Pair<String, String>>>, List<String>> parseSubjectSignedPrincipal(
      Configuration conf)
  {
    List<List<Pair<String, String>>> disj;
    List<String> ids;

    if (conf.containsKey("SSAcceptedPrincipal"))
    {
      disj = new ArrayList<List<Pair<String, String>>>(1);
      disj.add(parseSubjectSignedPrincipal(ConfigurationTools.getList(conf, "SSAcceptedPrincipal")));

      ids = new ArrayList<String>(1);
      ids.add(conf.getString("SSIdentPrincipal"));
    }
    else
    {
      Configuration constrs =
          BelleRoExpressionEngine.setExpressionEngine(conf.subset("SSAcceptedPrincipal"));
      Configuration pIDs =
          BelleRoExpressionEngine.setExpressionEngine(conf.subset("SSIdentPrincipal"));

      disj = new ArrayList<List<Pair<String, String>>>();
      ids = new ArrayList<String>();

      Iterator<String> keys = constrs.getKeys();

      while (keys.hasNext())
      {
        String key = keys.next();
        int index = Integer.parseInt(key);

        disj.add(index, parseSubjectSignedPrincipal(ConfigurationTools.getList(constrs, key)));
        ids.add(index, pIDs.getString(key));
      }
    }

    return new Pair<List<List<Pair<String, String>>>, List<String>>(disj, ids);
  }

  protected List<Pair<String, String>> parseSubjectSignedPrincipal(List<String> conj)
  {
    List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>(conj.size());

    for (String constr : conj)
    {
      int sep = constr.indexOf('#');
      ret.add(new Pair<String, String>(constr.substring(0, sep).trim(), constr.substring(sep + 1).trim()));
    }

    return ret;
  }

  protected List<byte[]> parseTrustedNetMAC(Configuration conf)
  {
    List<String> macs = ConfigurationTools.getList(conf, "NetTrustedMAC");
    List<byte[]> ret = new ArrayList<byte[]>(macs.size());

    for (String mac : macs)
    {
      String[] macParts = mac.split("-");
      byte[] address = new byte[6];

      for (int i = 0; i < macParts.length; i++)
      {
        address[i] = (byte) Short.parseShort(macParts[i], 16);
      }

      ret.add(address);
    }

    return ret;
  }

  @Override
  public List<QualifiedAgent> authenticate(String agentName, String password)
      throws AuthenticationException, DataSourceException
  {
    if ("Local System".equals(agentName) || "system".equals(agentName))
      throw new AuthenticationException();

    return _authenticate(agentName, password);
  }

  /**
   * Authenticates the agent with the specified ID by determining its user name and delegating to
   * {@link DefaultGlobalSecurityManager#_authenticate(String, String)}.
   *
   * @param agentID the ID of the agent to authenticate
   * @param password the password
   * @return the qualified agents
   * @throws AuthenticationException if the agent is unknown or the authentication failed
   * @throws DataSourceException if the data source cannot be accessed
   */
  protected List<QualifiedAgent> _authenticate(long agentID, String password)
      throws AuthenticationException, DataSourceException
  {
    try
    {
      Entity agent;

      try
      {
        agent = service.getModelExplorer().getEntity(service.createSession(), EntityType.AGENT,
            agentID);
      }
      catch (OrgModelException ex)
      {
        if (logger.isLoggable(Level.INFO))
        {
          String msg = "The agent %,d to authenticate is not in the org model. "
              + "Maybe a configured org model extension does not synchronise properly.";
          msg = String.format(msg, agentID);
          logger.info(msg);
        }

        throw new AuthenticationException();
      }

      String userName = agent.getString("userName");

      return _authenticate(userName, password);
    }
    catch (AuthenticationException ae)
    {
      if (ae.counterMeasuresRequired() && delayed(Long.toString(agentID)))
      {
        ae.counterMeasuresTaken();
      }

      throw ae;
    }
  }

  /**
   * Authenticates the agent with the specified name using a UTF-8 password. The org model
   * extensions are tried first in the order of their authentication priority. If none of them
   * succeeds, the password is checked locally against the password hashes stored in the database.
   * If the stored hash was not created with the preferred hashing algorithm, it is replaced by a
   * hash of the preferred algorithm.
   *
   * @param agentName the name of the agent to authenticate
   * @param password the password to authenticate the agent
   * @return the qualified agents (one for each org position) of the authenticated agent
   * @throws AuthenticationException if the authentication failed
   * @throws DataSourceException if the database cannot be accessed
   */
  protected List<QualifiedAgent> _authenticate(String agentName, String password)
      throws AuthenticationException, DataSourceException
  {
    ArgChecks.notNull(agentName, "agentName");
    ArgChecks.notNull(password, "password");

    try
    {
      if (agentName.isEmpty())
      {
        throw new AuthenticationException("No user name specified.", false);
      }

      String authOmExt = null;
      AuthenticationException omExtAe = null;
      final String finAgentName;
      final byte[] utf8pwd;
      Entity agent;

      finAgentName = agentName;
      utf8pwd = password.getBytes(GlobalProperties.getUtf8Charset());

      try
      {
        agent =
            service.getModelExplorer().getAgentForUserName(service.createSession(), agentName);
      }
      catch (OrgModelException ex)
      {
        if (logger.isLoggable(Level.INFO))
        {
          String msg = "The agent '%s' to authenticate is not in the org model. "
              + "Maybe a configured org model extension does not synchronise properly.";
          msg = String.format(msg, agentName);
          logger.info(msg);
        }

        throw new AuthenticationException();
      }

      long omAgentId = agent.getInteger("id");
      String omAgentName = agent.getString("userName");

      if (omAgentId >= 0)
      {
        for (OrgModelExtension omExt : orgModelExts)
        {
          try
          {
            final OrgModelExtension omExtFin = omExt;

            ThrowableCreatingCallable<Boolean, AuthenticationException> tcc =
                new ThrowableCreatingCallable<Boolean, AuthenticationException>()
                {
                  @Override
                  public Boolean call() throws AuthenticationException
                  {
                    return omExtFin.authenticate(finAgentName, "UTF-8_PASSWORD",
                        utf8pwd, null);
                  }

                  @Override
                  public Pair<AuthenticationException, Level> replaceThrowable(String msg,
                      Throwable thrown)
                  {
                    boolean possibleAttack = false;

                    if (thrown instanceof AuthenticationException)
                    {
                      possibleAttack = ((AuthenticationException) thrown).isPossibleAttack();
                    }

                    return Pair
                        .pair(new AuthenticationException(msg, possibleAttack), Level.FINE);
                  }
                };

            if (new ExceptionConvertingCallable<Boolean, AuthenticationException>(tcc, logger).call())
            {
              authOmExt = omExt.getId();
              break;
            }
          }
          catch (AuthenticationException authExcp)
          {
            if (logger.isLoggable(Level.FINE))
            {
              String msg = "Authenticating agent '%s' at org model extension '%s' failed. "
                  + "Trying other extensions and/or authenticate locally.";
              msg = String.format(msg, agentName, omExt.getId());
              logger.log(Level.FINE, msg, authExcp);
            }

            omExtAe = authExcp;
          }
        }
      }

      if (authOmExt == null)
      {
        // hash the password with every hashing algorithm in use

        String[] hashedPwds = new String[usedHashAlgs.size()];

        for (int i = 0; hashedPwds.length > i; i++)
        {
          hashedPwds[i] = OmmDefImplTools.hashPassword(password, usedHashAlgs.get(i));
        }

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
          con = dataSource.getConnection(1 >= usedHashAlgs.size());
          stmt =
              con.prepareStatement(SQLQueries.getAuthenticateName(caseSensitiveUserName,
                  hashedPwds.length));
          stmt.setString(1, agentName);

          for (int i = 0; hashedPwds.length > i; i++)
          {
            stmt.setString(2 * (i + 1), hashedPwds[i]);
            stmt.setString(2 * (i + 1) + 1, usedHashAlgs.get(i).getAlgName());
          }

          rs = stmt.executeQuery();

          boolean correct = rs.next();
          correct = correct && 0 != rs.getInt(2);

          if (!correct)
          {
            if (null != omExtAe)
            {
              throw omExtAe;
            }

            throw new AuthenticationException();
          }

          if (1 < usedHashAlgs.size() && !usedHashAlgs.get(0).getAlgName().equals(rs.getString(4)))
          {
            long id = rs.getLong(1);

            rs = JDBCTools.close(rs);
            stmt = JDBCTools.close(stmt);

            stmt =
                con.prepareStatement("UPDATE OM_Agent SET password = ?, hashalg = ? WHERE id = ?");
            stmt.setString(1, hashedPwds[0]);
            stmt.setString(2, usedHashAlgs.get(0).getAlgName());
            stmt.setLong(3, id);

            stmt.executeUpdate();
          }
          else
          {
            rs = JDBCTools.close(rs);
          }

          stmt = JDBCTools.close(stmt);
          con = JDBCTools.close(con);
        }
        catch (SQLException e)
        {
          throw new DataSourceException(e);
        }
        finally
        {
          JDBCTools.closeQuietly(con, stmt, rs);
        }
      }

      return getQualifiedAgentsFor(omAgentId, omAgentName);
    }
    catch (AuthenticationException ae)
    {
      if (ae.counterMeasuresRequired() && delayed(agentName))
      {
        ae.counterMeasuresTaken();
      }

      throw ae;
    }
  }

  /**
   * Authenticates the agent with the specified name using the specified authentication method.
   *
   * @param agentName the name of the agent to authenticate
   * @param method the authentication method
   * @param authenticationData the data required by the authentication method
   * @param callbackHandler a callback handler for retrieving further information
   * @return the qualified agents of the authenticated agent which may logon at the application
   * @throws AuthenticationException if the authentication failed
   */
  @Override
  public List<QualifiedAgent> authenticate(String agentName, String method,
    byte[] authenticationData, AFCallbackHandler callbackHandler)
      throws AuthenticationException
  {
    ArgChecks.notBlank(agentName, "agentName");
    ArgChecks.notBlank(method, "method");

    return authenticate(agentName, method, authenticationData, callbackHandler, null);
  }

  @Override
  public List<QualifiedAgent> authenticate(String method, byte[] authenticationData,
    AFCallbackHandler callbackHandler) throws AuthenticationException
  {
    ArgChecks.notBlank(method, "method");

    return authenticate(null, method, authenticationData, callbackHandler, null);
  }

  @Override
  public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password)
      throws AuthenticationException, DataSourceException
  {
    List<QualifiedAgent> qualifiedAgents = _authenticate(agentName, password);
    return getAgentAndAuthenticateCombined(orgPositionID, qualifiedAgents, null, password);
  }

  @Override
  public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method,
    byte[] authenticationData, AFCallbackHandler callbackHandler) throws AuthenticationException
  {
    ArgChecks.notBlank(agentName, "agentName");
    ArgChecks.notBlank(method, "method");

    return authenticate(agentName, orgPositionID, method, authenticationData, callbackHandler, null,
        null);
  }

  @Override
  public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password,
    String userSessionID)
      throws AuthenticationException, DataSourceException
  {
    List<QualifiedAgent> qualifiedAgents = _authenticate(agentName, password);
    return getAgentAndAuthenticateCombined(orgPositionID, qualifiedAgents, userSessionID, password);
  }

  @Override
  public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method,
    byte[] authenticationData, AFCallbackHandler callbackHandler,
    String userSessionID)
      throws AuthenticationException
  {
    ArgChecks.notBlank(agentName, "agentName");
    ArgChecks.notBlank(method, "method");
    ArgChecks.notBlank(userSessionID, "userSessionID");

    return authenticate(agentName, orgPositionID, method, authenticationData, callbackHandler,
        userSessionID, null);
  }

  @Override
  public ClientSessionFactory[] authenticateCombined(String agentName, String method,
    byte[] authenticationData, AFCallbackHandler callbackHandler) throws AuthenticationException
  {
    ArgChecks.notBlank(agentName, "agentName");
    ArgChecks.notBlank(method, "method");

    return authenticateCombined(agentName, method, authenticationData, callbackHandler, null);
  }

  @Override
  public ClientSessionFactory[] authenticateCombined(String method, byte[] authenticationData,
    AFCallbackHandler callbackHandler) throws AuthenticationException
  {
    ArgChecks.notBlank(method, "method");

    return authenticateCombined(null, method, authenticationData, callbackHandler, null);
  }

  @Override
  public void logoff(SessionToken session) throws AuthenticationException
  {
    if (USE_JAAS)
    {
      SignedSecurityToken secToken = session.getSecurityToken();
      UUID id;

      try
      {
        id = secToken.getID(glbPublicKey);
      }
      catch (SecurityTokenIntegrityException stie)
      {
        String msg = "The session token stems neither from the global nor the local security manager. "
            + "Logging off failed.";
        throw new AuthenticationException(msg, stie);
      }

      removeLoginContext(id);
    }
  }

  /**
   * Authenticates the agent with the specified name for the specified org position and creates a
   * session factory for it.
   *
   * @param agentName the name of the agent to authenticate
   * @param orgPositionID the ID of the org position for which to create the session factory
   * @param method the authentication method
   * @param authenticationData the data required by the authentication method
   * @param callbackHandler (optional) a callback handler for retrieving further information
   * @return the session factory for the agent in the specified org position
   * @throws AuthenticationException if the authentication failed
   */
  @Override
  public SessionFactory authenticatePrivileged(String agentName, long orgPositionID,
    String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
      throws AuthenticationException, IntegrityException
  {
    ArgChecks.notBlank(agentName, "agentName");
    ArgChecks.notBlank(method, "method");

    return authenticatePrivileged(agentName, orgPositionID, method, authenticationData,
        callbackHandler, null);
  }

  /**
   * Authenticates an agent in all of the org positions he or she occupies. See
   * {@link GlobalSecurityManager#authenticate(String, String, byte[], AFCallbackHandler)} for the
   * parameter description.
   */
  @Override
  public SessionFactory[] authenticatePrivilegedCombined(String agentName, String method,
    byte[] authenticationData, AFCallbackHandler callbackHandler)
      throws AuthenticationException, IntegrityException
  {
    ArgChecks.notBlank(agentName, "agentName");
    ArgChecks.notBlank(method, "method");

    return authenticatePrivilegedCombined(agentName, method, authenticationData, callbackHandler,
        null);
  }

  @Override
  public SessionFactory[] authenticatePrivilegedCombined(String method, byte[] authenticationData,
    AFCallbackHandler callbackHandler) throws AuthenticationException, IntegrityException
  {
    ArgChecks.notBlank(method, "method");

    return authenticatePrivilegedCombined(null, method, authenticationData, callbackHandler, null);
  }

  @Override
  public SerialisablePair<BigInteger, BigInteger> getLocalPublicKeySpec()
  {
    return locPublicKeyComp;
  }

  @Override
  public SerialisablePair<BigInteger, BigInteger> getGlobalPublicKeySpec()
  {
    return glbPublicKeyComp;
  }

  @Override
  public List<QualifiedAgent> authenticate(String agentName, String method,
    byte[] authenticationData, AFCallbackHandler callbackHandler, InjectedCommContext context)
      throws AuthenticationException
  {
    return _authenticate(agentName, method, authenticationData, callbackHandler, true, context)
        .getFirst();
  }

  @Override
  public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method,
    byte[] authenticationData, AFCallbackHandler callbackHandler,
    String userSessionID, InjectedCommContext context)
      throws AuthenticationException
  {
    Pair<List<QualifiedAgent>, LoginContext> pair = _authenticate(agentName, method,
        authenticationData, callbackHandler, false, context);

    if (pair.getFirst().size() < 1)
    {
      String msg = "You are not allowed to logon at this application.";
      throw new AuthenticationException(msg, true);
    }

    ClientSessionFactory ret;

    if (!"SerialisedClientSessionFactory".equals(method))
    {
      QualifiedAgent agent = retrieveAgentForPosition(orgPositionID, pair.getFirst());
      ret = createClientSessionFactory(agent, userSessionID);
      storeLoginContext(pair.getSecond(), ret.getSessionToken(getURIs()));
    }
    else
    {
      ClientSessionFactory old = (ClientSessionFactory) checkParameterProvision(method, agentName,
          authenticationData, callbackHandler, context);
      QualifiedAgent agent = old.getAuthenticatedAgent().getQualifiedAgent();
      ret = createClientSessionFactory(agent, agent.getUserSessionID());
      exchangeLoginContext(pair.getSecond(), old.getSessionToken(getURIs()),
          ret.getSessionToken(getURIs()));
    }

    return ret;
  }

  @Override
  public ClientSessionFactory[] authenticateCombined(String agentName, String method,
    byte[] authenticationData, AFCallbackHandler callbackHandler, InjectedCommContext context)
      throws AuthenticationException
  {
    ClientSessionFactory[] ret = null;
    Pair<List<QualifiedAgent>, LoginContext> pair = _authenticate(agentName, method,
        authenticationData, callbackHandler, false, context);
    List<QualifiedAgent> agents = pair.getFirst();

    if (!"SerialisedClientSessionFactory".equals(method))
    {
      Callback[] callbacks;
      OrgPositionChoiceCallback orgPosCallback = null;
      AppNameCallback appName = new AppNameCallback();
      UserSessionIDCallback userSessions = new UserSessionIDCallback(agents);

      if (agents.size() > 1)
      {
        if (callbackHandler == null)
        {
          String msg = "For combined authentication method with more than one"
              + " organisational positions, a callback handler needs to be provided.";
          throw new IllegalArgumentException(msg);
        }

        callbacks = new Callback[3];
        orgPosCallback = new OrgPositionChoiceCallback(agents, true);
        callbacks[0] = orgPosCallback;
        callbacks[1] = appName;
        callbacks[2] = userSessions;
      }
      else
      {
        callbacks = new Callback[2];
        callbacks[0] = appName;
        callbacks[1] = userSessions;
      }

      if (callbackHandler != null)
      {
        try
        {
          callbacks = callbackHandler.handle(callbacks);

          if (callbacks.length > 2)
          {
            orgPosCallback = (OrgPositionChoiceCallback) callbacks[0];
            appName = (AppNameCallback) callbacks[1];
            userSessions = (UserSessionIDCallback) callbacks[2];
          }
          else
          {
            appName = (AppNameCallback) callbacks[0];
            userSessions = (UserSessionIDCallback) callbacks[1];
          }

          if (orgPosCallback != null)
          {
            agents = orgPosCallback.getSelectedAgents();
          }
        }
        catch (UnsupportedCallbackException uce)
        {
          if (uce.getCallback() instanceof OrgPositionChoiceCallback)
          {
            String msg = "For combined authentication method with more than one"
                + " organisational positions, a callback handler handling a"
                + " OrgPositionChoiceCallback needs to be provided.";
            throw new AuthenticationException(msg, uce);
          }
        }
        catch (IOException ioe)
        {
          String msg = "Choosing the organisational position(s) or retrieving the corresponding"
              + " user session IDs failed. Since the callback was handled, the callback"
              + " handler seems to have a problem.";
          throw new AuthenticationException(msg, ioe);
        }
      }

      agents = filterAppNameACL(appName.getName(), agents);

      if (agents.size() < 1)
      {
        String msg = "You are not allowed to logon at this application.";
        throw new AuthenticationException(msg, true);
      }

      ret = new ClientSessionFactory[agents.size()];

      for (int i = 0; i < ret.length; i++)
      {
        QualifiedAgent agent = agents.get(i);
        ret[i] = createClientSessionFactory(agent, userSessions.getUserSessionID(agent));
        storeLoginContext(pair.getSecond(), ret[i].getSessionToken(getURIs()));
      }
    }
    else
    {
      ClientSessionFactory old = (ClientSessionFactory) checkParameterProvision(method, agentName,
          authenticationData, callbackHandler, context);
      QualifiedAgent agent = old.getAuthenticatedAgent().getQualifiedAgent();
      ret = new ClientSessionFactory[1];
      ret[0] = createClientSessionFactory(agent, agent.getUserSessionID());
      exchangeLoginContext(pair.getSecond(), old.getSessionToken(getURIs()),
          ret[0].getSessionToken(getURIs()));
    }

    return ret;
  }

  @Override
  public SessionFactory authenticatePrivileged(String agentName, long orgPositionID,
    String method, byte[] authenticationData, AFCallbackHandler callbackHandler,
    InjectedCommContext context)
      throws AuthenticationException, IntegrityException
  {
    Pair<List<QualifiedAgent>, LoginContext> pair = _authenticate(agentName, method,
        authenticationData, callbackHandler, false, context);

    if (pair.getFirst().size() < 1)
    {
      String msg = "You are not allowed to logon at this application.";
      throw new AuthenticationException(msg, true);
    }

    SessionFactory ret = createSessionFactory(orgPositionID, pair.getFirst());
    storeLoginContext(pair.getSecond(), ret.getSessionToken(getURIs()));

    return ret;
  }

  @Override
  public SessionFactory[] authenticatePrivilegedCombined(String agentName, String method,
    byte[] authenticationData, AFCallbackHandler callbackHandler, InjectedCommContext context)
      throws AuthenticationException, IntegrityException
  {
    SessionFactory[] ret = null;
    Pair<List<QualifiedAgent>, LoginContext> pair = _authenticate(agentName, method,
        authenticationData, callbackHandler, false, context);
    List<QualifiedAgent> agents = pair.getFirst();
    Callback[] callbacks;
    OrgPositionChoiceCallback orgPosCallback = null;
    AppNameCallback appName = new AppNameCallback();

    if (agents.size() > 1)
    {
      if (callbackHandler == null)
      {
        String msg = "For combined authentication method with more than one"
            + " organisational positions, a callback handler needs to be provided.";
        throw new IllegalArgumentException(msg);
      }

      callbacks = new Callback[2];
      orgPosCallback = new OrgPositionChoiceCallback(agents, true);
      callbacks[0] = orgPosCallback;
      callbacks[1] = appName;
    }
    else
    {
      callbacks = new Callback[1];
      callbacks[0] = appName;
    }

    if (callbackHandler != null)
    {
      try
      {
        callbacks = callbackHandler.handle(callbacks);

        if (callbacks.length > 1)
        {
          orgPosCallback = (OrgPositionChoiceCallback) callbacks[0];
          appName = (AppNameCallback) callbacks[1];
        }
        else
        {
          appName = (AppNameCallback) callbacks[0];
        }

        if (orgPosCallback != null)
        {
          agents = orgPosCallback.getSelectedAgents();
        }
      }
      catch (UnsupportedCallbackException uce)
      {
        if (uce.getCallback() instanceof OrgPositionChoiceCallback)
        {
          String msg = "For combined authentication method with more than one"
              + " organisational positions, a callback handler handling a "
              + "OrgPositionChoiceCallback needs to be provided.";
          throw new AuthenticationException(msg, uce);
        }
      }
      catch (IOException ioe)
      {
        String msg = "For combined authentication method with more than one"
            + " organisational positions, a callback handler handling a"
            + " OrgPositionChoiceCallback needs to be provided.";
        throw new AuthenticationException(msg, ioe);
      }
    }

    agents = filterAppNameACL(appName.getName(), agents);

    if (agents.size() < 1)
    {
      String msg = "You are not allowed to logon at this application.";
      throw new AuthenticationException(msg, true);
    }

    ret = new SessionFactory[agents.size()];

    for (int i = 0; i < ret.length; i++)
    {
      QualifiedAgent agent = agents.get(i);
      ret[i] = createSessionFactory(agent.getOrgPositionID(), agents);
      storeLoginContext(pair.getSecond(), ret[i].getSessionToken(getURIs()));
    }

    return ret;
  }

  /**
   * Authenticates using the specified method and filters the resulting qualified agents by the ACL
   * of the application whose name is retrieved via the callback handler.
   *
   * @param agentName the name of the agent to authenticate, may be null if the method or the
   *        callback handler provides it
   * @param method the authentication method
   * @param authenticationData the data required by the authentication method
   * @param callbackHandler a callback handler for retrieving further information
   * @param firstAuth whether this is only the first part of an authentication, in which case a JAAS
   *        login context is logged out immediately
   * @param context the injected communication context
   * @return the qualified agents allowed to logon at the application and the JAAS login context
   *         (if any)
   * @throws AuthenticationException if the authentication failed
   */
  private Pair<List<QualifiedAgent>, LoginContext> _authenticate(String agentName,
    String method, byte[] authenticationData, AFCallbackHandler callbackHandler,
    boolean firstAuth, InjectedCommContext context)
      throws AuthenticationException
  {
    List<QualifiedAgent> ret = null;
    LoginContext loginContext = null;

    try
    {
      Object data = checkParameterProvision(method, agentName, authenticationData, callbackHandler,
          context);

      if (null != nameDelayer && null != callbackHandler)
      {
        callbackHandler = new NameStoringHandler(callbackHandler);
      }

      if ("UTF-8_PASSWORD".equals(method)
          || "OAUTH2_TOKEN".equals(method)
          || "SHARED_UTF-8_KEY".equals(method))
      {
        try
        {
          if (null == agentName || 0 == agentName.trim().length())
          {
            try
            {
              NameCallback name = new NameCallback("Enter the agent name which to authenticate.");
              Callback[] handled = callbackHandler.handle(new Callback[] { name });
              name = (NameCallback) handled[0];
              agentName = name.getName();
            }
            catch (UnsupportedCallbackException uce)
            {
              String msg = "No agent name has been provided and the callback handler could not "
                  + "handle the corresponding NameCallback.";
              throw new AuthenticationException(msg, uce);
            }
            catch (IOException ioe)
            {
              String msg = "No agent name has been provided and the callback handler could not "
                  + "handle the corresponding NameCallback.";
              throw new AuthenticationException(msg, ioe);
            }
          }

          if ("UTF-8_PASSWORD".equals(method))
          {
            ret = _authenticate(agentName, (String) data);
          }
          else if ("OAUTH2_TOKEN".equals(method))
          {
            authenticateOAuth2Token(method, agentName, (String) data);
          }
          else
          {
            authenticateSharedKey(method, data);
          }
        }
        catch (DataSourceException dse)
        {
          String msg = "Could not authenticate with an UTF-8 password due to problems"
              + " accessing the database. Please check your OMM database.";
          throw new InternalServiceException(msg, dse);
        }
      }
      else if ("SerialisedClientSessionFactory".equals(method))
      {
        ret = new ArrayList<QualifiedAgent>(1);
        ret.add(((ClientSessionFactory) data).getAuthenticatedAgent().getQualifiedAgent());
      }
      else if (method.startsWith("JAAS"))
      {
        loginContext = authenticateJAAS(agentName, method, data, callbackHandler, firstAuth);
      }
      else if ("SUBJECT_SIGNED".equals(method))
      {
        String newName = authenticateSubject((Subject) data);

        if ((null == newName || 0 == newName.trim().length())
            && (null == agentName || 0 == agentName.trim().length()))
        {
          String msg = "The subject for authentication method '%s' has no identifying principal "
              + "configured and no separate name is provided. "
              + "Either provide a name in the method or check the configuration.";
          throw new AuthenticationException(msg, false);
        }

        if (null != newName)
        {
          agentName = newName;
        }
      }
      else if ("TRUSTED_NET_IP_SIGNED".equals(method))
      {
        authenticateInetAddress((InetAddress) data);
      }
      else if ("TRUSTED_NET_IP_UNSIGNED".equals(method))
      {
        verifyInetAddress(method, (InetAddress) data, context);
        authenticateInetAddress((InetAddress) data);
      }
      else if ("TRUSTED_NET_MAC_SIGNED".equals(method))
      {
        authenticateMACAddress((byte[]) data);
      }
      else if ("IMPLICIT_NETWORK".equals(method))
      {
        authenticateCommContext(method, context);
      }
      else
      {
        ret = furtherAuthenticate(agentName, method, authenticationData, callbackHandler, context);
      }
    }
    catch (AuthenticationException ae)
    {
      if (ae.counterMeasuresRequired())
      {
        String name = null;

        if (callbackHandler instanceof NameStoringHandler)
        {
          name = ((NameStoringHandler) callbackHandler).getName();
        }

        if (null == name)
        {
          name = agentName;
        }

        if (delayed(name))
        {
          ae.counterMeasuresTaken();
        }
      }

      throw ae;
    }

    if (ret == null)
    {
      try
      {
        try
        {
          Entity agent =
              service.getModelExplorer().getAgentForUserName(service.createSession(), agentName);
          ret = getQualifiedAgentsFor(agent.getInteger("id"),
              agent.getString("userName"));
        }
        catch (OrgModelException ome)
        {
          if (logger.isLoggable(Level.INFO))
          {
            String msg = "The agent '%s' to authenticate is not in the org model. "
                + "Maybe a configured org model extension does not synchronise properly.";
            msg = String.format(msg, agentName);
            logger.info(msg);
          }

          throw new AuthenticationException();
        }
      }
      catch (DataSourceException dse)
      {
        String msg = "Could not authenticate due to problems accessing the database. "
            + "Please check your OMM database.";
        throw new InternalServiceException(msg, dse);
      }
    }

    if (!"SerialisedClientSessionFactory".equals(method))
    {
      AppNameCallback appName = new AppNameCallback();
      Callback[] callbacks = { appName };

      if (callbackHandler != null)
      {
        try
        {
          callbacks = callbackHandler.handle(callbacks);
          appName = (AppNameCallback) callbacks[0];
        }
        catch (UnsupportedCallbackException uce)
        {
          String msg = "Could not determine app name for authenticating '%s'. Using null for app name.";
          logger.log(Level.INFO, String.format(msg, agentName), uce);
        }
        catch (IOException ioe)
        {
          String msg = "Could not determine app name for authenticating '%s'. Using null for app name.";
          logger.log(Level.INFO, String.format(msg, agentName), ioe);
        }
      }

      ret = filterAppNameACL(appName.getName(), ret);
    }

    return new Pair<List<QualifiedAgent>, LoginContext>(ret, loginContext);
  }

  /**
   * Additional authentication methods. This implementation supports none of them.
   *
   * @see GlobalAuthMethod
   * @param agentName the name of the BelleRo agent to authenticate
   * @param method the name of the method to use for authentication
   * @param authenticationData the data the method gets
   * @param callbackHandler a call back handler for communicating information
   * @param context the injected communication context
   * @return the qualified agents of the authenticated agent
   * @throws AuthenticationException in case the method is not supported. An exception declaring a
   *         possible attack!
   */
  protected List<QualifiedAgent> furtherAuthenticate(String agentName, String method,
    byte[] authenticationData, AFCallbackHandler callbackHandler, InjectedCommContext context)
      throws AuthenticationException
  {
    String msg = "Authentication method '%s' not supported.";
    throw new AuthenticationException(String.format(msg, method), true);
  }

  /**
   * Checks whether the parameters passed match the needs of the authentication method and converts
   * the authentication data to the form required by the method.
   *
   * @see GlobalAuthMethod
   * @param method the method identifier to use for authentication
   * @param agentName the name of the BelleRo agent to authenticate
   * @param authenticationData the data required for authentication. This data depends on the method
   *        passed
   * @param callbackHandler a call back handler for communicating information
   * @param context the injected communication context
   * @return the extracted data object, e. g. the password or the ClientSessionFactory
   * @throws IllegalArgumentException in case the parameters are not applicable to the
   *         authentication method
   * @throws AuthenticationException in case JAAS is required but not configured or the method is
   *         not supported
   */
  private Object checkParameterProvision(String method, String agentName,
    byte[] authenticationData, AFCallbackHandler callbackHandler, InjectedCommContext context)
      throws AuthenticationException
  {
    String msg = null;
    Object ret = null;

    ArgChecks.notBlank(method, "method");

    if (method.startsWith("JAAS") && !USE_JAAS)
    {
      msg = "For JAAS authentication (method '%s'), JAAS needs to be configured.";
      throw new AuthenticationException(String.format(msg, method), false);
    }
    else if ("UTF-8_PASSWORD".equals(method)
        || GlobalAuthMethod.JAAS_UTF8_PASSWORD.equals(method))
    {
      if (null == authenticationData
          || (null == agentName || 0 == agentName.trim().length()) && null == callbackHandler)
      {
        msg = "For authentication method '%s' the password and either the agent ID or a "
            + "callback handler need to be provided.";
      }
      else
      {
        ret = new String(authenticationData, GlobalProperties.getUtf8Charset());
      }
    }
    else if ("SHARED_UTF-8_KEY".equals(method))
    {
      if (null == authenticationData
          || (null == agentName || 0 == agentName.trim().length()) && null == callbackHandler)
      {
        msg = "For authentication method '%s' the shared key and either the agent ID or "
            + "a callback handler need to be provided.";
      }
      else
      {
        ret = new String(authenticationData, GlobalProperties.getUtf8Charset());
      }
    }
    else if ("OAUTH2_TOKEN".equals(method))
    {
      if (null == authenticationData
          || authenticationData.length == 0
          || (null == agentName || 0 == agentName.trim().length()) && null == callbackHandler)
      {
        msg = "For authentication method '%s' an non null agent username and "
            + "OAuth2 token needs to be provided.";
      }
      else
      {
        ret = new String(authenticationData, GlobalProperties.getUtf8Charset());
      }
    }
    else if ("SerialisedClientSessionFactory".equals(method))
    {
      if (null == authenticationData)
      {
        msg = "For authentication method '%s' a ClientSessionFactory "
            + "serialised to a byte array is required.";
      }
      else
      {
        try
        {
          ret = StreamTools.fromByteArray(authenticationData, StreamTools.PLATFORM_CLASSES);

          if (!(ret instanceof ClientSessionFactory))
          {
            msg = "For authentication method '%%s' a ClientSessionFactory serialised to a byte array is"
                + " required. An instance of '%s' is not supported.";
            msg = String.format(msg, ret.getClass());
          }
        }
        catch (IOException ioe)
        {
          msg = "For authentication method '%s' a ClientSessionFactory serialised to a byte"
              + " array is required. The current data cannot be deserialised.";
        }
        catch (ClassNotFoundException cnfe)
        {
          msg = "For authentication method '%s' a ClientSessionFactory serialised to"
              + " a byte array  is required. The current data cannot be deserialised, the"
              + " corresponding class is not known by (the classloader of) the global security manager.";
        }
      }
    }
    else if ("JAAS".equals(method))
    {
      // plain JAAS requires no authentication data
    }
    else if (GlobalAuthMethod.JAAS_SUBJECT.equals(method))
    {
      if (authenticationData == null)
      {
        msg = "For authentication method '%s' a javax.security.auth.Subject needs to be provided.";
      }
      else
      {
        ret = getObjectFromData(method, authenticationData, Subject.class);

        if (null == ret)
        {
          msg = "For authentication method '%s' a javax.security.auth.Subject needs to be provided.";
        }
      }
    }
    else if ("SUBJECT_SIGNED".equals(method))
    {
      if (authenticationData == null)
      {
        msg =
            "For authentication method '%s' a signed javax.security.auth.Subject needs to be provided.";
      }
      else
      {
        ret = checkSignatureAndGet(method, authenticationData, Subject.class);

        if (null == ret)
        {
          msg = "For authentication method '%s' a javax.security.auth.Subject needs to be provided.";
        }
      }
    }
    else if ("TRUSTED_NET_IP_SIGNED".equals(method))
    {
      if (authenticationData == null)
      {
        msg =
            "For authentication method '%s' a signed java.net.InetAddress needs to be provided.";
      }
      else
      {
        ret = checkSignatureAndGet(method, authenticationData, InetAddress.class);

        if (null == ret)
        {
          msg = "For authentication method '%s' a java.net.InetAddress needs to be provided.";
        }
      }
    }
    else if ("TRUSTED_NET_IP_UNSIGNED".equals(method))
    {
      if (authenticationData == null)
      {
        msg = "For authentication method '%s' a java.net.InetAddress needs to be provided.";
      }
      else
      {
        ret = getObjectFromData(method, authenticationData, InetAddress.class);

        if (null == ret)
        {
          msg = "For authentication method '%s' a java.net.InetAddress needs to be provided.";
        }
      }
    }
    else if ("TRUSTED_NET_MAC_SIGNED".equals(method))
    {
      if (authenticationData == null)
      {
        msg = "For authentication method '%s' a signed byte[] needs to be provided.";
      }
      else
      {
        ret = checkSignatureAndGet(method, authenticationData, byte[].class);

        if (null == ret)
        {
          msg = "For authentication method '%s' a signed byte[] needs to be provided.";
        }
      }
    }
    else if ("IMPLICIT_NETWORK".equals(method))
    {
      if (null == context)
      {
        msg =
            "For authentication method '%s' a communication context needs to be implicitly provided.";
      }
    }
    else
    {
      furtherParameterProvisionCheck(method, agentName, authenticationData, callbackHandler, context);
    }

    if (null != msg)
    {
      msg = String.format(msg, method);
      throw new IllegalArgumentException(msg);
    }

    return ret;
  }

  /**
   * Operation to do further pre-processing of the parameters for additional authentication
   * methods. This implementation supports none of them.
   *
   * @see GlobalAuthMethod
   * @param method the method identifier to use for authentication
   * @param agentName the name of the BelleRo agent to authenticate
   * @param authenticationData the data required for authentication. This data depends on the method
   *        passed.
   * @param callbackHandler a call back handler for communicating information
   * @param context the injected communication context
   *
   * @return the extracted data
   * @throws AuthenticationException in case the method is not supported. An exception declaring a
   *         possible attack!
   */
  protected Object furtherParameterProvisionCheck(String method, String agentName,
    byte[] authenticationData, AFCallbackHandler callbackHandler, InjectedCommContext context)
      throws AuthenticationException
  {
    String msg = "Authentication method '%s' not supported.";
    throw new AuthenticationException(String.format(msg, method), true);
  }

  /**
   * Deserialises the passed byte array and casts the result to the specified type. Utility method
   * for subclasses handling authentication methods requiring extraction of complex data objects
   * from byte arrays.
   *
   * @param <T> the expected data object type
   * @param method the method identifier
   * @param data the byte array data
   * @param dataClass the expected class of the data objects
   * @return the deserialised object
   * @throws IllegalArgumentException in case the data cannot be deserialised or is not of the
   *         expected type
   */
  @SuppressWarnings("unchecked")
  protected final <T extends Serializable> T getObjectFromData(String method, byte[] data,
      Class<T> dataClass)
  {
    String msg = null;
    Exception exc = null;
    T ret = null;

    try
    {
      Serializable obj = StreamTools.fromByteArray(data);
      ret = dataClass.cast(obj);
    }
    catch (IOException ioe)
    {
      msg = "For authentication method '%s' a valid serialised %s needs to be provided.";
      exc = ioe;
    }
    catch (ClassNotFoundException cnfe)
    {
      msg = "For authentication method '%s' a valid serialised %s needs to be provided.";
      exc = cnfe;
    }
    catch (ClassCastException cce)
    {
      msg = "For authentication method '%s' a valid serialised %s needs to be provided.";
      exc = cce;
    }

    if (null != msg)
    {
      msg = String.format(msg, method, dataClass.getCanonicalName());
      throw new IllegalArgumentException(msg, exc);
    }

    return ret;
  }

  /**
   * Checks the signature of a signed object given in form of a byte array which is expected to be
   * a `java.security.SignedObject`. Expects the object to be signed by the local security manager
   * and to contain a SerialisablePair of a session token and a data object of the expected class.
   *
   * @param <T> the expected type of the data object
   * @param method the name of the authentication method used
   * @param data the byte array data
   * @param dataClass the class of the returned object
   * @return the data object contained in the signed object
   * @throws IllegalArgumentException in case the data cannot be deserialised or does not have the
   *         expected structure
   * @throws AuthenticationException in case the signature or the session token cannot be
   *         verified. An exception not declaring a possible attack!
   */
  @SuppressWarnings("unchecked")
  protected final <T> T checkSignatureAndGet(String method, byte[] data, Class<T> dataClass)
      throws AuthenticationException
  {
    String msg = null;
    Exception exc = null;
    T ret = null;

    try
    {
      SignedObject signedObj = getObjectFromData(method, data, SignedObject.class);

      Signature sign = SecurityTools.getCommonSignatureInstance();
      if (!signedObj.verify(locPublicKey, sign))
      {
        throw new AuthenticationException("The signature of the signed object is not valid.", false);
      }

      SerialisablePair<?, ?> pair = (SerialisablePair<?, ?>) signedObj.getObject();
      ((SessionToken) pair.getFirst()).getSecurityToken().verify(glbPublicKey);
      ret = dataClass.cast(pair.getSecond());
    }
    catch (IOException ioe)
    {
      msg =
          "For authentication method '%s' a valid serialised SignedObject containing a "
              + "SerialisablePair<SessionToken, %s> needs to be provided.";
      exc = ioe;
    }
    catch (ClassNotFoundException cnfe)
    {
      msg =
          "For authentication method '%s' a valid serialised SignedObject containing a "
              + "SerialisablePair<SessionToken, %s> needs to be provided.";
      exc = cnfe;
    }
    catch (ClassCastException cce)
    {
      msg =
          "For authentication method '%s' a valid serialised SignedObject containing a "
              + "SerialisablePair<SessionToken, %s> needs to be provided.";
      exc = cce;
    }
    catch (GeneralSecurityException gse)
    {
      msg =
          "Checking the signature of a signed object failed. Either the required signing "
              + "algorithm is not available or there are problems with the public key of the local security manager.";
      throw new AuthenticationException(msg, gse);
    }
    catch (SecurityTokenIntegrityException stie)
    {
      msg = "The integrity of the session token in the signed object cannot be assured.";
      throw new AuthenticationException(msg, stie);
    }

    if (null != msg)
    {
      msg = String.format(msg, method, dataClass.getCanonicalName());
      throw new IllegalArgumentException(msg, exc);
    }

    return ret;
  }

  /**
   * Authenticate using the JAAS infrastructure. The method creates a
   * `javax.security.auth.login.LoginContext` for `JAAS_APP_NAME` and logs in. The agent name and
   * the password (if provided) are passed to the login modules via the callback handler.
   *
   * For JAAS, there needs to be a login module configured for `JAAS_APP_NAME`.
   *
   * @see GlobalAuthMethod
   * @param agentName the name of the BelleRo agent to authenticate
   * @param method the method identifier to use for authentication
   * @param data the data required for authentication. This data depends on the method passed
   * @param callbackHandler a call back handler for getting required information
   * @param firstAuth whether this is only the first part of an authentication, in which case the
   *        login context is logged out immediately
   * @return the resulting JAAS login context or null if it has been logged out
   * @throws AuthenticationException in case the JAAS login failed or the method is not supported
   */
  protected final LoginContext authenticateJAAS(String agentName, String method, Object data,
      AFCallbackHandler callbackHandler, boolean firstAuth)
      throws AuthenticationException
  {
    Subject subject = null;

    if ("UTF-8_PASSWORD".equals(method)
        || GlobalAuthMethod.JAAS_UTF8_PASSWORD.equals(method))
    {
      if (null == agentName || 0 == agentName.trim().length())
      {
        callbackHandler = new PasswordHandler((String) data, callbackHandler);
      }
      else
      {
        callbackHandler = new NamePasswordHandler(agentName, (String) data, callbackHandler);
      }
    }
    else if (GlobalAuthMethod.JAAS_SUBJECT.equals(method))
    {
      if (null != agentName && 0 != agentName.trim().length())
      {
        callbackHandler = new NameHandler(agentName, callbackHandler);
      }

      subject = (Subject) data;
    }
    else if ("JAAS".equals(method))
    {
      // plain JAAS relies on the callback handler only
    }
    else
    {
      String msg = "Authentication method '%s' not supported for JAAS.";
      throw new AuthenticationException(String.format(msg, method), false);
    }

    LoginContext ret = logonJaas(subject, new AFCallbackHandlerWrapper(callbackHandler));

    if (firstAuth)
    {
      try
      {
        ret.logout();
        ret = null;
      }
      catch (LoginException le)
      {
        String msg =
            "Logging off from the JAAS-LoginContext failed (first part of authentication). Resources will not be cleaned up.";
        logger.log(Level.INFO, msg, le);
      }
    }

    return ret;
  }

  /**
   * Checks whether the subject fulfils any of the configured sets of principal constraints and
   * determines the name of the agent from the configured identifying principal.
   *
   * @param subject the subject to check
   * @return the name of the identifying principal or null if none is configured or found
   * @throws AuthenticationException in case no set of constraints is fulfilled
   */
  protected final String authenticateSubject(Subject subject) throws AuthenticationException
  {
    String ret = null;
    boolean authenticated = false;

    for (List<Pair<String, String>> conj : SUBJECT_SIGNED_ACCEPTED_PRINCIPAL)
    {
      boolean allFound = true;

      for (Pair<String, String> pair : conj)
      {
        boolean foundPrincipal = false;

        for (Principal principal : subject.getPrincipals())
        {
          if (principal.getClass().getName().equals(pair.getFirst())
              && principal.getName().equals(pair.getSecond()))
          {
            foundPrincipal = true;
            break;
          }
        }

        if (!foundPrincipal)
        {
          allFound = false;
          break;
        }
      }

      if (!allFound)
      {
        continue;
      }

      authenticated = true;

      int index = SUBJECT_SIGNED_ACCEPTED_PRINCIPAL.indexOf(conj);
      String className = SUBJECT_SIGNED_ID_PRINCIPAL.get(index);

      if (className != null)
      {
        for (Principal principal : subject.getPrincipals())
        {
          if (principal.getClass().getName().equals(className))
          {
            ret = principal.getName();
          }
        }
      }
    }

    if (!authenticated)
    {
      throw new AuthenticationException();
    }

    return ret;
  }

  /**
   * Validates whether an IP address is trusted and returns successfully if so, otherwise an
   * exception is thrown.
   *
   * @param address the IP address to validate
   * @throws AuthenticationException if authentication failed
   */
  protected final void authenticateInetAddress(InetAddress address)
      throws AuthenticationException
  {
    boolean authenticated = false;

    for (String trusted : TRUSTED_NET_IP)
    {
      if (trusted.equals(address.getHostAddress()))
      {
        authenticated = true;
        break;
      }
    }

    if (!authenticated)
    {
      throw new AuthenticationException();
    }
  }

  /**
   * Validates whether a shared key is valid.
   *
   * @param method the used authentication method
   * @param sharedKey the key to check
   * @throws AuthenticationException if authentication failed
   */
  protected final void authenticateSharedKey(String method, Object sharedKey)
      throws AuthenticationException
  {
    boolean authenticated = false;

    if ("SHARED_UTF-8_KEY".equals(method))
    {
      for (String trusted : TRUSTED_SHARED_UTF8_KEYS)
      {
        if (trusted.equals(sharedKey))
        {
          authenticated = true;
          break;
        }
      }
    }

    if (!authenticated)
    {
      throw new AuthenticationException();
    }
  }

  /**
   * Validates whether an OAuth2 token is valid.
   *
   * @param method the used authentication method
   * @param agentName the name of the agent to validate
   * @param tokenString the token to check
   * @throws AuthenticationException if authentication failed
   */
  protected final void authenticateOAuth2Token(String method, String agentName, String tokenString)
      throws AuthenticationException
  {
    String msg = null;
    boolean authenticated = false;

    if ("OAUTH2_TOKEN".equals(method))
    {
      if (OAUTH2_AUTH_URL_SERVER == null)
      {
        msg = "No authentication server was configured for OAuth2 authentication.";
        throw new AuthenticationException(msg, false);
      }

      try
      {
        service.getModelExplorer().getAgentForUserName(service.createSession(), agentName);

        HttpURLConnection authServerConnection = null;
        BufferedReader responseReader = null;

        try
        {
          JSONObject jsonObject = new JSONObject(tokenString);
          String tokenId = jsonObject.getString("access_token");
          URL authServerUrl = new URL(OAUTH2_AUTH_URL_SERVER, String.format(
              "%s?token=%s", OAUTH2_AUTH_URL_FILE, URLEncoder.encode(tokenId, "UTF-8")));
          authServerConnection = (HttpURLConnection) authServerUrl.openConnection();
          authServerConnection.setRequestMethod("GET");
          authServerConnection.setDoOutput(true);
          int response = authServerConnection.getResponseCode();

          if (HttpURLConnection.HTTP_OK != response)
          {
            msg = "OAuth2 server '%s' sent an invalid response code %,d. Authentication failed.";
            msg = String.format(msg, OAUTH2_AUTH_URL_SERVER, response);
            throw new AuthenticationException(msg, false);
          }

          responseReader =
              new BufferedReader(new InputStreamReader(authServerConnection.getInputStream()));
          StringBuffer responseBuffer = new StringBuffer();
          String line;

          while ((line = responseReader.readLine()) != null)
          {
            responseBuffer.append(line);
          }

          responseReader.close();

          JSONObject jsonObj = new JSONObject(responseBuffer.toString());
          String userName = jsonObj.getString("client_id");
          int expiresInSeconds = jsonObj.getInt("exp");
          Date expireDate = new Date(expiresInSeconds * 1000L);

          if (!userName.equals(agentName))
          {
            msg = "The OAuth2 token was issued for '%s', but the authentication was requested for '%s'.";
            msg = String.format(msg, userName, agentName);
          }
          else if (!expireDate.after(new Date()))
          {
            msg = "OAuth2 token has already expired!";
          }
          else
          {
            authenticated = true;
          }
        }
        catch (MalformedURLException ex)
        {
          msg = "Malformed URL '%s/%s?token='.";
          msg = String.format(msg, OAUTH2_AUTH_URL_SERVER, OAUTH2_AUTH_URL_FILE);
        }
        catch (IOException ex)
        {
          msg = "Error sending GET request for URL '%s'. Connection could not be established. Is the server running?";
          msg = String.format(msg, OAUTH2_AUTH_URL_SERVER);
        }
        catch (JSONException e)
        {
          msg = "Error parsing JSON response.";
        }
        finally
        {
          if (authServerConnection != null)
          {
            authServerConnection.disconnect();
          }

          FileTools.closeQuietly(responseReader);
        }
      }
      catch (OrgModelException ex)
      {
        msg =
            "The agent '%s' to authenticate is not in the org model. "
                + "Maybe a configured org model extension does not synchronise properly.";
        msg = String.format(msg, agentName);
      }
      catch (DataSourceException dse)
      {
        msg = "The rich agent for the qualified agent '%s' could not be retrieved. "
            + "There are problems connecting to the data source for the information. "
            + "Please contact your database or network administrator.";
        msg = String.format(msg, agentName);
      }
    }

    if (!authenticated)
    {
      if (msg == null)
      {
        msg = "Authentication failed for unknown reason.";
      }

      throw new AuthenticationException(msg, false);
    }
  }

  /**
   * Resolves the IP address in a InjectedCommContext and compares it with an untrusted one.
   * Returns successfully if both are equal and the subsequent authentication of this IP address is
   * successful.
   *
   * @param method the used authentication method
   * @param untrusted the IP address to validate
   * @param context communication context containing the real IP address
   * @throws AuthenticationException if authentication failed
   */
  protected final void verifyInetAddress(String method, InetAddress untrusted,
      InjectedCommContext context)
      throws AuthenticationException
  {
    InetAddress address;

    if (context.getContent() instanceof InetSocketAddress)
    {
      address = ((InetSocketAddress) context.getContent()).getAddress();
    }
    else if (context.getContent() instanceof InetAddress)
    {
      address = (InetAddress) context.getContent();
    }
    else
    {
      String msg =
          "Authentication method '%s' requires a java.net.InetSocketAddress or a "
              + "java.net.InetAddress. However since this is not provided by the communication"
              + " context, the authentication method '%s' does not work. "
              + "Either use use another communication service or use another authentication method";
      msg = String.format(msg, method, IMPLICIT_NETWORK_PROTOCOL);
      throw new AuthenticationException(msg, false);
    }

    if (address.equals(untrusted))
    {
      authenticateInetAddress(address);
    }
    else
    {
      throw new AuthenticationException();
    }
  }

  protected final void authenticateMACAddress(byte[] data) throws AuthenticationException
  {
    boolean authenticated = false;

    for (byte[] address : TRUSTED_NET_MAC)
    {
      if (address.length != data.length)
      {
        continue;
      }

      boolean foundAddress = true;

      for (int i = 0; i < address.length; ++i)
      {
        if (address[i] != data[i])
        {
          foundAddress = false;
          break;
        }
      }

      if (foundAddress)
      {
        authenticated = true;
        break;
      }
    }

    if (!authenticated)
    {
      throw new AuthenticationException();
    }
  }

  /**
   * Authenticates based on the communication context according to the configured protocol. For
   * IP_PEER the IP address of the current context has to be trusted. For IP_ROUTE the current
   * context and its parent contexts are checked beginning at the current one; it suffices that the
   * IP address of one of them is trusted.
   *
   * @param method the used authentication method
   * @param context communication context carrying the real IP address
   * @throws AuthenticationException if authentication failed
   */
  protected final void authenticateCommContext(String method, InjectedCommContext context)
      throws AuthenticationException
  {
    boolean authenticated = true;

    if (IMPLICIT_NETWORK_PROTOCOL.equals("IP_PEER"))
    {
      InetAddress address;

      if (context.getContent() instanceof InetSocketAddress)
      {
        address = ((InetSocketAddress) context.getContent()).getAddress();
      }
      else if (context.getContent() instanceof InetAddress)
      {
        address = (InetAddress) context.getContent();
      }
      else
      {
        String msg =
            "Authentication method '%1$s' using protocol '%2$s' requires a java.net.InetSocketAddress or"
                + " a java.net.InetAddress. However since this is not provided by the communication context,"
                + " the authentication method '%1$s' does not work. Either use another protocol for implicit"
                + " network-based authentication, use another communication service or use another"
                + " authentication method";

        msg = String.format(msg, method, "IP_PEER");
        throw new AuthenticationException(msg, false);
      }

      // The current context matches in security settings if the address is trusted
      authenticateInetAddress(address);
      authenticated = true;
      // If the address is not trusted, this throws an exception, which is passed on
    }
    else if (IMPLICIT_NETWORK_PROTOCOL.equals("IP_ROUTE"))
    {
      authenticated = false;
      InjectedCommContext current = context;

      while (null != current)
      {
        InetAddress address = null;

        if (current.getContent() instanceof InetSocketAddress)
        {
          address = ((InetSocketAddress) current.getContent()).getAddress();
        }
        else if (current.getContent() instanceof InetAddress)
        {
          address = (InetAddress) current.getContent();
        }

        if (null != address)
        {
          try
          {
            authenticateInetAddress(address);
            authenticated = true;
            break;
          }
          catch (AuthenticationException ae)
          { // try the parent context
          }
        }

        current = current.getParentContext();
      }
    }

    if (!authenticated)
    {
      throw new AuthenticationException();
    }
  }

  /**
   * Filters the list of agents retrievable for the passed application name using the ACL for the
   * specified application. If the application name is null or is not present in the configuration,
   * the ACL for null or for other applications is used respectively. Without an ACL, no agent is
   * allowed.
   *
   * @param appName the name of the application for which the agents should be retrievable
   * @param agents the list of agents to filter
   * @return agents which are allowed to access the application
   */
  protected List<QualifiedAgent> filterAppNameACL(String appName, List<QualifiedAgent> agents)
  {
    List<QualifiedAgent> ret = new ArrayList<QualifiedAgent>(agents.size());
    String acl;

    if (null == appName)
    {
      acl = ACL_APPNAME_NULL;
    }
    else if (!appNameACL.containsKey(appName))
    {
      acl = ACL_APPNAME_OTHER;
    }
    else
    {
      acl = appNameACL.get(appName);
    }

    if (null != acl)
    {
      PolicyResolution polRes = service.getPolicyResolution();
      SessionToken session = service.createSession();

      try
      {
        Set<QualifiedAgent> allowed = polRes.resolvePolicy(session, acl);

        for (QualifiedAgent agent : agents)
        {
          if (allowed.contains(agent))
          {
            ret.add(agent);
          }
        }
      }
      catch (PolicyResolutionException pre)
      {
        String msg = "Could not resolve the ACL '%s' for application '%s'."
            + " This is a serious problem since its resolvability has been checked.";
        msg = String.format(msg, acl, appName);
        throw new InternalServiceException(msg, pre);
      }
      catch (DataSourceException dse)
      {
        String msg =
            "Could not resolve the ACL '%s' for application '%s' due to problems"
                + " with the data source.";
        msg = String.format(msg, acl, appName);
        throw new InternalServiceException(msg, dse);
      }
    }

    return ret;
  }

  /**
   * Determine the special capabilities to set in the security token, that is `SupervisorRole` and
   * `SystemRole` depending on the roles of the org position.
   *
   * @param qa    the qualified agent to determine the capabilities for
   * @return the collection of capabilities
   * @throws DataSourceException in case a problem occurred while accessing the database
   * @throws OrgModelException in case the org model cannot provide the roles
   */
  protected final Collection<String> retrieveCapabilitiesForAgent(QualifiedAgent qa)
      throws DataSourceException, OrgModelException
  {
    Collection<String> ret = new HashSet<String>();
    List<Entity> roles = service.getModelExplorer().getRelatedEntities(service.createSession(),
        EntityType.ORG_POSITION, qa.getOrgPositionID(),
        RelationType.ORG_POSITION_DESCRIPTION, true, true,
        "id");

    for (Entity role : roles)
    {
      long roleID = role.getInteger("id");

      if (roleID < 0)
      {
        if (roleID == -1)
        {
          ret.add("SupervisorRole");
        }
        else if (roleID == -2)
        {
          ret.add("SystemRole");
        }
      }
    }

    return ret;
  }

  /**
   * Filter the org positions for the specified agent to only include the specified one and
   * return the password-based client session factory.
   *
   * @param orgPositionID     the id of the org position to filter for
   * @param qualifiedAgents   the positions for the agent
   * @param userSessionID     (optional) the user session id to use (in case one is assigned)
   * @param password          the password for authentication
   * @return the client session factory for the specified org position
   * @throws AuthenticationException in case the authentication failed
   */
  protected final ClientSessionFactory getAgentAndAuthenticateCombined(long orgPositionID,
      List<QualifiedAgent> qualifiedAgents, String userSessionID, String password)
          throws AuthenticationException
  {
    QualifiedAgent agent = retrieveAgentForPosition(orgPositionID, qualifiedAgents);

    AFCallbackHandler callbackHandler =
        new NameOrgPosSesIDAppNameHandler(Collections.singletonList(agent), null, userSessionID);
    byte[] pw = password.getBytes(GlobalProperties.getUtf8Charset());

    return authenticateCombined("UTF-8_PASSWORD", pw, callbackHandler)[0];
  }

  /**
   * Retrieves the qualified agent with the specified org position from the list provided.
   *
   * @param orgPositionID the position to look for
   * @param orgPositions the list of agents to examine
   * @return the found agent
   * @throws AuthenticationException if this agent does not occur in the list
   */
  protected final QualifiedAgent retrieveAgentForPosition(long orgPositionID,
      List<QualifiedAgent> orgPositions) throws AuthenticationException
  {
    for (QualifiedAgent orgPosition : orgPositions)
    {
      if (orgPosition.getOrgPositionID() == orgPositionID)
      {
        return orgPosition;
      }
    }

    throw new AuthenticationException();
  }

  /**
   * Retrieves the qualified agents for all org positions occupied by the specified agent.
   *
   * @param agentID the id of the agent
   * @param agentName the name of the agent
   * @return a qualified agent for each org position the agent occupies
   * @throws OrgModelException in case the org model cannot provide the org positions
   * @throws DataSourceException in case retrieval of the org positions failed
   */
  protected final List<QualifiedAgent> getQualifiedAgentsFor(long agentID, String agentName)
      throws DataSourceException, OrgModelException
  {
    List<Entity> orgPositionEntities = service.getModelExplorer().getRelatedEntities(service.createSession(),
        EntityType.AGENT, agentID, RelationType.ORG_POSITION_OCCUPATION, false,
        true);

    List<QualifiedAgent> ret = new ArrayList<QualifiedAgent>(orgPositionEntities.size());

    for (Entity orgPosition : orgPositionEntities)
    {
      ret.add(QualifiedAgent.create(agentID, agentName,
          orgPosition.getInteger("id"),
          orgPosition.getString("name")));
    }

    return ret;
  }

  /**
   * Creates a signed client session factory for the specified agent.
   *
   * @see DefaultClientSessionFactory for the client session factory class
   *
   * @param agent             the agent to create a client session factory for
   * @param userSessionID     (optional) the user session id to use (in case one is assigned)
   * @return  a correspondingly signed client session factory
   */
  protected final ClientSessionFactory createClientSessionFactory(QualifiedAgent agent,
      String userSessionID)
  {
    if (userSessionID != null)
    {
      agent = QualifiedAgent.create(agent.getAgentID(), agent.getAgentUserName(),
          agent.getOrgPositionID(), agent.getOrgPositionName(), userSessionID);
    }

    DefaultClientSessionFactory ret;

    try
    {
      Collection<String> caps = retrieveCapabilitiesForAgent(agent);
      ret = new DefaultClientSessionFactory(agent, new SignedSecurityToken(agent, caps, privateKey));
    }
    catch (DataSourceException dse)
    {
      String msg = "The capabilities for the qualified agent '%s' could not be retrieved. "
          + "There are problems connecting to the data source for the information. "
          + "Please contact your database or network administrator.";
      msg = String.format(msg, agent);
      throw new InternalServiceException(msg, dse);
    }
    catch (SecurityTokenIntegrityException stie)
    {
      throw new InternalServiceException("The security token fo the client session factory "
          + "could not be created. See encapsulated exception.", stie);
    }

    SessionToken session = ret.getSessionToken(getURIs());

    try
    {
      ret.setAuthenticatedAgent(service.getModelExplorer().getRichAgent(session, agent));
    }
    catch (DataSourceException dse)
    {
      String msg = "The rich agent for the qualified agent '%s' could not be retrieved. "
          + "There are problems connecting to the data source for the information. "
          + "Please contact your database or network administrator.";
      msg = String.format(msg, agent);
      throw new InternalServiceException(msg, dse);
    }

    return ret;
  }

  /**
   * Creates a signed session factory for the agent with the specified org position.
   *
   * @see DefaultSessionFactory for the session factory class
   *
   * @param orgPositionID the org position to use for the session factory
   * @param qualifiedAgents the available positions for the agent
   * @return a correspondingly signed session factory
   * @throws AuthenticationException if the org position is not among the available positions
   */
  protected final SessionFactory createSessionFactory(long orgPositionID,
      List<QualifiedAgent> qualifiedAgents) throws AuthenticationException
  {
    QualifiedAgent agent = retrieveAgentForPosition(orgPositionID, qualifiedAgents);

    try
    {
      Collection<String> caps = retrieveCapabilitiesForAgent(agent);
      SignedSecurityToken secToken = new SignedSecurityToken(agent, caps, privateKey);
      return new DefaultSessionFactory(secToken, glbPublicKey);
    }
    catch (DataSourceException dse)
    {
      String msg = "The capabilities for the qualified agent '%s' could not be retrieved. "
          + "There are problems connecting to the data source for the information. "
          + "Please contact your database or network administrator.";
      msg = String.format(msg, agent);
      throw new InternalServiceException(msg, dse);
    }
    catch (SecurityTokenIntegrityException stie)
    {
      throw new InternalServiceException(
          "The security token of the client session factory could not be created. "
              + "See encapsulated exception.", stie);
    }
  }

  /**
   * Store the login context for later use.
   *
   * @param loginContext the login context to store
   * @param session the session based on which the login context is identified
   * @throws AuthenticationException if the session's signature cannot be verified
   */
  private void storeLoginContext(LoginContext loginContext, SessionToken session)
      throws AuthenticationException
  {
    if (USE_JAAS)
    {
      synchronized (loginContexts)
      {
        if (null != loginContext)
        {
          try
          {
            SignedSecurityToken secToken = session.getSecurityToken();
            UUID tokenID = secToken.getID(glbPublicKey);

            loginContexts.put(tokenID, loginContext);
          }
          catch (SecurityTokenIntegrityException stie)
          {
            String msg = "Cannot verify the security token of the client session factory. "
                + "This is an implementation problem, since we created the client session factory recently.";
            throw new AuthenticationException(msg, stie);
          }
        }
      }
    }
  }

  /**
   * Given a new session for the same agent as an old session replace the login context associated
   * with the old session with the new context.
   *
   * @param loginContext the new context to store
   * @param oldSession the old session which previously was associated with the new context
   * @param newSession the new session under which the login context is stored in the list of login
   *        contexts
   * @throws AuthenticationException if the new or the old session's signature cannot be verified
   */
  private void exchangeLoginContext(LoginContext loginContext, SessionToken oldSession,
      SessionToken newSession)
      throws AuthenticationException
  {
    if (USE_JAAS)
    {
      synchronized (loginContexts)
      {
        if (null != loginContext)
        {
          try
          {
            SignedSecurityToken oldSecToken = oldSession.getSecurityToken();
            SignedSecurityToken newSecToken = newSession.getSecurityToken();

            loginContexts.remove(oldSecToken.getID(glbPublicKey));
            loginContexts.put(newSecToken.getID(glbPublicKey), loginContext);
          }
          catch (SecurityTokenIntegrityException stie)
          {
            String msg = "Cannot verify the security token of the client session factory. "
                + "This is an implementation problem, since we created the client session factory recently.";
            throw new AuthenticationException(msg, stie);
          }
        }
      }
    }
  }

  /**
   * Remove a login context from the list of active ones.
   *
   * @param id the id of the context to remove
   * @throws AuthenticationException wrapping an JAAS exception thrown on logout
   */
  private void removeLoginContext(UUID id) throws AuthenticationException
  {
    if (USE_JAAS)
    {
      LoginContext loginContext;

      synchronized (loginContexts)
      {
        loginContext = loginContexts.remove(id);
      }

      try
      {
        if (null != loginContext)
        {
          loginContext.logout();
        }
      }
      catch (LoginException le)
      {
        throw new AuthenticationException(le, false);
      }
    }
  }

  /**
   * Logs on via JAAS resulting in a JAAS login context.<br>
   * The JAAS configuration must contain an entry for the application name `JAAS_APP_NAME`, that is
   * the canonical name of {@link GlobalSecurityManager}.
   *
   * @param subject the subject to use for authentication in JAAS
   * @param handler the handler to handle all callbacks to the used JAAS modules
   * @return the JAAS login context
   * @throws AuthenticationException in case JAAS fails: Wrapping a JAAS-Exception.
   */
  private LoginContext logonJaas(Subject subject, CallbackHandler handler)
      throws AuthenticationException
  {
    // only a failure of the login itself (not of the context creation) may indicate an attack
    boolean possibleAttack = false;

    try
    {
      LoginContext ret;

      // Create the login context
      if (subject != null)
      {
        if (handler != null)
        {
          ret = new LoginContext(DefaultGlobalSecurityManager.JAAS_APP_NAME, subject, handler);
        }
        else
        {
          ret = new LoginContext(DefaultGlobalSecurityManager.JAAS_APP_NAME, subject);
        }
      }
      else if (handler != null)
      {
        ret = new LoginContext(DefaultGlobalSecurityManager.JAAS_APP_NAME, handler);
      }
      else
      {
        ret = new LoginContext(DefaultGlobalSecurityManager.JAAS_APP_NAME);
      }

      possibleAttack = true;
      ret.login();

      return ret;
    }
    catch (LoginException le)
    {
      throw new AuthenticationException(le, possibleAttack);
    }
  }

  protected boolean delayed(String agentName)
  {
    boolean ret = false;

    try
    {
      if (null != threadDelayer)
      {
        threadDelayer.delay(Thread.currentThread());
        ret = true;
      }
      else if (null != nameDelayer && null != agentName)
      {
        nameDelayer.delay(agentName);
        ret = true;
      }

      return ret;
    }
    catch (InterruptedException ie)
    {
      String msg = "The authenticating thread has been interrupted. Aborting authentication.";
      throw new InternalServiceException(msg);
    }
  }
}
