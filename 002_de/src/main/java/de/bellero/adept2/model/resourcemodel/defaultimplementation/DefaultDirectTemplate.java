/*
 * Refers to a process template directly by its UUID. The ID is fixed at construction after a null
 * check and cannot change.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.util.ArgChecks;

import java.util.UUID;

/**
 * Default implementation of DirectTemplate
 */
public class DefaultDirectTemplate implements ProcessTemplateRef.DirectTemplate
{
	private static final long serialVersionUID = 1L;

	protected final UUID templateId;

	public DefaultDirectTemplate(UUID templateId)
	{
		this.templateId = ArgChecks.notNull(templateId, "templateId");
	}

	@Override
	public UUID getTemplateId()
	{
		return this.templateId;
	}
}
