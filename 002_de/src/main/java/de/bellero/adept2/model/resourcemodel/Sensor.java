package de.bellero.adept2.model.resourcemodel;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import java.io.Serializable;
import java.net.URI;

/**
 * A sensor publishing values on a topic of a message broker.
 */
public interface Sensor extends Serializable {
	/**
	 * @return the URI of the broker
	 */
	URI getBroker();

	/**
	 * @return the topic
	 */
	String getTopic();

	/**
	 * @return the data type of the values
	 */
	AdeptDataType getDataType();

	/**
	 * @return the format of the published values
	 */
	String getFormat();

	/**
	 * @return the current value, <code>null</code> if not known
	 */
	Value getValue();

	/**
	 * @return the process trigger of the sensor, <code>null</code> if none
	 */
	ProcessTrigger getProcessTrigger();
}
