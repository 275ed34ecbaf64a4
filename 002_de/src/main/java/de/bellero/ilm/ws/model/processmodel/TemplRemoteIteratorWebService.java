package de.bellero.ilm.ws.model.processmodel;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.ilm.model.processmodel.TemplInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRemoteIteratorData;
import de.bellero.ilm.model.processmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * Web service for {@link Template}s.
 */
public class TemplRemoteIteratorWebService
    extends RemoteIteratorWebService<Template, de.bellero.ilm.model.processmodel.Template, TemplInitialRemoteIteratorData, TemplRemoteIteratorData>
{

  /**
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public TemplRemoteIteratorWebService(AbstractSubResourceWebService<?> parent)
  {
    // Transformation::toIlm resolves to the overload that takes a core Template and returns the
    // ilm Template.
    super(TemplInitialRemoteIteratorData::new, TemplRemoteIteratorData::new, Transformation::toIlm, parent);
  }

}
