package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

import java.util.UUID;
import java.util.function.Function;

/**
 * Web service for {@link UUID}s for templates.
 */
public class TemplIdRemoteIteratorWebService
    extends RemoteIteratorWebService<UUID, UUID, TemplIdInitialRemoteIteratorData, TemplIdRemoteIteratorData>
{

  /**
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public TemplIdRemoteIteratorWebService(AbstractSubResourceWebService<?> parent)
  {
    // Template UUIDs are the same type internally and externally, so the identity function hands
    // them out unchanged.
    super(TemplIdInitialRemoteIteratorData::new, TemplIdRemoteIteratorData::new, Function.identity(), parent);
  }

}
