/*
 * Exposes the global security manager as a web service for authentication and logoff. Each method
 * turns the transferable AuthenticationData list into internal credentials through the security
 * Transformation helpers and calls the matching authenticate overload of the manager. It then
 * converts the resulting agents or session factories into transferable QualifiedAgent or
 * ClientSessionDetails objects, the latter with the service URIs attached. Internal
 * AuthenticationException and DataSourceException are caught and rethrown as their transferable
 * counterparts, and missing required credentials are rejected before the manager is called.
 */
package de.bellero.ilm.ws.base.security;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.security.AuthenticationData;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.Transformation;
import de.bellero.ilm.base.sessionmanagement.ClientSessionDetails;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Global security manager web service which is responsible for authentication.
 * 
 */
public class GlobalSecurityManagerWebService extends AbstractSubResourceWebService<GlobalSecurityManager>
{
    /**
     * Initialises the global security manager web service.
     * 
     * @param service The global security manager.
     * @param parent The parent web service.
     */
    public GlobalSecurityManagerWebService( GlobalSecurityManager service, AbstractSubResourceWebService<?> parent )
    {
        super( service, parent );
    }
    
    /**
     * Authenticates with user name and password and returns the agents available for them.
     */
    public @NotNull List<@Valid QualifiedAgent> preAuthenticate(
            @NotNull @Size( min = 2 ) List<@NotNull @Valid AuthenticationData> authData
            ) throws AuthenticationException, DataSourceException
    {
        // The credential array is read by slot: slots 0 and 1 are required below, and the Long in
        // the pair is ignored in this variant.
        Pair<String[], Long> pair = Transformation.basicCredFromIlm( authData );
        String[] basicCred = pair.getFirst();
        
        // The @Size constraint only counts list entries, so the required values are checked here,
        // and a missing one is reported as an authentication failure instead of reaching the
        // manager.
        if(null == basicCred[0] || null == basicCred[1])
        {
            String msg = "preAuthenticate without authentication method requires a user name and a password.";
            // The internal exception is built with the message and false and then wrapped, so this
            // rejection has the same transferable type as failures raised by the manager.
            throw new AuthenticationException( new de.bellero.adept2.base.security.AuthenticationException( msg, false ) );
        }
        
        List<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> ret;
        try
        {
            ret = getService().authenticate( basicCred[0], basicCred[1] );
        }
        catch( de.bellero.adept2.base.security.AuthenticationException ae )
        {
            throw new AuthenticationException( ae );
        }
        catch( de.bellero.adept2.util.DataSourceException dse )
        {
            throw new DataSourceException( dse );
        }
        // Converts each internal agent with the session-management Transformation.
        return CollectionTools.transformList( ret, de.bellero.ilm.base.sessionmanagement.Transformation::toIlm );
    }

    /**
     * Authenticates with a named method; the credentials come from a callback handler built from
     * authData, and no values are checked here before the manager is called.
     */
    public @NotNull List<@Valid QualifiedAgent> preAuthenticate(
            @NotBlank String method, List<@NotNull @Valid AuthenticationData> authData
            ) throws AuthenticationException
    {
        Pair<AFCallbackHandler, byte[]> handler = Transformation.afCallbackHandlerfromIlm( authData );

        List<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> ret;
        try
        {
            // The pair's second element, the byte array, and its first element, the callback
            // handler, are passed together with the method name.
            ret = getService().authenticate( method, handler.getSecond(), handler.getFirst() );
        }
        catch( de.bellero.adept2.base.security.AuthenticationException ae )
        {
            throw new AuthenticationException( ae );
        }
        
        return CollectionTools.transformList( ret, de.bellero.ilm.base.sessionmanagement.Transformation::toIlm );
    }
    
