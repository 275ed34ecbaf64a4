package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;
import java.util.Date;

/**
 * The data container of a branch of a node with variable parallelism: list-valued parameters of
 * the wrapped data container are accessed element by element with the index of the branch.
 */
public interface IndexedAccessDataContainer extends InputDataContainer {

	/**
	 * @return the wrapped data container
	 */
	DataContainer getWrappedDataContainer();

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @param index the index of the branch
	 * @return whether the element has no value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 */
	boolean isNull(SessionToken session, String parameterName, int index) throws NoSuchParameterException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @param index the index of the branch
	 * @return the element of the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	long retrieveInteger(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @param index the index of the branch
	 * @return the element of the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	double retrieveFloat(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @param index the index of the branch
	 * @return the element of the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	boolean retrieveBoolean(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @param index the index of the branch
	 * @return the element of the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	String retrieveString(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @param index the index of the branch
	 * @return the element of the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	Date retrieveDate(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @param index the index of the branch
	 * @return the element of the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	URI retrieveURI(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @param index the index of the branch
	 * @return the element of the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	UDTValue retrieveUDT(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Ignores the element of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @throws NoSuchParameterException if there is no such parameter or index
	 */
	void ignoreValue(SessionToken session, String parameterName, int index) throws NoSuchParameterException;

	/**
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @return whether the element is ignored
	 * @throws NoSuchParameterException if there is no such parameter or index
	 */
	boolean ignoredValue(String parameterName, int index) throws NoSuchParameterException;

	/**
	 * Writes the element of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeInteger(SessionToken session, String parameterName, int index, long value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @return the element written
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	long storedInteger(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the element of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeFloat(SessionToken session, String parameterName, int index, double value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @return the element written
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	double storedFloat(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the element of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeBoolean(SessionToken session, String parameterName, int index, boolean value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @return the element written
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	boolean storedBoolean(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the element of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeString(SessionToken session, String parameterName, int index, String value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @return the element written
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	String storedString(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the element of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeDate(SessionToken session, String parameterName, int index, Date value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @return the element written
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	Date storedDate(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the element of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeURI(SessionToken session, String parameterName, int index, URI value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @return the element written
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	URI storedURI(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the element of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeUDT(SessionToken session, String parameterName, int index, UDTValue value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @param index the index of the branch
	 * @return the element written
	 * @throws NoSuchParameterException if there is no such parameter or index
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	UDTValue storedUDT(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Validates the values written by a branch.
	 * 
	 * @param session the session
	 * @param index the index of the branch
	 * @throws ValidationFailedException if the values are not valid
	 */
	void validateWrittenValues(SessionToken session, int index) throws ValidationFailedException;

	/**
	 * @return whether the values of all branches have been validated
	 */
	boolean validatedAll();

	/**
	 * Writes the list values of the output parameters to the wrapped data container.
	 * 
	 * @param session the session
	 * @throws InvalidDataContainerException if the values cannot be written
	 */
	void flush(SessionToken session) throws InvalidDataContainerException;
}
