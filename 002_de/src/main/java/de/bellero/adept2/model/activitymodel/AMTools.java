/*
 * Compares stored activity-model entities field by field for content equality, with four public
 * areEqual overloads built on shared private helpers. Each overload first settles identity and
 * null, then chains short-circuiting comparisons, so the first differing field ends the check.
 * Nested parts (configuration descriptions and their entries, configurations, parameters,
 * parameter templates, plug-in data and user attributes) go to the equal… helpers, which use nn so
 * that a null map or set compares like an empty one. For an inheritable value, the inherited flags
 * must match, and the value itself is compared only when the entity sets it.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Tools for the objects of the activity model.
 * <p>
 * The <code>areEqual</code> methods compare the content of two stored entities: everything the
 * entity itself defines, i.e. its own values (inherited values count as unset, whatever the
 * getters of a converted object resolve them to), configuration descriptions, configurations,
 * parameters, parameter templates, plug-in data and user attributes. Revision, state and the ID
 * of an activity template definition are not compared, since they change with storing, releasing
 * or replacing an unchanged entity. <code>null</code> equals only <code>null</code>.
 */
public final class AMTools {

	/**
	 * Not instantiable; every method is static.
	 */
	private AMTools() {
	}

	/**
	 * @param ecd1 an executable component description, may be <code>null</code>
	 * @param ecd2 an executable component description, may be <code>null</code>
	 * @return whether both have the same content
	 */
	public static boolean areEqual(StorageExecutableComponentDescription ecd1, StorageExecutableComponentDescription ecd2) {
		// The same reference, including both being null, is equal without reading any field.
		if (ecd1 == ecd2) {
			return true;
		}
		// Exactly one side is null here, so they differ. Past this point every getter may be
		// called on both.
		if (null == ecd1 || null == ecd2) {
			return false;
		}
		// The executable component description is the top level, so it has no inherited flags and
		// each value is compared directly. The system component signature is a byte array, so
		// Arrays.equals compares its content rather than the reference.
		return Objects.equals(ecd1.getName(), ecd2.getName()) && Objects.equals(ecd1.getDeveloperDescription(), ecd2.getDeveloperDescription())
				&& Objects.equals(ecd1.getImplementationClass(), ecd2.getImplementationClass())
				&& Objects.equals(ecd1.getClassPath(), ecd2.getClassPath())
				&& ecd1.getClassLoaderUsage() == ecd2.getClassLoaderUsage()
				&& Arrays.equals(ecd1.getSystemComponent(), ecd2.getSystemComponent())
				&& Objects.equals(ecd1.getGUIContextID(), ecd2.getGUIContextID())
				&& Objects.equals(ecd1.getExecutionControlProperties(), ecd2.getExecutionControlProperties())
				&& Objects.equals(ecd1.getIconID(), ecd2.getIconID())
				&& Objects.equals(ecd1.getLicenceInformation(), ecd2.getLicenceInformation())
				&& equalDescriptions(ecd1.getConfigurationDescription(), ecd2.getConfigurationDescription())
				&& equalTemplates(ecd1.getParameterTemplates(), ecd2.getParameterTemplates()) && equalPluginData(ecd1, ecd2)
				&& equalUserAttributes(ecd1, ecd2);
	}