    /**
     * Creates a session from basic credentials, which need slots 0 and 1 plus the Long from the
     * pair.
     */
    public @NotNull @Valid ClientSessionDetails authenticate(
            @NotNull @Size( min = 3 ) List<@NotNull @Valid AuthenticationData> authData
            ) throws AuthenticationException, DataSourceException, IOException
    {
        Pair<String[], Long> pair = Transformation.basicCredFromIlm( authData );
        String[] basicCred = pair.getFirst();
        
        // The list size constraint does not guarantee these values, so each one is checked here.
        if(null == basicCred[0] || null == pair.getSecond() || null == basicCred[1])
        {
            String msg = "authenticate without authentication method requires a user name, an organisational position and a password.";
            throw new AuthenticationException( new de.bellero.adept2.base.security.AuthenticationException( msg, false ) );
        }
        
        ClientSessionDetails ret;
        try
        {
            // Slot 2 is optional: when it is null the three-argument authenticate is used,
            // otherwise it is passed as a fourth argument.
            if(null == basicCred[2])
            {
                // getServiceUris supplies the URIs attached to the returned session details.
                ret = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm( 
                        getService().authenticate( basicCred[0], pair.getSecond(), basicCred[1] ), getServiceUris() );
            }
            else
            {
                ret = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm( 
                        getService().authenticate( basicCred[0], pair.getSecond(), basicCred[1], basicCred[2] ), getServiceUris() );
            }
        }
        catch( de.bellero.adept2.base.security.AuthenticationException ae )
        {
            throw new AuthenticationException( ae );
        }
        catch( de.bellero.adept2.util.DataSourceException dse )
        {
            throw new DataSourceException( dse );
        }
        
        return ret;
    }
    
    /**
     * Creates a session with a named authentication method; unlike the basic variant it needs no
     * value in slot 1, only slot 0 and the Long, and the callback handler carries the remaining
     * credentials.
     */
    public @NotNull @Valid ClientSessionDetails authenticate(
            @NotBlank String method, @NotNull @Size( min = 2 ) List<@NotNull @Valid AuthenticationData> authData
            ) throws AuthenticationException, IOException
    {
        Pair<String[],Long> pair = Transformation.basicCredFromIlm( authData );
        String[] basicCred = pair.getFirst();

        if(null == basicCred[0] || null == pair.getSecond())
        {
            String msg = "authenticate with authentication method for one organisation position requires a user name and an organisational position.";
            throw new AuthenticationException( new de.bellero.adept2.base.security.AuthenticationException( msg, false ) );
        }
        
        ClientSessionDetails ret;
        try
        {
            Pair<AFCallbackHandler, byte[]> handler = Transformation.afCallbackHandlerfromIlm( authData );
            // As in the basic variant, a null slot 2 selects the overload without it, otherwise
            // slot 2 is passed as the last argument.
            if(null == basicCred[2])
            {
                ret = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm( 
                        getService().authenticate( basicCred[0], pair.getSecond(), 
                                method, handler.getSecond(), handler.getFirst() ), getServiceUris() );
            }
            else
            {
                ret = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm( 
                        getService().authenticate( basicCred[0], pair.getSecond(),
                                method, handler.getSecond(), handler.getFirst(), basicCred[2] ), getServiceUris() );
            }
        }
        catch( de.bellero.adept2.base.security.AuthenticationException ae )
        {
            throw new AuthenticationException( ae );
        }
            
        return ret;
    }
    
    /**
     * Authenticates once with a named method and returns one session for each session factory the
     * manager yields, in array order.
     */
    public @NotNull List<@Valid ClientSessionDetails> authenticateCombined(
            @NotBlank String method, List<@NotNull @Valid AuthenticationData> authData
            ) throws AuthenticationException, IOException
    {
        ClientSessionFactory[] result;
        try
        {
            Pair<AFCallbackHandler, byte[]> handler = Transformation.afCallbackHandlerfromIlm( authData );
            result = getService().authenticateCombined( method, handler.getSecond(), handler.getFirst() );
        }
        catch( de.bellero.adept2.base.security.AuthenticationException ae )
        {
            throw new AuthenticationException( ae );
        }
        
        // The list is presized to the number of factories returned.
        List<ClientSessionDetails> ret = new ArrayList<>( result.length );
        
        for(ClientSessionFactory csf : result)
            ret.add( de.bellero.ilm.base.sessionmanagement.Transformation.toIlm( csf, getServiceUris() ) );
        
        return ret;
    }
    
    /**
     * Ends the session identified by the token after converting it into the internal session
     * through the session factory; only authentication failures from the manager are rewrapped
     * here.
     */
    public void logoff( @NotNull @Valid SessionToken session ) throws AuthenticationException, ParameterException
    {
        try
        {
            getService().logoff( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ) );
        }
        catch( de.bellero.adept2.base.security.AuthenticationException ae )
        {
            throw new AuthenticationException( ae );
        }
    }
}
