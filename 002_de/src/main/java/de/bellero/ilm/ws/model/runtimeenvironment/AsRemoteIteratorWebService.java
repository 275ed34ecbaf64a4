/*
 * Serves a remote iterator whose source elements are pairs of an EBPInstanceReference and an
 * ActivityState, handed to clients as ActivityWithActState values. The As page-data factories and
 * the conversion go to the generic RemoteIteratorWebService base.
 */
package de.bellero.ilm.ws.model.runtimeenvironment;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.ilm.model.runtimeenvironment.ActivityWithActState;
import de.bellero.ilm.model.runtimeenvironment.AsInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.AsRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

public class AsRemoteIteratorWebService extends RemoteIteratorWebService<SerialisablePair<EBPInstanceReference,
      ActivityState>, ActivityWithActState, AsInitialRemoteIteratorData, AsRemoteIteratorData> {
   
   public AsRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
      // The runtimeenvironment Transformation is imported here, not the resourcemodel class of the
      // same name.
      super(AsInitialRemoteIteratorData::new, AsRemoteIteratorData::new, Transformation::toIlm, parent);
   }
}
