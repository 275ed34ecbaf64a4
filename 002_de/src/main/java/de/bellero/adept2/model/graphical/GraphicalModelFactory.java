package de.bellero.adept2.model.graphical;

import java.util.Map;

/**
 * Factory for the objects of the graphical model.
 */
public interface GraphicalModelFactory {

	/**
	 * Creates render options.
	 * @param type the type (format) of the image
	 * @param width the width (0 or less: not set)
	 * @param height the height (0 or less: not set)
	 * @param viewPort the part of the graph to render or <code>null</code>
	 * @param dataEdgesVisible whether data edges are shown
	 * @param dataElementsVisible whether data elements are shown
	 * @param systemDataEdgesVisible whether system data edges are shown
	 * @param systemDataElementsVisible whether system data elements are shown
	 * @param decisionDataEdgesVisible whether the data edges of decisions are shown
	 * @param decisionDataElementsVisible whether the data elements of decisions are shown
	 * @param dataFlowLaneVisible whether the data flow lane is shown
	 * @param syncEdgesVisible whether synchronisation edges are shown
	 * @param hiddenNodesVisible whether hidden nodes are shown
	 * @param advancedOptions further options or <code>null</code>
	 * @return the render options
	 */
	RenderOptions createRenderOptions(String type, int width, int height, Rectangle viewPort, Boolean dataEdgesVisible,
			Boolean dataElementsVisible, Boolean systemDataEdgesVisible, Boolean systemDataElementsVisible,
			Boolean decisionDataEdgesVisible, Boolean decisionDataElementsVisible, Boolean dataFlowLaneVisible,
			Boolean syncEdgesVisible, Boolean hiddenNodesVisible, Map<String, String> advancedOptions);

	/**
	 * Creates process image data.
	 * @param type the type (format) of the image
	 * @param image the image
	 * @param width the width of the image
	 * @param height the height of the image
	 * @param nodeArea the areas of the nodes by node ID
	 * @param dataElementArea the areas of the data elements by data element ID
	 * @return the process image data
	 */
	ProcessImageData createProcessImageData(String type, byte[] image, int width, int height,
			Map<Integer, Rectangle> nodeArea, Map<Integer, Rectangle> dataElementArea);
}
