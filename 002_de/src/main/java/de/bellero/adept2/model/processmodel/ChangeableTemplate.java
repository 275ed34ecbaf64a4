package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeProperty;

import java.util.Set;
import java.util.UUID;

/**
 * A template that can be changed. Structural changes are made between
 * {@link #startTransaction()} and {@link #endTransaction()}; the end of a transaction renumbers
 * the nodes topologically.
 */
public interface ChangeableTemplate extends Template, ChangePrimitives {

	/**
	 * Sets a new ID for the template and all its embedded templates.
	 * @param newID the new ID
	 */
	void updateID(UUID newID);

	/**
	 * Starts a transaction of changes.
	 */
	void startTransaction();

	/**
	 * Ends a transaction of changes and recomputes the topological IDs.
	 */
	void endTransaction();

	/**
	 * Adds a copy of the given data element with a new ID.
	 * @param dataElement the data element
	 * @return the added data element
	 */
	DataElement addDataElement(DataElement dataElement);

	/**
	 * Removes a node and its structural data.
	 * @param nodeID the ID of the node
	 */
	void removeNode(int nodeID);

	/**
	 * Updates properties of an edge.
	 * @param srcNodeID the ID of the source node
	 * @param destNodeID the ID of the destination node
	 * @param edge the edge holding the new values (and the type)
	 * @param edgeProperty the properties to update
	 * @return the updated edge
	 */
	Edge updateEdge(int srcNodeID, int destNodeID, Edge edge, EdgeProperty... edgeProperty);

	/**
	 * @param name the new name
	 */
	void setName(String name);

	/**
	 * @param description the new description
	 */
	void setDescription(String description);

	/**
	 * @param processType the new process type
	 */
	void setProcessType(String processType);

	/**
	 * @param version the new version
	 */
	void setVersion(String version);

	/**
	 * @param supervisorAgent the new supervisor agent
	 */
	void setSupervisorAgent(QualifiedAgent supervisorAgent);

	/**
	 * @param instanceNameTemplate the new template for instance names
	 */
	void setInstanceNameTemplate(String instanceNameTemplate);

	/**
	 * @param desc the new configuration description
	 */
	void setConfigurationDescription(ConfigurationDescription desc);

	/**
	 * @param conf the new configuration
	 */
	void setConfiguration(Configuration conf);

	/**
	 * @param conf the new test configuration
	 */
	void setTestConfiguration(Configuration conf);

	/**
	 * @param inputParameters the new input parameters
	 */
	void setInputParameters(Set<ProcessModelParameter> inputParameters);

	/**
	 * @param outputParameters the new output parameters
	 */
	void setOutputParameters(Set<ProcessModelParameter> outputParameters);
}
