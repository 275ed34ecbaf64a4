package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;
import java.util.Date;

/**
 * Gives read access to the values of the input parameters of an activity or process.
 */
public interface InputDataContainer {

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @return whether the parameter has no value
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @return the value of the parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	long retrieveInteger(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @return the value of the parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	double retrieveFloat(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @return the value of the parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	boolean retrieveBoolean(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @return the value of the parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	String retrieveString(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @return the value of the parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	Date retrieveDate(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @return the value of the parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	URI retrieveURI(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * @param session the session
	 * @param parameterName the name of the input parameter
	 * @return the value of the parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is of another type
	 */
	UDTValue retrieveUDT(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException;
}
