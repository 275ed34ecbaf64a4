/*
 * Wraps a GlobalProvider as a root web resource and owns one GlobalUserConfigurationWebService
 * child. The child is built at construction from the provider's global user configuration, with
 * this object as its parent, is handed out by the getter and is shut down right after this
 * resource's own shutdown.
 */
package de.bellero.ilm.ws.core.globalprovider;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import javax.validation.constraints.NotNull;

public class GlobalProviderWebService extends AbstractRootResourceWebService<GlobalProvider> {

    private final GlobalUserConfigurationWebService guc;

    public GlobalProviderWebService(GlobalProvider service, ServiceMetaData smd) throws ServiceNotKnownException {
        super(service, smd);
        guc = new GlobalUserConfigurationWebService(this.getService().getGlobalUserConfiguration(), this);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        guc.shutdown();
    }

    @NotNull
    public GlobalUserConfigurationWebService getGlobalUserConfiguration() {
        return guc;
    }
}
