/*
 * Pages adept2 instance statuses through a remote iterator and turns each into the ilm model's
 * InstanceStatus. It uses one fixed converter, so init needs no additional data.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.ilm.model.processmodel.InstStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstStatusRemoteIteratorData;
import de.bellero.ilm.model.processmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * Web service for {@link InstanceStatus}s.
 */
public class InstStatusRemoteIteratorWebService
    extends RemoteIteratorWebService<InstanceStatus, de.bellero.ilm.model.processmodel.InstanceStatus,
        InstStatusInitialRemoteIteratorData, InstStatusRemoteIteratorData>
{

  /**
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public InstStatusRemoteIteratorWebService(AbstractSubResourceWebService<?> parent)
  {
    // The method reference picks the toIlm overload for InstanceStatus. getTransformator ignores
    // its argument and returns this same function for every iterator.
    super(InstStatusInitialRemoteIteratorData::new, InstStatusRemoteIteratorData::new, Transformation::toIlm, parent);
  }

}
