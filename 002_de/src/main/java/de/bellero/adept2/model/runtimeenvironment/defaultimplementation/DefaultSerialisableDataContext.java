/*
 * Holds the declared types and values of input and output parameters in its own HashMaps so that a
 * data context can be serialised and passed on. Every input read goes through input, which checks
 * that the name is declared and has the requested type. Getters that return a primitive also go
 * through notNull. Writes go through store, which checks the output declaration and then the
 * read-only flag, records the value and clears any ignore mark; ignoreValue does the reverse. The
 * store, stored and ignore methods synchronise on the instance, and they share outputValues and
 * ignored.
 */
package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A data context holding its values, so it can be passed to a remote execution environment: the values of the input
 * parameters read at the start and the values the execution writes to the output parameters (initially the values the
 * output parameters had when the context was created, if any).
 */
public class DefaultSerialisableDataContext extends SerialisablePluginDataContainer implements SerialisableDataContext
{
	private static final long serialVersionUID = 1L;

	/** Whether the outputs must not be written. */
	private final boolean readOnly;

	/** The types of the input parameters. */
	private final HashMap<String, AdeptDataType> inputParameters;

	/** The values of the input parameters ({@code null} for none). */
	private final HashMap<String, Serializable> inputValues;

	/** The types of the output parameters. */
	private final HashMap<String, AdeptDataType> outputParameters;

	/** The values written to the output parameters. */
	private final HashMap<String, Serializable> outputValues;

	/** The output parameters whose values are ignored. */
	private final HashSet<String> ignored;

	/**
	 * Creates the context.
	 *
	 * @param readOnly
	 *            whether the outputs must not be written
	 * @param inputParameters
	 *            the types of the input parameters
	 * @param inputValues
	 *            their values (absent or {@code null}: no value)
	 * @param outputParameters
	 *            the types of the output parameters
	 * @param outputValues
	 *            their current values, may be {@code null}
	 * @param supportedPlugins
	 *            the supported plug-ins, may be {@code null}
	 * @param pluginDatas
	 *            the plug-in data, may be {@code null}
	 * @param userAttributes
	 *            the user attributes, may be {@code null}
	 */
	public DefaultSerialisableDataContext(boolean readOnly, Map<String, AdeptDataType> inputParameters,
			Map<String, Serializable> inputValues, Map<String, AdeptDataType> outputParameters,
			Map<String, Serializable> outputValues, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
	{
		// A null plug-in map, plug-in data map or attribute map becomes a new empty map, so the
		// superclass always receives non-null maps. Non-null maps are passed on as given.
		super(null == supportedPlugins ? new HashMap<>() : supportedPlugins,
				null == pluginDatas ? new HashMap<>() : pluginDatas,
				null == userAttributes ? new HashMap<>() : userAttributes);
		this.readOnly = readOnly;
		// Each parameter map is copied into a new HashMap, so later changes to the caller's map do
		// not reach this context, and a null map means no parameters.
		this.inputParameters = null == inputParameters ? new HashMap<>() : new HashMap<>(inputParameters);
		this.inputValues = null == inputValues ? new HashMap<>() : new HashMap<>(inputValues);
		this.outputParameters = null == outputParameters ? new HashMap<>() : new HashMap<>(outputParameters);
		this.outputValues = null == outputValues ? new HashMap<>() : new HashMap<>(outputValues);
		// Nothing starts as ignored, even an output that already has an initial value.
		this.ignored = new HashSet<>();
	}

	@Override
	public Map<String, AdeptDataType> getParameters()
	{
		// The view blocks changes by callers but still reflects the internal map.
		return Collections.unmodifiableMap(inputParameters);
	}

	@Override
	public Map<String, AdeptDataType> getOutputParameters()
	{
		return Collections.unmodifiableMap(outputParameters);
	}

	@Override
	public boolean isReadOnly()
	{
		return readOnly;
	}

	// ---------------------------------------------------------------- input

	/** @return the value of the input parameter, checking its type */
	private Serializable input(String name, AdeptDataType type) throws NoSuchParameterException, InvalidDataTypeException
	{
		// A missing type means the name is not declared. The types are compared with != by
		// identity. For example, asking for INTEGER on a parameter declared FLOAT throws
		// InvalidDataTypeException(name, INTEGER, FLOAT). A declared parameter with no entry in
		// inputValues returns null and does not throw.
		AdeptDataType actual = inputParameters.get(name);
		if (null == actual)
			throw new NoSuchParameterException(String.format("There is no input parameter '%s'.", name), name);
		if (actual != type)
			throw new InvalidDataTypeException(name, type, actual);
		return inputValues.get(name);
	}

	/** @return the value, failing for {@code null} since a primitive value is requested */
	private static Serializable notNull(Serializable value, String name) throws NoSuchParameterException
	{
		// Only the integer, float and boolean getters use this, because they unbox the result and
		// cannot return null.
		if (null == value)
			throw new NoSuchParameterException(String.format("The parameter '%s' has no value.", name), name);
		return value;
	}

	@Override
	public boolean isNull(String parameterName) throws NoSuchParameterException
	{
		// The check uses the declared types and not the values, so an undeclared name throws,
		// while a declared name with no value or a null value returns true.
		if (!inputParameters.containsKey(parameterName))
			throw new NoSuchParameterException(String.format("There is no input parameter '%s'.", parameterName),
					parameterName);
		return null == inputValues.get(parameterName);
	}

	@Override
	public long retrieveIntegerParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// Any Number stored under INTEGER works; for example, an Integer 7 comes back as 7L
		// through longValue.
		return ((Number) notNull(input(parameterName, AdeptDataType.INTEGER), parameterName)).longValue();
	}

