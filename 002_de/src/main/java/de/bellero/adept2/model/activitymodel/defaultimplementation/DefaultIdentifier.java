package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;

import java.util.Map;
import java.util.UUID;

/**
 * An identifier: the semantics of parameters.
 */
public class DefaultIdentifier extends AbstractActivityModelElement implements Identifier {

	private static final long serialVersionUID = 1L;

	/**
	 * All attributes are final and set only by the constructor. Null arguments are kept as null.
	 */
	private final UUID id;
	private final String name;
	private final String description;
	private final long revision;
	private final State state;

	/**
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param revision the revision
	 * @param state the state
	 * @param pluginData the plug-in data, <code>null</code> for none
	 * @param userAttributes the user attributes, <code>null</code> for none
	 */
	public DefaultIdentifier(UUID id, String name, String description, long revision, State state, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// The superclass holds plug-in data and user attributes; null for either means none.
		super(pluginData, userAttributes);
		this.id = id;
		this.name = name;
		this.description = description;
		this.revision = revision;
		this.state = state;
	}

	@Override
	public UUID getID() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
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
	public String toString() {
		// Uses the runtime class name, so a subclass prints under its own name.
		return getClass().getSimpleName() + " " + name + " (" + id + ")";
	}
}
