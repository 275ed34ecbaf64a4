package de.bellero.ilm.model.processmodel;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A structural edge is the edge that connects two structural nodes to define a
 * control flow.
 */
@XmlType(name = "StructuralEdge")
public class StructuralEdge extends Edge {

	/**
	 * Both ends are node ids within the same template; validation checks only that they are
	 * present, not that the nodes exist.
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * Variables
	 */

	/**
	 * The identifier of the node from which the flow leaves.
	 */
	@NotNull
	@XmlElement(required = true)
	public Integer srcNodeId;

	/**
	 * The identifier of the node to which the flow goes.
	 */
	@NotNull
	@XmlElement(required = true)
	public Integer destNodeId;

}