	@Override
	public double retrieveFloatParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return ((Number) notNull(input(parameterName, AdeptDataType.FLOAT), parameterName)).doubleValue();
	}

	@Override
	public String retrieveStringParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// The string, URI and UDT getters return null for a parameter without a value instead of
		// failing.
		return (String) input(parameterName, AdeptDataType.STRING);
	}

	@Override
	public boolean retrieveBooleanParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return ((Boolean) notNull(input(parameterName, AdeptDataType.BOOLEAN), parameterName)).booleanValue();
	}

	@Override
	public Date retrieveDateParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		Date d = (Date) input(parameterName, AdeptDataType.DATE);
		// A new Date with the same millisecond time is returned, so a caller cannot change the
		// stored Date through the result.
		return null == d ? null : new Date(d.getTime());
	}

	@Override
	public URI retrieveURIParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (URI) input(parameterName, AdeptDataType.URI);
	}

	@Override
	public UDTValue retrieveUDTParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return (UDTValue) input(parameterName, AdeptDataType.USERDEFINED);
	}

	// ---------------------------------------------------------------- output

	/** Checks the output parameter and its type and that the context may be written. */
	private void checkOutput(String name, AdeptDataType type) throws NoSuchParameterException, InvalidDataTypeException
	{
		AdeptDataType actual = outputParameters.get(name);
		if (null == actual)
			throw new NoSuchParameterException(String.format("There is no output parameter '%s'.", name), name);
		// A null type skips the type check, which lets the ignore methods check only that the name
		// is declared.
		if (null != type && actual != type)
			throw new InvalidDataTypeException(name, type, actual);
	}

	/** Writes an output value. */
	private synchronized void store(String name, AdeptDataType type, Serializable value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		checkOutput(name, type);
		// The read-only flag is checked after the declaration, so an undeclared name reports
		// NoSuchParameterException even on a read-only context.
		if (readOnly)
			throw new IllegalStateException(String.format("The data context is read-only; '%s' cannot be written.", name));
		// Writing clears the ignore mark, so ignoredValue then reports false for this name.
		ignored.remove(name);
		// A null value is stored as an entry, so stored later finds the key and returns null
		// instead of throwing.
		outputValues.put(name, value);
	}

	/** @return the written value */
	private synchronized Serializable stored(String name, AdeptDataType type)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		checkOutput(name, type);
		// containsKey tells an unwritten output apart from one written as null. After
		// storeStringParameterValue("x", null), storedStringParameterValue("x") returns null,
		// while an output "x" that was never written throws.
		if (!outputValues.containsKey(name))
			throw new NoSuchParameterException(String.format("No value has been written to the output parameter '%s'.",
					name), name);
		return outputValues.get(name);
	}

	@Override
	public void storeIntegerParameterValue(String parameterName, long value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// The primitive is boxed so that every output value is a Serializable object.
		store(parameterName, AdeptDataType.INTEGER, Long.valueOf(value));
	}

	@Override
	public void storeFloatParameterValue(String parameterName, double value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		store(parameterName, AdeptDataType.FLOAT, Double.valueOf(value));
	}

	@Override
	public void storeStringParameterValue(String parameterName, String value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		store(parameterName, AdeptDataType.STRING, value);
	}

	@Override
	public void storeBooleanParameterValue(String parameterName, boolean value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		store(parameterName, AdeptDataType.BOOLEAN, Boolean.valueOf(value));
	}

	@Override
	public void storeDateParameterValue(String parameterName, Date value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// The Date is copied before it is stored, so later changes to the caller's Date leave the
		// output unchanged.
		store(parameterName, AdeptDataType.DATE, null == value ? null : new Date(value.getTime()));
	}

	@Override
	public void storeURIParameterValue(String parameterName, URI value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		store(parameterName, AdeptDataType.URI, value);
	}

	@Override
	public void storeUDTParameterValue(String parameterName, UDTValue value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		store(parameterName, AdeptDataType.USERDEFINED, value);
	}

	@Override
	public long storedIntegerParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// A null entry under INTEGER, whether written or passed in as an initial value, fails in
		// notNull with NoSuchParameterException.
		return ((Number) notNull(stored(parameterName, AdeptDataType.INTEGER), parameterName)).longValue();
	}

	@Override
	public double storedFloatParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return ((Number) notNull(stored(parameterName, AdeptDataType.FLOAT), parameterName)).doubleValue();
	}

	@Override
	public String storedStringParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return (String) stored(parameterName, AdeptDataType.STRING);
	}

	@Override
	public boolean storedBooleanParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return ((Boolean) notNull(stored(parameterName, AdeptDataType.BOOLEAN), parameterName)).booleanValue();
	}

	@Override
	public Date storedDateParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		Date d = (Date) stored(parameterName, AdeptDataType.DATE);
		// The result is copied here too, so the stored Date stays independent of what callers do
		// with the returned one.
		return null == d ? null : new Date(d.getTime());
	}

	@Override
	public URI storedURIParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return (URI) stored(parameterName, AdeptDataType.URI);
	}

	@Override
	public UDTValue storedUDTParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return (UDTValue) stored(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public synchronized void ignoreValue(String parameterName) throws NoSuchParameterException
	{
		try
		{
			// With a null type, checkOutput can only throw NoSuchParameterException. The catch is
			// there only to satisfy the checked exception, and it wraps that exception.
			checkOutput(parameterName, null);
		}
		catch (InvalidDataTypeException idte)
		{
			throw new IllegalStateException(idte);
		}
		// Ignoring drops any written value, so stored reads of this name throw until the next
		// store. Ignoring does not check the read-only flag.
		outputValues.remove(parameterName);
		ignored.add(parameterName);
	}

	@Override
	public synchronized boolean ignoredValue(String parameterName) throws NoSuchParameterException
	{
		try
		{
			checkOutput(parameterName, null);
		}
		catch (InvalidDataTypeException idte)
		{
			throw new IllegalStateException(idte);
		}
		// This returns true only after ignoreValue has been called and no store has followed it.
		return ignored.contains(parameterName);
	}

	@Override
	public String toString()
	{
		// Only the parameter names appear, not their values.
		return String.format("DataContext[in %s, out %s%s]", inputParameters.keySet(), outputParameters.keySet(),
				readOnly ? ", read-only" : "");
	}
}
