package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.InputDataContext;

import java.net.URI;
import java.util.Date;

/**
 * The data of a running activity: the values of its input parameters are read, the values of its
 * output parameters are stored (or marked to be ignored, that is not written).
 */
public interface DataContext extends InputDataContext
{
	/**
	 * There is one store method per data type. Integer, float and boolean take primitives, so
	 * those outputs cannot be stored as null. ignoreValue leaves an output unwritten instead.
	 */
	public void storeIntegerParameterValue(String parameterName, long value)
			throws NoSuchParameterException, InvalidDataTypeException;

	public void storeFloatParameterValue(String parameterName, double value)
			throws NoSuchParameterException, InvalidDataTypeException;

	public void storeStringParameterValue(String parameterName, String value)
			throws NoSuchParameterException, InvalidDataTypeException;

	public void storeBooleanParameterValue(String parameterName, boolean value)
			throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Dates here are java.util.Date, not a java.time type.
	 */
	public void storeDateParameterValue(String parameterName, Date value)
			throws NoSuchParameterException, InvalidDataTypeException;

	public void storeURIParameterValue(String parameterName, URI value)
			throws NoSuchParameterException, InvalidDataTypeException;

	public void storeUDTParameterValue(String parameterName, UDTValue value)
			throws NoSuchParameterException, InvalidDataTypeException;

	/** @return the value stored for the output parameter */
	public long storedIntegerParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Each stored...ParameterValue method is the reader for the store method of the same data
	 * type.
	 */
	public double storedFloatParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	public String storedStringParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	public boolean storedBooleanParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	public Date storedDateParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	public URI storedURIParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	public UDTValue storedUDTParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	/** Marks the output parameter to be ignored: no value is written for it. */
	public void ignoreValue(String parameterName) throws NoSuchParameterException;

	/** @return whether the output parameter is ignored (has no stored value) */
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException;
}
