package de.bellero.adept2.model.graphical;

import java.io.Serializable;
import java.util.Map;

/**
 * The options for rendering a process graph. A visibility flag that is <code>null</code> leaves
 * the choice to the renderer.
 */
public interface RenderOptions extends Serializable {

	/**
	 * @return the type (format) of the image, e.g. "png"
	 */
	String getType();

	/**
	 * @return the width of the image (0 or less: not set)
	 */
	int getWidth();

	/**
	 * @return the height of the image (0 or less: not set)
	 */
	int getHeight();

	/**
	 * @return the part of the graph to render or <code>null</code> for all
	 */
	Rectangle getViewPort();

	/**
	 * @return whether data edges are shown
	 */
	Boolean dataEdgesVisible();

	/**
	 * @return whether data elements are shown
	 */
	Boolean dataElementsVisible();

	/**
	 * @return whether system data edges are shown
	 */
	Boolean systemDataEdgesVisible();

	/**
	 * @return whether system data elements are shown
	 */
	Boolean systemDataElementsVisible();

	/**
	 * @return whether the data edges of decisions are shown
	 */
	Boolean decisionDataEdgesVisible();

	/**
	 * @return whether the data elements of decisions are shown
	 */
	Boolean decisionDataElementsVisible();

	/**
	 * @return whether the data flow lane is shown
	 */
	Boolean dataFlowLaneVisible();

	/**
	 * @return whether synchronisation edges are shown
	 */
	Boolean syncEdgesVisible();

	/**
	 * @return whether hidden nodes are shown
	 */
	Boolean hiddenNodesVisible();

	/**
	 * @return further options of the renderer
	 */
	Map<String, String> getAdvancedOptions();
}
