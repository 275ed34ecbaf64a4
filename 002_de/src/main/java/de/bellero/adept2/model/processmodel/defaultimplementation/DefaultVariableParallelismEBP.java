package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link VariableParallelismEBP}.
 */
public class DefaultVariableParallelismEBP extends AbstractExecutableBusinessProcess implements VariableParallelismEBP {

	/**
	 * Stays 1L while the serialised form is kept compatible.
	 */
	private static final long			serialVersionUID		= 1L;

	/** The light-weight process run in parallel. */
	private LightWeightProcess			lwp;

	/** The indexed input parameters. */
	private Set<ProcessModelParameter>	indexedInputParameters	= new LinkedHashSet<>();

	/**
	 * Creates a variable parallelism EBP; the light-weight process and the indexed input
	 * parameters are set afterwards.
	 * @param executionControlProperties the execution control properties
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param pluginData the plugin data (copied) or <code>null</code>
	 * @param userAttributes the user attributes or <code>null</code>
	 */
	public DefaultVariableParallelismEBP(ExecutionControlProperties executionControlProperties,
			Configuration configuration, Configuration testConfiguration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		super(executionControlProperties, configuration, testConfiguration, inputParameters, outputParameters,
				pluginData, userAttributes);
	}

	@Override
	public EBPType getType() {
		return EBPType.LWP;
	}

	@Override
	public LightWeightProcess getLightWeightProcess() {
		return this.lwp;
	}

	/**
	 * @param lwp the light-weight process run in parallel
	 */
	void setLwp(LightWeightProcess lwp) {
		this.lwp = lwp;
	}

	@Override
	public Set<ProcessModelParameter> getIndexedInputParameters() {
		// Callers get a read-only view. A later call to the setter replaces the field, so a view
		// obtained before it keeps showing the old set.
		return Collections.unmodifiableSet(this.indexedInputParameters);
	}

	/**
	 * @param indexedInputParameters the indexed input parameters or <code>null</code>
	 */
	void setIndexedInputParameters(Set<ProcessModelParameter> indexedInputParameters) {
		// Null becomes an empty set, so the getter never hands out null. The copy means later
		// changes to the caller's set do not reach this object. LinkedHashSet keeps the caller's
		// iteration order.
		this.indexedInputParameters = indexedInputParameters == null ? new LinkedHashSet<>()
				: new LinkedHashSet<>(indexedInputParameters);
	}

	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// The light-weight process is set after construction, so it may still be null here. That
		// case yields an empty string instead of failing.
		return this.lwp == null ? "" : this.lwp.toLocalisedString(locFac, loc);
	}

	@Override
	public String toString() {
		// Prints "null" while no light-weight process is set.
		return "variable parallelism of " + this.lwp;
	}
}
