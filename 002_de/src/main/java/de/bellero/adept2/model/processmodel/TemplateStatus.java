package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;

import java.io.Serializable;
import java.util.UUID;

/**
 * The status of a template: its buildtime state, its usage and, separately for the use at top
 * level and as sub-process, whether it is outdated, instantiable and whether instances may be
 * migrated to it or changed; each flag with a comment.
 */
public interface TemplateStatus extends Serializable {

	/**
	 * @return the ID of the template
	 */
	UUID getTemplateID();

	/**
	 * @return the rule that selects the agents who may start the template
	 */
	String getStarterRule();

	/**
	 * @param starterRule the new starter rule
	 */
	void setStarterRule(String starterRule);

	/**
	 * @return whether the template can be used at top level
	 */
	boolean isTopLevelUsable();

	/**
	 * @param useAsTopLevel whether the template can be used at top level
	 */
	void setTopLevelUsage(boolean useAsTopLevel);

	/**
	 * @return how the template can be used as a sub-process
	 */
	TemplateUsage getUsageAsSubprocess();

	/**
	 * @param usage how the template can be used as a sub-process
	 */
	void setSubprocessUsage(TemplateUsage usage);

	/**
	 * @return the buildtime state
	 */
	TemplateBuildtimeState getBuildtimeState();

	/**
	 * Releases the template.
	 * @throws InvalidTemplateStateException if the template cannot be released
	 */
	void release() throws InvalidTemplateStateException;

	/**
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @return whether the template is outdated
	 */
	boolean isOutdated(boolean subprocessScope);

	/**
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @return the comment of the outdated flag
	 */
	String getOutdatedComment(boolean subprocessScope);

	/**
	 * @param outdated the new value
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @param comment the comment
	 * @throws InvalidTemplateStateException if the value cannot be set in the current state
	 */
	void setOutdated(boolean outdated, boolean subprocessScope, String comment) throws InvalidTemplateStateException;

	/**
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @return whether the template can be instantiated
	 */
	boolean isInstantiable(boolean subprocessScope);

	/**
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @return the comment of the instantiable flag
	 */
	String getInstantiableComment(boolean subprocessScope);

	/**
	 * @param instantiable the new value
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @param comment the comment
	 * @throws InvalidTemplateStateException if the value cannot be set in the current state
	 */
	void setInstantiable(boolean instantiable, boolean subprocessScope, String comment)
			throws InvalidTemplateStateException;

	/**
	 * @return whether new templates may be derived from the template
	 */
	boolean isDerivable();

	/**
	 * @return the comment of the derivable flag
	 */
	String getDerivableComment();

	/**
	 * @param derivable the new value
	 * @param comment the comment
	 * @throws InvalidTemplateStateException if the value cannot be set in the current state
	 */
	void setDerivable(boolean derivable, String comment) throws InvalidTemplateStateException;

	/**
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @return whether instances may be migrated to the template
	 */
	boolean areInstancesMigratableTo(boolean subprocessScope);

	/**
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @return the comment of the migratable flag
	 */
	String getInstancesMigratableToComment(boolean subprocessScope);

	/**
	 * @param instancesMigratableTo the new value
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @param comment the comment
	 * @throws InvalidTemplateStateException if the value cannot be set in the current state
	 */
	void setInstancesMigratableTo(boolean instancesMigratableTo, boolean subprocessScope, String comment)
			throws InvalidTemplateStateException;

	/**
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @return whether instances of the template may be changed
	 */
	boolean areInstancesChangeable(boolean subprocessScope);

	/**
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @return the comment of the changeable flag
	 */
	String getInstancesChangeableComment(boolean subprocessScope);

	/**
	 * @param instancesChangeable the new value
	 * @param subprocessScope the scope (<code>true</code>: sub-process)
	 * @param comment the comment
	 * @throws InvalidTemplateStateException if the value cannot be set in the current state
	 */
	void setInstancesChangeable(boolean instancesChangeable, boolean subprocessScope, String comment)
			throws InvalidTemplateStateException;
}
