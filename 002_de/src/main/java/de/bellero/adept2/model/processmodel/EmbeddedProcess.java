package de.bellero.adept2.model.processmodel;

import java.util.UUID;

/**
 * A sub-process whose template is embedded into the template of its node.
 */
public interface EmbeddedProcess extends LightWeightProcess {

	/**
	 * @return the internal ID of the embedded template
	 */
	UUID getTemplateID();

	/**
	 * @return the embedded template; its ID is the ID of the parent template
	 */
	Template getTemplate();
}
