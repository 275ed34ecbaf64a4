/*
 * Remote iterator service that turns service-side ExecutionHistoryEntry objects into the ILM class
 * of the same simple name, which is why the target type is written fully qualified.
 * Transformation.toIlm does the conversion. ExecutionLogManagerWebService fills it from
 * readInstanceHistory, readHistory and readPreviousSteps.
 */
package de.bellero.ilm.ws.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * Manages remote iterators over execution history entries.
 */
public class ExecHistEntryRemoteIteratorWebService extends RemoteIteratorWebService<ExecutionHistoryEntry, de.bellero.ilm.core.logmanager.logs.ExecutionHistoryEntry, ExecHistEntryInitialRemoteIteratorData, ExecHistEntryRemoteIteratorData> {

    public ExecHistEntryRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
        super(ExecHistEntryInitialRemoteIteratorData::new, ExecHistEntryRemoteIteratorData::new, Transformation::toIlm, parent);
    }

}