	/**
	 * @param op1 an operation, may be <code>null</code>
	 * @param op2 an operation, may be <code>null</code>
	 * @return whether both have the same content
	 */
	public static boolean areEqual(StorageOperation op1, StorageOperation op2) {
		if (op1 == op2) {
			return true;
		}
		if (null == op1 || null == op2) {
			return false;
		}
		// Each inheritable value is compared as a pair: the flags must match first, and because
		// they then agree, the flag of op1 alone decides whether the value is skipped. Example:
		// both operations inherit the developer description, but their getters resolve it to
		// different texts; the flag check passes and the value check is skipped, so they still
		// count as equal. Class path, view-only support and test-execution support have no flag
		// and are always compared. Read and write parameters are compared as two separate maps.
		return Objects.equals(op1.getExecutableComponentName(), op2.getExecutableComponentName())
				&& Objects.equals(op1.getName(), op2.getName()) && Objects.equals(op1.getDescription(), op2.getDescription())
				&& op1.isDeveloperDescriptionInherited() == op2.isDeveloperDescriptionInherited()
				&& (op1.isDeveloperDescriptionInherited() || Objects.equals(op1.getDeveloperDescription(), op2.getDeveloperDescription()))
				&& op1.isImplementationClassInherited() == op2.isImplementationClassInherited()
				&& (op1.isImplementationClassInherited() || Objects.equals(op1.getImplementationClass(), op2.getImplementationClass()))
				&& Objects.equals(op1.getClassPath(), op2.getClassPath())
				&& op1.isClassLoaderUsageInherited() == op2.isClassLoaderUsageInherited()
				&& (op1.isClassLoaderUsageInherited() || op1.getClassLoaderUsage() == op2.getClassLoaderUsage())
				&& op1.isSystemComponentInherited() == op2.isSystemComponentInherited()
				&& (op1.isSystemComponentInherited() || Arrays.equals(op1.getSystemComponent(), op2.getSystemComponent()))
				&& op1.isGUIContextIDInherited() == op2.isGUIContextIDInherited()
				&& (op1.isGUIContextIDInherited() || Objects.equals(op1.getGUIContextID(), op2.getGUIContextID()))
				&& op1.areExecutionControlPropertiesInterhited() == op2.areExecutionControlPropertiesInterhited()
				&& (op1.areExecutionControlPropertiesInterhited()
						|| Objects.equals(op1.getExecutionControlProperties(), op2.getExecutionControlProperties()))
				&& op1.supportsViewOnly() == op2.supportsViewOnly() && op1.supportsTestExecution() == op2.supportsTestExecution()
				&& op1.isIconIDInherited() == op2.isIconIDInherited()
				&& (op1.isIconIDInherited() || Objects.equals(op1.getIconID(), op2.getIconID()))
				&& op1.isLicenceInformationInherited() == op2.isLicenceInformationInherited()
				&& (op1.isLicenceInformationInherited() || Objects.equals(op1.getLicenceInformation(), op2.getLicenceInformation()))
				&& equalDescriptions(op1.getConfigurationDescription(), op2.getConfigurationDescription())
				&& equalConfigurations(op1.getConfiguration(), op2.getConfiguration())
				&& equalConfigurations(op1.getTestConfiguration(), op2.getTestConfiguration())
				&& op1.getParameterChangePolicy() == op2.getParameterChangePolicy()
				&& equalParameters(op1.getParameters(AccessType.READ), op2.getParameters(AccessType.READ))
				&& equalParameters(op1.getParameters(AccessType.WRITE), op2.getParameters(AccessType.WRITE))
				&& equalTemplates(op1.getParameterTemplates(), op2.getParameterTemplates())
				&& Objects.equals(op1.getStaffAssignmentRule(), op2.getStaffAssignmentRule()) && equalPluginData(op1, op2)
				&& equalUserAttributes(op1, op2);
	}

	/**
	 * @param cs1 a configuration set, may be <code>null</code>
	 * @param cs2 a configuration set, may be <code>null</code>
	 * @return whether both have the same content
	 */
	public static boolean areEqual(StorageConfigurationSet cs1, StorageConfigurationSet cs2) {
		if (cs1 == cs2) {
			return true;
		}
		if (null == cs1 || null == cs2) {
			return false;
		}
		// Set-level content is checked first, so a difference there ends the check before the
		// operation maps are touched.
		if (!(Objects.equals(cs1.getName(), cs2.getName()) && Objects.equals(cs1.getDeveloperDescription(), cs2.getDeveloperDescription())
				&& equalDescriptions(cs1.getConfigurationDescription(), cs2.getConfigurationDescription())
				&& equalConfigurations(cs1.getConfiguration(), cs2.getConfiguration())
				&& equalConfigurations(cs1.getTestConfiguration(), cs2.getTestConfiguration())
				&& equalTemplates(cs1.getParameterTemplates(), cs2.getParameterTemplates())
				&& Objects.equals(cs1.getStaffAssignmentRule(), cs2.getStaffAssignmentRule()) && equalPluginData(cs1, cs2)
				&& equalUserAttributes(cs1, cs2))) {
			return false;
		}
		// The operation maps are used without a null guard, so getOperationNames must return a map
		// for both sets.
		Map<String, Collection<String>> ops1 = cs1.getOperationNames();
		Map<String, Collection<String>> ops2 = cs2.getOperationNames();
		// Equal key sets ensure that ops2.get(ec) below finds an entry for every key of ops1.
		if (!ops1.keySet().equals(ops2.keySet())) {
			return false;
		}
		// Each executable component is checked at its own level and then once per operation.
		for (Map.Entry<String, Collection<String>> e : ops1.entrySet()) {
			String ec = e.getKey();
			// Operation names are copied into hash sets, so order and duplicates are ignored: "b",
			// "a", "a" equals "a", "b". The component-level configuration description,
			// configurations and templates are compared next.
			if (!(new java.util.HashSet<>(e.getValue()).equals(new java.util.HashSet<>(ops2.get(ec)))
					&& equalDescriptions(cs1.getConfigurationDescription(ec), cs2.getConfigurationDescription(ec))
					&& equalConfigurations(cs1.getConfiguration(ec), cs2.getConfiguration(ec))
					&& equalConfigurations(cs1.getTestConfiguration(ec), cs2.getTestConfiguration(ec))
					&& equalTemplates(cs1.getParameterTemplates(ec), cs2.getParameterTemplates(ec)))) {
				return false;
			}
			// Only the operations of cs1 are walked, because the set comparison above has already
			// made them match those of cs2. The per-operation level also compares the staff
			// assignment rule, which the component level does not have.
			for (String op : e.getValue()) {
				if (!(equalDescriptions(cs1.getConfigurationDescription(ec, op), cs2.getConfigurationDescription(ec, op))
						&& equalConfigurations(cs1.getConfiguration(ec, op), cs2.getConfiguration(ec, op))
						&& equalConfigurations(cs1.getTestConfiguration(ec, op), cs2.getTestConfiguration(ec, op))
						&& equalTemplates(cs1.getParameterTemplates(ec, op), cs2.getParameterTemplates(ec, op))
						&& Objects.equals(cs1.getStaffAssignmentRule(ec, op), cs2.getStaffAssignmentRule(ec, op)))) {
					return false;
				}
			}
		}
		// No difference was found at set, component or operation level.
		return true;
	}

