/*
 * Specialises RemoteIteratorWebService for rich agents. The base receives constructors for the
 * initial and the follow-up iterator data, Transformation::toIlm to convert each ADEPT2 RichAgent
 * into its ilm counterpart, and the parent whose ServiceMetaData it shares.
 */
package de.bellero.ilm.ws.base.sessionmanagement;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.ilm.base.sessionmanagement.RaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.RaRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

public class RaRemoteIteratorWebService extends
	RemoteIteratorWebService<RichAgent, de.bellero.ilm.base.sessionmanagement.RichAgent, RaInitialRemoteIteratorData, RaRemoteIteratorData> {
    public RaRemoteIteratorWebService(final AbstractSubResourceWebService<?> parent) {
	// Constructor references are passed instead of instances, so the base can create new data
	// objects whenever it needs them.
	super(RaInitialRemoteIteratorData::new, RaRemoteIteratorData::new, Transformation::toIlm, parent);
    }
}
