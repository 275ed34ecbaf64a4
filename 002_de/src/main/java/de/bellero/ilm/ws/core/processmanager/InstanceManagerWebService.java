/*
 * Web layer over an InstanceManager, attached beneath a parent sub-resource service. The four
 * remote-iterator services are built with this object as their parent, exposed through getters and
 * shut down after the super shutdown. Most lookup methods convert the session once and fetch one
 * result per id in input order. They hold the whole result list in memory, wrap it in a
 * MemoryBasedCopyingRemoteIterator and pass it with count to the matching iterator service's init.
 * getInstanceRefsOf instead takes its iterator straight from the service. archiveInstance rewraps
 * the adept2 exceptions it catches as their ILM counterparts.
 */
package de.bellero.ilm.ws.core.processmanager;

import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.processmodel.InstIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.LockException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.processmodel.InstIdRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.InstRefRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.InstRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.InstStatusRemoteIteratorWebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.Size;

public class InstanceManagerWebService
       extends AbstractSubResourceWebService<InstanceManager> {

  /**
   * Each iterator service is created while this object is constructed, with this as parent.
   * Results handed to init are then served through these same instances.
   */
  protected final InstIdRemoteIteratorWebService iiriws = new InstIdRemoteIteratorWebService(this);
  protected final InstRefRemoteIteratorWebService irriws = new InstRefRemoteIteratorWebService(this);
  protected final InstRemoteIteratorWebService iriws = new InstRemoteIteratorWebService(this);
  protected final InstStatusRemoteIteratorWebService isriws = new InstStatusRemoteIteratorWebService(this);

  public InstanceManagerWebService(InstanceManager impl, AbstractSubResourceWebService<?> parent) {
    super(impl, parent);
  }

  @Override
  public void shutdown() {
    // The super shutdown runs first, then each child iterator service is shut down in turn.
    super.shutdown();
    iiriws.shutdown();
    irriws.shutdown();
    iriws.shutdown();
    isriws.shutdown();
  }

  public InstIdRemoteIteratorWebService getInstIdRemoteIteratorWebService() {
    return iiriws;
  }

  public InstRefRemoteIteratorWebService getInstRefRemoteIteratorWebService() {
    return irriws;
  }

  public InstRemoteIteratorWebService getInstRemoteIteratorWebService() {
    return iriws;
  }

  public InstStatusRemoteIteratorWebService getInstStatusRemoteIteratorWebService() {
    return isriws;
  }

  @Valid
  public InstIdInitialRemoteIteratorData getLogicalInstanceIds(@NotNull @Valid SessionToken session,
                                                               @NotEmpty List<UUID> logIds,
                                                               @Positive Integer count)
         throws ParameterException, DataSourceException, DataConsistencyException {

    // Converted once and reused for every id in the loop, so one conversion serves any number of
    // ids.
    final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
    // Presized to the input. The result keeps input order with one entry per id, and a duplicate
    // id is looked up again and appears twice.
    List<UUID> ids = new ArrayList<>(logIds.size());
    for (UUID logId : logIds) {
      // Any exception thrown by a lookup aborts the whole call, so no partial list reaches an
      // iterator.
      ids.add(this.getService().getLogicalInstanceID(st, logId));
    }
    // The whole result is built in memory before the iterator exists.
    final RemoteIterator<List<UUID>> ri = new MemoryBasedCopyingRemoteIterator<>(ids);
    // count is passed unchanged to init. The returned data is this service's reply for the first
    // request.
    return this.iiriws.init(ri, count);
  }

  @Valid
  public InstRefInitialRemoteIteratorData getInstanceRefs(@NotNull @Valid SessionToken session,
                                                          @NotEmpty List<UUID> instIds,
                                                          @Positive Integer count)
         throws ParameterException, DataSourceException, DataConsistencyException {

    final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
    List<InstanceReference> refs = new ArrayList<>(instIds.size());
    for (UUID instId : instIds) {
      // Converts each instance id into an InstanceReference, one service call per id.
      refs.add(this.getService().getInstanceReference(st, instId));
    }
    final RemoteIterator<List<InstanceReference>> ri = new MemoryBasedCopyingRemoteIterator<>(refs);
    return this.irriws.init(ri, count);
  }

  @Valid
  public InstRefInitialRemoteIteratorData getInstanceRefsOf(@NotNull @Valid SessionToken session,
                                                            @Size(min = 1) List<UUID> templIds,
                                                            @Default("false") Boolean recursively,
                                                            @Positive Integer count)
         throws ParameterException, DataSourceException, DataConsistencyException {

    // A missing flag is treated as false, so the service always receives a non-null Boolean
    // whatever the @Default handling does.
    if (null == recursively) {
      recursively = Boolean.FALSE;
    }

    // The service takes an array, so the template id list is converted before the call.
    final UUID[] ids = ArrayTools.toArray(templIds, UUID.class);
    final RemoteIterator<List<InstanceReference>> ri
            = getService().findInstanceRefsOfIterator(
            Transformation.fromIlm(getSessionFactory(), session), ids, recursively,
            null, null);

    // Shares irriws with getInstanceRefs, so references from both methods are served by the same
    // iterator service.
    return this.irriws.init(ri, count);
  }

  @Valid
  public InstInitialRemoteIteratorData getInstances(@NotNull @Valid SessionToken session,
                                                    @NotEmpty List<UUID> instIds,
                                                    @Positive Integer count)
         throws ParameterException, DataSourceException, DataConsistencyException {
    // The list is created before the session is converted. The order has no effect because nothing
    // is fetched until the loop.
    List<Instance> insts = new ArrayList<>(instIds.size());
    final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
    for (UUID instId : instIds) {
      // Loads the full instance for each id, so memory grows with both the number of ids and the
      // instance sizes.
      insts.add(this.getService().getInstance(st, instId));
    }
    final RemoteIterator<List<Instance>> ri = new MemoryBasedCopyingRemoteIterator<>(insts);
    return this.iriws.init(ri, count);
  }

  @Valid
  public InstStatusInitialRemoteIteratorData getInstanceStatuses(@NotNull @Valid SessionToken session,
                                                                 @NotEmpty List<UUID> instIds,
                                                                 @Positive Integer count)
         throws ParameterException, DataSourceException, DataConsistencyException {

    List<InstanceStatus> statuses = new ArrayList<>(instIds.size());
    final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
    for (UUID instId : instIds) {
      // Each status is fetched separately, and the list is handed to isriws just like the other
      // lookups.
      statuses.add(this.getService().getInstanceStatus(st, instId));
    }
    final RemoteIterator<List<InstanceStatus>> ri = new MemoryBasedCopyingRemoteIterator<>(statuses);
    return this.isriws.init(ri, count);
  }

  @NotNull
  public Map<UUID, UUID> archiveInstance(@NotNull @Valid SessionToken session, @NotNull UUID instId)
         throws ParameterException, InvalidInstanceStateException,
                LockException, DataConsistencyException {
    // Only the three adept2 exception types are caught, each wrapped in the ILM exception of the
    // same simple name. ParameterException from the session conversion passes through untouched.
    try {
      return getService().archiveInstance(
              Transformation.fromIlm(getSessionFactory(), session), instId);

    } catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
      throw new InvalidInstanceStateException(iise);

    } catch (de.bellero.adept2.util.LockException le) {
      throw new LockException(le);

    } catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
      throw new DataConsistencyException(dce);
    }
  }

}
