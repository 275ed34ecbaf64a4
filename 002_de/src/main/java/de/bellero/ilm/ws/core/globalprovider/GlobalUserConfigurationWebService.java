/*
 * Exposes a GlobalUserConfiguration as a sub-resource. Every query and update turns the ILM
 * session token into the service's own token with the sessionmanagement Transformation, forwards
 * to the wrapped service and converts configurations in both directions with the model
 * Transformation. Namespace listings come back as a remote iterator, which is handed to the owned
 * NamespaceRemoteIteratorWebService; its init builds the response. The model factory looked up in
 * the constructor is used only by the two setters, to convert incoming configurations.
 */
package de.bellero.ilm.ws.core.globalprovider;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.globalprovider.GlobalUserConfiguration;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.globalprovider.NamespaceInitialRemoteIteratorData;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class GlobalUserConfigurationWebService extends AbstractSubResourceWebService<GlobalUserConfiguration> {

    /**
     * Holds the namespace iterators opened by getGlobalNamespaces and getNamespaces; it is created
     * with this service as its parent and shut down after it.
     */
    protected final NamespaceRemoteIteratorWebService nriws;

    /**
     * Looked up under the name "ActivityModelFactory" and held as a CommonModelFactory; fromIlm
     * needs it to build the service-side configuration from an incoming AfConfiguration.
     */
    protected final CommonModelFactory cmf;

    public GlobalUserConfigurationWebService(GlobalUserConfiguration service, AbstractSubResourceWebService<?> parent) throws ServiceNotKnownException {
        super(service, parent);
        this.nriws = new NamespaceRemoteIteratorWebService(this);

        // The metadata comes from the parent because a sub-resource is constructed from its parent
        // and receives no ServiceMetaData of its own.
        ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
        cmf = serviceAccess.getModelFactory("ActivityModelFactory", ActivityModelFactory.class);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        nriws.shutdown();
    }

    public NamespaceRemoteIteratorWebService getNamespaceRemoteIteratorWebService() {
        return nriws;
    }

    @Valid
    public NamespaceInitialRemoteIteratorData getGlobalNamespaces(@NotNull @Valid SessionToken session, @Positive Integer count) throws ParameterException, DataSourceException, DataConsistencyException {
        // count is not used here; it goes unchanged to init together with the iterator.
        RemoteIterator<List<String>> ri = this.getService().getGlobalNamespacesIterator(Transformation.fromIlm(this.getSessionFactory(), session));
        return this.nriws.init(ri, count);
    }

    @Valid
    public NamespaceInitialRemoteIteratorData getNamespaces(@NotNull @Valid SessionToken session, @NotNull Long agentId, @NotNull Long orgPosId, @Positive Integer count) throws ParameterException, DataSourceException, DataConsistencyException {
        RemoteIterator<List<String>> ri = this.getService().getNamespacesIterator(Transformation.fromIlm(this.getSessionFactory(), session), agentId, orgPosId);
        return this.nriws.init(ri, count);
    }

    public AfConfiguration getGlobalConfiguration(@NotNull @Valid SessionToken session, @NotEmpty String namespace) throws ParameterException {
        // The model Transformation is written fully qualified because the imported Transformation
        // is the session one.
        return de.bellero.ilm.model.common.Transformation.toIlm(this.getService().getGlobalConfiguration(Transformation.fromIlm(this.getSessionFactory(), session), namespace));
    }

    public void setGlobalConfiguration(@NotNull @Valid SessionToken session, @NotEmpty String namespace, @Valid AfConfiguration conf) throws ParameterException {
        // The conversion runs opposite to getGlobalConfiguration: fromIlm, using the factory from
        // the constructor, produces the service's type before the call.
        this.getService().setGlobalConfiguration(Transformation.fromIlm(this.getSessionFactory(), session), namespace, de.bellero.ilm.model.common.Transformation.fromIlm(cmf, conf));
    }

    public AfConfiguration getConfiguration(@NotNull @Valid SessionToken session, @NotEmpty String namespace, @NotNull Long agentId, @NotNull Long orgPosId) throws ParameterException {
        // Same as getGlobalConfiguration, but the configuration is looked up by agentId and
        // orgPosId as well as by namespace.
        return de.bellero.ilm.model.common.Transformation.toIlm(this.getService().getConfiguration(Transformation.fromIlm(this.getSessionFactory(), session), namespace, agentId, orgPosId));
    }

    public void setConfiguration(@NotNull @Valid SessionToken session, @NotEmpty String namespace, @NotNull Long agentId, @NotNull Long orgPosId, @Valid AfConfiguration conf) throws ParameterException {
        this.getService().setConfiguration(Transformation.fromIlm(this.getSessionFactory(), session), namespace, agentId, orgPosId, de.bellero.ilm.model.common.Transformation.fromIlm(cmf, conf));
    }
}
