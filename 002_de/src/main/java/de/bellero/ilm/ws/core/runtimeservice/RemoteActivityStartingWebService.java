/*
 * Exposes a remote activity-starting service as a web sub-resource, converting ilm types to adept2
 * types and back around each call. Execution messages are routed through a MessageDemux. When a
 * start or resume call passes a callback, the demux URIs are given to the service, and afterwards
 * a notification wrapping that callback is registered with the demux under the returned session
 * id. The notification unregisters itself when execution terminates. Batch context queries collect
 * successes and failures into one list, which is served through a child remote-iterator web
 * service that is shut down together with this one.
 */
package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.RemoteActivityStarting;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.runtimeservice.ExecutionMessageCallback;
import de.bellero.ilm.core.runtimeservice.ExecutionMessageRespondingCallback;
import de.bellero.ilm.core.runtimeservice.MessageDemux;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.execution.WrongAgentException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.runtimeenvironment.IncompleteSessionContext;
import de.bellero.ilm.model.runtimeenvironment.ScInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.SessionContextResponse;
import de.bellero.ilm.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.runtimeenvironment.ScRemoteIteratorWebService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class RemoteActivityStartingWebService
   extends AbstractSubResourceWebService<RemoteActivityStarting>
{
   /**
    * Child service created with this instance as parent; getSimpleSessionContexts hands its result
    * iterators to it.
    */
   protected final ScRemoteIteratorWebService sriws;
   protected final ProcessModelFactory pmf;
   protected final MessageDemux md;
   /**
    * Read once at construction and passed as the execution message listener whenever a callback is
    * given.
    */
   protected final URI[] mdUris;

   public RemoteActivityStartingWebService( RemoteActivityStarting service, AbstractSubResourceWebService<?> parent, MessageDemux md )
      throws ServiceNotKnownException
   {
      super( service, parent );

      this.sriws = new ScRemoteIteratorWebService( this );

      ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();

      this.pmf = serviceAccess.getModelFactory( "ProcessModelFactory", ProcessModelFactory.class );
      this.md = md;
      this.mdUris = md.getUris();
   }

   @Override
   public void shutdown()
   {
      // The child iterator service is shut down after this service, so both end together.
      super.shutdown();
      this.sriws.shutdown();
   }

   public ScRemoteIteratorWebService getScRemoteIteratorWebService()
   {
      return this.sriws;
   }

   @NotNull
   @Valid
   public SimpleSessionContext startActivity( @NotNull @Valid SessionToken session,
                                              @NotNull @Valid EbpInstanceReference activity,
                                              @Default( "PRODUCTION" ) ProcessConstants.ExecutionMode executionMode,
                                              ExecutionMessageCallback callback )
      throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException
   {
      if ( null == executionMode )
         executionMode = ProcessConstants.ExecutionMode.PRODUCTION;

      URI[] emListener = null;
      // Without a callback, no listener URIs are passed, and no demux listener is registered
      // below.
      if ( null != callback ) emListener = this.mdUris;

      try
      {
         de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm( getSessionFactory(), session );
         SimpleSessionContext ret = de.bellero.ilm.model.runtimeenvironment.Transformation.toIlm(
            getService().startActivity( st, de.bellero.ilm.model.processmodel.Transformation.fromIlm( pmf, activity ), executionMode, emListener ),
            getLogger()
         );
         // Registration happens only after the service returns, because the session id it is keyed
         // by comes from the returned context.
         if ( null != callback ) this.md.registerListener( st, ret.sessionId, wrap( st, callback ) );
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
   }

   @NotNull
   @Valid
   public SimpleSessionContext resumeActivity( @NotNull @Valid SessionToken session,
                                               @NotNull @Valid EbpInstanceReference activity,
                                               ExecutionMessageCallback callback )
      throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException
   {
      URI[] emListener = null;
      if ( null != callback ) emListener = this.mdUris;

      try
      {
         // Unlike startActivity, no execution mode is passed, so the service decides how the
         // resumed activity runs.
         de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm( getSessionFactory(), session );
         SimpleSessionContext ret = de.bellero.ilm.model.runtimeenvironment.Transformation.toIlm(
            getService().resumeActivity( st, de.bellero.ilm.model.processmodel.Transformation.fromIlm( pmf, activity ), emListener ),
            getLogger()
         );
         // As in startActivity, a listener is only registered when a callback is given.
         if ( null != callback ) this.md.registerListener( st, ret.sessionId, wrap( st, callback ) );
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
   }

   /**
    * Two adapters are built. A responding callback computes the reply itself, and that reply is
    * converted and returned directly. A plain callback is only notified, and the reply comes from
    * a future obtained from the demux. Both adapters unregister themselves from the demux with the
    * session token used for registration.
    */
   protected ExecutionMessageNotification wrap( de.bellero.adept2.base.sessionmanagement.SessionToken st,
                                                ExecutionMessageCallback callback )
   {
      ExecutionMessageNotification ret = null;
      if ( callback instanceof ExecutionMessageRespondingCallback )
         ret = new ExecutionMessageNotification()
         {
            @Override
            public ReplyMessage<?> dispatch( ExecutionMessage message )
            {
               return de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation.fromIlm(
                  ( ( ExecutionMessageRespondingCallback )callback ).dispatch(
                     de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation.toIlm( message )
                  )
               );
            }

            @Override
            public void executionTerminated( String sessionId )
            {
               // this is the anonymous notification itself, the same object registered in
               // startActivity or resumeActivity, so the matching entry is removed.
               RemoteActivityStartingWebService.this.md.unregisterListener( st, sessionId, this );
            }
         };
      else
         ret = new ExecutionMessageNotification()
         {
            @Override
            public ReplyMessage<?> dispatch( ExecutionMessage message )
            {
               // The future is obtained before the callback is notified, so it already waits for
               // the reply when the client learns of the message.
               Future<de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage<?>> f =
                  RemoteActivityStartingWebService.this.md.registerNotification( message.getSessionID(), message.getMessageID() );
               callback.notify(
                  de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation.toIlm( message )
               );
               try
               {
                  // get blocks the dispatching thread until the reply for this message is supplied
                  // through the demux or the future fails.
                  return de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation.fromIlm( f.get() );
               }
               catch ( InterruptedException ie )
               {
                  String msg = "Interrupted while waiting for the reply to message '%s' of session '%s'.";
                  msg = String.format( msg, message.getSessionID(), message.getMessageID() );
                  throw new InternalServiceException( msg, ie );
               }
               catch ( ExecutionException ee )
               {
                  // The cause is unwrapped from the ExecutionException, so the rethrown exception
                  // carries the stack of the thread that produced the reply.
                  String msg = "An exception occurred while replying to message '%s' of session '%s'. The stack is from the replying thread.";
                  msg = String.format( msg, message.getSessionID(), message.getMessageID() );
                  throw new InternalServiceException( msg, ee.getCause() );
               }
            }

            @Override
            public void executionTerminated( String sessionId )
            {
               RemoteActivityStartingWebService.this.md.unregisterListener( st, sessionId, this );
            }
         };

      return ret;

   }

   @NotNull
   @Valid
   public IncompleteSessionContext getSimpleSessionContext( @NotNull @Valid SessionToken session,
                                                            @NotNull @Valid EbpInstanceReference activity,
                                                            @Default( "PRODUCTION" ) ProcessConstants.ExecutionMode executionMode )
      throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException
   {
      // A null mode from a direct Java caller falls back to the same default as the annotation.
      if ( null == executionMode )
         executionMode = ProcessConstants.ExecutionMode.PRODUCTION;

      try
      {
         // toIlmInc yields an IncompleteSessionContext rather than the SimpleSessionContext
         // returned by the start and resume methods.
         return
            de.bellero.ilm.model.runtimeenvironment.Transformation.toIlmInc(
               getService().getSimpleSessionContext(
                  Transformation.fromIlm( getSessionFactory(), session ),
                  de.bellero.ilm.model.processmodel.Transformation.fromIlm( this.pmf, activity ),
                  executionMode
               ),
               getLogger()
            );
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
   }

   @Valid
   public ScInitialRemoteIteratorData getSimpleSessionContexts( @NotNull @Valid SessionToken session,
                                                                @NotEmpty Collection<@Valid EbpInstanceReference> activities,
                                                                @Default( "PRODUCTION" ) ProcessConstants.ExecutionMode executionMode,
                                                                @Positive Integer count )
      throws ParameterException, DataSourceException, DataConsistencyException
   {
      // Same default as the annotation, for callers that pass null.
      if ( null == executionMode )
         executionMode = ProcessConstants.ExecutionMode.PRODUCTION;

      // Each ilm reference is converted with the process model factory before the batch call.
      Collection<EBPInstanceReference> jActs =
         CollectionTools.transformColl( activities, a -> de.bellero.ilm.model.processmodel.Transformation.fromIlm( this.pmf, a ) );

      // The first map holds the contexts of the activities that succeeded, and the second map
      // holds the throwable for each activity that failed.
      Pair<Map<EBPInstanceReference, de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext>, Map<EBPInstanceReference, Throwable>> pair
         = this.getService().getSimpleSessionContexts(
         Transformation.fromIlm( this.getSessionFactory(), session ),
         jActs,
         executionMode
      );

      // Capacity is the sum of both maps, which is exactly how many entries the two loops add.
      Collection<SessionContextResponse> list = new ArrayList<>( pair.getFirst().size() + pair.getSecond().size() );
      IncompleteSessionContext isc;
      SessionContextResponse scr;
      for ( Map.Entry<EBPInstanceReference, de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext> entry : pair.getFirst().entrySet() )
      {
         // A null context becomes a null list entry rather than being skipped. For example, two
         // successes, one with a null value, plus one failure give a list of three entries, one of
         // them null.
         isc = ObjectTools.transformNullSafe(
            entry.getValue(),
            sc -> de.bellero.ilm.model.runtimeenvironment.Transformation.toIlmInc( sc, getLogger() )
         );
         if ( null != isc )
         {
            scr = new SessionContextResponse();
            scr.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm( entry.getKey() );
            scr.context = isc;
         }
         else
            scr = null;
         list.add( scr );
      }

      IlmException ie;
      // Failures become responses that carry the converted exception instead of a context; a null
      // throwable also adds a null entry.
      for ( Map.Entry<EBPInstanceReference, Throwable> entry : pair.getSecond().entrySet() )
      {
         ie = ObjectTools.transformNullSafe(
            entry.getValue(),
            t -> de.bellero.ilm.util.Transformation.toIlm( t )
         );
         if ( null != ie )
         {
            scr = new SessionContextResponse();
            scr.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm( entry.getKey() );
            scr.exception = ie;
         }
         else
            scr = null;
         list.add( scr );
      }

      // The in-memory iterator is built over the full list, and sriws.init registers it with the
      // requested positive count and returns the initial data for the client.
      RemoteIterator<List<SessionContextResponse>> ri = new MemoryBasedCopyingRemoteIterator<>( list );
      return this.sriws.init( ri, count );
   }
}
