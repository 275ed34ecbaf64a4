package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents a structural node.
 * A structural node belongs to the control flow of the process and is thus
 * defined by an entry and an exit edge.
 * 
 */
@XmlType(name = "StructuralNode")
public class StructuralNode extends Node {

	/**
	 * splitNodeId and blockNodeId stay null when the node is not embedded in a split, loop or
	 * block.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The type of the node (activity, start-point, end-point, etc.).
	 */
	@NotNull
	@XmlElement(required = true)
	public ProcessConstants.NodeType type;

	/**
	 * This refers to the top id of the node.
	 */
	@NotNull
	@XmlElement(required = true)
	public Integer topId;

	/**
	 * This id defines to which branch the node belongs.
	 */
	@NotNull
	@XmlElement(required = true)
	public Integer branchId;

	/**
	 * Referring to the split node if this node is <i>embedded</i> in a split- or loop-structure.
	 */
	public Integer splitNodeId;

	/**
	 * Referring to the parent block node if this node is <i>embedded</i> in a block.
	 */
	public Integer blockNodeId;

	/**
	 * The identifiers of the connections that are disabled.
	 */
	public List<@NotNull Integer> disabledConns;

}
