/*
 * Holds a sensor description as a mutable builder: where its data comes from (broker URI and
 * topic), how to read it (a simple data type and a format), an optional current value and an
 * optional process trigger. Setters validate their arguments and return this for chaining, and the
 * value and trigger have clear methods that reset them to null. Fields stay null until they are
 * set, so getters return null for anything not yet configured.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.resourcemodel.ProcessTrigger;
import de.bellero.adept2.model.resourcemodel.Value;
import de.bellero.adept2.model.resourcemodel.builder.SensorBuilder;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;

/**
 * Default implementation of Sensor
 */
public class DefaultSensor implements SensorBuilder
{

	private static final long serialVersionUID = 1L;

	private URI broker;

	private String topic;

	private ProcessConstants.AdeptDataType dataType;

	private String format;

	private Value value;

	private ProcessTrigger trigger;

	@Override
	public URI getBroker()
	{
		return this.broker;
	}

	@Override
	public String getTopic()
	{
		return this.topic;
	}

	@Override
	public ProcessConstants.AdeptDataType getDataType()
	{
		return this.dataType;
	}

	@Override
	public String getFormat()
	{
		return this.format;
	}

	@Override
	public Value getValue()
	{
		return this.value;
	}

	@Override
	public ProcessTrigger getProcessTrigger()
	{
		return this.trigger;
	}

	@Override
	public SensorBuilder setBroker(URI broker)
	{
		this.broker = ArgChecks.notNull(broker, "broker");
		return this;
	}

	@Override
	public SensorBuilder setTopic(String topic)
	{
		this.topic = ArgChecks.notBlank(topic, "topic");
		return this;
	}

	@Override
	public SensorBuilder setFormat(ProcessConstants.AdeptDataType type, String format)
	{
		// URI and USERDEFINED are rejected before the null check, so a null type passes this test
		// and is stopped by notNull below; type and format are only ever set together.
		if (ProcessConstants.AdeptDataType.URI == type || ProcessConstants.AdeptDataType.USERDEFINED == type)
		{
			String msg = "Cannot set type '%1$s' for a sensor value. This has to be a simple type.";
			msg = String.format(msg, type);
			throw new IllegalArgumentException(msg);
		}

		this.dataType = ArgChecks.notNull(type, "type");
		this.format = ArgChecks.notNull(format, "format");

		return this;
	}

	@Override
	public SensorBuilder setValue(Value value)
	{
		this.value = ArgChecks.notNull(value, "value");
		return this;
	}

	@Override
	public SensorBuilder clearValue()
	{
		this.value = null;
		return this;
	}

	@Override
	public SensorBuilder setProcessTrigger(ProcessTrigger trigger)
	{
		this.trigger = ArgChecks.notNull(trigger, "trigger");
		return this;
	}

	@Override
	public SensorBuilder clearProcessTrigger()
	{
		this.trigger = null;
		return this;
	}

}
