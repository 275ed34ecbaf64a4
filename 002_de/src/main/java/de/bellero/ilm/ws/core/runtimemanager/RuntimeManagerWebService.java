/*
 * Root web service for the runtime manager. It holds a child service for execution control, one
 * for synchronous activity starting and a remote iterator service for node-state results. logon
 * and updateClientSessionFactory convert the session token and client session details before
 * delegating to the core RuntimeManager. logoffAndTerminateActivities turns the core map of
 * activity references to node states into a list of pairs, which is served through the iterator
 * service with the requested count.
 */
package de.bellero.ilm.ws.core.runtimemanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.ClientSessionDetails;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.model.runtimeenvironment.NsRemoteIteratorWebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class RuntimeManagerWebService extends AbstractRootResourceWebService<RuntimeManager>
{
  /**
   * Receives the pair lists built by logoffAndTerminateActivities.
   */
  protected final NsRemoteIteratorWebService nriws;
  private final ExecutionControlManagerWebService<ExecutionControlManager> ecm;
  private final SynchronousActivityStartingWebService as;

  public RuntimeManagerWebService(RuntimeManager service, ServiceMetaData smd)
      throws ServiceNotKnownException
  {
    super(service, smd);
    nriws = new NsRemoteIteratorWebService(this);
    // Both children wrap sub-services taken from the core RuntimeManager and receive this instance
    // as their parent; they are exposed through getExecutionControlManager and
    // getActivityStarting.
    ecm = new ExecutionControlManagerWebService<>(this.getService().getExecutionControlManager(), this);
    as = new SynchronousActivityStartingWebService(this.getService().getSynchronousActivityStarting(), this);
  }

  @Override
  public void shutdown()
  {
    // The base service is shut down first, then the children in the order they were created.
    super.shutdown();
    nriws.shutdown();
    ecm.shutdown();
    as.shutdown();
  }

  public NsRemoteIteratorWebService getNsRemoteIteratorWebService()
  {
    return nriws;
  }

  public void logon(@NotNull @Valid SessionToken session, @NotNull @Valid ClientSessionDetails csd)
      throws ParameterException, ClassNotFoundException, IOException
  {
    // The client session details go through the single-argument Transformation.fromIlm, which,
    // unlike the token conversion, takes no session factory.
    this.getService().logon(Transformation.fromIlm(this.getSessionFactory(), session), Transformation.fromIlm(csd));
  }

  public void updateClientSessionFactory(@NotNull @Valid SessionToken session,
      @NotNull @Valid ClientSessionDetails csd)
          throws ParameterException, ClassNotFoundException, IOException
  {
    this.getService()
        .updateClientSessionFactory(Transformation.fromIlm(this.getSessionFactory(), session), Transformation.fromIlm(csd));
  }

  @Valid
  public NsInitialRemoteIteratorData logoffAndTerminateActivities(@NotNull @Valid SessionToken session,
      @NotNull @Valid QualifiedAgent agent, @Default("false") Boolean forceTerm, @Positive Integer count)
          throws ParameterException, DataSourceException, DataConsistencyException
  {
    // A missing forceTerm is treated as false, matching its @Default.
    if (null == forceTerm)
    {
      forceTerm = false;
    }

    Map<EBPInstanceReference, NodeState> ret = this.getService().logoffAndTerminateActivities(
        Transformation.fromIlm(this.getSessionFactory(), session), Transformation.fromIlm(agent),
        forceTerm);

    // The map is flattened into pairs because the iterator service works on lists of Pair. The
    // list is presized to the map size and follows the entry-set order of the map. For example, a
    // map with three entries gives a list of three pairs, each holding one activity reference and
    // its node state.
    Collection<Pair<EBPInstanceReference, NodeState>> list = new ArrayList<>(ret.size());
    for (Entry<EBPInstanceReference, NodeState> entry : ret.entrySet())
    {
      list.add(new Pair<EBPInstanceReference, NodeState>(entry.getKey(), entry.getValue()));
    }
    // The in-memory iterator wraps the built list and is passed to nriws.init with the caller's
    // count, which may be null but must be positive when given.
    RemoteIterator<List<Pair<EBPInstanceReference, NodeState>>> ri = new MemoryBasedCopyingRemoteIterator<Pair<EBPInstanceReference, NodeState>>(
        list);
    return nriws.init(ri, count);
  }

  @NotNull
  public ExecutionControlManagerWebService<ExecutionControlManager> getExecutionControlManager()
  {
    return ecm;
  }

  @NotNull
  public SynchronousActivityStartingWebService getActivityStarting()
  {
    return as;
  }
}
