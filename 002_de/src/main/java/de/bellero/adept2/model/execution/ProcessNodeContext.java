package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.processmodel.Instance;

import java.io.Serializable;
import java.util.UUID;

/**
 * A node iteration of an instance with its parameter data, the context in which expressions
 * about the node are evaluated.
 */
public interface ProcessNodeContext extends PluginDataContainer, UserAttributeContainer, Serializable
{
	/**
	 * Prefer this to going through getInstance, which is null when the context only knows the ID.
	 */
	public UUID getInstanceID();

	/** @return the instance, null if only its ID is known */
	public Instance getInstance();

	public int getNodeID();

	/** @return the iteration, null if not given */
	public Integer getNodeIteration();

	/** @return the parameter data of the node, may be null */
	public ParameterDataContext getParamDataContext();
}
