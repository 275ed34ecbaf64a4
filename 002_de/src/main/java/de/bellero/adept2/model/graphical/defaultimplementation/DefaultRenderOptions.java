/*
 * Immutable holder of the settings for rendering a process graph: the constructor stores every
 * argument and each getter returns one of them. Visibility flags are kept as Boolean objects so
 * that null survives and the choice stays with the renderer. The advanced options map is copied at
 * construction and exposed only as an unmodifiable view. Because of that, later changes to the
 * caller's map do not reach this object, and nothing can change the options through the getter.
 */
package de.bellero.adept2.model.graphical.defaultimplementation;

import de.bellero.adept2.model.graphical.Rectangle;
import de.bellero.adept2.model.graphical.RenderOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link RenderOptions}.
 */
public class DefaultRenderOptions implements RenderOptions {

	private static final long			serialVersionUID	= 1L;

	private final String				type;

	/**
	 * Stored without checks; 0 or any negative value means the width is not set.
	 */
	private final int					width;

	/**
	 * Like the width, 0 or less means the height is not set.
	 */
	private final int					height;

	/**
	 * Null means the whole graph is rendered.
	 */
	private final Rectangle				viewPort;

	/**
	 * Each of these nine flags may be null, which leaves that choice to the renderer; nothing here
	 * replaces null with a default.
	 */
	private final Boolean				dataEdgesVisible;

	private final Boolean				dataElementsVisible;

	private final Boolean				systemDataEdgesVisible;

	private final Boolean				systemDataElementsVisible;

	private final Boolean				decisionDataEdgesVisible;

	private final Boolean				decisionDataElementsVisible;

	private final Boolean				dataFlowLaneVisible;

	private final Boolean				syncEdgesVisible;

	private final Boolean				hiddenNodesVisible;

	private final Map<String, String>	advancedOptions;

	/**
	 * Creates render options; see
	 * {@link de.bellero.adept2.model.graphical.GraphicalModelFactory#createRenderOptions}.
	 */
	@SuppressWarnings("javadoc")
	public DefaultRenderOptions(String type, int width, int height, Rectangle viewPort, Boolean dataEdgesVisible,
			Boolean dataElementsVisible, Boolean systemDataEdgesVisible, Boolean systemDataElementsVisible,
			Boolean decisionDataEdgesVisible, Boolean decisionDataElementsVisible, Boolean dataFlowLaneVisible,
			Boolean syncEdgesVisible, Boolean hiddenNodesVisible, Map<String, String> advancedOptions) {
		this.type = type;
		this.width = width;
		this.height = height;
		this.viewPort = viewPort;
		this.dataEdgesVisible = dataEdgesVisible;
		this.dataElementsVisible = dataElementsVisible;
		this.systemDataEdgesVisible = systemDataEdgesVisible;
		this.systemDataElementsVisible = systemDataElementsVisible;
		this.decisionDataEdgesVisible = decisionDataEdgesVisible;
		this.decisionDataElementsVisible = decisionDataElementsVisible;
		this.dataFlowLaneVisible = dataFlowLaneVisible;
		this.syncEdgesVisible = syncEdgesVisible;
		this.hiddenNodesVisible = hiddenNodesVisible;
		// The map is copied, so the caller may keep changing its own map. A null argument becomes
		// an empty map, so getAdvancedOptions never returns null.
		this.advancedOptions = advancedOptions == null ? new HashMap<>() : new HashMap<>(advancedOptions);
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	@Override
	public Rectangle getViewPort() {
		return this.viewPort;
	}

	@Override
	public Boolean dataEdgesVisible() {
		return this.dataEdgesVisible;
	}

	@Override
	public Boolean dataElementsVisible() {
		return this.dataElementsVisible;
	}

	@Override
	public Boolean systemDataEdgesVisible() {
		return this.systemDataEdgesVisible;
	}

	@Override
	public Boolean systemDataElementsVisible() {
		return this.systemDataElementsVisible;
	}

	@Override
	public Boolean decisionDataEdgesVisible() {
		return this.decisionDataEdgesVisible;
	}

	@Override
	public Boolean decisionDataElementsVisible() {
		return this.decisionDataElementsVisible;
	}

	@Override
	public Boolean dataFlowLaneVisible() {
		return this.dataFlowLaneVisible;
	}

	@Override
	public Boolean syncEdgesVisible() {
		return this.syncEdgesVisible;
	}

	@Override
	public Boolean hiddenNodesVisible() {
		return this.hiddenNodesVisible;
	}

	@Override
	public Map<String, String> getAdvancedOptions() {
		// A new read-only wrapper over the private copy is returned on each call; any put or
		// remove on it throws UnsupportedOperationException.
		return Collections.unmodifiableMap(this.advancedOptions);
	}
}
