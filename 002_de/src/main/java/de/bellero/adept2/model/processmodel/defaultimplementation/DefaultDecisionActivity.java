package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Default implementation of {@link DecisionActivity}. The decisions are held by their ID together
 * with the edge code of the outgoing edge they select.
 */
public class DefaultDecisionActivity extends DefaultActivity implements DecisionActivity {

	private static final long						serialVersionUID	= 1L;

	/** The decision parameter. */
	private final ProcessModelParameter				decisionParameter;

	/** The decision statements by decision ID. */
	private final Map<Long, DecisionStatement>		decisionStatements	= new TreeMap<>();

	/** The edge codes by decision ID. */
	private final Map<Long, Long>					edgeCodes			= new TreeMap<>();

	/**
	 * Creates a decision activity.
	 * @param id the ID of the activity template
	 * @param executableComponentName the name of the executable component
	 * @param operationName the name of the operation
	 * @param configurationName the name of the configuration set
	 * @param activityName the name of the activity
	 * @param description the description
	 * @param implementationClass the implementation class
	 * @param separatedClassPaths the class path entries by entity
	 * @param classLoaderUsage the class loader usage
	 * @param systemComponent the signature of the system component or <code>null</code>
	 * @param guiContextID the GUI context
	 * @param executionControlProperties the execution control properties
	 * @param supportsViewOnly whether the view-only mode is supported
	 * @param supportsTestExecution whether test execution is supported
	 * @param iconID the icon or <code>null</code>
	 * @param attributeOrigins the origins of the locally overrideable attributes
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param parameterChangePolicy the policy for changes of the parameters
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param pluginData the plugin data (copied) or <code>null</code>
	 * @param userAttributes the user attributes or <code>null</code>
	 * @param decisionParameter the decision parameter
	 * @param decisionMapping the decision statements by the edge code they select
	 */
	public DefaultDecisionActivity(UUID id, String executableComponentName, String operationName,
			String configurationName, String activityName, String description, String implementationClass,
			Map<ActivityModelEntityType, List<String>> separatedClassPaths, ClassLoaderUsage classLoaderUsage,
			byte[] systemComponent, String guiContextID, ExecutionControlProperties executionControlProperties,
			boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
			Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration, ActivityConfiguration testConfiguration,
			ParameterChangePolicy parameterChangePolicy, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes, ProcessModelParameter decisionParameter,
			Map<Long, Collection<DecisionStatement>> decisionMapping) {
		super(EBPType.DECISION_ACTIVITY, id, executableComponentName, operationName, configurationName, activityName,
				description, implementationClass, separatedClassPaths, classLoaderUsage, systemComponent, guiContextID,
				executionControlProperties, supportsViewOnly, supportsTestExecution, iconID, attributeOrigins,
				configuration, testConfiguration, parameterChangePolicy, inputParameters, outputParameters, pluginData,
				userAttributes);
		this.decisionParameter = decisionParameter;
		// Field initialisers have already run after super(), so both maps exist and can be filled
		// here.
		setDecisionMapping(decisionMapping);
	}

	/**
	 * Creates a decision activity from an activity.
	 * @param act the activity
	 * @param decisionParameter the decision parameter
	 * @param decisionMapping the decision statements by the edge code they select
	 */
	public DefaultDecisionActivity(Activity act, ProcessModelParameter decisionParameter,
			Map<Long, Collection<DecisionStatement>> decisionMapping) {
		super(EBPType.DECISION_ACTIVITY, act);
		this.decisionParameter = decisionParameter;
		setDecisionMapping(decisionMapping);
	}

	/**
	 * @param decisionMapping the decision statements by the edge code they select or
	 *        <code>null</code>
	 */
	private void setDecisionMapping(Map<Long, Collection<DecisionStatement>> decisionMapping) {
		// The mapping arrives keyed by edge code and is turned around into two maps keyed by
		// decision ID. A null mapping leaves the activity without decisions.
		if (decisionMapping != null) {
			for (Map.Entry<Long, Collection<DecisionStatement>> entry : decisionMapping.entrySet()) {
				for (DecisionStatement ds : entry.getValue()) {
					Long decisionID = Long.valueOf(ds.getDecisionID());
					// If a decision ID occurs more than once, the entry iterated last wins in both
					// maps. An ID listed under edge codes 1 and 2 keeps only one of them.
					this.decisionStatements.put(decisionID, ds);
					this.edgeCodes.put(decisionID, entry.getKey());
				}
			}
		}
	}

	@Override
	public ProcessModelParameter getDecisionParameter() {
		return this.decisionParameter;
	}

	@Override
	public long[] getDecisionIDs() {
		// With no decisions, this returns an empty array.
		long[] ret = new long[this.decisionStatements.size()];
		int i = 0;
		for (Long id : this.decisionStatements.keySet()) {
			ret[i++] = id.longValue();
		}
		return ret;
	}

	@Override
	public long[] getDecisionID(long edgeCode) {
		// The first pass counts matches so the array can be sized exactly; the second pass fills
		// it in the same key order. For example, with edge codes {1→10, 2→20, 3→10}, edge code 10
		// gives [1, 3]. An unknown code gives an empty array, not an exception.
		int count = 0;
		for (Long code : this.edgeCodes.values()) {
			if (code.longValue() == edgeCode) {
				count++;
			}
		}
		long[] ret = new long[count];
		int i = 0;
		for (Map.Entry<Long, Long> entry : this.edgeCodes.entrySet()) {
			if (entry.getValue().longValue() == edgeCode) {
				ret[i++] = entry.getKey().longValue();
			}
		}
		return ret;
	}

	@Override
	public long getEdgeCode(long decisionID) {
		Long code = this.edgeCodes.get(Long.valueOf(decisionID));
		// An unknown decision ID throws here, whereas getDecisionLabel and getDecisionStatement
		// return null for it.
		if (code == null) {
			throw new IllegalArgumentException("Unknown decision ID " + decisionID + " of decision activity "
					+ getActivityName());
		}
		return code.longValue();
	}

	@Override
	public String getDecisionLabel(long decisionID) {
		DecisionStatement ds = this.decisionStatements.get(Long.valueOf(decisionID));
		return ds == null ? null : ds.getDecisionLabel();
	}

	@Override
	public DecisionStatement getDecisionStatement(long decisionID) {
		return this.decisionStatements.get(Long.valueOf(decisionID));
	}

	@Override
	public Map<Long, DecisionStatement> getDecisionStatements() {
		// The view is read-only for callers, but it follows the live map.
		return Collections.unmodifiableMap(this.decisionStatements);
	}
}
