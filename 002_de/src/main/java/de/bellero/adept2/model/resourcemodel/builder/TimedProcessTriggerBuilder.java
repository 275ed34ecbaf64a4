package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.TimedProcessTrigger;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;

/**
 * A timed process trigger that can be changed.
 */
public interface TimedProcessTriggerBuilder extends TimedProcessTrigger, TimeTriggerBuilder, ProcessTriggerBuilder {
	/**
	 * @param date the (first) point in time
	 * @return this builder
	 */
	TimedProcessTriggerBuilder setDate(ZonedDateTime date);

	/**
	 * @param period the period
	 * @param relativeToPreviousStart whether the period is counted from the previous start
	 * @return this builder
	 */
	TimedProcessTriggerBuilder setPeriod(TemporalAmount period, boolean relativeToPreviousStart);

	/**
	 * @return this builder
	 */
	TimedProcessTriggerBuilder clearPeriod();
}
