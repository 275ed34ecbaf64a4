/*
 * Holds a map from parameter name to data type and a map from name to value, on top of the plug-in
 * data of its container, and answers typed reads. Each retrieve method delegates to
 * ParameterValues, which first requires the parameter to be declared (NoSuchParameterException
 * otherwise) and then requires its declared type to match the one asked for
 * (InvalidDataTypeException otherwise). Only after both checks is the value converted or cast.
 * Primitive results (integer, float, boolean) need a stored value, while object results give null
 * when none is stored.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link ParameterDataContext}: the parameters with their data types
 * and values.
 */
public class DefaultParameterDataContext extends DefaultPluginDataContainer implements ParameterDataContext
{
	private static final long serialVersionUID = 1L;

	/** the parameters and their data types */
	protected final HashMap<String, AdeptDataType> parameters;
	/** the values of the parameters; a missing or null value is null */
	protected final HashMap<String, Serializable> values;

	/**
	 * @param parameters the parameters and their data types, may be null
	 * @param values the values, may be null
	 */
	public DefaultParameterDataContext(Map<String, AdeptDataType> parameters, Map<String, ? extends Serializable> values,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		super(supportedPlugins, pluginDatas, userAttributes);
		// Both maps are copied, so later changes to the caller's maps do not reach this context. A
		// null parameters map becomes empty, so every read then fails as an unknown parameter.
		this.parameters = null == parameters ? new HashMap<>() : new HashMap<>(parameters);
		this.values = null == values ? new HashMap<>() : new HashMap<>(values);
	}

	@Override
	public Map<String, AdeptDataType> getParameters()
	{
		// A read-only view of the internal map: it reflects the map but cannot change it.
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public boolean isNull(String parameterName) throws NoSuchParameterException
	{
		// Called only for its check, so an undeclared name throws instead of being reported as
		// null. A declared parameter with no entry in values counts as null.
		ParameterValues.typeOf(parameters, parameterName);
		return null == values.get(parameterName);
	}

	@Override
	public long retrieveIntegerParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// require rejects a missing value because a long cannot be null. toLong accepts any
		// Number, so a stored Integer 7 yields 7L.
		return ParameterValues.toLong(
				ParameterValues.require(parameters, values, parameterName, AdeptDataType.INTEGER), parameterName);
	}

	@Override
	public double retrieveFloatParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return ParameterValues.toDouble(
				ParameterValues.require(parameters, values, parameterName, AdeptDataType.FLOAT), parameterName);
	}

	@Override
	public String retrieveStringParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// Uses get rather than require, so a declared string parameter without a value returns
		// null. cast rejects a stored object of another class.
		return ParameterValues.cast(ParameterValues.get(parameters, values, parameterName, AdeptDataType.STRING),
				String.class, parameterName, AdeptDataType.STRING);
	}

	@Override
	public boolean retrieveBooleanParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// Only a Boolean passes, so a stored String such as "true" fails with
		// InvalidDataTypeException.
		return ParameterValues.toBoolean(
				ParameterValues.require(parameters, values, parameterName, AdeptDataType.BOOLEAN), parameterName);
	}

	@Override
	public Date retrieveDateParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// Works the same way as the string read: null when no value is stored, and a failure when
		// the stored object is not a Date.
		return ParameterValues.cast(ParameterValues.get(parameters, values, parameterName, AdeptDataType.DATE),
				Date.class, parameterName, AdeptDataType.DATE);
	}

	@Override
	public URI retrieveURIParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return ParameterValues.cast(ParameterValues.get(parameters, values, parameterName, AdeptDataType.URI),
				URI.class, parameterName, AdeptDataType.URI);
	}

	@Override
	public UDTValue retrieveUDTParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// The declared type USERDEFINED must hold a UDTValue object.
		return ParameterValues.cast(ParameterValues.get(parameters, values, parameterName, AdeptDataType.USERDEFINED),
				UDTValue.class, parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public String toString()
	{
		// Shows only the values map, not the declared types or the plug-in data.
		return "ParameterDataContext" + values;
	}
}
