package de.bellero.adept2.model.processmodel;

import java.util.UUID;

/**
 * A sub-process that references a template of its own.
 */
public interface ReferencedProcess extends LightWeightProcess {

	/**
	 * @return the ID of the referenced template
	 */
	UUID getTemplateID();

	/**
	 * @return whether the sub-process is forked, i.e. runs independently of the calling node
	 */
	boolean fork();
}
