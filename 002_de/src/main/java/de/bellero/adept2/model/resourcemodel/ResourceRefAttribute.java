package de.bellero.adept2.model.resourcemodel;

/**
 * An attribute referring to another resource.
 */
public interface ResourceRefAttribute extends Attribute {
	/**
	 * @return the ID of the referred resource
	 */
	String getResourceRef();
}
