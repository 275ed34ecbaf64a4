package de.bellero.adept2.model.execution;

import java.util.UUID;

/**
 * A sub-process of an instance as it is executed: the template of its sub-instance.
 */
public interface LightWeightProcessInstance extends ExecutableBusinessProcessInstance
{
	/** @return the ID of the template of the sub-instance */
	public UUID getTemplateID();

	/** @return whether the sub-instance is forked (runs on its own, the step finishes at once) */
	public boolean fork();

	/** @return whether the sub-process is embedded in the template */
	public boolean isEmbedded();
}
