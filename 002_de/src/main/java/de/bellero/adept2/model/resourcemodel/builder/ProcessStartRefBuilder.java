package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.ProcessStartRef;
import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import java.util.UUID;

/**
 * A process start reference that can be changed.
 */
public interface ProcessStartRefBuilder extends ProcessStartRef {
	/**
	 * @param template the template
	 * @return this builder
	 */
	ProcessStartRefBuilder setTemplate(ProcessTemplateRef template);

	/**
	 * @param instanceID the ID of an instance started
	 * @return this builder
	 */
	ProcessStartRefBuilder addStartedInstance(UUID instanceID);
}
