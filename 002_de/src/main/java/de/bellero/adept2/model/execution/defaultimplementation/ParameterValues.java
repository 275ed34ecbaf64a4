package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Map;

/**
 * Typed access to parameter values held in a map, shared by the data contexts: checks that the
 * parameter exists and has the data type asked for.
 */
public final class ParameterValues
{
	private ParameterValues()
	{
	}

	/**
	 * @return the data type of the parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	public static AdeptDataType typeOf(Map<String, AdeptDataType> parameters, String name)
			throws NoSuchParameterException
	{
		// A null parameter map is treated as having no parameters.
		AdeptDataType type = null == parameters ? null : parameters.get(name);
		// A parameter mapped to a null type counts as missing as well.
		if (null == type)
		{
			throw new NoSuchParameterException(String.format("There is no parameter '%s'.", name), name);
		}
		return type;
	}

	/**
	 * @return the value of the parameter if it has the expected data type (null if it has no value)
	 */
	public static Serializable get(Map<String, AdeptDataType> parameters, Map<String, ? extends Serializable> values,
			String name, AdeptDataType expected) throws NoSuchParameterException, InvalidDataTypeException
	{
		AdeptDataType type = typeOf(parameters, name);
		// An exact type match is required, with no widening.
		if (type != expected)
		{
			throw new InvalidDataTypeException(name, expected, type);
		}
		// A missing entry gives null. The values map must not be null.
		return values.get(name);
	}

	/** @return the value, failing if there is none */
	public static Serializable require(Map<String, AdeptDataType> parameters, Map<String, ? extends Serializable> values,
			String name, AdeptDataType expected) throws NoSuchParameterException, InvalidDataTypeException
	{
		Serializable value = get(parameters, values, name, expected);
		// A missing entry and a stored null both fail here.
		if (null == value)
		{
			throw new InvalidDataTypeException(String.format("The parameter '%s' has no value.", name), name, expected);
		}
		return value;
	}

	public static long toLong(Serializable value, String name) throws InvalidDataTypeException
	{
		// Any Number passes, and fractions are truncated: a stored 2.7 yields 2.
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		throw new InvalidDataTypeException(String.format("The value of parameter '%s' is no integer.", name), name,
				AdeptDataType.INTEGER);
	}

	public static double toDouble(Serializable value, String name) throws InvalidDataTypeException
	{
		if (value instanceof Number)
		{
			return ((Number) value).doubleValue();
		}
		throw new InvalidDataTypeException(String.format("The value of parameter '%s' is no float.", name), name,
				AdeptDataType.FLOAT);
	}

	public static boolean toBoolean(Serializable value, String name) throws InvalidDataTypeException
	{
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		throw new InvalidDataTypeException(String.format("The value of parameter '%s' is no boolean.", name), name,
				AdeptDataType.BOOLEAN);
	}

	public static <T> T cast(Serializable value, Class<T> cls, String name, AdeptDataType type)
			throws InvalidDataTypeException
	{
		// Null passes through unchanged, so callers of cast get null for a missing value.
		if (null == value || cls.isInstance(value))
		{
			return cls.cast(value);
		}
		throw new InvalidDataTypeException(String.format("The value of parameter '%s' is no %s.", name, type), name, type);
	}
}
