package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The data container of an activity (node iteration of an instance): it gives access to the
 * values of the input parameters and takes the values of the output parameters. The values
 * written, the session state and savepoints are kept until they are saved; the unsaved data is
 * read by the data manager through the <code>getUnsaved*</code> methods.
 */
public interface DataContainer extends InputDataContainer, PluginDataContainer, UserAttributeContainer, Serializable {

	/**
	 * @return the ID of the instance
	 */
	UUID getInstanceID();

	/**
	 * @return the ID of the node
	 */
	int getNodeID();

	/**
	 * @return the iteration of the node
	 */
	int getNodeIteration();

	/**
	 * @return whether the container does not take output values
	 */
	boolean isReadOnly();

	/**
	 * Ignores an output parameter, i.e. its value is not written.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException;

	/**
	 * Writes the value of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeInteger(SessionToken session, String parameterName, long value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the value of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeFloat(SessionToken session, String parameterName, double value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the value of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeBoolean(SessionToken session, String parameterName, boolean value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the value of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeString(SessionToken session, String parameterName, String value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the value of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeDate(SessionToken session, String parameterName, Date value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the value of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeURI(SessionToken session, String parameterName, URI value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Writes the value of an output parameter.
	 * 
	 * @param session the session
	 * @param parameterName the name of the output parameter
	 * @param value the value
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	void storeUDT(SessionToken session, String parameterName, UDTValue value) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @return whether the output parameter is ignored (has no value)
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	boolean ignoredValue(String parameterName) throws NoSuchParameterException;

	/**
	 * @param parameterName the name of the output parameter
	 * @return the value written to the output parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	long storedInteger(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @return the value written to the output parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	double storedFloat(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @return the value written to the output parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	boolean storedBoolean(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @return the value written to the output parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	String storedString(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @return the value written to the output parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	Date storedDate(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @return the value written to the output parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	URI storedURI(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param parameterName the name of the output parameter
	 * @return the value written to the output parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	UDTValue storedUDT(String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Stores the session state of the activity.
	 * 
	 * @param session the session
	 * @param sessionState the session state
	 */
	void storeSessionState(SessionToken session, byte[] sessionState);

	/**
	 * @param session the session
	 * @param savepoint the savepoint, <code>null</code> for the current state
	 * @return the session state at the savepoint
	 */
	byte[] restoreSessionState(SessionToken session, String savepoint);

	/**
	 * Sets a savepoint: the current output values and session state are kept under its name.
	 * 
	 * @param session the session
	 * @param savepoint the name of the savepoint
	 */
	void setSavepoint(SessionToken session, String savepoint);

	/**
	 * @param session the session
	 * @return the savepoints in the order they were set
	 */
	List<String> getSavepoints(SessionToken session);

	/**
	 * @param session the session
	 * @return the savepoint set last, <code>null</code> if none
	 */
	String getLastSavepoint(SessionToken session);

	/**
	 * @return the types of the output parameters
	 */
	Map<String, AdeptDataType> getUnsavedTypes();

	/**
	 * @param savepoint the savepoint, <code>null</code> for the current state
	 * @return the ignored output parameters at the savepoint, empty if it has been saved
	 */
	Collection<String> getUnsavedIgnoredParameters(String savepoint);

	/**
	 * @param savepoint the savepoint, <code>null</code> for the current state
	 * @return the output values at the savepoint, empty if it has been saved
	 */
	Map<String, Serializable> getUnsavedValues(String savepoint);

	/**
	 * @param savepoint the savepoint, <code>null</code> for the current state
	 * @return the session state at the savepoint, <code>null</code> if it has been saved
	 */
	byte[] getUnsavedSessionState(String savepoint);

	/**
	 * @return the savepoints not saved yet; <code>null</code> stands for the current state if it has changed
	 */
	List<String> getUnsavedSavepoints();

	/**
	 * Marks savepoints as saved.
	 * 
	 * @param savepoints the names of the saved savepoints
	 */
	void savedSavepoints(String[] savepoints);
}
