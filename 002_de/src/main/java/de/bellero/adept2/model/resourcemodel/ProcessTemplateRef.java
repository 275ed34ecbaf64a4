package de.bellero.adept2.model.resourcemodel;

import java.io.Serializable;
import java.util.UUID;

/**
 * A reference to a process template, either directly by ID or by process type (and version).
 */
public interface ProcessTemplateRef extends Serializable {
	/**
	 * A reference to a template by its ID.
	 */
	public interface DirectTemplate extends ProcessTemplateRef {

		/**
		 * @return the ID of the template
		 */
		UUID getTemplateId();
	}

	/**
	 * A reference to the template of a process type.
	 */
	public interface TemplFromProcessType extends ProcessTemplateRef {

		/**
		 * @return the process type
		 */
		String getType();

		/**
		 * @return the version, <code>null</code> for the current one
		 */
		String getVersion();
	}
}
