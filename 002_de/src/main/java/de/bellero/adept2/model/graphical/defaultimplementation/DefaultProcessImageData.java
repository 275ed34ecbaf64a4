package de.bellero.adept2.model.graphical.defaultimplementation;

import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.Rectangle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link ProcessImageData}.
 */
public class DefaultProcessImageData implements ProcessImageData {

	private static final long				serialVersionUID	= 1L;

	private final String					type;

	private final byte[]					image;

	private final Rectangle					imageSize;

	private final Map<Integer, Rectangle>	nodeArea;

	private final Map<Integer, Rectangle>	dataElementArea;

	/**
	 * @param type the type (format) of the image
	 * @param image the image
	 * @param imageSize the size of the image
	 * @param nodeArea the areas of the nodes by node ID or <code>null</code>
	 * @param dataElementArea the areas of the data elements by data element ID or <code>null</code>
	 */
	public DefaultProcessImageData(String type, byte[] image, Rectangle imageSize, Map<Integer, Rectangle> nodeArea,
			Map<Integer, Rectangle> dataElementArea) {
		this.type = type;
		this.image = image;
		this.imageSize = imageSize;
		// The area maps are copied, so later changes to the caller's maps do not show here. Null
		// becomes an empty map, so the getters never return null. The Rectangle values are shared;
		// their fields are final.
		this.nodeArea = nodeArea == null ? new HashMap<>() : new HashMap<>(nodeArea);
		this.dataElementArea = dataElementArea == null ? new HashMap<>() : new HashMap<>(dataElementArea);
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public byte[] getImage() {
		// The array is returned as stored, not copied, so writing into it changes this object.
		return this.image;
	}

	@Override
	public Rectangle getImageSize() {
		return this.imageSize;
	}

	@Override
	public Map<Integer, Rectangle> getNodeArea() {
		// A read-only view over the internal copy.
		return Collections.unmodifiableMap(this.nodeArea);
	}

	@Override
	public Map<Integer, Rectangle> getDataElementArea() {
		return Collections.unmodifiableMap(this.dataElementArea);
	}
}
