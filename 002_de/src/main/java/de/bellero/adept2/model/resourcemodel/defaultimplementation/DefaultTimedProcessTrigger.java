/*
 * Process trigger that also carries time settings, forwarding each time getter and setter to an
 * embedded DefaultTimeTrigger while the process part is inherited from DefaultProcessTrigger. The
 * setters return this object rather than the inner builder, so chained calls keep the timed
 * trigger type.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.builder.TimeTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.TimedProcessTriggerBuilder;

import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;

/**
 * Default implementation of a timed process trigger, delegating the time part to a
 * {@link DefaultTimeTrigger}.
 */
public class DefaultTimedProcessTrigger extends DefaultProcessTrigger implements TimedProcessTriggerBuilder
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each instance creates its own time trigger along with the object, so date and period are
	 * never shared between triggers.
	 */
	protected final TimeTriggerBuilder timeTrigger = new DefaultTimeTrigger();

	@Override
	public ZonedDateTime getDate()
	{
		return this.timeTrigger.getDate();
	}

	@Override
	public TemporalAmount getPeriod()
	{
		return this.timeTrigger.getPeriod();
	}

	@Override
	public boolean relativeToPreviousStart()
	{
		return this.timeTrigger.relativeToPreviousStart();
	}

	@Override
	public TimedProcessTriggerBuilder setDate(ZonedDateTime date)
	{
		this.timeTrigger.setDate(date);
		return this;
	}

	@Override
	public TimedProcessTriggerBuilder setPeriod(TemporalAmount period, boolean relativeToPreviousStart)
	{
		this.timeTrigger.setPeriod(period, relativeToPreviousStart);
		return this;
	}

	@Override
	public TimedProcessTriggerBuilder clearPeriod()
	{
		this.timeTrigger.clearPeriod();
		return this;
	}

}
