/*
 * Exposes the organization model manager as a single SOAP endpoint that serves several wired ILM
 * instances by routing each call to a per-instance delegate web service. The static init must run
 * before any exportService call, because exportService hands the shared serviceMetaData to each
 * new delegate and asks it for a logger. The static delegates map is shared by every endpoint
 * object: exportService fills it, unregisterService empties it and shuts the delegate down, and
 * the overridden getWebService and getLogger read it by instance name. Each operation gets its
 * delegate through the inherited no-argument getWebService and forwards to the root service or one
 * of its parts: policy resolution, model explorer, client administration or global security
 * manager.
 */
package de.bellero.ilm.ws.soap.core.orgmodelmanager;

import com.sun.xml.ws.developer.SchemaValidation;

import de.bellero.adept2.base.communication.soap.SoapWsInitData;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.security.AuthDataArbitrary;
import de.bellero.ilm.base.security.AuthenticationData;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.PasswordPolicyException;
import de.bellero.ilm.base.service.ServiceInstanceName;
import de.bellero.ilm.base.service.ServiceRelease;
import de.bellero.ilm.base.sessionmanagement.ClientSessionDetails;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.core.orgmodelmanager.OrgModelException;
import de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;
import de.bellero.ilm.model.orgmodel.OrgPolicyReport;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.orgmodelmanager.OrgModelManagerWebService;
import de.bellero.ilm.ws.soap.base.service.AbstractEndpoint;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;
import javax.xml.ws.WebServiceException;

/**
 * The SOAP web service class for the organization model manager.
 * <p>Calls are delegated to the web service instances which are registered per service instance name via
 * {@link #exportService(String, de.bellero.adept2.core.orgmodelmanager.OrgModelManager)} and removed
 * via {@link #unregisterService(String)}.</p>
 *
 * @see OrgModelManager
 */
@WebService(
    serviceName = "OrgModelManager",
    portName = "OrgModelManagerSOAPPort",
    targetNamespace = "http://bellero.de/ilm/ws/soap/core/orgmodelmanager",
    endpointInterface = "de.bellero.ilm.ws.soap.core.orgmodelmanager.OrgModelManager")
