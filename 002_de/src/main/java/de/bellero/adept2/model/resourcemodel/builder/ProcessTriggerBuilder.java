package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.ProcessTrigger;

/**
 * A process trigger that can be changed.
 */
public interface ProcessTriggerBuilder extends ProcessTrigger, ProcessStartRefBuilder {
	/**
	 * @param onRule the rule starting the process
	 * @return this builder
	 */
	ProcessTriggerBuilder setOnRule(String onRule);

	/**
	 * @param offRule the rule stopping the process
	 * @return this builder
	 */
	ProcessTriggerBuilder setOffRule(String offRule);
}
