/*
 * Provides a remote iterator over pairs of EBPInstanceReference and ProcessConstants.NodeState,
 * handed out as ActivityWithNodeState values, by giving the Ns page-data factories and a
 * conversion to the generic RemoteIteratorWebService base.
 */
package de.bellero.ilm.ws.model.runtimeenvironment;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.runtimeenvironment.ActivityWithNodeState;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.NsRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

public class NsRemoteIteratorWebService extends RemoteIteratorWebService<Pair<EBPInstanceReference, ProcessConstants.NodeState>,
      ActivityWithNodeState, NsInitialRemoteIteratorData, NsRemoteIteratorData> {
   
   public NsRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
      // The conversion is toIlmNs, a separately named method from the toIlm used for the
      // activity-state pairs.
      super(NsInitialRemoteIteratorData::new, NsRemoteIteratorData::new, Transformation::toIlmNs, parent);
   }
}