	/**
	 * @param atd1 an activity template definition, may be <code>null</code>
	 * @param atd2 an activity template definition, may be <code>null</code>
	 * @return whether both have the same content (the IDs are not compared)
	 */
	public static boolean areEqual(StorageActivityTemplateDefinition atd1, StorageActivityTemplateDefinition atd2) {
		if (atd1 == atd2) {
			return true;
		}
		if (null == atd1 || null == atd2) {
			return false;
		}
		// Besides what an operation compares, a definition has inherited flags for the
		// description, view-only support, test-execution support, parameter change policy and
		// staff assignment rule, each checked with the same flag-then-value pattern. The names of
		// the component, operation and configuration set are compared directly, so the same
		// content under another configuration set counts as different.
		return Objects.equals(atd1.getExecutableComponentName(), atd2.getExecutableComponentName())
				&& Objects.equals(atd1.getOperationName(), atd2.getOperationName())
				&& Objects.equals(atd1.getConfigurationSetName(), atd2.getConfigurationSetName())
				&& Objects.equals(atd1.getName(), atd2.getName())
				&& atd1.isDescriptionInherited() == atd2.isDescriptionInherited()
				&& (atd1.isDescriptionInherited() || Objects.equals(atd1.getDescription(), atd2.getDescription()))
				&& atd1.isDeveloperDescriptionInherited() == atd2.isDeveloperDescriptionInherited()
				&& (atd1.isDeveloperDescriptionInherited() || Objects.equals(atd1.getDeveloperDescription(), atd2.getDeveloperDescription()))
				&& atd1.isImplementationClassInherited() == atd2.isImplementationClassInherited()
				&& (atd1.isImplementationClassInherited() || Objects.equals(atd1.getImplementationClass(), atd2.getImplementationClass()))
				&& Objects.equals(atd1.getClassPath(), atd2.getClassPath())
				&& atd1.isClassLoaderUsageInherited() == atd2.isClassLoaderUsageInherited()
				&& (atd1.isClassLoaderUsageInherited() || atd1.getClassLoaderUsage() == atd2.getClassLoaderUsage())
				&& atd1.isSystemComponentInherited() == atd2.isSystemComponentInherited()
				&& (atd1.isSystemComponentInherited() || Arrays.equals(atd1.getSystemComponent(), atd2.getSystemComponent()))
				&& atd1.isGUIContextIDInherited() == atd2.isGUIContextIDInherited()
				&& (atd1.isGUIContextIDInherited() || Objects.equals(atd1.getGUIContextID(), atd2.getGUIContextID()))
				&& atd1.areExecutionControlPropertiesInherited() == atd2.areExecutionControlPropertiesInherited()
				&& (atd1.areExecutionControlPropertiesInherited()
						|| Objects.equals(atd1.getExecutionControlProperties(), atd2.getExecutionControlProperties()))
				&& atd1.isSupportsViewOnlyInherited() == atd2.isSupportsViewOnlyInherited()
				&& (atd1.isSupportsViewOnlyInherited() || atd1.supportsViewOnly() == atd2.supportsViewOnly())
				&& atd1.isSupportsTestExecutionInherited() == atd2.isSupportsTestExecutionInherited()
				&& (atd1.isSupportsTestExecutionInherited() || atd1.supportsTestExecution() == atd2.supportsTestExecution())
				&& atd1.isIconIDInherited() == atd2.isIconIDInherited()
				&& (atd1.isIconIDInherited() || Objects.equals(atd1.getIconID(), atd2.getIconID()))
				&& atd1.isLicenceInformationInherited() == atd2.isLicenceInformationInherited()
				&& (atd1.isLicenceInformationInherited() || Objects.equals(atd1.getLicenceInformation(), atd2.getLicenceInformation()))
				&& equalDescriptions(atd1.getConfigurationDescription(), atd2.getConfigurationDescription())
				&& equalConfigurations(atd1.getConfiguration(), atd2.getConfiguration())
				&& equalConfigurations(atd1.getTestConfiguration(), atd2.getTestConfiguration())
				&& atd1.isParameterChangePolicyInherited() == atd2.isParameterChangePolicyInherited()
				&& (atd1.isParameterChangePolicyInherited() || atd1.getParameterChangePolicy() == atd2.getParameterChangePolicy())
				&& equalParameters(atd1.getParameters(AccessType.READ), atd2.getParameters(AccessType.READ))
				&& equalParameters(atd1.getParameters(AccessType.WRITE), atd2.getParameters(AccessType.WRITE))
				&& equalTemplates(atd1.getParameterTemplates(), atd2.getParameterTemplates())
				&& atd1.isStaffAssignmentRuleInherited() == atd2.isStaffAssignmentRuleInherited()
				&& (atd1.isStaffAssignmentRuleInherited() || Objects.equals(atd1.getStaffAssignmentRule(), atd2.getStaffAssignmentRule()))
				&& equalPluginData(atd1, atd2) && equalUserAttributes(atd1, atd2);
	}

