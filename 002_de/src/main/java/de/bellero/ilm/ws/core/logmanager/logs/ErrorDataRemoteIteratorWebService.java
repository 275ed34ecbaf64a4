/*
 * Remote iterator service whose elements start as raw LogEntry records and become ErrorData
 * through the logs Transformation.toIlm passed to the superclass. ExecutionLogManagerWebService
 * fills it with the entries read in readNodeErrorInformation. The two data constructors build the
 * initial and later data objects.
 */
package de.bellero.ilm.ws.core.logmanager.logs;

import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.ilm.core.logmanager.logs.ErrorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

/**
 * Manages remote iterators over error data.
 */
public class ErrorDataRemoteIteratorWebService extends RemoteIteratorWebService<LogEntry, ErrorData, ErrorDataInitialRemoteIteratorData, ErrorDataRemoteIteratorData> {

    public ErrorDataRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
        super(ErrorDataInitialRemoteIteratorData::new, ErrorDataRemoteIteratorData::new, Transformation::toIlm, parent);
    }

}
