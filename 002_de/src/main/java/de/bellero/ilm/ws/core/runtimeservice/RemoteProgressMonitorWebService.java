/*
 * Relays progress reporting for a task tied to a string session id: starting it, stepping
 * progress, ending it and setting its TaskState on a RemoteProgressMonitor. Each method converts
 * the ILM session token through the session factory and passes the session id unchanged. The
 * service's UnknownSessionException is caught by its fully qualified adept2 name and rethrown as
 * the ILM UnknownSessionException of the same simple name, wrapping the original.
 */
package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.core.runtimeservice.RemoteProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.runtimeenvironment.UnknownSessionException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class RemoteProgressMonitorWebService extends AbstractSubResourceWebService<RemoteProgressMonitor>
{
  public RemoteProgressMonitorWebService( RemoteProgressMonitor service, AbstractSubResourceWebService<?> parent)
  {
    super( service, parent );
  }

  public void beginTask( @NotNull @Valid SessionToken session, @NotNull String sessionId, Integer overallWorkUnits ) 
      throws ParameterException, UnknownSessionException
  {
    try
    {
      // A null overallWorkUnits selects the two-argument beginTask overload, so the total work is
      // left unspecified; any non-null value, for example 10, goes to the three-argument overload.
      if( null == overallWorkUnits )
        getService().beginTask( Transformation.fromIlm( getSessionFactory(), session ), sessionId );
      else
        getService().beginTask( Transformation.fromIlm( getSessionFactory(), session ), sessionId, overallWorkUnits );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      // The catch uses the full adept2 name because the imported UnknownSessionException is the
      // ILM one thrown here.
      throw new UnknownSessionException( use );
    }
  }

  public void progress( @NotNull @Valid SessionToken session, @NotNull String sessionId ) throws ParameterException,
      UnknownSessionException
  {
    try
    {
      // Only the session id is sent; no amount of work is passed per progress call.
      getService().progress( Transformation.fromIlm( getSessionFactory(), session ), sessionId );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  public void endTask( @NotNull @Valid SessionToken session, @NotNull String sessionId ) throws ParameterException,
      UnknownSessionException
  {
    try
    {
      getService().endTask( Transformation.fromIlm( getSessionFactory(), session ), sessionId );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }

  public void setTaskState( @NotNull @Valid SessionToken session, @NotNull String sessionId,
                            @NotNull TaskState taskState ) throws ParameterException,
      UnknownSessionException
  {
    try
    {
      // TaskState is already the adept2 type, so it is forwarded without a Transformation step.
      getService().setTaskState( Transformation.fromIlm( getSessionFactory(), session ), sessionId, taskState );
    }
    catch( de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use )
    {
      throw new UnknownSessionException( use );
    }
  }
}
