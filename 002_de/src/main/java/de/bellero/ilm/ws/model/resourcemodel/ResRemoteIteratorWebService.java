/*
 * Configures the generic RemoteIteratorWebService base to page through Resource elements, pairing
 * the Res page-data constructors with a per-element conversion to the ilm Resource type.
 */
package de.bellero.ilm.ws.model.resourcemodel;

import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

public class ResRemoteIteratorWebService extends RemoteIteratorWebService<Resource,
      de.bellero.ilm.model.resourcemodel.Resource, ResInitialRemoteIteratorData, ResRemoteIteratorData> {
   
   public ResRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
      // Same wrapping as the resource-instance iterator: toIlm is reached through
      // ObjectTools.transformNullSafe, not called directly.
      super(ResInitialRemoteIteratorData::new, ResRemoteIteratorData::new,
            r -> ObjectTools.transformNullSafe(r, Transformation::toIlm), parent);
   }
}
