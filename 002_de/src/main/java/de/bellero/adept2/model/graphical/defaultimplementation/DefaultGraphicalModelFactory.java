/*
 * Builds the default graphical model objects by passing each factory argument straight to the
 * default implementation classes. Render options go unchanged to DefaultRenderOptions. For process
 * image data, the separate width and height are first packed into one absolute Rectangle, then
 * DefaultProcessImageData is built. The factory has no fields, so one instance can serve any
 * number of calls.
 */
package de.bellero.adept2.model.graphical.defaultimplementation;

import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.Rectangle;
import de.bellero.adept2.model.graphical.RenderOptions;

import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of {@link GraphicalModelFactory}.
 */
public class DefaultGraphicalModelFactory implements GraphicalModelFactory {

	/**
	 * Creates the factory; the configuration is accepted but not read.
	 * @param configuration the configuration of this factory
	 */
	public DefaultGraphicalModelFactory(Configuration configuration) {
		// nothing is configurable
	}

	@Override
	public RenderOptions createRenderOptions(String type, int width, int height, Rectangle viewPort,
			Boolean dataEdgesVisible, Boolean dataElementsVisible, Boolean systemDataEdgesVisible,
			Boolean systemDataElementsVisible, Boolean decisionDataEdgesVisible, Boolean decisionDataElementsVisible,
			Boolean dataFlowLaneVisible, Boolean syncEdgesVisible, Boolean hiddenNodesVisible,
			Map<String, String> advancedOptions) {
		// The arguments are forwarded in the same order. Both signatures list the nine Boolean
		// flags identically, and a reordering in either one would still compile, so the two must
		// be changed together.
		return new DefaultRenderOptions(type, width, height, viewPort, dataEdgesVisible, dataElementsVisible,
				systemDataEdgesVisible, systemDataElementsVisible, decisionDataEdgesVisible, decisionDataElementsVisible,
				dataFlowLaneVisible, syncEdgesVisible, hiddenNodesVisible, advancedOptions);
	}

	@Override
	public ProcessImageData createProcessImageData(String type, byte[] image, int width, int height,
			Map<Integer, Rectangle> nodeArea, Map<Integer, Rectangle> dataElementArea) {
		// The size uses the four-argument constructor anchored at (0, 0), so a 640 by 480 image
		// gives x=0, y=0, width=640, height=480, relative=false. The three-argument absolute form
		// would set both dimensions to 0.
		return new DefaultProcessImageData(type, image, new Rectangle(0, 0, width, height), nodeArea, dataElementArea);
	}
}
