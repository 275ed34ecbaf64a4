package de.bellero.adept2.model.resourcemodel;

/**
 * A process trigger firing at points in time.
 */
public interface TimedProcessTrigger extends TimeTrigger, ProcessTrigger {
}
