/*
 * Remote-iterator web service for template kinds. Function.identity() passes each kind through
 * unchanged, and the two data types are created through their constructors.
 */
package de.bellero.ilm.ws.core.processmanager;

import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.ilm.core.processmanager.TemplKindInitialRemoteIteratorData;
import de.bellero.ilm.core.processmanager.TemplKindRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

import java.util.function.Function;

public class TemplKindRemoteIteratorWebService
extends RemoteIteratorWebService<TemplateManager.TemplateKind, TemplateManager.TemplateKind, TemplKindInitialRemoteIteratorData, TemplKindRemoteIteratorData> {

  public TemplKindRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
    // The parent is handed on to the base class, which attaches this iterator under it.
    super(TemplKindInitialRemoteIteratorData::new, TemplKindRemoteIteratorData::new,
          Function.identity(), parent);
  }
}