@SchemaValidation
public class OrgModelManagerSoap
        extends
        AbstractEndpoint<de.bellero.adept2.core.orgmodelmanager.OrgModelManager, OrgModelManagerWebService>
        implements
            OrgModelManager
{

    /**
     * Class-wide logger used for registration messages and as the fallback when no per-instance
     * logger is registered.
     */
    static final Logger classLogger = LoggerTools.getLogger(OrgModelManagerSoap.class);

    /**
     * The registered delegate web services instances for actually wired ILM instances. The delegate as
     * well as the logging instance are wrapped into a pair. Access is done in a synchronized mode.
     */
    static final Map<String, Pair<OrgModelManagerWebService, Logger>> delegates =
            Collections.synchronizedMap(new HashMap<String, Pair<OrgModelManagerWebService, Logger>>());

    /**
     * The static service metadata that is shared by all created delegate web services for actual ILM
     * instances.
     */
    static ServiceMetaData serviceMetaData;

    /**
     * Initializes the service meta data shared by all delegate web services.
     *
     * @param initData the given initialization data.
     */
    public static void init(SoapWsInitData initData)
    {
        // Replaces the shared metadata; delegates exported earlier keep the instance they were
        // built with, since the constructor received the old reference.
        serviceMetaData = new ServiceMetaData(initData.getLogService(), initData, initData.getServiceUris(),
                initData.getBaseUrl(), initData.getServiceAccess(), initData.getIteratorAliveTimeExtension());
    }

    /**
     * Expose a configured instance of the service.
     * <p>Creates a delegate web service instance for the
     * given instance configured with the common static service meta data.</p>
     *
     * @param simpleServiceName the simple name of the instance to expose.
     * @param delegate          the actual service instance to wrap for the instance.
     */
    public static void exportService(String simpleServiceName,
            de.bellero.adept2.core.orgmodelmanager.OrgModelManager delegate)
    {
        // Each export gets its own delegate wrapping the given core service, but all delegates
        // share the same metadata.
        OrgModelManagerWebService webService = new OrgModelManagerWebService(delegate, serviceMetaData);
        // The per-instance logger comes from the metadata and is stored with the delegate so
        // getLogger can return it later.
        Logger logger = serviceMetaData.getLogger(OrgModelManagerSoap.class);
        // A second export under the same name replaces the earlier pair in the map.
        delegates.put(simpleServiceName, Pair.pair(webService, logger));
        // The message is built once if either logger accepts FINE; each fine call still applies
        // its own logger's level.
        if (logger.isLoggable(Level.FINE) || classLogger.isLoggable(Level.FINE))
        {
            String msg = "Created and registered SOAP web service '%s' for '%s'.";
            msg = String.format(msg, simpleServiceName,
                    de.bellero.adept2.core.orgmodelmanager.OrgModelManager.class);
            logger.fine(msg);
            classLogger.fine(msg);
        }
    }

    /**
     * Unregister a previously exposed instance of the service.
     * <p>Removes the delegate for the given instance from the
     * internal sync map and shuts it down.
     * </p>
     *
     * @param simpleServiceName the simple name of the instance to make unavailable.
     */
    public static void unregisterService(String simpleServiceName)
    {
        // Removing first means a concurrent lookup for this name fails from now on, even while
        // shutdown is still running.
        Pair<? extends AbstractRootResourceWebService<?>, Logger> pair = delegates.remove(simpleServiceName);
        if (null != pair)
        {
            // Unknown names are ignored here, so unregistering twice does not shut anything down a
            // second time.
            pair.getFirst().shutdown();
        }

        // Because && binds tighter than ||, this reads (pair found and its logger at FINE) or
        // class logger at FINE; for example, an unknown name with the class logger at FINE still
        // logs, but only to the class logger.
        if (null != pair && pair.getSecond().isLoggable(Level.FINE)
                || classLogger.isLoggable(Level.FINE))
        {
            String msg = "Unregistered SOAP web service '%s' for '%s'.";
            msg = String.format(msg, simpleServiceName,
                    de.bellero.adept2.core.orgmodelmanager.OrgModelManager.class);
            // The per-instance logger exists only when a pair was removed.
            if (null != pair)
            {
                pair.getSecond().fine(msg);
            }
            classLogger.fine(msg);
        }
    }

    @Override
    protected OrgModelManagerWebService getWebService(String instName)
    {
        // A single get on the synchronized map needs no extra locking.
        Pair<OrgModelManagerWebService, ?> pair = delegates.get(instName);
        if (null == pair)
        {
            String msg = "Could not retrieve SOAP web service for instance '%s' of '%s'. "
                    + "Make sure to export the corresponding service.";
            msg = String.format(msg, instName, de.bellero.adept2.core.orgmodelmanager.OrgModelManager.class);

            if (classLogger.isLoggable(Level.INFO))
            {
                classLogger.info(msg);
            }

            // Under JAX-WS a WebServiceException thrown from an endpoint method reaches the client
            // as a SOAP fault, so a call for an unexported instance fails rather than returning
            // null.
            throw new WebServiceException(msg);
        }
        return pair.getFirst();
    }

    @Override
    protected Logger getLogger(String instName)
    {
        // Defaults to the class logger so callers always get a non-null logger, even for an
        // unknown instance.
        Logger ret = classLogger;
        Pair<?, Logger> pair = delegates.get(instName);
        if (null == pair)
        {
            String msg = "Could not retrieve logger for SOAP web service for instance '%s' of '%s'. "
                    + "Make sure to export the corresponding service properly. Using this class logger instead.";
            msg = String.format(msg, instName, de.bellero.adept2.core.orgmodelmanager.OrgModelManager.class);

            if (classLogger.isLoggable(Level.INFO))
            {
                classLogger.info(msg);
            }
        }
        else
        {
            // Registered instance found, so its own logger replaces the default.
            ret = pair.getSecond();
        }
        return ret;
    }

    @Override
    public Long ping()
    {
        // Root-level queries such as ping, release, instance name and URIs go straight to the
        // delegate without a sub-service.
        return this.getWebService().ping();
    }

    @Override
    public ServiceRelease getRelease()
    {
        return this.getWebService().getRelease();
    }

    @Override
    public ServiceInstanceName getServiceInstanceName()
    {
        return this.getWebService().getServiceInstanceName();
    }

    @Override
    public List<URI> getUris()
    {
        return this.getWebService().getUris();
    }

    @Override
    public OrgPolicyReport checkSyntax(String orgPolicy, Boolean createFullReport,
            Boolean rejectParameterReferences)
    {
        // Syntax checking takes no session, unlike resolvability checking, which also needs the
        // data source and may throw its exceptions.
        return this.getWebService().getPolicyResolution().checkSyntax(orgPolicy, createFullReport,
                rejectParameterReferences);
    }

    @Override
    public OrgPolicyReport checkResolvability(SessionToken session, String orgPolicy, Boolean createFullReport,
            Boolean rejectParameterReferences) throws DataSourceException, ParameterException
    {
        return this.getWebService().getPolicyResolution().checkResolvability(session, orgPolicy,
                createFullReport, rejectParameterReferences);
    }

    @Override
    public Set<QualifiedAgent> resolvePolicy(SessionToken session, String orgPolicy)
            throws PolicyResolutionException, DataSourceException, ParameterException
    {
        // Returns the whole resolved set at once; resolvePolicyIterator is the paged variant for
        // large results.
        return this.getWebService().getPolicyResolution().resolvePolicy(session, orgPolicy);
    }

    @Override
    public InitialRemoteIteratorData<QualifiedAgent> resolvePolicyIterator(SessionToken session, String orgPolicy,
            Integer count) throws PolicyResolutionException, DataSourceException, DataConsistencyException,
            ParameterException
    {
        // The returned data carries an iterator UUID that the qaRemoteIterator operations below
        // use to page through the remaining agents.
        return this.getWebService().getPolicyResolution().resolvePolicyIterator(session, orgPolicy, count);
    }

    @Override
    public Boolean isMemberOrgPosId(SessionToken session, Long orgPositionID, String orgPolicy)
            throws PolicyResolutionException, DataSourceException, ParameterException
    {
        // isMember is overloaded by position ID, by agent name, and by both together; each SOAP
        // operation has its own name because SOAP operations cannot be overloaded.
        return this.getWebService().getPolicyResolution().isMember(session, orgPositionID, orgPolicy);
    }

    @Override
    public Boolean isMemberAgentName(SessionToken session, String agentName, String orgPolicy)
            throws PolicyResolutionException, DataSourceException, ParameterException
    {
        return this.getWebService().getPolicyResolution().isMember(session, agentName, orgPolicy);
    }

    @Override
    public Boolean isMember(SessionToken session, Long orgPositionID, String agentName, String orgPolicy)
            throws PolicyResolutionException, DataSourceException, ParameterException
    {
        return this.getWebService().getPolicyResolution().isMember(session, orgPositionID, agentName, orgPolicy);
    }

    @Override
    public RemoteIteratorData<QualifiedAgent> qaRemoteIteratorGetNext(UUID id, Integer count, Integer start)
            throws DataSourceException, DataConsistencyException
    {
        // Count and start are passed through unchanged; the remote iterator service owns the
        // cursor state behind the UUID.
        return this.getWebService().getPolicyResolution().getQaRemoteIteratorWebService().getNext(id, count, start);
    }

    @Override
    public RemoteIteratorData<QualifiedAgent> qaRemoteIteratorGetPrevious(UUID id, Integer count)
            throws DataSourceException, DataConsistencyException
    {
        return this.getWebService().getPolicyResolution().getQaRemoteIteratorWebService()
                .getPrevious(id, count);
    }

    @Override
    public Long qaRemoteIteratorKeepAlive(UUID id, Long aliveTime) throws DataSourceException
    {
        // Returns whatever alive time the iterator service grants, which may differ from the
        // requested one.
        return this.getWebService().getPolicyResolution().getQaRemoteIteratorWebService()
                .keepAlive(id, aliveTime);
    }

    @Override
    public void qaRemoteIteratorDrop(UUID id) throws DataSourceException
    {
        // After drop the UUID should not be used for further paging.
        this.getWebService().getPolicyResolution().getQaRemoteIteratorWebService().drop(id);
    }

    @Override
    public RichAgent getRichAgent(SessionToken session, QualifiedAgent agent)
            throws OrgModelException, DataSourceException, ParameterException
    {
        // Agent details come from the model explorer part of the delegate.
        return this.getWebService().getModelExplorer().getRichAgent(session, agent);
    }

    @Override
    public Map<QualifiedAgent, RichAgent> getRichAgents(SessionToken session,
            Collection<QualifiedAgent> agents) throws DataSourceException, ParameterException
    {
        // The bulk variant returns a map keyed by the requested agents.
        return this.getWebService().getModelExplorer().getRichAgents(session, agents);
    }

    @Override
    public void changePassword(SessionToken session, String oldPassword, String newPassword)
            throws AuthenticationException, PasswordPolicyException, DataSourceException, ParameterException
    {
        // Session-scoped account settings (password, mail address, locale) are handled by the
        // client administration part.
        this.getWebService().getClientAdministration().changePassword(session, oldPassword, newPassword);
    }

    @Override
    public String getMailAddress(SessionToken session) throws DataSourceException, ParameterException
    {
        return this.getWebService().getClientAdministration().getMailAddress(session);
    }

    @Override
    public RichAgent changeMailAddress(SessionToken session, String mailAddress) throws DataSourceException,
            ParameterException
    {
        return this.getWebService().getClientAdministration().changeMailAddress(session, mailAddress);
    }

    @Override
    public String getPreferredLocale(SessionToken session) throws DataSourceException, ParameterException
    {
        return this.getWebService().getClientAdministration().getPreferredLocale(session);
    }

    @Override
    public RichAgent changePreferredLocale(SessionToken session, String langTag) throws DataSourceException,
            ParameterException
    {
        return this.getWebService().getClientAdministration().changePreferredLocale(session, langTag);
    }

    @Override
    public List<QualifiedAgent> preAuthenticate(List<AuthenticationData> authData)
            throws AuthenticationException, DataSourceException
    {
        // Without a method name the authentication data is passed on unchanged; only the method
        // variants merge in arbitrary bytes.
        return this.getWebService().getGlobalSecurityManager().preAuthenticate(authData);
    }

    @Override
    public List<QualifiedAgent> preAuthenticateMethod(String method, byte[] arbData,
            List<AuthenticationData> authData) throws AuthenticationException
    {
        // The raw bytes become an extra authentication entry so the security manager receives a
        // single list.
        return this.getWebService().getGlobalSecurityManager().preAuthenticate(method,
                addArbData(arbData, authData));
    }

    @Override
    public ClientSessionDetails authenticate(List<AuthenticationData> authData) throws AuthenticationException,
            DataSourceException, IOException
    {
        return this.getWebService().getGlobalSecurityManager().authenticate(authData);
    }

    @Override
    public ClientSessionDetails authenticateMethod(String method, byte[] arbData,
            List<AuthenticationData> authData) throws AuthenticationException, IOException
    {
        // Same merging as preAuthenticateMethod, but this creates a session instead of only
        // checking credentials.
        return this.getWebService().getGlobalSecurityManager().authenticate(method,
                addArbData(arbData, authData));
    }

    @Override
    public List<ClientSessionDetails> authenticateCombined(String method, byte[] arbData,
            List<AuthenticationData> authData) throws AuthenticationException, IOException
    {
        // Returns a list of session details from one combined authentication request.
        return this.getWebService().getGlobalSecurityManager().authenticateCombined(method,
                addArbData(arbData, authData));
    }

    /**
     * Wraps the given arbitrary data as authentication data and combines it with the given authentication
     * data.
     */
    private List<AuthenticationData> addArbData(byte[] arbData, List<AuthenticationData> authData)
    {
        // Starts with the caller's list so that with no arbitrary data the input is returned as
        // is, including null.
        List<AuthenticationData> ret = authData;
        if (null == authData)
        {
            // The empty list only matters in the branch below; it lets size and addAll work when
            // authData is null.
            authData = Collections.emptyList();
        }
        if (null != arbData)
        {
            // Example: arbData present and two entries given gives a new list of three with the
            // arbitrary entry first; with authData null it gives a list holding just that one
            // entry.
            ret = new ArrayList<AuthenticationData>(authData.size() + 1);
            AuthDataArbitrary ad = new AuthDataArbitrary();
            ad.data = arbData;
            ret.add(ad);
            // The caller's entries follow in their original order, and the caller's list itself is
            // not modified.
            ret.addAll(authData);
        }
        return ret;
    }

    @Override
    public void logoff(SessionToken session) throws AuthenticationException, ParameterException
    {
        // Logoff goes through the global security manager like authentication, not through client
        // administration.
        this.getWebService().getGlobalSecurityManager().logoff(session);
    }

    @Override
    public void synchroniseModel(SessionToken session) throws ParameterException
    {
        // Model synchronisation is an operation of the root delegate, not of one of its parts.
        this.getWebService().synchroniseModel(session);
    }
}
