/*
 * Exposes a remote iterator over IdentifiedUdtValue elements by configuring the generic
 * RemoteIteratorWebService base: the two constructor references build the initial and follow-up
 * page data objects, and Transformation.toIlm converts each element.
 */
package de.bellero.ilm.ws.model.resourcemodel;

import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.ilm.model.resourcemodel.IdUdtInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.IdUdtRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

public class IdUdtRemoteIteratorWebService extends RemoteIteratorWebService<IdentifiedUdtValue,
      de.bellero.ilm.model.resourcemodel.IdentifiedUdtValue, IdUdtInitialRemoteIteratorData,
      IdUdtRemoteIteratorData> {
   
   public IdUdtRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
      // Transformation::toIlm is passed directly, without the ObjectTools.transformNullSafe
      // wrapping used by the resource iterators.
      super(IdUdtInitialRemoteIteratorData::new, IdUdtRemoteIteratorData::new, Transformation::toIlm, parent);
   }
}
