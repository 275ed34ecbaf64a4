/*
 * Wraps the user-defined value that describes a point of interest. The reference is stored at
 * construction after a null check and returned unchanged.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.util.ArgChecks;

/**
 * Default implementation of Poi
 */
public class DefaultPoi implements Poi
{
	private static final long serialVersionUID = 1L;

	protected final UDTValue value;

	public DefaultPoi(UDTValue value)
	{
		this.value = ArgChecks.notNull(value, "value");
	}

	@Override
	public UDTValue getValue()
	{
		return this.value;
	}
}
