/*
 * Exposes a synchronous activity-starting service as a web sub-resource. It converts the ilm
 * session tokens and instance references into their adept2 forms, calls the wrapped service, and
 * converts the returned GUI context back to ilm form. When a caller passes a callback, an
 * ActivityStateNotificationWrapper is registered with the local activity state notifier and kept
 * in a per-activity map. resumeActivity can then reuse that wrapper, and
 * unregisterActivityStateListener removes it. Each adept2 checked exception caught here is
 * rethrown as the ilm exception of the same name.
 */
package de.bellero.ilm.ws.core.runtimemanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ActivityStateListener;
import de.bellero.adept2.core.runtimemanager.LocalActivityStateNotifier;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.runtimemanager.ActivityStateCallback;
import de.bellero.ilm.core.runtimemanager.ActivityStateNotificationWrapper;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.execution.AgentUnknownException;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.execution.WrongAgentException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.ilm.model.runtimeenvironment.guicontext.GuiContext;
import de.bellero.ilm.model.runtimeenvironment.guicontext.IncompatibleGuiContextException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class SynchronousActivityStartingWebService
   extends AbstractSubResourceWebService<SynchronousActivityStarting>
{
   /**
    * Used to turn each incoming EbpInstanceReference into the EBPInstanceReference the wrapped
    * service expects.
    */
   protected final ProcessModelFactory pmf;
   /**
    * Notifier that wrap registers state listeners with; it is also handed to each wrapper.
    */
   protected final LocalActivityStateNotifier lasn;

   /**
    * Holds at most one wrapper per activity, since put in wrap replaces any earlier one. It is a
    * concurrent map because several requests reach it and each wrapper receives a reference to it.
    */
   protected final ConcurrentMap<EBPInstanceReference, ActivityStateNotificationWrapper> listeners;

   public SynchronousActivityStartingWebService( SynchronousActivityStarting service, AbstractSubResourceWebService<?> parent )
      throws ServiceNotKnownException
   {
      super( service, parent );
      ServiceMetaData smd = parent.getServiceMetaData();
      ServiceAccess serviceAccess = smd.getServiceAccess();
      this.pmf = serviceAccess.getModelFactory( "ProcessModelFactory", ProcessModelFactory.class );
      // This session is used only for the lookup on the next line; it is built from the parent's
      // metadata and URIs.
      SessionToken session = smd.get().getSessionToken( smd.getUris() );
      // The looked-up service is cast to LocalActivityStateNotifier, so a service of another type
      // fails here with a ClassCastException.
      this.lasn = ( LocalActivityStateNotifier )smd.getServiceAccess().getServiceOfType( session, "ActivityStateListener", ActivityStateListener.class );

      this.listeners = new ConcurrentHashMap<>();
   }

   @NotNull
   @Valid
   public GuiContext startActivity( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
                                    @NotNull @Valid EbpInstanceReference activity,
                                    @Default( "PRODUCTION" ) ProcessConstants.ExecutionMode executionMode,
                                    ActivityStateCallback callback )
      throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException,
             AgentUnknownException, WrongAgentException, WrongRuntimeManagerException, IncompatibleGuiContextException,
             InvalidDataContainerException
   {
      // A direct Java caller can still pass null, so the same default as the @Default annotation
      // is applied here.
      if ( null == executionMode )
         executionMode = ProcessConstants.ExecutionMode.PRODUCTION;

      SessionFactory sf = getSessionFactory();
      URI[] uris = getServiceUris();
      SessionToken jSession = Transformation.fromIlm( sf, session );
      EBPInstanceReference jActivity = de.bellero.ilm.model.processmodel.Transformation.fromIlm( pmf, activity );
      // asn stays null without a callback, and the service then receives no listener URIs. With a
      // callback, wrap registers a non-resume wrapper under a child session and returns its URIs.
      URI[] asn = null;
      if ( null != callback )
         asn = wrap( sf.getChildSession( jSession, uris ), jActivity, callback, false );

      try
      {
         // The result is converted using a privileged child session, while the call itself runs
         // under the caller's session.
         return de.bellero.ilm.model.runtimeenvironment.guicontext.Transformation.toIlm( getService().startActivitySynchronously( jSession, jActivity, executionMode, asn ),
                   sf.getPrivilegedChildSession( jSession, uris ),
                   activity,
                   getLogger() );
      }
      catch ( de.bellero.adept2.model.execution.InvalidActivityStateException iase )
      {
         // This and the following catches only change the exception type, keeping the adept2
         // exception as the cause.
         throw new InvalidActivityStateException( iase );
      }
      catch ( de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise )
      {
         throw new InvalidInstanceStateException( iise );
      }
      catch ( de.bellero.adept2.model.execution.AgentUnknownException aue )
      {
         throw new AgentUnknownException( aue );
      }
      catch ( de.bellero.adept2.model.execution.WrongAgentException wae )
      {
         throw new WrongAgentException( wae );
      }
      catch ( de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException wrme )
      {
         throw new WrongRuntimeManagerException( wrme );
      }
   }

   @NotNull
   @Valid
   public GuiContext resumeActivity( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
                                     @NotNull @Valid EbpInstanceReference activity,
                                     ActivityStateCallback callback )
      throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException,
             WrongAgentException, AgentUnknownException, WrongRuntimeManagerException, IncompatibleGuiContextException,
             InvalidDataContainerException
   {
      SessionFactory sf = getSessionFactory();
      URI[] uris = getServiceUris();
      SessionToken jSession = Transformation.fromIlm( sf, session );
      EBPInstanceReference jActivity = de.bellero.ilm.model.processmodel.Transformation.fromIlm( pmf, activity );
      URI[] asn = null;
      // A wrapper left from an earlier start or resume of the same activity is reused instead of
      // registering a second listener.
      ActivityStateNotificationWrapper wrapper = this.listeners.get( jActivity );
      if ( null != wrapper )
      {
         UUID cbId;
         // The id of a new callback wins; without one, the wrapper keeps its own id.
         // setCallbackAfterResume may still return null, which the next check handles.
         if ( null != callback )
            cbId = callback.getId();
         else
            cbId = wrapper.getId();
         asn = wrapper.setCallbackAfterResume( cbId );
      }

      // A new resume wrapper (resume=true) is registered only when a callback was given and no
      // existing wrapper supplied URIs.
      if ( ( null != callback ) && ( null == asn ) )
         asn = wrap( sf.getChildSession( jSession, uris ), jActivity, callback, true );

      try
      {
         GuiContext ret;
         // The service overload is chosen by whether listener URIs exist; a null asn uses the
         // two-argument call.
         if ( null == asn )
            ret = de.bellero.ilm.model.runtimeenvironment.guicontext.Transformation.toIlm( getService().resumeActivitySynchronously( jSession, jActivity ),
                         sf.getPrivilegedChildSession( jSession, uris ),
                         activity,
                         getLogger() );
         else
            ret = de.bellero.ilm.model.runtimeenvironment.guicontext.Transformation.toIlm( getService().resumeActivitySynchronously( jSession, jActivity, asn ),
                         sf.getPrivilegedChildSession( jSession, uris ),
                         activity,
                         getLogger() );
         return ret;
      }
      catch ( de.bellero.adept2.model.execution.InvalidActivityStateException iase )
      {
         throw new InvalidActivityStateException( iase );
      }
      catch ( de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise )
      {
         throw new InvalidInstanceStateException( iise );
      }
      catch ( de.bellero.adept2.model.execution.WrongAgentException wae )
      {
         throw new WrongAgentException( wae );
      }
      catch ( de.bellero.adept2.model.execution.AgentUnknownException aue )
      {
         throw new AgentUnknownException( aue );
      }
      catch ( de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException wrme )
      {
         throw new WrongRuntimeManagerException( wrme );
      }
   }

   public void unregisterActivityStateListener( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
                                                @NotNull @Valid EbpInstanceReference activity )
      throws ParameterException
   {
      // Nothing happens when no wrapper is stored for the activity, including when the activity
      // was started without a callback.
      EBPInstanceReference jActivity = de.bellero.ilm.model.processmodel.Transformation.fromIlm( this.pmf, activity );
      ActivityStateNotificationWrapper asn = this.listeners.get( jActivity );
      if ( null != asn )
      {
         // The two-argument remove deletes the entry only while it still maps to this wrapper, so
         // a wrapper stored concurrently by wrap is kept. The service is then told to drop the
         // URIs of the removed wrapper.
         this.listeners.remove( jActivity, asn );
         getService().unregisterActivityStateListener(
            Transformation.fromIlm( getSessionFactory(), session ),
            jActivity,
            asn.getUris()
         );
      }
   }

   /**
    * Order matters: the wrapper is created, registered to obtain its URIs, initialised with them,
    * and only then stored in the map. Other requests therefore find only initialised wrappers. The
    * returned URIs are what the caller passes to the service.
    */
   protected URI[] wrap( SessionToken session,
                         EBPInstanceReference jActivity,
                         ActivityStateCallback callback,
                         boolean resume )
   {
      ActivityStateNotificationWrapper asn = new ActivityStateNotificationWrapper( callback, resume, session, jActivity, this.listeners, this.lasn );
      URI[] ret = this.lasn.registerActivityStateListener( session, jActivity, asn );
      asn.init( ret );
      this.listeners.put( jActivity, asn );

      return ret;
   }
}
