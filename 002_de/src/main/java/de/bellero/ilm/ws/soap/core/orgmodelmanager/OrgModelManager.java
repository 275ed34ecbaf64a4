package de.bellero.ilm.ws.soap.core.orgmodelmanager;

import de.bellero.ilm.base.security.AuthenticationData;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.PasswordPolicyException;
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
import de.bellero.ilm.ws.soap.base.service.Adept2Service;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Operations are grouped by the section comments below. Wrapper types such as Boolean, Integer and
 * Long let omitted request elements arrive as null rather than as a primitive default.
 */
@WebService(targetNamespace = "http://bellero.de/ilm/ws/soap/core/orgmodelmanager",
				name = "OrgModelManager" )
public interface OrgModelManager extends Adept2Service {
	
	// ------- From PolicyResolver -------
	
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/checkSyntax" )
	public OrgPolicyReport checkSyntax( @WebParam( name="orgPolicy" ) String orgPolicy, @WebParam ( name="createFullReport" ) Boolean createFullReport, @WebParam(name="rejectParameterReferences") Boolean rejectParameterReferences );
	  
	/**
	 * Unlike checkSyntax, this check needs a session and declares DataSourceException, because
	 * resolvability depends on stored org model data.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/checkResolvability" )
	public OrgPolicyReport checkResolvability( @WebParam( name="session" ) SessionToken session, @WebParam( name="orgPolicy" ) String orgPolicy, @WebParam( name="createFullReport" ) Boolean createFullReport, @WebParam( name="rejectParameterReferences") Boolean rejectParameterReferences ) throws DataSourceException, ParameterException;
	
	/**
	 * Returns the full result in one response. As a Set it holds each qualified agent at most
	 * once, according to QualifiedAgent equality.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/checkResolvability" )
    public Set<QualifiedAgent> resolvePolicy( @WebParam( name="session" ) SessionToken session, @WebParam( name="orgPolicy" ) String orgPolicy ) throws PolicyResolutionException, DataSourceException, ParameterException;

	/**
	 * Paged alternative to resolvePolicy. Pages after the first are fetched through the
	 * qaRemoteIterator operations, using the iterator id from the returned data.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/resolvePolicyIterator" )
	public InitialRemoteIteratorData<QualifiedAgent> resolvePolicyIterator( @WebParam( name="session" ) SessionToken session, @WebParam( name="orgPolicy" ) String orgPolicy, @WebParam( name="count" ) Integer count ) throws PolicyResolutionException, DataSourceException, DataConsistencyException, ParameterException;

	/**
	 * Membership is checked by org position id only. The two following operations check by agent
	 * name, or by position and name together.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/isMemberOrgPosId" )
	public Boolean isMemberOrgPosId( @WebParam( name="session" ) SessionToken session, @WebParam( name="orgPositionID" ) Long orgPositionID, @WebParam( name="orgPolicy" ) String orgPolicy ) throws PolicyResolutionException, DataSourceException, ParameterException;
	
	/**
	 * Same check as isMemberOrgPosId, but the agent is identified by name.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/isMemberAgentName" )
	public Boolean isMemberAgentName( @WebParam( name="session" ) SessionToken session, @WebParam( name="agentName" ) String agentName, @WebParam( name="orgPolicy" ) String orgPolicy ) throws PolicyResolutionException, DataSourceException, ParameterException;
	
	/**
	 * Both identifiers are passed together, so the agent is identified by position id and name at
	 * once.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/policyResolution/isMember" )
	public Boolean isMember( @WebParam( name="session" ) SessionToken session, @WebParam( name="orgPositionID" ) Long orgPositionID, @WebParam( name="agentName" ) String agentName, @WebParam( name="orgPolicy") String orgPolicy ) throws PolicyResolutionException, DataSourceException, ParameterException;

	// ------- From QualifiedAgentRemoteIterator -------

	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/qaRemoteIterator/getNext" )
	public RemoteIteratorData<QualifiedAgent> qaRemoteIteratorGetNext( @WebParam( name="id" ) UUID id, @WebParam( name="count" ) Integer count, @WebParam( name="start" ) Integer start ) throws DataSourceException, DataConsistencyException;

	/**
	 * Unlike getNext, this operation takes no start argument. Only the iterator id and count are
	 * given.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/qaRemoteIterator/getPrevious" )
	public RemoteIteratorData<QualifiedAgent> qaRemoteIteratorGetPrevious( @WebParam( name="id" ) UUID id, @WebParam( name="count" ) Integer count ) throws DataSourceException, DataConsistencyException;

	/**
	 * Neither this operation nor the other iterator operations take a session. The iterator id
	 * alone identifies the server-side state.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/qaRemoteIterator/keepAlive" )
	public Long qaRemoteIteratorKeepAlive( @WebParam( name="id" ) UUID id, @WebParam( name="aliveTime" ) Long aliveTime ) throws DataSourceException ;

	/**
	 * Releases the iterator with the given id. Once dropped, the id should not be passed to the
	 * other iterator operations.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/qaRemoteIterator/drop" )
	public void qaRemoteIteratorDrop( @WebParam( name="id" ) UUID id ) throws DataSourceException;

	// ------- From OrgModelExplorer -------

	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/modelExplorer/getRichAgent" )
	public RichAgent getRichAgent( @WebParam( name="session" ) SessionToken session, @WebParam( name="agent" ) QualifiedAgent agent ) throws OrgModelException, DataSourceException, ParameterException;

	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/modelExplorer/getRichAgents" )
	@WebResult( name="_return" )
	public Map<QualifiedAgent, RichAgent> getRichAgents( @WebParam( name="session" ) SessionToken session, @WebParam( name="agents" ) Collection<QualifiedAgent> agents ) throws DataSourceException, ParameterException;

	// ------- From ClientAdministration -------

	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/clientAdministration/changePassword" )
	public void changePassword( @WebParam( name="session" ) SessionToken session, @WebParam( name="oldPassword" ) String oldPassword, @WebParam( name="newPassword" ) String newPassword ) throws AuthenticationException, PasswordPolicyException, DataSourceException, ParameterException;
	
	/**
	 * All client administration operations act on the agent behind the given session. No agent is
	 * passed explicitly.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/clientAdministration/getMailAddress" )
	public String getMailAddress( @WebParam( name="session" ) SessionToken session ) throws DataSourceException, ParameterException;

	/**
	 * Returns the agent after the change, so callers do not need a separate getRichAgent call to
	 * see the new state.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/clientAdministration/changeMailAddress" )
	public RichAgent changeMailAddress( @WebParam( name="session" ) SessionToken session, @WebParam( name="mailAddress" ) String mailAddress ) throws DataSourceException, ParameterException;

	/**
	 * The locale is exchanged as a string, in the same form that changePreferredLocale accepts as
	 * langTag.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/clientAdministration/getPreferredLocale" )
	public String getPreferredLocale( @WebParam( name="session" ) SessionToken session ) throws DataSourceException, ParameterException;

	/**
	 * Like changeMailAddress, this returns the agent after the change. The tag is passed through
	 * as a string.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/clientAdministration/changePreferredLocale" )
	public RichAgent changePreferredLocale( @WebParam( name="session" ) SessionToken session, @WebParam( name="langTag" ) String langTag ) throws DataSourceException, ParameterException;
	
	// ------- From GlobalSecurityManager -------

	/**
	 * Bypass classical authentication by passing clients' identity. The first
	 * AuthenticationData object directly contains a clients that will
	 * be used in the SelfXAgentProvider for further searches
	 * 
	 * WARNING: ONLY FOR CALLS FROM MODULES, WHICH WILL ADMIT THAT THEY ARE
	 * ISSUED IN THE NAME OF CLIENT "XYZ". THIS IS NO CHECK OR AUTHENTICATION
	 * 
	 * @param authData List of authentication data
	 * @return the logged on agents' qualified agent, might be undefined, if only the client was found 
	 * @throws AuthenticationException
	 * @throws DataSourceException
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/preAuthenticate" )
	public List<QualifiedAgent> preAuthenticate( @WebParam( name="authData" ) List<AuthenticationData> authData ) throws AuthenticationException, DataSourceException;

	/**
	 * Bypass classical authentication by passing client's identity. The first
	 * AuthenticationData object directly contains a clients that will
	 * be used in the SelfXAgentProvider for further searches using the
	 * specified method
	 * 
	 * WARNING: ONLY FOR CALLS FROM MODULES, WHICH WILL ADMIT THAT THEY ARE
	 * ISSUED IN THE NAME OF CLIENT "XYZ". THIS IS NO CHECK OR AUTHENTICATION
	 *  
	 * @param method Calling method
	 * @param arbData Arbitrary byte data
	 * @param authData List of authentication data
	 * @return the logged on agents' qualified agent, might be undefined, if only the client was found 
	 * @throws AuthenticationException
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/preAuthenticateMethod" )
	public List<QualifiedAgent> preAuthenticateMethod( @WebParam( name="method" ) String method, @WebParam( name="arbData" ) byte[] arbData, @WebParam( name="authData" ) List<AuthenticationData> authData ) throws AuthenticationException;

	/**
	 * Authenticate a user/agent (e.g. client) which comes
	 * with one of several possible authentication-data-sets (e.g. username/password).
	 * If successful: provide a session to the logged on user
	 *  @param authData Authentication data
	 *	@return the session details, containing the session and remaining password grace logins
	 * @throws AuthenticationException Slightly overwritten to give more intricate userString to client if Login Policy prevented login (just print out on UI)
	 * @throws DataSourceException
	 * @throws IOException 
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/authenticate" )
	public ClientSessionDetails authenticate( @WebParam( name="authData" ) List<AuthenticationData> authData ) throws AuthenticationException, DataSourceException, IOException;
		
	/**
	 * Authenticate a user/agent (e.g. client) which comes
	 * with one of several possible authentication-data-sets (e.g. username/password).
	 * If successful: provide a session to the logged on user
	 * 
	 * @param method Calling method
	 * @param arbData Arbitrary byte data
	 * @param authData Authentication data
	 * @return the session details, containing the session and remaining password grace logins
	 * @throws AuthenticationException Slightly overwritten to give more intricate userString to client if Login Policy prevented login (just print out on UI)
	 * @throws IOException 
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/authenticateMethod" )
	public ClientSessionDetails authenticateMethod( @WebParam( name="method" ) String method, @WebParam( name="arbData" ) byte[] arbData, @WebParam( name="authData" ) List<AuthenticationData> authData ) throws AuthenticationException, IOException;

	/**
	 * Authenticate a user/agent (e.g. client) which comes
	 * with one of several possible authentication-data-sets (e.g. username/password).
	 * If successful: provide a session to the logged on user, just as in authenticate().
	 *
	 * This is the combined mode: additionally to the just provided session, provide
	 * all possible sessions that would have been generated if you would have called
	 * authenticate() on all authData-Objects separately  
	 * 
	 * @param method Calling method
	 * @param arbData Arbitrary byte data
	 * @param authData Authentication data
	 * @return the session details for all authentication data sets, containing the session and remaining password grace logins
	 * @throws AuthenticationException Slightly overwritten to give more intricate userString to client if Login Policy prevented login (just print out on UI)
	 * @throws IOException 
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/authenticateCombined" )
	public List<ClientSessionDetails> authenticateCombined( @WebParam( name="method" ) String method, @WebParam( name="arbData" ) byte[] arbData, @WebParam( name="authData" ) List<AuthenticationData> authData ) throws AuthenticationException, IOException;

	/**
	 * Logoff a user/agent from the system. The flow-execution efforts of this client will
	 * stay valid until the session times out.
	 * @param session session of the user which shall be logged off
	 * @throws AuthenticationException Throws exception if logout cannot be performed because some location denied user to logout
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/globalSecurityManager/logoff" )
	public void logoff( @WebParam( name="session" ) SessionToken session ) throws AuthenticationException, ParameterException;

	// direct calls
	
	
	/**
	 * Tells the OM Manager to synchronise its internal model with what is currently stored in its database.
	 * 
	 * @param session	Session with administrator role of the OM manager.
	 * @throws ParameterException	Thrown if provided token is null.
	 */
	@WebMethod( action = "http://bellero.de/adept2/ilm/ws/soap/core/orgmodelmanager/synchroniseModel" )
	public void synchroniseModel( @WebParam( name="session" ) SessionToken session ) throws ParameterException;
}
