package de.bellero.adept2.model.common.systemdata.defaultimplementation;

import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.common.systemdata.UnknownFormatterException;

import org.apache.commons.configuration2.Configuration;

import java.lang.reflect.InvocationTargetException;

/**
 * Default implementation of {@link SystemDataFormatterFactory}: creates the formatter through the
 * public constructor without arguments of its class.
 */
public class DefaultSystemDataFormatterFactory implements SystemDataFormatterFactory {

	/**
	 * The configuration is accepted but not read.
	 *
	 * @param configuration the configuration of this factory
	 */
	public DefaultSystemDataFormatterFactory(Configuration configuration) {
	}

	@Override
	public SystemDataFormatter createFormatter(Class<? extends SystemDataFormatter> formatterClass) throws UnknownFormatterException {
		// A missing class is reported as an unknown formatter rather than as a
		// NullPointerException.
		if (null == formatterClass) {
			throw new UnknownFormatterException("No formatter class has been given.");
		}
		try {
			// The class needs a public constructor without arguments. Every call creates a new
			// instance.
			return formatterClass.getConstructor().newInstance();
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
			String msg = String.format("The system data formatter '%s' cannot be instantiated.", formatterClass.getName());
			throw new UnknownFormatterException(msg, e);
		}
	}
}
