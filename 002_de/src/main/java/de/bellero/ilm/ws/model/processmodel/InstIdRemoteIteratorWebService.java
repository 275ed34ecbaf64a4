package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.InstIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

import java.util.UUID;
import java.util.function.Function;

/**
 * Web service for {@link UUID}s for instances.
 */
public class InstIdRemoteIteratorWebService
    extends RemoteIteratorWebService<UUID, UUID, InstIdInitialRemoteIteratorData, InstIdRemoteIteratorData>
{

  /**
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public InstIdRemoteIteratorWebService(AbstractSubResourceWebService<?> parent)
  {
    // Instance UUIDs are the same type internally and externally, so the identity function hands
    // them out unchanged.
    super(InstIdInitialRemoteIteratorData::new, InstIdRemoteIteratorData::new, Function.identity(), parent);
  }

}
