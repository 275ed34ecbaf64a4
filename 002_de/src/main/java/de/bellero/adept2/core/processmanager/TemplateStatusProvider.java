package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;

import java.util.UUID;

/**
 * Supplies the status of process templates, e.g. to storages that filter templates by their status.
 */
public interface TemplateStatusProvider {

	/**
	 * @param templateID
	 *            The ID of a template.
	 * @return The status of the template, <code>null</code> if the template has none.
	 * @throws DataSourceException
	 *             If the status cannot be read.
	 */
	public TemplateStatus getTemplateStatus(UUID templateID) throws DataSourceException;
}
