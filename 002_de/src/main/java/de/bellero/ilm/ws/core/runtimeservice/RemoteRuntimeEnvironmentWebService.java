/*
 * Web service face of a RemoteRuntimeEnvironment that a running application uses to report its
 * life cycle, manage savepoints and application state, and exchange execution messages for a
 * string session id. Every method converts the ILM session token through the session factory,
 * converts ILM model objects such as DataContext into adept2 ones with the
 * RuntimeEnvironmentFactory fetched at construction, and converts results back to ILM types.
 * Replies are offered first to the shared MessageDemux and reach the remote service only when the
 * demux does not take them. The adept2 UnknownSessionException is rethrown as the ILM exception
 * with the original as cause.
 */
package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.runtimeservice.MessageDemux;
import de.bellero.ilm.model.execution.ActivityInstance;
import de.bellero.ilm.model.runtimeenvironment.DataContext;
import de.bellero.ilm.model.runtimeenvironment.UnknownSessionException;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class RemoteRuntimeEnvironmentWebService extends AbstractSubResourceWebService<RemoteRuntimeEnvironment>
{
  /**
   * Looked up once in the constructor and reused by every DataContext conversion, so all methods
   * convert with the same factory.
   */
  protected final RuntimeEnvironmentFactory ref;

  /**
   * The MessageDemux supplied by the creator; replyMessage consults it before the remote service.
   */
  protected final MessageDemux md;

  public RemoteRuntimeEnvironmentWebService( RemoteRuntimeEnvironment service, AbstractSubResourceWebService<?> parent,
                                             MessageDemux md )
      throws ServiceNotKnownException
  {
    super( service, parent );
    // The factory lookup goes through the parent's service metadata, so the parent must already
    // carry its ServiceAccess when this sub-resource is built.
    ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
    // The factory is requested by the name "RuntimeEnvironmentFactory" together with its expected
    // class.
    this.ref = serviceAccess.getModelFactory( "RuntimeEnvironmentFactory",
                                              RuntimeEnvironmentFactory.class );
    
    
    this.md = md;
  }

  @Valid
  public ActivityInstance getLocalisedActivityInstance( @NotNull @Valid SessionToken session,
                                                        @NotNull String sessionId )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      de.bellero.adept2.model.execution.ActivityInstance ret = getService().getLocalisedActivityInstance( Transformation.fromIlm( getSessionFactory(),
                                                                                                                                        session ),
                                                                                                             sessionId );
      // transformNullSafe lets a null from the service come back as null; otherwise the adept2
      // instance is converted to the ILM model, passing this service's logger to the conversion.
      return ObjectTools.transformNullSafe( ret,
                                            ai -> de.bellero.ilm.model.execution.Transformation.toIlm( ai,
                                                                                                          this.getLogger() ) );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  public List<@Valid ExecutionMessage> getUnrepliedRequests( @NotNull @Valid SessionToken session,
                                                             @NotNull String sessionId )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      // ret starts as null and is only replaced for a non-empty list, so both a null and an empty
      // list from the service reach the caller as null, never as an empty list.
      List<ExecutionMessage> ret = null;
      List<de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage> l = getService()
          .getUnrepliedRequests( Transformation.fromIlm( getSessionFactory(), session ),
                                 sessionId );
      // For example, a list of three adept2 messages yields a list of three ILM ExecutionMessage
      // objects, each converted by the messages Transformation.toIlm.
      if( null != l && !l.isEmpty() )
        ret = CollectionTools.transformList( l,
                                             de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation::toIlm );
      return ret;
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  @NotNull
  public Boolean replyMessage( @NotNull @Valid SessionToken session,
                               @NotNull @Valid ReplyMessage<?> reply )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      // The demux gets the reply first; when it returns true, the reply counts as delivered
      // locally and neither the session nor the reply is converted or sent to the remote service.
      boolean ret = md.reply( reply );
      // Only an unclaimed reply is converted and forwarded, and its result becomes the returned
      // value.
      if( !ret )
        ret = getService().replyMessage( Transformation.fromIlm( getSessionFactory(), session ),
                                         de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation.fromIlm( reply ) );
      return ret;
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  public byte[] getApplicationState( @NotNull @Valid SessionToken session,
                                     @NotNull String sessionId,
                                     String savepointId )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      // The byte array comes straight from the service without conversion or copying here.
      return getService().getApplicationState( Transformation.fromIlm( getSessionFactory(), session ),
                                               sessionId,
                                               savepointId );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  public String getLastSavepoint( @NotNull @Valid SessionToken session,
                                  @NotNull String sessionId )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      // The savepoint name is returned as the service gives it; no null check is made.
      return getService().getLastSavepoint( Transformation.fromIlm( getSessionFactory(), session ),
                                            sessionId );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  /**
   * applicationState has no constraint, so a null or empty array is passed through as is.
   */
  public void setApplicationState( @NotNull @Valid SessionToken session,
                                   @NotNull String sessionId,
                                   byte[] applicationState )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      getService().setApplicationState( Transformation.fromIlm( getSessionFactory(), session ),
                                        sessionId,
                                        applicationState );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  public void setSavepoint( @NotNull @Valid SessionToken session,
                            @NotNull String sessionId,
                            @NotEmpty String savepoint,
                            @Default("true") Boolean flush,
                            @Valid DataContext dataContext )
      throws ParameterException,
             UnknownSessionException
  {
    // Null flush becomes TRUE, matching the @Default("true") value, so the service always gets a
    // definite flush flag.
    if( null == flush )
      flush = Boolean.TRUE;
    try
    {
      // dataContext is converted only when present; a null one is passed on as null instead of
      // failing in the conversion.
      getService().setSavepoint( Transformation.fromIlm( getSessionFactory(), session ),
                                 sessionId,
                                 savepoint,
                                 flush,
                                 ObjectTools.transformNullSafe( dataContext,
                                                                                                                            dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm( ref,
                                                                                                                                                                                                     dc ) ) );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  /**
   * Reports suspension; the optional DataContext is handled like in setSavepoint.
   */
  public void applicationSuspended( @NotNull @Valid SessionToken session,
                                    @NotNull String sessionId,
                                    @Valid DataContext dataContext )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      // The same null-tolerant DataContext conversion with ref is used by every life-cycle report
      // below.
      getService().applicationSuspended( Transformation.fromIlm( getSessionFactory(), session ),
                                         sessionId,
                                         ObjectTools.transformNullSafe( dataContext,
                                                                                                                                     dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm( ref,
                                                                                                                                                                                                              dc ) ) );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  public void applicationReset( @NotNull @Valid SessionToken session,
                                @NotNull String sessionId,
                                @Valid DataContext dataContext )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      // Reset without a savepoint argument; the service decides the target state.
      getService().applicationReset( Transformation.fromIlm( getSessionFactory(), session ),
                                     sessionId,
                                     ObjectTools.transformNullSafe( dataContext,
                                                                                                                                 dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm( ref,
                                                                                                                                                                                                          dc ) ) );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  /**
   * savepoint has no constraint here, unlike setSavepoint, and is forwarded as given, including
   * null.
   */
  public void applicationResetTo( @NotNull @Valid SessionToken session,
                                  @NotNull String sessionId,
                                  String savepoint,
                                  @Valid DataContext dataContext )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      getService().applicationResetTo( Transformation.fromIlm( getSessionFactory(), session ),
                                       sessionId,
                                       savepoint,
                                       ObjectTools.transformNullSafe( dataContext,
                                                                                                                                   dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm( ref,
                                                                                                                                                                                                            dc ) ) );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  public void applicationResetToPreviousSavepoint( @NotNull @Valid SessionToken session,
                                                   @NotNull String sessionId,
                                                   @Valid DataContext dataContext )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      // No savepoint is named; only session, session id and the optional context are sent.
      getService().applicationResetToPreviousSavepoint( Transformation.fromIlm( getSessionFactory(), session ),
                                                        sessionId,
                                                        ObjectTools.transformNullSafe( dataContext,
                                                                                                                                                    dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm( ref,
                                                                                                                                                                                                                             dc ) ) );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  public void applicationClosed( @NotNull @Valid SessionToken session,
                                 @NotNull String sessionId,
                                 @Valid DataContext dataContext )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      // Reports closing of the application with its optional final DataContext.
      getService().applicationClosed( Transformation.fromIlm( getSessionFactory(), session ),
                                      sessionId,
                                      ObjectTools.transformNullSafe( dataContext,
                                                                                                                                  dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm( ref,
                                                                                                                                                                                                           dc ) ) );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  /**
   * errorCode is the third web parameter but goes to the service after errorMsg and state, so the
   * order differs between the two signatures.
   */
  public void applicationFailed( @NotNull @Valid SessionToken session,
                                 @NotNull String sessionId,
                                 @NotNull Long errorCode,
                                 String errorMsg,
                                 String state,
                                 @Valid DataContext dataContext )
      throws ParameterException,
             UnknownSessionException
  {
    try
    {
      // errorCode.longValue() unboxes, so it relies on the @NotNull on errorCode; errorMsg and
      // state may be null and are passed through.
      getService()
          .applicationFailed( Transformation.fromIlm( getSessionFactory(), session ),
                              sessionId,
                              errorMsg,
                              state,
                              errorCode.longValue(),
                              ObjectTools.transformNullSafe( dataContext,
                                                                                                                         dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm( ref,
                                                                                                                                                                                                  dc ) ) );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      // Same exception translation as every other method of this class.
      throw new UnknownSessionException( use );
    }
  }
}
