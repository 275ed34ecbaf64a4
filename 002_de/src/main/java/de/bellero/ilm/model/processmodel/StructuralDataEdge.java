package de.bellero.ilm.model.processmodel;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A structural data edge represents a data dependency between an activity and
 * a data element.
 */
@XmlType(name = "StructuralDataEdge")
public class StructuralDataEdge extends DataEdge {

	/**
	 * All three ids are required integers that must match a node, connection and data element id
	 * within the same template.
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * Variables
	 */

	/**
	 * The edge needs to refer the structural node this edge is attached to.
	 */
	@NotNull
	@XmlElement(required = true)
	public Integer nodeId;

	/**
	 * The edge needs to refer the {@link de.bellero.ilm.model.processmodel.Edge edge} the declares the access to the data.
	 */
	@NotNull
	@XmlElement(required = true)
	public Integer connId;

	/**
	 * The edge needs to refer the actual data element it is attached to.
	 */
	@NotNull
	@XmlElement(required = true)
	public Integer dataElementId;

}
