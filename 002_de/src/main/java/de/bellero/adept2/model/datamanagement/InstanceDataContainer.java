package de.bellero.adept2.model.datamanagement;

import java.net.URI;
import java.util.Date;

/**
 * A data container whose input parameters are set by its creator (e.g. for starting an instance):
 * the <code>set*</code> methods write the input parameters.
 */
public interface InstanceDataContainer extends DataContainer {

	/**
	 * Sets an input parameter to <code>null</code>.
	 * 
	 * @param parameterName the name of the input parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	void setNull(String parameterName) throws NoSuchParameterException;

	/**
	 * Sets the value of an input parameter.
	 * 
	 * @param parameterName the name of the input parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void setInteger(String parameterName, long value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Sets the value of an input parameter.
	 * 
	 * @param parameterName the name of the input parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void setFloat(String parameterName, double value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Sets the value of an input parameter.
	 * 
	 * @param parameterName the name of the input parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void setBoolean(String parameterName, boolean value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Sets the value of an input parameter.
	 * 
	 * @param parameterName the name of the input parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void setString(String parameterName, String value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Sets the value of an input parameter.
	 * 
	 * @param parameterName the name of the input parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void setDate(String parameterName, Date value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Sets the value of an input parameter.
	 * 
	 * @param parameterName the name of the input parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void setURI(String parameterName, URI value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Sets the value of an input parameter.
	 * 
	 * @param parameterName the name of the input parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void setUDT(String parameterName, UDTValue value) throws NoSuchParameterException, InvalidDataTypeException;
}
