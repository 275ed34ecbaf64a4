/*
 * Extends the process start reference with an on rule and an optional off rule, which are read and
 * set as plain strings.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.builder.ProcessTriggerBuilder;
import de.bellero.adept2.util.ArgChecks;

/**
 * Default implementation of ProcessTrigger
 */
public class DefaultProcessTrigger extends DefaultProcessStartRef implements ProcessTriggerBuilder
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setOnRule is called, since no constructor sets it.
	 */
	private String onRule;

	/**
	 * A null off rule means the trigger has none.
	 */
	private String offRule;

	@Override
	public String getOnRule()
	{
		return this.onRule;
	}

	@Override
	public String getOffRule()
	{
		return this.offRule;
	}

	@Override
	public ProcessTriggerBuilder setOnRule(String onRule)
	{
		this.onRule = ArgChecks.notNull(onRule, "onRule");
		return this;
	}

	@Override
	public ProcessTriggerBuilder setOffRule(String offRule)
	{
		// Not null-checked, so passing null removes an off rule set earlier.
		this.offRule = offRule;
		return this;
	}
}
