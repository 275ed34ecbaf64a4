package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.TimeTrigger;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;

/**
 * A time trigger that can be changed.
 */
public interface TimeTriggerBuilder extends TimeTrigger {
	/**
	 * @param date the (first) point in time
	 * @return this builder
	 */
	TimeTriggerBuilder setDate(ZonedDateTime date);

	/**
	 * @param period the period
	 * @param relativeToPreviousStart whether the period is counted from the previous start
	 * @return this builder
	 */
	TimeTriggerBuilder setPeriod(TemporalAmount period, boolean relativeToPreviousStart);

	/**
	 * Removes the period, so the trigger fires once.
	 * 
	 * @return this builder
	 */
	TimeTriggerBuilder clearPeriod();
}
