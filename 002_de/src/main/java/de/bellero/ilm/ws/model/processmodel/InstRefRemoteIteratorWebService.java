/*
 * Pages adept2 instance references through a remote iterator and turns each into the ilm model's
 * InstanceReference. It uses one fixed converter, so callers use the two-argument init, which
 * passes null as the additional data.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.ilm.model.processmodel.InstRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstRefRemoteIteratorData;
import de.bellero.ilm.model.processmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * Web service for {@link InstanceReference}s.
 */
public class InstRefRemoteIteratorWebService
    extends RemoteIteratorWebService<InstanceReference, de.bellero.ilm.model.processmodel.InstanceReference,
        InstRefInitialRemoteIteratorData, InstRefRemoteIteratorData>
{

  /**
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public InstRefRemoteIteratorWebService(AbstractSubResourceWebService<?> parent)
  {
    // Transformation::toIlm resolves to the overload for InstanceReference. It is stored once and
    // reused for every iterator that this service opens.
    super(InstRefInitialRemoteIteratorData::new, InstRefRemoteIteratorData::new, Transformation::toIlm, parent);
  }

}
