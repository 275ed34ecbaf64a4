package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.WritableTemplateNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Default implementation of {@link WritableTemplateNode}.
 */
public class DefaultTemplateNode implements WritableTemplateNode {

	private static final long							serialVersionUID	= 1L;

	/** The template. */
	private final TemplateReference						template;

	/** The data elements of the template. */
	private final Set<DataElement>						dataElements;

	/** The node of the parent template using the template. */
	private final int									nodeID;

	/** The children by node ID. */
	private final Map<Integer, WritableTemplateNode>	children			= new TreeMap<>();

	/**
	 * @param template the template
	 * @param dataElements the data elements of the template or <code>null</code>
	 * @param nodeID the node of the parent template that uses the template
	 *        (<code>Integer.MIN_VALUE</code> for a root)
	 */
	public DefaultTemplateNode(TemplateReference template, Set<DataElement> dataElements, int nodeID) {
		this.template = template;
		// The set is copied, so later changes to the caller's set do not reach this node. A null
		// argument gives an empty set.
		this.dataElements = dataElements == null ? new HashSet<>() : new HashSet<>(dataElements);
		this.nodeID = nodeID;
	}

	@Override
	public TemplateReference getTemplate() {
		return this.template;
	}

	@Override
	public Set<DataElement> getDataElements() {
		return Collections.unmodifiableSet(this.dataElements);
	}

	@Override
	public int getNodeID() {
		return this.nodeID;
	}

	@Override
	public void addChild(int childNodeID, WritableTemplateNode child) {
		// Each node ID holds at most one child. Adding a second child with the same ID replaces
		// the first.
		this.children.put(Integer.valueOf(childNodeID), child);
	}

	@Override
	public Map<Integer, WritableTemplateNode> getChildren() {
		return Collections.unmodifiableMap(this.children);
	}

	@Override
	public String toString() {
		// This includes the children's own toString, so it prints the whole subtree.
		return this.template + " at node " + this.nodeID + " " + this.children.values();
	}
}
