/*
 * Immutable reference to a process template chosen by process type and an optional version; the
 * factory passes null as the version when none is given.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;

/**
 * Default implementation of TemplFromProcessType
 */
public class DefaultTemplFromProcessType implements ProcessTemplateRef.TemplFromProcessType
{
	private static final long serialVersionUID = 1L;

	protected final String type;

	protected final String version;

	public DefaultTemplFromProcessType(String type, String version)
	{
		this.type = type;
		this.version = version;
	}

	@Override
	public String getType()
	{
		return this.type;
	}

	@Override
	public String getVersion()
	{
		return this.version;
	}
}
