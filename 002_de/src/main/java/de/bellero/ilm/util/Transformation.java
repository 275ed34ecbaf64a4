/*
 * Converts between internal exception, configuration and value types and their ILM counterparts
 * through static helpers that share no state. The toIlm overloads turn maps, configurations,
 * serialisable objects and throwables into forms that can be carried outward. The fromIlm and
 * fromIlmNull helpers turn incoming values back, replacing null with a default. The throwable
 * conversion is the central path: it tests its input against a fixed chain of types and hands
 * parameter exceptions on to the dedicated parameter overload, so any non-null throwable yields an
 * IlmException, with a WrappingException as the fallback.
 */
package de.bellero.ilm.util;

import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ObjectTools;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.configuration2.Configuration;

/**
 * Transformation utilities.
 *
 */
public class Transformation
{
    /**
     * Maps non-positive numbers to null and keeps positive ones, so 5 becomes 5 but 0 and -3 both
     * become null.
     */
    public static Long toIlmPositive( long value )
    {
        Long ret = null;
        if(0 < value)
            ret = value;
        return ret;
    }
    
    /**
     * Encodes the object as a Base64 string through the adept2 Base64 helper; the declared
     * IOException is passed on to the caller unchanged.
     */
    public static String toIlm( Serializable serialisable ) throws IOException
    {
        return Base64.encodeObject( serialisable );
    }
    
    /**
     * Hands the consumer a sorted copy of the map in the keys' natural order, or null when the map
     * is null or empty, so the target never receives an empty map. The argument map is left
     * untouched; keys that compare as equal collapse into one entry in the copy, and a null key
     * makes TreeMap throw under natural ordering.
     */
    public static <K extends Comparable<? super K>,V> void toIlm( Map<K, V> map, Consumer<Map<K, V>> ilmField )
    {
        Map<K, V> ilmMap = null;
        if( null != map && !map.isEmpty() )
        {
            ilmMap = new TreeMap<K, V>();
            ilmMap.putAll( map );
        }
        
        ilmField.accept( ilmMap );
    }
    
    /**
     * Works like the natural-order variant but sorts the copy with the given comparator; a null
     * comparator makes the TreeMap fall back to natural ordering.
     */
    public static <K,V> void toIlm( Map<K, V> map, Comparator<? super K> comp, Consumer<Map<K, V>> ilmField )
    {
        Map<K, V> ilmMap = null;
        if( null != map && !map.isEmpty() )
        {
            ilmMap = new TreeMap<K,V>( comp );
            ilmMap.putAll( map );
        }
        
        ilmField.accept( ilmMap );
    }
    
    /**
     * Converts an internal parameter exception into its transferable form, choosing the
     * missing-parameter subtype, then the type-mismatch subtype, and otherwise the plain parameter
     * exception. The argument and its expected class must be non-null, since both are dereferenced
     * without a check.
     */
    public static ParameterException toIlm( de.bellero.adept2.model.communication.webservice.ParameterException pe )
    {
        ParameterException ret = null;
        if(pe instanceof de.bellero.adept2.model.communication.webservice.ParameterMissingException)
        {
            ret = new ParameterMissingException();
        }
        else if(pe instanceof de.bellero.adept2.model.communication.webservice.ParameterTypeException)
        {
            ret = new ParameterTypeException();
            
            // Only the type-mismatch case carries the provided class, recorded by canonical name;
            // a null provided class leaves that field unset.
            Class<?> provClass = ((de.bellero.adept2.model.communication.webservice.ParameterTypeException) pe).getProvidedClass();
            if(null != provClass)
                ((ParameterTypeException) ret).providedClassName = provClass.getCanonicalName();
        }
        else
            ret = new ParameterException();
        
        ret.name = pe.getName();
        ret.message = pe.getMessage();
        // Canonical names are used here, whereas the cause below is recorded with getName, and the
        // two differ for nested and array classes.
        ret.expectedClassName = pe.getExpectedClass().getCanonicalName();
        ret.location = pe.getLocation();
        // Stores only the class name of the cause, or null when there is none; the cause object
        // itself is not attached to the result.
        ret.causeClass = Optional.ofNullable( pe.getCause() ).map( t -> t.getClass().getName() ).orElse( null );
        // Copies the original stack frames so the converted exception reports where the internal
        // one was thrown.
        ret.setStackTrace( pe.getStackTrace() );
        
        return ret;
    }
    
