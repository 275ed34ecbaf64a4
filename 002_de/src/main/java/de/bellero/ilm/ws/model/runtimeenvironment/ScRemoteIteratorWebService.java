/*
 * Pages through SessionContextResponse values on the NonTransformingRemoteIteratorWebService base;
 * unlike the other iterators no per-element conversion is passed, only the Sc initial and
 * follow-up page-data factories and the parent.
 */
package de.bellero.ilm.ws.model.runtimeenvironment;

import de.bellero.ilm.model.runtimeenvironment.ScInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.ScRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.SessionContextResponse;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.NonTransformingRemoteIteratorWebService;

public class ScRemoteIteratorWebService extends NonTransformingRemoteIteratorWebService<SessionContextResponse,
      ScInitialRemoteIteratorData, ScRemoteIteratorData> {
   
   public ScRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
      super(ScInitialRemoteIteratorData::new, ScRemoteIteratorData::new, parent);
   }
}
