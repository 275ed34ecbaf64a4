/*
 * Sets up a remote iterator over ResourceInstance elements on the generic RemoteIteratorWebService
 * base, supplying factories for the initial and follow-up page data and a per-element conversion
 * to the ilm ResourceInstance type.
 */
package de.bellero.ilm.ws.model.resourcemodel;

import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInstRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

public class ResInstRemoteIteratorWebService extends RemoteIteratorWebService<ResourceInstance,
      de.bellero.ilm.model.resourcemodel.ResourceInstance, ResInstInitialRemoteIteratorData,
      ResInstRemoteIteratorData> {
   
   public ResInstRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
      // Each element goes through ObjectTools.transformNullSafe around Transformation.toIlm rather
      // than through toIlm directly.
      super(ResInstInitialRemoteIteratorData::new, ResInstRemoteIteratorData::new,
            r -> ObjectTools.transformNullSafe(r, Transformation::toIlm), parent);
   }
}
