/*
 * Keeps a configuration set's values in three tiers of Level records: one for the whole set, one
 * per executable component name, and one per component and operation pair, held in
 * insertion-ordered maps. Setters at the component or operation tier create any missing Levels,
 * and creating an operation's Level also creates its component's Level. Getters never create
 * Levels; instead they return fresh empty defaults for a missing Level or an unset field.
 * getOperationNames is built from the keys of opLevels, and the copy constructor uses it to replay
 * every value of another set through the same setters. Operation-tier configurations are returned
 * as activity configurations, and a plain configuration is wrapped when needed.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configuration set: configuration descriptions, configurations, test configurations,
 * parameter templates and staff assignment rules on three levels, for the whole set, per
 * executable component and per operation. Executable components get part of the set as soon as
 * a value is set for them, operations through {@link #addOperation(String, String)} or a value
 * set for them. Levels without a value give empty descriptions, configurations and template maps
 * and <code>null</code> staff assignment rules. A configuration set inherits nothing, so it
 * serves as stored object and as object for clients.
 */
public class DefaultConfigurationSet extends AbstractActivityModelElement implements ConfigurationSet {

	private static final long serialVersionUID = 1L;

	/**
	 * The values of one level.
	 */
	private static final class Level implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * In each of these fields null means not set; the getters replace null with an empty
		 * default, except staffAssignmentRule, which is returned as null.
		 */
		StorageConfigurationDescription description;
		StorageConfiguration configuration;
		StorageConfiguration testConfiguration;
		Map<String, StorageParameterTemplate> parameterTemplates;
		String staffAssignmentRule;
	}

	private final String name;
	private final String developerDescription;
	private final long revision;
	private final State state;

	/**
	 * Always present, so the set-wide getters never receive a null Level.
	 */
	private final Level setLevel = new Level();

	/** executable component name to its level */
	private final Map<String, Level> ecLevels = new LinkedHashMap<>();

	/** executable component name to operation name to its level */
	private final Map<String, Map<String, Level>> opLevels = new LinkedHashMap<>();

	/**
	 * @see de.bellero.adept2.model.activitymodel.ActivityModelFactory#createStorageConfigurationSet
	 */
	public DefaultConfigurationSet(String name, String developerDescription, long revision, State state, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		// No values are stored yet, so every getter returns its empty default until a setter is
		// called.
		super(pluginData, userAttributes);
		this.name = name;
		this.developerDescription = developerDescription;
		this.revision = revision;
		this.state = state;
	}

	/**
	 * Creates a copy of another configuration set.
	 *
	 * @param cs the configuration set to copy
	 */
	public DefaultConfigurationSet(StorageConfigurationSet cs) {
		// The source set is passed as the plug-in data container, since it is one itself.
		this(cs.getName(), cs.getDeveloperDescription(), cs.getRevision(), cs.getState(), cs, cs.getUserAttributes());
		setConfigurationDescription(cs.getConfigurationDescription());
		setConfiguration(cs.getConfiguration());
		setTestConfiguration(cs.getTestConfiguration());
		setParameterTemplates(cs.getParameterTemplates());
		setStaffAssignmentRule(cs.getStaffAssignmentRule());
		// Only components listed by the source's getOperationNames are copied. Because the
		// source's getters return empty defaults rather than null, the copy stores those default
		// objects explicitly.
		for (Map.Entry<String, Collection<String>> e : cs.getOperationNames().entrySet()) {
			String ecName = e.getKey();
			setConfigurationDescription(cs.getConfigurationDescription(ecName), ecName);
			setConfiguration(cs.getConfiguration(ecName), ecName);
			setTestConfiguration(cs.getTestConfiguration(ecName), ecName);
			setParameterTemplates(cs.getParameterTemplates(ecName), ecName);
			for (String opName : e.getValue()) {
				// Registers the operation first, so an operation without any values still appears
				// in the copy's operation names.
				addOperation(ecName, opName);
				setConfigurationDescription(cs.getConfigurationDescription(ecName, opName), ecName, opName);
				setConfiguration(cs.getConfiguration(ecName, opName), ecName, opName);
				setTestConfiguration(cs.getTestConfiguration(ecName, opName), ecName, opName);
				setParameterTemplates(cs.getParameterTemplates(ecName, opName), ecName, opName);
				setStaffAssignmentRule(cs.getStaffAssignmentRule(ecName, opName), ecName, opName);
			}
		}
	}

	private Level ecLevel(String ecName, boolean create) {
		// A null component name is rejected on reads as well as writes.
		ArgChecks.notNull(ecName, "ecName");
		Level ret = ecLevels.get(ecName);
		if (null == ret && create) {
			ret = new Level();
			ecLevels.put(ecName, ret);
			// Every new component gets an empty operation map at once, so ecLevels and opLevels
			// keep the same keys and opLevel can use the inner map without a null check.
			opLevels.put(ecName, new LinkedHashMap<>());
		}
		return ret;
	}

	private Level opLevel(String ecName, String opName, boolean create) {
		// opName is checked before the component lookup, so a null operation name fails even for
		// an unknown component.
		ArgChecks.notNull(opName, "opName");
		// With create false and an unknown component, null is returned; with create true, the
		// component Level is created along the way.
		if (null == ecLevel(ecName, create)) {
			return null;
		}
		Map<String, Level> ops = opLevels.get(ecName);
		Level ret = ops.get(opName);
		if (null == ret && create) {
			ret = new Level();
			ops.put(opName, ret);
		}
		return ret;
	}

	private static StorageConfigurationDescription description(Level level) {
		// Builds a new default object on each call when nothing is stored, so changes made to it
		// are not kept in the set.
		return (null == level || null == level.description) ? new DefaultStorageConfigurationDescription(null) : level.description;
	}

	private static StorageConfiguration configuration(Level level, boolean test) {
		StorageConfiguration ret = (null == level) ? null : (test ? level.testConfiguration : level.configuration);
		// Like description, an unset configuration yields a new, unattached default on each call.
		return (null == ret) ? new DefaultStorageConfiguration(null, null) : ret;
	}

	private static StorageActivityConfiguration activityConfiguration(Level level, boolean test) {
		StorageConfiguration ret = (null == level) ? null : (test ? level.testConfiguration : level.configuration);
		// Configurations stored through the operation-tier setters already have the activity type
		// and are returned unchanged.
		if (ret instanceof StorageActivityConfiguration) {
			return (StorageActivityConfiguration) ret;
		}
		if (null == ret) {
			return new DefaultStorageActivityConfiguration(null, null, null, null);
		}
		// A plain configuration is wrapped with its values and fixed-for-children settings, and
		// the two middle arguments are left null.
		return new DefaultStorageActivityConfiguration(ret.getValues(), null, null, ret.getFixedForChildren());
	}

	private static Map<String, StorageParameterTemplate> templates(Level level) {
		// When a map is stored, the stored copy itself is returned, so changes to it change the
		// set. When none is stored, a fresh empty map is returned that is not connected to the
		// set.
		return (null == level || null == level.parameterTemplates) ? new HashMap<>() : level.parameterTemplates;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getRevision() {
		return revision;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public String getDeveloperDescription() {
		return developerDescription;
	}

	@Override
	public void addOperation(String ecName, String opName) {
		// Creates the component and operation Levels if they are missing; repeated calls keep the
		// existing Levels and their values.
		opLevel(ecName, opName, true);
	}

	@Override
	public Map<String, Collection<String>> getOperationNames() {
		// Returns a snapshot: later additions do not show up in it, and a component that was given
		// values but has no operations appears with an empty collection.
		Map<String, Collection<String>> ret = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, Level>> e : opLevels.entrySet()) {
			ret.put(e.getKey(), Collections.unmodifiableCollection(new ArrayList<>(e.getValue().keySet())));
		}
		return Collections.unmodifiableMap(ret);
	}

	// -- set level

	@Override
	public StorageConfigurationDescription getConfigurationDescription() {
		return description(setLevel);
	}

	@Override
	public void setConfigurationDescription(StorageConfigurationDescription description) {
		setLevel.description = description;
	}

	@Override
	public StorageConfiguration getConfiguration() {
		return configuration(setLevel, false);
	}

	@Override
	public void setConfiguration(StorageConfiguration configuration) {
		setLevel.configuration = configuration;
	}

	@Override
	public StorageConfiguration getTestConfiguration() {
		return configuration(setLevel, true);
	}

	@Override
	public void setTestConfiguration(StorageConfiguration configuration) {
		setLevel.testConfiguration = configuration;
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates() {
		return templates(setLevel);
	}

	@Override
	public void setParameterTemplates(Map<String, StorageParameterTemplate> templates) {
		// Copies the given map, so later changes by the caller do not reach the set; null clears
		// it, and the getter then returns an empty map.
		setLevel.parameterTemplates = (null == templates) ? null : new HashMap<>(templates);
	}

	@Override
	public String getStaffAssignmentRule() {
		// Has no default: null when no set-wide rule was set.
		return setLevel.staffAssignmentRule;
	}

	@Override
	public void setStaffAssignmentRule(String rule) {
		setLevel.staffAssignmentRule = rule;
	}

	// -- executable component level

	@Override
	public StorageConfigurationDescription getConfigurationDescription(String ecName) {
		// Reading never creates a Level, so asking about an unknown component does not add it to
		// getOperationNames.
		return description(ecLevel(ecName, false));
	}

	@Override
	public void setConfigurationDescription(StorageConfigurationDescription description, String ecName) {
		// Even setting null creates the component, which then appears in getOperationNames.
		ecLevel(ecName, true).description = description;
	}

	@Override
	public StorageConfiguration getConfiguration(String ecName) {
		return configuration(ecLevel(ecName, false), false);
	}

	@Override
	public void setConfiguration(StorageConfiguration configuration, String ecName) {
		ecLevel(ecName, true).configuration = configuration;
	}

	@Override
	public StorageConfiguration getTestConfiguration(String ecName) {
		return configuration(ecLevel(ecName, false), true);
	}

	@Override
	public void setTestConfiguration(StorageConfiguration configuration, String ecName) {
		ecLevel(ecName, true).testConfiguration = configuration;
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates(String ecName) {
		return templates(ecLevel(ecName, false));
	}

	@Override
	public void setParameterTemplates(Map<String, StorageParameterTemplate> templates, String ecName) {
		ecLevel(ecName, true).parameterTemplates = (null == templates) ? null : new HashMap<>(templates);
	}

	// -- operation level

	@Override
	public StorageConfigurationDescription getConfigurationDescription(String ecName, String opName) {
		return description(opLevel(ecName, opName, false));
	}

	@Override
	public void setConfigurationDescription(StorageConfigurationDescription description, String ecName, String opName) {
		opLevel(ecName, opName, true).description = description;
	}

	@Override
	public StorageActivityConfiguration getConfiguration(String ecName, String opName) {
		// Returns the stored activity configuration, a wrapped plain one, or a new empty one when
		// the operation or component is unknown.
		return activityConfiguration(opLevel(ecName, opName, false), false);
	}

	@Override
	public void setConfiguration(StorageActivityConfiguration configuration, String ecName, String opName) {
		opLevel(ecName, opName, true).configuration = configuration;
	}

	@Override
	public StorageActivityConfiguration getTestConfiguration(String ecName, String opName) {
		return activityConfiguration(opLevel(ecName, opName, false), true);
	}

	@Override
	public void setTestConfiguration(StorageActivityConfiguration configuration, String ecName, String opName) {
		opLevel(ecName, opName, true).testConfiguration = configuration;
	}

	@Override
	public Map<String, StorageParameterTemplate> getParameterTemplates(String ecName, String opName) {
		return templates(opLevel(ecName, opName, false));
	}

	@Override
	public void setParameterTemplates(Map<String, StorageParameterTemplate> templates, String ecName, String opName) {
		opLevel(ecName, opName, true).parameterTemplates = (null == templates) ? null : new HashMap<>(templates);
	}

	@Override
	public String getStaffAssignmentRule(String ecName, String opName) {
		Level level = opLevel(ecName, opName, false);
		// Null both for an unset rule and for an unknown component or operation; the two cases are
		// not told apart.
		return (null == level) ? null : level.staffAssignmentRule;
	}

	@Override
	public void setStaffAssignmentRule(String rule, String ecName, String opName) {
		// Creates the component and operation if they are missing, so setting a rule also
		// registers the operation.
		opLevel(ecName, opName, true).staffAssignmentRule = rule;
	}

	@Override
	public String toString() {
		return "ConfigurationSet " + name + " (revision " + revision + ")";
	}
}
