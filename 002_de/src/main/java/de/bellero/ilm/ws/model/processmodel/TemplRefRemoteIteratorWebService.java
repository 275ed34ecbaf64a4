/*
 * Pages adept2 template references through a remote iterator and turns each into the ilm model's
 * TemplateReference. It uses one fixed converter, so callers use the two-argument init with no
 * additional data.
 */
package de.bellero.ilm.ws.model.processmodel;

import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefRemoteIteratorData;
import de.bellero.ilm.model.processmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * Web service for {@link TemplateReference}s.
 */
public class TemplRefRemoteIteratorWebService
    extends RemoteIteratorWebService<TemplateReference, de.bellero.ilm.model.processmodel.TemplateReference,
        TemplRefInitialRemoteIteratorData, TemplRefRemoteIteratorData>
{

  /**
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public TemplRefRemoteIteratorWebService(AbstractSubResourceWebService<?> parent)
  {
    // Transformation::toIlm resolves to the overload for TemplateReference. The converter is kept
    // in the transformator field and shared by all iterators of this service.
    super(TemplRefInitialRemoteIteratorData::new, TemplRefRemoteIteratorData::new, Transformation::toIlm, parent);
  }

}
