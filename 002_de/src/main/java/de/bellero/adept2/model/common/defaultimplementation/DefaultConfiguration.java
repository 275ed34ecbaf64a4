package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Default implementation of {@link Configuration}; immutable. The values are parsed with
 * {@link ConfigurationTools}.
 */
public class DefaultConfiguration implements Configuration {

	private static final long serialVersionUID = 1L;

	/** the values of the entries; an entry may have the value <code>null</code> */
	protected final Map<String, String> values;

	/** the names of the fixed entries */
	protected final Set<String> fixed;

	/** the IDs of the configurations the entries originate from */
	protected final Map<String, String> configurationIDs;

	/**
	 * @param values the values of the entries, copied; may be <code>null</code>
	 * @param fixed the names of the fixed entries, copied; may be <code>null</code>
	 * @param configurationIDs the IDs of the configurations the entries originate from, copied;
	 *            may be <code>null</code>
	 */
	public DefaultConfiguration(Map<String, String> values, Set<String> fixed, Map<String, String> configurationIDs) {
		// The copies keep the configuration independent of the caller's collections. null becomes
		// empty, and HashMap allows the null values an entry may have.
		this.values = (null == values) ? new HashMap<>() : new HashMap<>(values);
		this.fixed = (null == fixed) ? new HashSet<>() : new HashSet<>(fixed);
		this.configurationIDs = (null == configurationIDs) ? new HashMap<>() : new HashMap<>(configurationIDs);
	}

	/**
	 * Copies a configuration.
	 *
	 * @param template the configuration to copy, may be <code>null</code>
	 */
	public DefaultConfiguration(Configuration template) {
		// This starts from empty collections that are filled below, so a null template gives an
		// empty configuration.
		this(null, null, null);
		if (null != template) {
			for (String entry : template.getAllEntries()) {
				// The entry is put even when its value is null, so it still appears in
				// getAllEntries.
				values.put(entry, template.getString(entry));
				if (template.isFixed(entry)) {
					fixed.add(entry);
				}
				String id = template.getConfigurationID(entry);
				// Only present IDs are stored, so getConfigurationID gives null both for unknown
				// entries and for entries without an ID.
				if (null != id) {
					configurationIDs.put(entry, id);
				}
			}
		}
	}

	@Override
	public Collection<String> getAllEntries() {
		// This is a sorted snapshot of the names, and entries whose value is null are included.
		return Collections.unmodifiableSet(new TreeSet<>(values.keySet()));
	}

	@Override
	public String getString(String entry) {
		return values.get(entry);
	}

	@Override
	public Boolean getBoolean(String entry) {
		String v = values.get(entry);
		// A missing entry and one whose value is null both give null. The value is parsed anew on
		// each call.
		return (null == v) ? null : ConfigurationTools.parseBoolean(v);
	}

	@Override
	public Long getInteger(String entry) {
		String v = values.get(entry);
		return (null == v) ? null : ConfigurationTools.parseInteger(v);
	}

	@Override
	public Double getFloat(String entry) {
		String v = values.get(entry);
		return (null == v) ? null : ConfigurationTools.parseFloat(v);
	}

	@Override
	public Date getDate(String entry) {
		String v = values.get(entry);
		return (null == v) ? null : ConfigurationTools.parseDate(v);
	}

	@Override
	public URI getURI(String entry) {
		String v = values.get(entry);
		return (null == v) ? null : ConfigurationTools.parseURI(v);
	}

	@Override
	public byte[] getUDT(String entry) {
		String v = values.get(entry);
		return (null == v) ? null : ConfigurationTools.parseUDT(v);
	}

	@Override
	public boolean isFixed(String entry) {
		return fixed.contains(entry);
	}

	@Override
	public String getConfigurationID(String entry) {
		return configurationIDs.get(entry);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// An exact class match is used rather than instanceof, so equal objects always share a
		// class. Subclass equals methods can therefore cast obj after calling this.
		if (null == obj || obj.getClass() != getClass()) {
			return false;
		}
		DefaultConfiguration other = (DefaultConfiguration) obj;
		return values.equals(other.values) && fixed.equals(other.fixed) && configurationIDs.equals(other.configurationIDs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(values, fixed, configurationIDs);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
