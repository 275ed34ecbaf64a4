package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.EBPType;

import java.io.Serializable;
import java.net.URI;
import java.util.UUID;

/**
 * A reference to the executable business process of a node of an instance in one iteration,
 * with the execution managers (and runtime managers) responsible for it.
 */
public interface EBPInstanceReference extends Serializable {

	/**
	 * @return the type of the executable business process
	 */
	EBPType getType();

	/**
	 * @return the ID of the instance
	 */
	UUID getInstanceID();

	/**
	 * @return the log ID of the instance
	 */
	UUID getInstanceLogId();

	/**
	 * @return the ID of the base template of the instance
	 */
	UUID getBaseTemplateID();

	/**
	 * @return the ID of the node
	 */
	int getNodeID();

	/**
	 * @return the iteration of the node
	 */
	int getNodeIteration();

	/**
	 * @return the URIs of the execution managers
	 */
	URI[] getExecutionManagerURIs();

	/**
	 * @return the URIs of the runtime managers or <code>null</code>
	 */
	URI[] getRuntimeManagerURIs();

	/**
	 * @param runtimeManagerURIs the URIs of the runtime managers
	 */
	void setRuntimeManagerURIs(URI[] runtimeManagerURIs);
}
