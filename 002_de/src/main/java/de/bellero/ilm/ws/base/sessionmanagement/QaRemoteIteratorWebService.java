/*
 * Specialises RemoteIteratorWebService for qualified agents. The base receives constructors for
 * the initial and the follow-up iterator data, Transformation::toIlm to convert each ADEPT2
 * QualifiedAgent into its ilm counterpart, and the parent whose ServiceMetaData it shares.
 */
package de.bellero.ilm.ws.base.sessionmanagement;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

public class QaRemoteIteratorWebService extends
	RemoteIteratorWebService<QualifiedAgent, de.bellero.ilm.base.sessionmanagement.QualifiedAgent, QaInitialRemoteIteratorData, QaRemoteIteratorData> {
    public QaRemoteIteratorWebService(final AbstractSubResourceWebService<?> parent) {
	// Constructor references are passed instead of instances, so the base can create new data
	// objects whenever it needs them.
	super(QaInitialRemoteIteratorData::new, QaRemoteIteratorData::new, Transformation::toIlm, parent);
    }
}
