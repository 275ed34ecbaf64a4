/*
 * Exposes the configuration operations of a ConfigurableService to web callers. Each method turns
 * the caller's SessionToken into a service session through the session factory in the shared
 * ServiceMetaData, delegates to the wrapped service, and hands the result back, converting it
 * where the types differ. Configuration failures raised by the service are rewrapped in the ilm
 * ConfigurationException, so callers only deal with that type.
 */
package de.bellero.ilm.ws.base.service;

import de.bellero.adept2.base.service.ConfigurableService;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.configuration.ConfigurationException;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.ParameterException;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class AbstractRootResourceConfigurableWebService<T extends ConfigurableService> extends
	AbstractRootResourceWebService<T> {
    protected AbstractRootResourceConfigurableWebService(final T service, final ServiceMetaData serviceMetaData) {
	super(service, serviceMetaData);
    }

    public Map<String, String> getConfiguration(final @NotNull @Valid SessionToken session) throws ParameterException {
	// The service's configuration map is converted by the util Transformation.toIlm before it is
	// returned.
	return de.bellero.ilm.util.Transformation
		.toIlm(getService().getConfiguration(Transformation.fromIlm(getSessionFactory(), session)));
    }

    public String getConfigurationValue(final @NotNull @Valid SessionToken session, final @NotNull String key)
	    throws ParameterException {
	return getService().getConfigurationValue(Transformation.fromIlm(getSessionFactory(), session), key);
    }

    public List<String> getChangeableConfigurationKeys(final @NotNull @Valid SessionToken session)
	    throws ParameterException {
	// The key list goes through ObjectTools.transformNullSafe with the identity function, so each
	// element is kept as it is.
	return ObjectTools.transformNullSafe(
		getService().getChangeableConfigurationKeys(Transformation.fromIlm(getSessionFactory(), session)),
		Function.identity());
    }

    public void setConfigurationValue(final @NotNull @Valid SessionToken session, final @NotNull String key,
	    final @NotNull String value) throws ParameterException, ConfigurationException {
	try {
	    getService().setConfigurationValue(Transformation.fromIlm(getSessionFactory(), session), key, value);
	} catch (final de.bellero.adept2.base.configuration.ConfigurationException ce) {
	    // The service's exception is passed as the constructor argument, so its information is
	    // carried into the ilm exception.
	    throw new ConfigurationException(ce);
	}
    }
}
