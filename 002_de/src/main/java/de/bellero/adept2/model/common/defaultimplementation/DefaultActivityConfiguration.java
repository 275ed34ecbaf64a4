package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Default implementation of {@link ActivityConfiguration}; immutable. An entry gets its value
 * either directly, from an input parameter or from an entry of the process configuration.
 */
public class DefaultActivityConfiguration extends DefaultConfiguration implements ActivityConfiguration {

	private static final long serialVersionUID = 1L;

	/** the input parameters the entries get their values from */
	protected final Map<String, String> fromInputParameter;

	/** the process configuration entries the entries get their values from */
	protected final Map<String, String> fromProcessConfiguration;

	/**
	 * @param values the values of the entries, copied; may be <code>null</code>
	 * @param fromInputParameter the input parameters entries get their values from, copied; may
	 *            be <code>null</code>
	 * @param fromProcessConfiguration the process configuration entries entries get their values
	 *            from, copied; may be <code>null</code>
	 * @param fixed the names of the fixed entries, copied; may be <code>null</code>
	 * @param configurationIDs the IDs of the configurations the entries originate from, copied;
	 *            may be <code>null</code>
	 */
	public DefaultActivityConfiguration(Map<String, String> values, Map<String, String> fromInputParameter,
			Map<String, String> fromProcessConfiguration, Set<String> fixed, Map<String, String> configurationIDs) {
		super(values, fixed, configurationIDs);
		// The copies keep later changes by the caller out of this immutable configuration. null
		// becomes an empty map, so lookups need no null check.
		this.fromInputParameter = (null == fromInputParameter) ? new HashMap<>() : new HashMap<>(fromInputParameter);
		this.fromProcessConfiguration = (null == fromProcessConfiguration) ? new HashMap<>() : new HashMap<>(fromProcessConfiguration);
	}

	/**
	 * Copies a configuration; the mappings to input parameters and process configuration entries
	 * are copied if it is an {@link ActivityConfiguration}.
	 *
	 * @param template the configuration to copy, may be <code>null</code>
	 */
	public DefaultActivityConfiguration(Configuration template) {
		super(template);
		this.fromInputParameter = new HashMap<>();
		this.fromProcessConfiguration = new HashMap<>();
		// For a plain Configuration every entry keeps the value copied by the superclass, and no
		// mappings are added.
		if (template instanceof ActivityConfiguration) {
			ActivityConfiguration ac = (ActivityConfiguration) template;
			for (String entry : template.getAllEntries()) {
				String param = ac.fromInputParameter(entry);
				if (null != param) {
					fromInputParameter.put(entry, param);
					// The superclass copied the entry's value as well. Removing it leaves the
					// mapping as the entry's only source, while getAllEntries still lists the
					// entry.
					values.remove(entry);
				}
				String procConf = ac.fromProcessConfiguration(entry);
				if (null != procConf) {
					fromProcessConfiguration.put(entry, procConf);
					values.remove(entry);
				}
			}
		}
	}

	@Override
	public Collection<String> getAllEntries() {
		// This is the union of direct and mapped entries, sorted by name. An entry held in more
		// than one map appears once.
		Set<String> ret = new TreeSet<>(values.keySet());
		ret.addAll(fromInputParameter.keySet());
		ret.addAll(fromProcessConfiguration.keySet());
		return Collections.unmodifiableSet(ret);
	}

	@Override
	public String fromInputParameter(String entry) {
		return fromInputParameter.get(entry);
	}

	@Override
	public String fromProcessConfiguration(String entry) {
		return fromProcessConfiguration.get(entry);
	}

	@Override
	public boolean equals(Object obj) {
		// super.equals has already required the exact same class, so these casts cannot fail.
		return super.equals(obj) && fromInputParameter.equals(((DefaultActivityConfiguration) obj).fromInputParameter)
				&& fromProcessConfiguration.equals(((DefaultActivityConfiguration) obj).fromProcessConfiguration);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), fromInputParameter, fromProcessConfiguration);
	}
}
