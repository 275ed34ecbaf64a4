package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The common part of the default executable business processes: parameters, configurations and
 * execution control properties. A missing configuration or test configuration is replaced by an
 * empty (activity) configuration.
 */
abstract class AbstractExecutableBusinessProcess extends DefaultPluginDataContainer implements ExecutableBusinessProcess {

	private static final long						serialVersionUID	= 1L;

	/** The execution control properties. */
	private final ExecutionControlProperties		executionControlProperties;

	/** The configuration. */
	private final Configuration						configuration;

	/** The test configuration. */
	private final Configuration						testConfiguration;

	/** The input parameters. */
	private final Set<ProcessModelParameter>		inputParameters;

	/** The output parameters. */
	private final Set<ProcessModelParameter>		outputParameters;

	/**
	 * @param executionControlProperties the execution control properties
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param inputParameters the input parameters or <code>null</code>
	 * @param outputParameters the output parameters or <code>null</code>
	 * @param pluginData the plugin data (copied) or <code>null</code>
	 * @param userAttributes the user attributes or <code>null</code>
	 */
	AbstractExecutableBusinessProcess(ExecutionControlProperties executionControlProperties,
			Configuration configuration, Configuration testConfiguration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		// The superclass constructor runs first, so the plugin container exists before
		// setUserAttributes is called below.
		super(pluginData);
		this.executionControlProperties = executionControlProperties;
		// A null configuration or test configuration is replaced, so getConfiguration and
		// getTestConfiguration never return null.
		this.configuration = configuration == null ? emptyConfiguration() : configuration;
		this.testConfiguration = testConfiguration == null ? emptyConfiguration() : testConfiguration;
		// The set is copied into a LinkedHashSet. This keeps the caller's iteration order, and
		// later changes to the caller's set do not reach this object. Null gives an empty set.
		this.inputParameters = inputParameters == null ? new LinkedHashSet<>() : new LinkedHashSet<>(inputParameters);
		this.outputParameters = outputParameters == null ? new LinkedHashSet<>() : new LinkedHashSet<>(outputParameters);
		setUserAttributes(userAttributes);
	}

	/**
	 * @return an empty configuration (usable as activity configuration too)
	 */
	static Configuration emptyConfiguration() {
		// This is a DefaultActivityConfiguration, so the casts to ActivityConfiguration in
		// DefaultActivity also hold for the replacement.
		return new DefaultActivityConfiguration(null, null, null, null, null);
	}

	@Override
	public Set<ProcessModelParameter> getParameters(AccessType type) {
		// A null type throws NullPointerException from the switch. Types other than READ and WRITE
		// give an empty set. The returned views are unmodifiable but still reflect the stored
		// sets.
		switch (type) {
			case READ:
				return Collections.unmodifiableSet(this.inputParameters);
			case WRITE:
				return Collections.unmodifiableSet(this.outputParameters);
			default:
				return Collections.emptySet();
		}
	}

	@Override
	public ProcessModelParameter getParameter(String name, AccessType type) {
		// This is a linear scan in insertion order and returns the first parameter with a matching
		// name. A parameter whose name is null throws NullPointerException.
		for (ProcessModelParameter param : getParameters(type)) {
			if (param.getName().equals(name)) {
				return param;
			}
		}
		return null;
	}

	@Override
	public Configuration getConfiguration() {
		return this.configuration;
	}

	@Override
	public Configuration getTestConfiguration() {
		return this.testConfiguration;
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties() {
		return this.executionControlProperties;
	}
}
