package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reference to a configuration set: its identifying and descriptive attributes and, if read,
 * the operations it configures.
 */
public class DefaultCSReference extends AbstractActivityModelElement implements CSReference {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String developerDescription;
	private final long revision;
	private final State state;
	private final Map<String, Collection<String>> operationNames;

	/**
	 * @param name the name
	 * @param developerDescription the description for developers
	 * @param revision the revision
	 * @param state the state
	 * @param operationNames executable component name to operation names, <code>null</code> if
	 *            not read
	 * @param pluginData the plug-in data, <code>null</code> for none
	 * @param userAttributes the user attributes, <code>null</code> for none
	 */
	public DefaultCSReference(String name, String developerDescription, long revision, State state,
			Map<String, Collection<String>> operationNames, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// No attribute is checked for null; each is stored as given.
		super(pluginData, userAttributes);
		this.name = name;
		this.developerDescription = developerDescription;
		this.revision = revision;
		this.state = state;
		// A null map stays null and is kept apart from an empty map, because null means the
		// operation names were not read.
		if (null == operationNames) {
			this.operationNames = null;
		} else {
			// A LinkedHashMap keeps the caller's order. Each collection is copied, so later
			// changes by the caller do not show here. A null collection becomes empty, and both
			// levels are wrapped unmodifiable.
			Map<String, Collection<String>> copy = new LinkedHashMap<>();
			for (Map.Entry<String, Collection<String>> e : operationNames.entrySet()) {
				copy.put(e.getKey(), Collections.unmodifiableCollection(
						(null == e.getValue()) ? new ArrayList<String>() : new ArrayList<>(e.getValue())));
			}
			this.operationNames = Collections.unmodifiableMap(copy);
		}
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

	/**
	 * @return executable component name to operation names, <code>null</code> if not read
	 */
	@Override
	public Map<String, Collection<String>> getOperationNames() {
		return operationNames;
	}

	@Override
	public String toString() {
		return "CSReference " + name + " (revision " + revision + ")";
	}
}
