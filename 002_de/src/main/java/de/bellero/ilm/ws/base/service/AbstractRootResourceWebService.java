/*
 * Adds the status queries shared by root resources on top of the sub-resource base: ping, release,
 * instance name and URIs. Each delegates to the wrapped ADEPT2Service without a session and
 * converts the answer through the service Transformation or ArrayTools.
 */
package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.ilm.base.service.ServiceInstanceName;
import de.bellero.ilm.base.service.ServiceRelease;
import de.bellero.ilm.base.service.Transformation;

import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class AbstractRootResourceWebService<T extends ADEPT2Service> extends AbstractSubResourceWebService<T> {
    protected AbstractRootResourceWebService(final T service, final ServiceMetaData serviceMetaData) {
	super(service, serviceMetaData);
    }

    /**
     * The constraint declares the returned value to be -1 or greater.
     */
    public @NotNull @Min(-1) Long ping() {
	return getService().ping();
    }

    public @NotNull @Valid ServiceRelease getRelease() {
	return Transformation.toIlm(getService().getRelease());
    }

    public @NotNull @Valid ServiceInstanceName getServiceInstanceName() {
	return Transformation.toIlm(getService().getServiceInstanceName());
    }

    public @NotEmpty List<URI> getUris() {
	// The service's URI array becomes a list, and @NotEmpty declares that at least one entry is
	// returned.
	return ArrayTools.toList(getService().getURIs());
    }
}
