package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.resourcemodel.ProcessTrigger;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.Value;
import java.net.URI;

/**
 * A sensor that can be changed.
 */
public interface SensorBuilder extends Sensor {
	/**
	 * @param broker the URI of the broker
	 * @return this builder
	 */
	SensorBuilder setBroker(URI broker);

	/**
	 * @param topic the topic
	 * @return this builder
	 */
	SensorBuilder setTopic(String topic);

	/**
	 * @param dataType the data type of the values
	 * @param format the format of the published values
	 * @return this builder
	 */
	SensorBuilder setFormat(AdeptDataType dataType, String format);

	/**
	 * @param value the current value
	 * @return this builder
	 */
	SensorBuilder setValue(Value value);

	/**
	 * @return this builder
	 */
	SensorBuilder clearValue();

	/**
	 * @param trigger the process trigger
	 * @return this builder
	 */
	SensorBuilder setProcessTrigger(ProcessTrigger trigger);

	/**
	 * @return this builder
	 */
	SensorBuilder clearProcessTrigger();
}
