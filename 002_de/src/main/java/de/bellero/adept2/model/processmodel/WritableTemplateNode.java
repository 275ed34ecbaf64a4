package de.bellero.adept2.model.processmodel;

import java.util.Map;

/**
 * A node of a template tree to which children can be added.
 */
public interface WritableTemplateNode extends TemplateNode {

	/**
	 * Adds a child template.
	 * @param nodeID the ID of the node of this template that uses the child
	 * @param child the child
	 */
	void addChild(int nodeID, WritableTemplateNode child);

	/**
	 * This narrows the inherited Map<Integer, ? extends TemplateNode> so callers get
	 * WritableTemplateNode children without casting.
	 */
	@Override
	Map<Integer, WritableTemplateNode> getChildren();
}
