package de.bellero.filero.datasource;

import java.io.Serializable;
import java.util.List;

/**
 * Container for information about FILERO's classes and archive structure that can be requested via a FILERO connection
 */
public interface FileroCatalog extends Serializable {

	/**
	 * @return the FILERO classes that are secured via permissions or are not temporary
	 */
	List<FileroClass> getClasses();

	/**
	 * @param className the FILERO class' name. If a FILERO class name has been renamed during design time, this method
	 *            will also find FILERO classes with a previous name.
	 * 
	 * @return the corresponding FILERO class or null if nothing has been found
	 */
	FileroClass getClass(String className);

	/**
	 * @return the FILERO root archives that are secured via permissions
	 */
	List<FileroArchiveNode> getArchives();

	/**
	 * @return the FILERO archive node with the given id or null if nothing has been found
	 */
	FileroArchiveNode getArchiveNode(long id);

	/**
	 * @return all FILERO archive nodes that are a child of the given parent archive node and are secured via
	 *         permissions
	 */
	List<FileroArchiveNode> getChildArchiveNodes(long parentNodeId);

}
