package de.bellero.adept2.model.graphical;

import java.io.Serializable;
import java.util.Map;

/**
 * A rendered image of a process graph with the areas its nodes and data elements occupy.
 */
public interface ProcessImageData extends Serializable {

	/**
	 * @return the type (format) of the image, e.g. "png"
	 */
	String getType();

	/**
	 * @return the image
	 */
	byte[] getImage();

	/**
	 * @return the size of the image
	 */
	Rectangle getImageSize();

	/**
	 * @return the areas of the nodes by node ID
	 */
	Map<Integer, Rectangle> getNodeArea();

	/**
	 * @return the areas of the data elements by data element ID
	 */
	Map<Integer, Rectangle> getDataElementArea();
}
