package de.bellero.adept2.model.processmodel;


import java.util.List;
import java.util.UUID;

/**
 * The entry of a template in the process repository: its reference together with its place in
 * the derivation tree of its process type and its deployments.
 */
public interface TemplateProxy extends TemplateReference {

	/**
	 * @return the ID of the template this one was derived from or <code>null</code>
	 */
	UUID getParentTemplateID();

	/**
	 * @return the IDs of the templates derived from this one
	 */
	List<UUID> getChildTemplateIDs();

	/**
	 * @return the creation time in milliseconds
	 */
	long getCreationTime();

	/**
	 * @return the internal version of the template in the repository
	 */
	String getInternalVersion();
}