	// ------------------------------------------------------------------ helpers

	private static <K, V> Map<K, V> nn(Map<K, V> map) {
		// Replaces a null map with an immutable empty one so that equals can be called on it. As a
		// result, no user attributes at all equals an empty attribute map.
		return (null == map) ? Collections.<K, V> emptyMap() : map;
	}

	/**
	 * Set counterpart of the map overload, used for the fixed-for-children entries.
	 */
	private static <T> Set<T> nn(Set<T> set) {
		return (null == set) ? Collections.<T> emptySet() : set;
	}

	/**
	 * Two configurations are equal when their values, fixed-for-children entries and both
	 * activity-only mappings match, with each missing one counting as empty. The concrete type is
	 * not compared: a plain configuration contributes empty mappings, so it equals an activity
	 * configuration with empty parameter and process-configuration mappings and the same values
	 * and fixed entries. A null configuration equals one with no values and no fixed entries.
	 */
	private static boolean equalConfigurations(StorageConfiguration c1, StorageConfiguration c2) {
		// These start empty so that a null or non-activity configuration yields empty mappings.
		Map<String, String> fromParam1 = Collections.emptyMap();
		Map<String, String> fromParam2 = Collections.emptyMap();
		Map<String, String> fromConf1 = Collections.emptyMap();
		Map<String, String> fromConf2 = Collections.emptyMap();
		if (c1 instanceof StorageActivityConfiguration) {
			fromParam1 = nn(((StorageActivityConfiguration) c1).getFromInputParameters());
			fromConf1 = nn(((StorageActivityConfiguration) c1).getFromProcessConfigurations());
		}
		if (c2 instanceof StorageActivityConfiguration) {
			fromParam2 = nn(((StorageActivityConfiguration) c2).getFromInputParameters());
			fromConf2 = nn(((StorageActivityConfiguration) c2).getFromProcessConfigurations());
		}
		// A null configuration yields null here, which nn turns into an empty collection below.
		Map<String, String> values1 = (null == c1) ? null : c1.getValues();
		Map<String, String> values2 = (null == c2) ? null : c2.getValues();
		Set<String> fixed1 = (null == c1) ? null : c1.getFixedForChildren();
		Set<String> fixed2 = (null == c2) ? null : c2.getFixedForChildren();
		// All four comparisons use Map or Set equals, so entry order does not matter.
		return nn(values1).equals(nn(values2)) && nn(fixed1).equals(nn(fixed2)) && fromParam1.equals(fromParam2) && fromConf1.equals(fromConf2);
	}

