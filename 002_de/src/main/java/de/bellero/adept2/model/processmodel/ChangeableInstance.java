package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

import java.util.Set;

/**
 * An instance that can be changed ad hoc. The change primitives work on the instance-specific
 * template of the instance.
 */
public interface ChangeableInstance extends Instance, ChangePrimitives {

	/**
	 * @param name the new name
	 */
	void setName(String name);

	/**
	 * @param supervisorAgent the new supervisor agent
	 */
	void setSupervisorAgent(QualifiedAgent supervisorAgent);

	/**
	 * @param nodeID the ID of a node
	 * @param state the new state of the node
	 */
	void setNodeState(int nodeID, NodeState state);

	/**
	 * @param inputParameters the new input parameters of the (instance-specific) template
	 */
	void setInputParameters(Set<ProcessModelParameter> inputParameters);

	/**
	 * @param outputParameters the new output parameters of the (instance-specific) template
	 */
	void setOutputParameters(Set<ProcessModelParameter> outputParameters);
}
