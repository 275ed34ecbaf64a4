package de.bellero.adept2.model.resourcemodel;

/**
 * An attribute holding a point of interest.
 */
public interface PoiAttribute extends Attribute {
	/**
	 * @return the point of interest
	 */
	Poi getPoi();
}
