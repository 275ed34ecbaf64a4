package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class contains the execution data of nodes.
 */
@XmlType(name = "NodeInstanceData")
public class NodeInstanceData implements Serializable
{
	/**
	 * One object exists per node, and subInstIds is a list of lists, so each inner list holds the
	 * sub-instance ids of one group of nodes.
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * Variables
	 */

	/**
	 * This attribute indicates the state of the node in the template.
	 */
	@NotNull
	@XmlElement(required = true)
	public ProcessConstants.NodeState state;

	/**
	 * This attribute indicates the iteration count of the node in the template.
	 * 0 means the first iteration.
	 * There is only one NodeInstanceData object per node in an instance, even if
	 * the node is executed multiple times.
	 * In that case, only the last executed iteration is adressed.
	 */
	@NotNull
	@XmlElement(required = true)
	public Integer iteration;

	/**
	 * The execution mode of this activity.
	 */
	public ProcessConstants.ExecutionMode executionMode;

	/**
	 * The agent performing this node.
	 */
	@Valid
	public QualifiedAgent performingAgent;

	/**
	 * Contains references to the sub-process instances (over several nodes)
	 * spawned by the activity - if it is a multiple execution activity. The inner lists are
	 * ArrayLists (JAXB cannot bind an interface as list element).
	 */
	public List<ArrayList<UUID>> subInstIds;
}
