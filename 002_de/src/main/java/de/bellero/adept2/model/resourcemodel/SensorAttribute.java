package de.bellero.adept2.model.resourcemodel;

/**
 * An attribute holding a sensor.
 */
public interface SensorAttribute extends Attribute {
	/**
	 * @return the sensor
	 */
	Sensor getSensor();
}