    /**
     * Flattens a configuration into a string map, returning null rather than an empty map for a
     * null or empty configuration. The LinkedHashMap keeps entries in the order conf.getKeys
     * yields them and is presized to conf.size().
     */
    public static Map<String, String> toIlm( Configuration conf )
    {
        Map<String,String> ret = null;
        if(null != conf && !conf.isEmpty())
        {
            ret = new LinkedHashMap<String, String>( conf.size() );
            final Iterator<String> keys = conf.getKeys();
            while(keys.hasNext())
            {
                final String key = keys.next();
                // Each property value is stored in its toString form through
                // ObjectTools.transformNullSafe.
                ret.put( key, ObjectTools.transformNullSafe( conf.getProperty( key ), p -> p.toString() ) );
            }
        }
        return ret;
    }
    
    /**
     * Unboxes a Boolean, treating null as false.
     */
    public static boolean fromIlmNull( Boolean value )
    {
        boolean ret = false;
        if(null != value)
            ret = value.booleanValue();
        return ret;
    }
    
    public static int fromIlmNull( Integer value )
    {
        return fromIlmNull( value, 0 );
    }
    
    /**
     * Unboxes an Integer, returning nullValue for null; for example fromIlmNull(null, -1) yields
     * -1 and fromIlmNull(7, -1) yields 7. The one-argument form passes 0 as the default.
     */
    public static int fromIlmNull( Integer value, int nullValue )
    {
        int ret = nullValue;
        if(null != value)
            ret = value.intValue();
        return ret;
    }
    
    public static long fromIlmNull( Long value )
    {
        return fromIlmNull( value, 0L );
    }
    
    /**
     * Long counterpart of the Integer helper, with 0L as the default in the one-argument form.
     */
    public static long fromIlmNull( Long value, long nullValue )
    {
        long ret = nullValue;
        if(null != value)
            ret = value.longValue();
        return ret;
    }
    
    /**
     * Moves the ILM exception's stack trace onto the given throwable and returns that throwable,
     * so it can be used directly in a throw statement. When the ILM exception has a cause, the ILM
     * exception itself, not that cause, becomes the cause of af; Throwable.initCause throws
     * IllegalStateException if af already has a cause.
     */
    public static <T extends Throwable> T fromIlm( IlmException ilm, T af )
    {
        if(null != ilm.getStackTrace())
            af.setStackTrace( ilm.getStackTrace() );
        
        if(null != ilm.getCause())
            af.initCause( ilm );
        
        return af;
    }
    
