/*
 * Mutable time trigger builder holding a start date and an optional repeat period, plus a flag
 * saying whether each repeat counts from the previous start. The period and its flag are set and
 * cleared as a pair, so clearPeriod also resets the flag to false. The date has no check and may
 * be set to null.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.builder.TimeTriggerBuilder;
import de.bellero.adept2.util.ArgChecks;

import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;

/**
 * Default implementation of TimeTrigger
 */
public class DefaultTimeTrigger implements TimeTriggerBuilder
{

	private static final long serialVersionUID = 1L;

	private ZonedDateTime date;

	private TemporalAmount period = null;

	private boolean relPrevStart = false;

	@Override
	public ZonedDateTime getDate()
	{
		return this.date;
	}

	@Override
	public TemporalAmount getPeriod()
	{
		return this.period;
	}

	@Override
	public boolean relativeToPreviousStart()
	{
		return this.relPrevStart;
	}

	@Override
	public TimeTriggerBuilder setDate(ZonedDateTime date)
	{
		this.date = date;
		return this;
	}

	@Override
	public TimeTriggerBuilder setPeriod(TemporalAmount period, boolean relativeToPreviousStart)
	{
		this.period = ArgChecks.notNull(period, "period");
		this.relPrevStart = relativeToPreviousStart;
		return this;
	}

	@Override
	public TimeTriggerBuilder clearPeriod()
	{
		this.period = null;
		this.relPrevStart = false;
		return this;
	}

}
