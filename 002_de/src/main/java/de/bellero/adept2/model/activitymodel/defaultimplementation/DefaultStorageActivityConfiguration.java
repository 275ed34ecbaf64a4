package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A stored activity configuration: entries may also be taken from input parameters or process
 * configurations.
 */
public class DefaultStorageActivityConfiguration extends DefaultStorageConfiguration implements StorageActivityConfiguration {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> fromInputParameters;

	private final Map<String, String> fromProcessConfigurations;

	/**
	 * @param values the values, copied; <code>null</code> for none
	 * @param fromInputParameters entry to input parameter, copied; <code>null</code> for none
	 * @param fromProcessConfigurations entry to process configuration entry, copied;
	 *            <code>null</code> for none
	 * @param fixedForChildren the entries fixed for the inheriting entities, copied;
	 *            <code>null</code> for none
	 */
	public DefaultStorageActivityConfiguration(Map<String, String> values, Map<String, String> fromInputParameters,
			Map<String, String> fromProcessConfigurations, Set<String> fixedForChildren) {
		super(values, fixedForChildren);
		// Both maps are copies, so later changes to the caller's maps do not show here. Null gives
		// an empty map. The getters return these maps themselves, so edits through them change
		// this configuration.
		this.fromInputParameters = (null == fromInputParameters) ? new HashMap<>() : new HashMap<>(fromInputParameters);
		this.fromProcessConfigurations = (null == fromProcessConfigurations) ? new HashMap<>() : new HashMap<>(fromProcessConfigurations);
	}

	@Override
	public Map<String, String> getFromInputParameters() {
		return fromInputParameters;
	}

	@Override
	public Map<String, String> getFromProcessConfigurations() {
		return fromProcessConfigurations;
	}

	@Override
	public boolean equals(Object obj) {
		// super.equals already requires the same runtime class and equal values and fixed entries.
		// The cast below therefore cannot throw.
		if (!super.equals(obj)) {
			return false;
		}
		DefaultStorageActivityConfiguration other = (DefaultStorageActivityConfiguration) obj;
		return fromInputParameters.equals(other.fromInputParameters) && fromProcessConfigurations.equals(other.fromProcessConfigurations);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal objects get equal hashes.
		return 31 * (31 * super.hashCode() + fromInputParameters.hashCode()) + fromProcessConfigurations.hashCode();
	}

	@Override
	public String toString() {
		return super.toString() + ", fromInputParameters=" + fromInputParameters + ", fromProcessConfigurations="
				+ fromProcessConfigurations;
	}
}
