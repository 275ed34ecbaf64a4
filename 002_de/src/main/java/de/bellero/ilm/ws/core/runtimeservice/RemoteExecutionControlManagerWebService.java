/*
 * Exposes suspend, finish, reset and signal operations on a single activity instance of a
 * RemoteExecutionControlManager as web service calls that each return the service's Boolean
 * answer. Every method follows the same path: fill in a missing timeout, convert the ILM session
 * token through the session factory and the ILM activity reference through the process-model
 * Transformation using the inherited pmf, then forward to getService(). A null timeout becomes
 * Long.MAX_VALUE, and an InterruptedException thrown while the service waits is rethrown as the
 * ILM InterruptException.
 */
package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimeservice.RemoteExecutionControlManager;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.InterruptException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.core.runtimemanager.ExecutionControlManagerWebService;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * REST WebService for the {@link RemoteExecutionControlManager}.
 *
 */
public class RemoteExecutionControlManagerWebService extends
    ExecutionControlManagerWebService<RemoteExecutionControlManager>
{
  /**
   * Only hands the wrapped manager and the owning parent resource to
   * ExecutionControlManagerWebService; ServiceNotKnownException comes from that superclass
   * constructor.
   */
  public RemoteExecutionControlManagerWebService( RemoteExecutionControlManager service,
                                                  AbstractSubResourceWebService<?> parent )
      throws ServiceNotKnownException
  {
    super( service, parent );
  }

  public Boolean suspendActivity( @NotNull @Valid SessionToken session,
                                  @NotNull @Valid EbpInstanceReference activity,
                                  @Default("9223372036854775807") Long timeToRespond )
      throws ParameterException, InterruptException
  {
    // The @Default string is the decimal form of Long.MAX_VALUE, so a caller that passes null gets
    // the same effectively unbounded response time as one that omits the value, and the service
    // never sees a null timeout.
    if( null == timeToRespond )
      timeToRespond = Long.MAX_VALUE;
    try
    {
      // The process-model Transformation is written fully qualified because the imported
      // Transformation is the session-management one used for the token.
      return getService().suspendActivity( Transformation.fromIlm( getSessionFactory(), session ),
                                           de.bellero.ilm.model.processmodel.Transformation.fromIlm( pmf, activity ),
                                           timeToRespond );
    }
    catch( InterruptedException ie )
    {
      // Wrapping keeps the original InterruptedException as the cause while presenting the checked
      // exception type this web layer declares.
      throw new InterruptException( ie );
    }
  }

  public Boolean finishActivity( @NotNull @Valid SessionToken session,
                                 @NotNull @Valid EbpInstanceReference activity,
                                 @Default("9223372036854775807") Long timeToRespond )
      throws ParameterException, InterruptException
  {
    // Same null-to-Long.MAX_VALUE fallback as suspendActivity, for the same reason.
    if( null == timeToRespond )
      timeToRespond = Long.MAX_VALUE;
    try
    {
      // Both the session and activity conversions happen before the call, so a conversion failure
      // surfaces before the service is reached.
      return getService().finishActivity( Transformation.fromIlm( getSessionFactory(), session ),
                                          de.bellero.ilm.model.processmodel.Transformation.fromIlm( pmf, activity ),
                                          timeToRespond );
    }
    catch( InterruptedException ie )
    {
      throw new InterruptException( ie );
    }
  }

  public Boolean resetActivity( @NotNull @Valid SessionToken session,
                                @NotNull @Valid EbpInstanceReference activity,
                                @Default("9223372036854775807") Long timeToRespond )
      throws ParameterException, InterruptException
  {
    // Same fallback; without it a null timeout would be forwarded to the service.
    if( null == timeToRespond )
      timeToRespond = Long.MAX_VALUE;
    try
    {
      return getService().resetActivity( Transformation.fromIlm( getSessionFactory(), session ),
                                         de.bellero.ilm.model.processmodel.Transformation.fromIlm( pmf, activity ),
                                         timeToRespond );
    }
    catch( InterruptedException ie )
    {
      throw new InterruptException( ie );
    }
  }

  public Boolean sendSignalToActivity( @NotNull @Valid SessionToken session,
                                       @NotNull @Valid EbpInstanceReference activity,
                                       @NotNull Integer signal,
                                       @Default("9223372036854775807") Long timeToRespond )
      throws ParameterException, InterruptException
  {
    if( null == timeToRespond )
      timeToRespond = Long.MAX_VALUE;
    try
    {
      // Arguments keep the same order as the web signature: session, activity, signal, then
      // timeout.
      return getService().sendSignalToActivity( Transformation.fromIlm( getSessionFactory(), session ),
                                                de.bellero.ilm.model.processmodel.Transformation.fromIlm( pmf, activity ),
                                                signal,
                                                timeToRespond );
    }
    catch( InterruptedException ie )
    {
      // Interruption is mapped exactly as in the other three operations.
      throw new InterruptException( ie );
    }
  }

}
