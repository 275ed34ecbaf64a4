/*
 * Pages adept2 template statuses through a remote iterator and turns each into the ilm model's
 * TemplateStatus. It uses one fixed converter, so callers use the two-argument init, which passes
 * null as the additional data.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.ilm.model.processmodel.TemplStatusInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplStatusRemoteIteratorData;
import de.bellero.ilm.model.processmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * Web service for {@link TemplateStatus}s.
 */
public class TemplStatusRemoteIteratorWebService
    extends RemoteIteratorWebService<TemplateStatus, de.bellero.ilm.model.processmodel.TemplateStatus,
        TemplStatusInitialRemoteIteratorData, TemplStatusRemoteIteratorData>
{

  /**
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public TemplStatusRemoteIteratorWebService(AbstractSubResourceWebService<?> parent)
  {
    // The method reference picks the toIlm overload for TemplateStatus. It is stored once and
    // applied to each element of every iterator opened here.
    super(TemplStatusInitialRemoteIteratorData::new, TemplStatusRemoteIteratorData::new, Transformation::toIlm, parent);
  }

}
