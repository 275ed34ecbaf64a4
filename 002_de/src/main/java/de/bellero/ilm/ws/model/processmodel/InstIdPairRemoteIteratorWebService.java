package de.bellero.ilm.ws.model.processmodel;

import de.bellero.ilm.model.processmodel.InstIdPair;
import de.bellero.ilm.model.processmodel.InstIdPairInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdPairRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.NonTransformingRemoteIteratorWebService;

/**
 * Web service for {@link InstIdPair}s.
 */
public class InstIdPairRemoteIteratorWebService
    extends NonTransformingRemoteIteratorWebService<InstIdPair, InstIdPairInitialRemoteIteratorData, InstIdPairRemoteIteratorData>
{

  /**
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public InstIdPairRemoteIteratorWebService(AbstractSubResourceWebService<?> parent)
  {
    // Both suppliers create fresh data objects; the instance ID pairs are returned as they come,
    // with no conversion.
    super(InstIdPairInitialRemoteIteratorData::new, InstIdPairRemoteIteratorData::new, parent);
  }

}