	/**
	 * Compares entry by entry, keyed by entry name; a null description counts as one with no
	 * entries.
	 */
	private static boolean equalDescriptions(StorageConfigurationDescription d1, StorageConfigurationDescription d2) {
		Map<String, ConfigurationEntry> e1 = nn((null == d1) ? null : d1.getEntries());
		Map<String, ConfigurationEntry> e2 = nn((null == d2) ? null : d2.getEntries());
		// Key sets are compared first because e2.get cannot tell a missing key from a key mapped
		// to null. If e1 held k mapped to null and e2 lacked k, the loop alone would see null and
		// null and accept them.
		if (!e1.keySet().equals(e2.keySet())) {
			return false;
		}
		for (Map.Entry<String, ConfigurationEntry> e : e1.entrySet()) {
			// equalEntries accepts two null entries, i.e. an entry removed in both descriptions.
			if (!equalEntries(e.getValue(), e2.get(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The null checks come first so the container helpers are never handed null. Restrictions are
	 * an array, so Arrays.equals compares their content.
	 */
	private static boolean equalEntries(ConfigurationEntry e1, ConfigurationEntry e2) {
		if (e1 == e2) {
			return true;
		}
		if (null == e1 || null == e2) {
			return false;
		}
		return Objects.equals(e1.getName(), e2.getName()) && Objects.equals(e1.getDescription(), e2.getDescription())
				&& e1.getDataType() == e2.getDataType() && e1.isOptional() == e2.isOptional()
				&& Arrays.equals(e1.getRestrictions(), e2.getRestrictions()) && equalPluginData(e1, e2) && equalUserAttributes(e1, e2);
	}

	/**
	 * Null maps count as empty. A name mapped to null, i.e. a removed parameter, matches only a
	 * null entry under the same name, because the key sets must match first.
	 */
	private static boolean equalParameters(Map<String, StorageActivityModelParameter> m1, Map<String, StorageActivityModelParameter> m2) {
		m1 = nn(m1);
		m2 = nn(m2);
		if (!m1.keySet().equals(m2.keySet())) {
			return false;
		}
		for (Map.Entry<String, StorageActivityModelParameter> e : m1.entrySet()) {
			if (!equalParameters(e.getValue(), m2.get(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * One data type flag covers both the data type and the user-defined type name, so a parameter
	 * that sets its own data type is compared on both together. Parameter templates keep a
	 * separate flag for the type name.
	 */
	private static boolean equalParameters(StorageActivityModelParameter p1, StorageActivityModelParameter p2) {
		if (p1 == p2) {
			return true;
		}
		if (null == p1 || null == p2) {
			return false;
		}
		return Objects.equals(p1.getName(), p2.getName()) && p1.isDescriptionInherited() == p2.isDescriptionInherited()
				&& (p1.isDescriptionInherited() || Objects.equals(p1.getDescription(), p2.getDescription()))
				&& p1.isDeveloperDescriptionInherited() == p2.isDeveloperDescriptionInherited()
				&& (p1.isDeveloperDescriptionInherited() || Objects.equals(p1.getDeveloperDescription(), p2.getDeveloperDescription()))
				&& p1.isDataTypeInherited() == p2.isDataTypeInherited()
				&& (p1.isDataTypeInherited() || (p1.getDataType() == p2.getDataType() && Objects.equals(p1.getUDTName(), p2.getUDTName())))
				&& p1.isIdentifierIDInherited() == p2.isIdentifierIDInherited()
				&& (p1.isIdentifierIDInherited() || Objects.equals(p1.getIdentifierID(), p2.getIdentifierID()))
				&& p1.isOptionalInherited() == p2.isOptionalInherited() && (p1.isOptionalInherited() || p1.isOptional() == p2.isOptional())
				&& p1.isVirtualInherited() == p2.isVirtualInherited() && (p1.isVirtualInherited() || p1.isVirtual() == p2.isVirtual())
				&& p1.isFailureInherited() == p2.isFailureInherited() && (p1.isFailureInherited() || p1.isFailure() == p2.isFailure())
				&& p1.isDefaultValueInherited() == p2.isDefaultValueInherited()
				&& (p1.isDefaultValueInherited() || Objects.equals(p1.getDefaultValue(), p2.getDefaultValue()))
				&& equalDescriptions(p1.getConfigurationDescription(), p2.getConfigurationDescription())
				&& equalConfigurations(p1.getConfiguration(), p2.getConfiguration()) && equalPluginData(p1, p2)
				&& equalUserAttributes(p1, p2);
	}

	/**
	 * Same walk as for parameters (key sets first, then values), keyed by template name.
	 */
	private static boolean equalTemplates(Map<String, StorageParameterTemplate> m1, Map<String, StorageParameterTemplate> m2) {
		m1 = nn(m1);
		m2 = nn(m2);
		if (!m1.keySet().equals(m2.keySet())) {
			return false;
		}
		for (Map.Entry<String, StorageParameterTemplate> e : m1.entrySet()) {
			if (!equalTemplates(e.getValue(), m2.get(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The template name has no inherited flag and is always compared. The template description has
	 * its own flag, separate from the description of the parameters.
	 */
	private static boolean equalTemplates(StorageParameterTemplate t1, StorageParameterTemplate t2) {
		if (t1 == t2) {
			return true;
		}
		if (null == t1 || null == t2) {
			return false;
		}
		return Objects.equals(t1.getTemplateName(), t2.getTemplateName())
				&& t1.isTemplateDescriptionInherited() == t2.isTemplateDescriptionInherited()
				&& (t1.isTemplateDescriptionInherited() || Objects.equals(t1.getTemplateDescription(), t2.getTemplateDescription()))
				&& t1.isAccessTypeInherited() == t2.isAccessTypeInherited()
				&& (t1.isAccessTypeInherited() || t1.getAccessType() == t2.getAccessType())
				&& t1.isNameInherited() == t2.isNameInherited() && (t1.isNameInherited() || Objects.equals(t1.getName(), t2.getName()))
				&& t1.isDescriptionInherited() == t2.isDescriptionInherited()
				&& (t1.isDescriptionInherited() || Objects.equals(t1.getDescription(), t2.getDescription()))
				&& t1.isDataTypeInherited() == t2.isDataTypeInherited() && (t1.isDataTypeInherited() || t1.getDataType() == t2.getDataType())
				&& t1.isUDTNameInherited() == t2.isUDTNameInherited()
				&& (t1.isUDTNameInherited() || Objects.equals(t1.getUDTName(), t2.getUDTName()))
				&& t1.isIdentifierIDInherited() == t2.isIdentifierIDInherited()
				&& (t1.isIdentifierIDInherited() || Objects.equals(t1.getIdentifierID(), t2.getIdentifierID()))
				&& t1.isOptionalInherited() == t2.isOptionalInherited()
				&& (t1.isOptionalInherited() || Objects.equals(t1.isOptional(), t2.isOptional()))
				&& t1.isVirtualInherited() == t2.isVirtualInherited()
				&& (t1.isVirtualInherited() || Objects.equals(t1.isVirtual(), t2.isVirtual()))
				&& t1.isFailureInherited() == t2.isFailureInherited()
				&& (t1.isFailureInherited() || Objects.equals(t1.isFailure(), t2.isFailure()))
				&& t1.isDefaultValueInherited() == t2.isDefaultValueInherited()
				&& (t1.isDefaultValueInherited() || Objects.equals(t1.getDefaultValue(), t2.getDefaultValue()))
				&& equalDescriptions(t1.getConfigurationDescription(), t2.getConfigurationDescription())
				&& equalConfigurations(t1.getConfiguration(), t2.getConfiguration()) && equalPluginData(t1, t2)
				&& equalUserAttributes(t1, t2);
	}

	/**
	 * Both containers must be non-null, and every caller reaches this only after its own null
	 * checks. Only the collections they return are null-guarded, so a missing one equals an empty
	 * one.
	 */
	private static boolean equalPluginData(PluginDataContainer c1, PluginDataContainer c2) {
		return nn(c1.getSupportedPlugins()).equals(nn(c2.getSupportedPlugins())) && nn(c1.getPluginDatas()).equals(nn(c2.getPluginDatas()));
	}

	/**
	 * Same contract for user attributes: the containers must be non-null, and a missing attribute
	 * map equals an empty one.
	 */
	private static boolean equalUserAttributes(UserAttributeContainer c1, UserAttributeContainer c2) {
		return nn(c1.getUserAttributes()).equals(nn(c2.getUserAttributes()));
	}
}
