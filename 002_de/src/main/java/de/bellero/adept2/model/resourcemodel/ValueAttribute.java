package de.bellero.adept2.model.resourcemodel;

/**
 * An attribute holding a value.
 */
public interface ValueAttribute extends Attribute {
	/**
	 * @return the value
	 */
	Value getValue();
}
