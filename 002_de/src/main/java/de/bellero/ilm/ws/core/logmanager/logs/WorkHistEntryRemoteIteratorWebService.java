/*
 * Remote iterator service that turns service-side WorkHistoryEntry objects into the ILM
 * WorkHistoryEntry, written fully qualified because both classes share a simple name.
 * ExecutionLogManagerWebService fills it with the lists from readCompletedStepsTime and
 * readCompletedStepsEntries, and Transformation.toIlm does the element conversion.
 */
package de.bellero.ilm.ws.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.ilm.core.logmanager.logs.Transformation;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * Manages remote iterators over work history entries.
 */
public class WorkHistEntryRemoteIteratorWebService extends RemoteIteratorWebService<WorkHistoryEntry, de.bellero.ilm.core.logmanager.logs.WorkHistoryEntry, WorkHistEntryInitialRemoteIteratorData, WorkHistEntryRemoteIteratorData> {

    public WorkHistEntryRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
        super(WorkHistEntryInitialRemoteIteratorData::new, WorkHistEntryRemoteIteratorData::new, Transformation::toIlm, parent);
    }

}