    /**
     * Converts a throwable into an IlmException. ILM exceptions pass through unchanged, each
     * listed internal type is wrapped in its same-named ILM counterpart, and anything else becomes
     * a WrappingException. The first matching branch wins, so a type that extends another listed
     * type gets its own conversion only if its test comes earlier.
     */
    public static IlmException toIlm( Throwable t )
    {
        IlmException ret;
        if(t instanceof IlmException)
        {
            ret = (IlmException) t;
        }
        else if(t instanceof de.bellero.adept2.base.service.AbortTransactionException)
        {
            ret = new de.bellero.ilm.base.service.AbortTransactionException( (de.bellero.adept2.base.service.AbortTransactionException) t );
        }
        else if(t instanceof de.bellero.adept2.base.configuration.ConfigurationException)
        {
            ret = new de.bellero.ilm.base.configuration.ConfigurationException( (de.bellero.adept2.base.configuration.ConfigurationException) t );
        }
        else if(t instanceof de.bellero.adept2.base.service.ServiceNotKnownException)
        {
            ret = new de.bellero.ilm.base.service.ServiceNotKnownException( (de.bellero.adept2.base.service.ServiceNotKnownException) t );
        }
        else if(t instanceof de.bellero.adept2.base.configuration.AbortServiceException)
        {
            ret = new de.bellero.ilm.base.configuration.AbortServiceException( (de.bellero.adept2.base.configuration.AbortServiceException) t );
        }
        else if(t instanceof de.bellero.adept2.base.security.AuthenticationException)
        {
            ret = new de.bellero.ilm.base.security.AuthenticationException( (de.bellero.adept2.base.security.AuthenticationException) t );
        }
        else if(t instanceof de.bellero.adept2.base.security.PasswordPolicyException)
        {
            ret = new de.bellero.ilm.base.security.PasswordPolicyException( (de.bellero.adept2.base.security.PasswordPolicyException) t );
        }
        else if(t instanceof de.bellero.adept2.core.orgmodelmanager.OrgModelException)
        {
            ret = new de.bellero.ilm.core.orgmodelmanager.OrgModelException( (de.bellero.adept2.core.orgmodelmanager.OrgModelException) t );
        }
        else if(t instanceof de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException)
        {
            ret = new de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException( (de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException) t );
        }
        else if(t instanceof de.bellero.adept2.model.common.DataConsistencyException)
        {
            ret = new de.bellero.ilm.model.common.DataConsistencyException( (de.bellero.adept2.model.common.DataConsistencyException) t );
        }
        else if(t instanceof de.bellero.adept2.model.datamanagement.InvalidDataContainerException)
        {
            ret = new de.bellero.ilm.model.datamanagement.InvalidDataContainerException( (de.bellero.adept2.model.datamanagement.InvalidDataContainerException) t );
        }
        else if(t instanceof de.bellero.adept2.model.execution.AgentUnknownException)
        {
            ret = new de.bellero.ilm.model.execution.AgentUnknownException( (de.bellero.adept2.model.execution.AgentUnknownException) t );
        }
        else if(t instanceof de.bellero.adept2.model.execution.InvalidActivityStateException)
        {
            ret = new de.bellero.ilm.model.execution.InvalidActivityStateException( (de.bellero.adept2.model.execution.InvalidActivityStateException) t );
        }
        else if(t instanceof de.bellero.adept2.model.execution.WrongAgentException)
        {
            ret = new de.bellero.ilm.model.execution.WrongAgentException( (de.bellero.adept2.model.execution.WrongAgentException) t );
        }
        else if(t instanceof de.bellero.adept2.model.processmodel.InvalidInstanceStateException)
        {
            ret = new de.bellero.ilm.model.processmodel.InvalidInstanceStateException( (de.bellero.adept2.model.processmodel.InvalidInstanceStateException) t );
        }
        else if(t instanceof de.bellero.adept2.model.processmodel.InvalidTemplateStateException)
        {
            ret = new de.bellero.ilm.model.processmodel.InvalidTemplateStateException( (de.bellero.adept2.model.processmodel.InvalidTemplateStateException) t );
        }
        else if(t instanceof de.bellero.adept2.model.runtimeenvironment.UnknownSessionException)
        {
            ret = new de.bellero.ilm.model.runtimeenvironment.UnknownSessionException( (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException) t );
        }
        else if(t instanceof de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException)
        {
            ret = new de.bellero.ilm.model.runtimeenvironment.WrongRuntimeManagerException( (de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException) t );
        }
        else if(t instanceof de.bellero.adept2.model.scripts.ScriptEnvironmentException)
        {
            ret = new de.bellero.ilm.model.scripts.ScriptEnvironmentException( (de.bellero.adept2.model.scripts.ScriptEnvironmentException) t );
        }
        else if(t instanceof de.bellero.adept2.model.scripts.ScriptEvaluationException)
        {
            ret = new de.bellero.ilm.model.scripts.ScriptEvaluationException( (de.bellero.adept2.model.scripts.ScriptEvaluationException) t );
        }
        else if(t instanceof de.bellero.adept2.model.scripts.ScriptException)
        {
            ret = new de.bellero.ilm.model.scripts.ScriptException( (de.bellero.adept2.model.scripts.ScriptException) t );
        }
        else if(t instanceof de.bellero.adept2.util.DataSourceException)
        {
            ret = new DataSourceException( (de.bellero.adept2.util.DataSourceException) t );
        }
        else if(t instanceof java.lang.InterruptedException)
        {
            // InterruptedException is mapped to InterruptException rather than to a same-named
            // type.
            ret = new InterruptException( (InterruptedException) t );
        }
        else if(t instanceof de.bellero.adept2.util.LockException)
        {
            ret = new LockException( (de.bellero.adept2.util.LockException) t );
        }
        else if(t instanceof de.bellero.adept2.model.communication.webservice.ParameterException)
        {
            // Parameter exceptions go through the dedicated overload so that their subtype and
            // fields are carried over.
            ret = toIlm( (de.bellero.adept2.model.communication.webservice.ParameterException) t );
        }
        else
        {
            // Fallback for unlisted types; the wrapper records the concrete class name of t.
            ret = new WrappingException( t );
        }
        
        return ret;
    }
}
