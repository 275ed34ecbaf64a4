package de.bellero.adept2.model.resourcemodel;

/**
 * An attribute referring to a process (template) and the instances started from it.
 */
public interface ProcessStartRefAttribute extends Attribute {
	/**
	 * @return the process start reference
	 */
	ProcessStartRef getProcessReference();
}
