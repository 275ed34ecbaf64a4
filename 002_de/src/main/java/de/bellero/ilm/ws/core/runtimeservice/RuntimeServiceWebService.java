/*
 * Root web resource for a RuntimeService that builds and owns one sub-resource web service for
 * each of its parts: execution control, activity starting, runtime environment and progress
 * monitoring. The constructor looks up the ExecutionMessageListener service, wraps it in one
 * MessageDemux and gives that same instance to the activity-starting and runtime-environment
 * services. logoffAndTerminateActivities turns the map of terminated activity states into a list
 * of pairs and serves it through the owned NsRemoteIteratorWebService. shutdown passes on to the
 * iterator service and every sub-resource.
 */
package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageListener;
import de.bellero.adept2.core.runtimeservice.LocalExecutionMessageNotifier;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.runtimeservice.MessageDemux;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.model.runtimeenvironment.NsRemoteIteratorWebService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * WebService for a {@link RuntimeService}.
 *
 */
public class RuntimeServiceWebService extends AbstractRootResourceWebService<RuntimeService>
{
  /**
   * Created by the field initializer, which runs after the super constructor returns but before
   * the constructor body, so it exists before any sub-resource is built.
   */
  protected final NsRemoteIteratorWebService nriws = new NsRemoteIteratorWebService( this );

  private final RemoteExecutionControlManagerWebService ecm;

  private final RemoteActivityStartingWebService as;

  private final RemoteRuntimeEnvironmentWebService re;

  private final RemoteProgressMonitorWebService pm;

  public RuntimeServiceWebService( RuntimeService service, ServiceMetaData smd )
      throws ServiceNotKnownException
  {
    super( service, smd );

    // The session token is derived from the metadata for its URIs and used here only to look up
    // the listener service.
    SessionToken session = smd.get().getSessionToken( smd.getUris() );
    // The lookup asks for an ExecutionMessageListener but the result is cast to
    // LocalExecutionMessageNotifier, so any other implementation under that name would fail here
    // with a ClassCastException.
    LocalExecutionMessageNotifier lemn = (LocalExecutionMessageNotifier) smd.getServiceAccess().getServiceOfType( session,
                                                                                                                  "ExecutionMessageListener",
                                                                                                                  ExecutionMessageListener.class );
    // One demux for both services that take it, so messages are handled by a single shared
    // instance.
    MessageDemux md = new MessageDemux( lemn );

    // getService() is valid here because super(service, smd) has already stored the
    // RuntimeService.
    this.ecm = new RemoteExecutionControlManagerWebService( this.getService().getExecutionControlManager(),
                                                            this );
    this.as = new RemoteActivityStartingWebService( this.getService().getRemoteActivityStarting(),
                                                    this,
                                                    md );
    this.re = new RemoteRuntimeEnvironmentWebService( this.getService().getRuntimeEnvironment(),
                                                      this,
                                                      md );
    this.pm = new RemoteProgressMonitorWebService( this.getService().getProgressMonitor(),
                                                   this );
  }

  @Override
  public void shutdown()
  {
    // The root shuts down first, then the iterator service, then the sub-resources in the order
    // they were created.
    super.shutdown();
    this.nriws.shutdown();
    this.ecm.shutdown();
    this.as.shutdown();
    this.re.shutdown();
    this.pm.shutdown();
  }

  public NsRemoteIteratorWebService getNsRemoteIteratorWebService()
  {
    return this.nriws;
  }

  @Valid
  public NsInitialRemoteIteratorData logoffAndTerminateActivities( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
                                                                   @Default("false") Boolean forceTerm,
                                                                   @Positive Integer count )
      throws ParameterException, DataSourceException,
      DataConsistencyException
  {
    // Null forceTerm becomes FALSE, matching @Default("false"), so booleanValue() below cannot
    // fail.
    if( null == forceTerm )
      forceTerm = Boolean.FALSE;
    // The second argument is passed as null; ret holds each affected activity reference with its
    // NodeState.
    Map<EBPInstanceReference, ProcessConstants.NodeState> ret = this.getService().logoffAndTerminateActivities( Transformation.fromIlm( getSessionFactory(),
                                                                                                                                        session ),
                                                                                                                null,
                                                                                                                forceTerm.booleanValue() );
    // Pre-sized to the map size; each entry becomes one Pair, so a map with 3 entries yields 3
    // pairs in the map's iteration order.
    Collection<Pair<EBPInstanceReference, ProcessConstants.NodeState>> list = new ArrayList<>( ret.size() );
    for( Map.Entry<EBPInstanceReference, ProcessConstants.NodeState> entry : ret.entrySet() )
      list.add( new Pair<>( entry.getKey(), entry.getValue() ) );
    // The iterator is backed by the in-memory list, so later paging needs no further call to the
    // runtime service.
    RemoteIterator<List<Pair<EBPInstanceReference, ProcessConstants.NodeState>>> ri = new MemoryBasedCopyingRemoteIterator<>( list );
    // count, checked @Positive when present, is handed with the iterator to the iterator web
    // service, whose initial data is returned to the caller.
    return this.nriws.init( ri,
                            count );
  }

  /**
   * Each getter returns the single instance created in the constructor, so every request reaches
   * the same sub-resource.
   */
  @NotNull
  public RemoteExecutionControlManagerWebService getExecutionControlManager()
  {
    return this.ecm;
  }

  @NotNull
  public RemoteActivityStartingWebService getActivityStarting()
  {
    return this.as;
  }

  @NotNull
  public RemoteRuntimeEnvironmentWebService getRuntimeEnvironment()
  {
    return this.re;
  }

  @NotNull
  public RemoteProgressMonitorWebService getProgressMonitor()
  {
    return this.pm;
  }
}
