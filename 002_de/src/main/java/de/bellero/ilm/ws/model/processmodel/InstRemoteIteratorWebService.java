package de.bellero.ilm.ws.model.processmodel;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.ilm.model.processmodel.InstInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRemoteIteratorData;
import de.bellero.ilm.model.processmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * Web service for {@link Instance}s.
 */
public class InstRemoteIteratorWebService
    extends RemoteIteratorWebService<Instance, de.bellero.ilm.model.processmodel.Instance, InstInitialRemoteIteratorData, InstRemoteIteratorData>
{

  /**
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public InstRemoteIteratorWebService(AbstractSubResourceWebService<?> parent)
  {
    // Transformation::toIlm resolves to the overload that takes a core Instance and returns the
    // ilm Instance.
    super(InstInitialRemoteIteratorData::new, InstRemoteIteratorData::new, Transformation::toIlm, parent);
  }

}
