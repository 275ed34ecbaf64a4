/*
 * Mutable reference to the template a process is started from, with the IDs of the instances
 * already started from it. Setters check for null and return this for chaining, and
 * DefaultProcessTrigger extends it with rules.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.model.resourcemodel.builder.ProcessStartRefBuilder;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Default implementation of ProcessStartRef
 */
public class DefaultProcessStartRef implements ProcessStartRefBuilder
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setTemplate is called.
	 */
	private ProcessTemplateRef template;

	/**
	 * The started instances in the order they were added.
	 */
	private final List<UUID> startedInstances = new ArrayList<>();

	@Override
	public ProcessTemplateRef getTemplate()
	{
		return this.template;
	}

	@Override
	public Collection<UUID> getStartedInstances()
	{
		// A live read-only view in insertion order; duplicate IDs are kept.
		return Collections.unmodifiableList(this.startedInstances);
	}

	@Override
	public ProcessStartRefBuilder setTemplate(ProcessTemplateRef template)
	{
		this.template = ArgChecks.notNull(template, "template");
		return this;
	}

	@Override
	public ProcessStartRefBuilder addStartedInstance(UUID instanceID)
	{
		this.startedInstances.add(ArgChecks.notNull(instanceID, "instanceID"));
		return this;
	}
}
