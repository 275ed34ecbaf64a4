package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;

import java.util.Map;
import java.util.UUID;

/**
 * A reference to an executable component description: its identifying and descriptive attributes.
 */
public class DefaultECDReference extends AbstractActivityModelElement implements ECDReference {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String developerDescription;
	private final long revision;
	private final State state;
	private final UUID iconID;

	/**
	 * @param name the name
	 * @param developerDescription the description for developers
	 * @param revision the revision
	 * @param state the state
	 * @param iconID the ID of the icon
	 * @param pluginData the plug-in data, <code>null</code> for none
	 * @param userAttributes the user attributes, <code>null</code> for none
	 */
	public DefaultECDReference(String name, String developerDescription, long revision, State state, UUID iconID, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// Attributes are stored as given, with no null checks.
		super(pluginData, userAttributes);
		this.name = name;
		this.developerDescription = developerDescription;
		this.revision = revision;
		this.state = state;
		this.iconID = iconID;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDeveloperDescription() {
		return developerDescription;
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
	public UUID getIconID() {
		return iconID;
	}

	@Override
	public String toString() {
		// Uses the runtime class's simple name, so a subclass shows its own name. The revision is
		// not included.
		return getClass().getSimpleName() + " " + name;
	}
}
