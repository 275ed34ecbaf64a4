package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.common.IconDescriptor.Dimension;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;

import java.util.Map;
import java.util.UUID;

/**
 * The descriptor of an icon of the activity repository (changeable while in development).
 */
public class DefaultIconDescriptor extends AbstractActivityModelElement implements ChangeableIconDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Only name and description can change after construction. The ID, dimensions, revision and
	 * state are fixed.
	 */
	private final UUID id;
	private String name;
	private String description;
	private final Dimension[] dimensions;
	private final long revision;
	private final State state;

	/**
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param dimensions the sizes the icon is available in
	 * @param revision the revision
	 * @param state the state
	 * @param pluginData the plug-in data, <code>null</code> for none
	 * @param userAttributes the user attributes, <code>null</code> for none
	 */
	public DefaultIconDescriptor(UUID id, String name, String description, Dimension[] dimensions, long revision, State state, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
		this.id = id;
		this.name = name;
		this.description = description;
		// A null array becomes an empty one, so getDimensions never returns null. The copy is
		// shallow, so the Dimension objects are shared with the caller; later changes to the
		// caller's array do not reach this descriptor.
		this.dimensions = (null == dimensions) ? new Dimension[0] : dimensions.clone();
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
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Dimension[] getDimensions() {
		// Each call returns a fresh copy, so replacing or reordering entries of the result leaves
		// the descriptor unchanged.
		return dimensions.clone();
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
		return getClass().getSimpleName() + " " + name + " (" + id + ")";
	}
}
