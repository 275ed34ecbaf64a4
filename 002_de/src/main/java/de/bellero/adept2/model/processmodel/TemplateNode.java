package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A node of a template tree: a template with the templates it uses as sub-processes.
 */
public interface TemplateNode extends Serializable {

	/**
	 * @return the reference of the template
	 */
	TemplateReference getTemplate();

	/**
	 * @return the data elements of the template
	 */
	Set<DataElement> getDataElements();

	/**
	 * @return the ID of the node of the parent template that uses this template
	 *         (<code>Integer.MIN_VALUE</code> for a root)
	 */
	int getNodeID();

	/**
	 * @return the child templates by the ID of the node that uses them
	 */
	Map<Integer, ? extends TemplateNode> getChildren();
}
