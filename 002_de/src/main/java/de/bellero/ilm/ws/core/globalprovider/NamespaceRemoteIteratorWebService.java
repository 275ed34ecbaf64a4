/*
 * Remote iterator service for namespace names. Source and target elements are both String, so the
 * constructor passes Function.identity() as the element conversion, along with constructors for
 * the two data classes and the owning parent resource.
 */
package de.bellero.ilm.ws.core.globalprovider;

import de.bellero.ilm.core.globalprovider.NamespaceInitialRemoteIteratorData;
import de.bellero.ilm.core.globalprovider.NamespaceRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.RemoteIteratorWebService;

import java.util.function.Function;

/**
 * Manages remote iterators over namespaces.
 */
public class NamespaceRemoteIteratorWebService extends RemoteIteratorWebService<String, String, NamespaceInitialRemoteIteratorData, NamespaceRemoteIteratorData> {

    public NamespaceRemoteIteratorWebService(AbstractSubResourceWebService<?> parent) {
        super(NamespaceInitialRemoteIteratorData::new, NamespaceRemoteIteratorData::new, Function.identity(), parent);
    }

}
