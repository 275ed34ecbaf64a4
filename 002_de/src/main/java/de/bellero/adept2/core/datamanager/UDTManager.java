package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

/**
 * The management of the user defined data types (UDTs) of the data manager and of their user
 * defined functions (UDFs), handed out by {@link DataManager#getUDTManagement()}. The functions
 * registered here are the ones {@link UDFExecution} looks up.
 */
public interface UDTManager {

	/**
	 * Registers a user defined data type.
	 *
	 * @param session
	 *            the session of the caller
	 * @param udtName
	 *            the name of the type; must not be the name of a primitive type
	 * @throws IllegalArgumentException
	 *             if a type of this name is registered already or the name is that of a primitive
	 *             type
	 */
	public void registerUserDefinedType(SessionToken session, String udtName);

	/**
	 * @param session
	 *            the session of the caller
	 * @param udtName
	 *            the name of a type
	 * @return whether a user defined type of this name is registered
	 */
	public boolean isUserDefinedTypeRegistered(SessionToken session, String udtName);

	/**
	 * @param session
	 *            the session of the caller
	 * @param udtName
	 *            the name of a registered user defined type
	 * @return the number of data elements of instances which are of this type
	 * @throws IllegalArgumentException
	 *             if the type is not registered
	 */
	public int getUsageCount(SessionToken session, String udtName);

	/**
	 * Removes a user defined data type together with its functions.
	 *
	 * @param session
	 *            the session of the caller
	 * @param udtName
	 *            the name of a registered user defined type
	 * @throws IllegalArgumentException
	 *             if the type is not registered
	 * @throws IllegalStateException
	 *             if data elements of instances are of this type
	 */
	public void unregisterUserDefinedType(SessionToken session, String udtName);

	/**
	 * Registers a function of a user defined data type.
	 *
	 * @param session
	 *            the session of the caller
	 * @param udtName
	 *            the name of a registered user defined type
	 * @param functionName
	 *            the name of the function
	 * @param returnType
	 *            the return type, <code>null</code> for a function returning nothing
	 * @param returnUdtName
	 *            the name of the returned user defined type if <code>returnType</code> is
	 *            {@link AdeptDataType#USERDEFINED}; ignored otherwise
	 * @param body
	 *            the implementation of the function
	 * @param implementationLanguage
	 *            the language of the implementation
	 * @throws IllegalArgumentException
	 *             if the type is not registered or the function is registered already
	 */
	public void registerFunction(SessionToken session, String udtName, String functionName, AdeptDataType returnType,
			String returnUdtName, String body, String implementationLanguage);

	/**
	 * @param session
	 *            the session of the caller
	 * @param udtName
	 *            the name of a user defined type
	 * @param functionName
	 *            the name of a function
	 * @return whether the function is registered for the type
	 */
	public boolean isFunctionRegistered(SessionToken session, String udtName, String functionName);

	/**
	 * Removes a function of a user defined data type.
	 *
	 * @param session
	 *            the session of the caller
	 * @param udtName
	 *            the name of a user defined type
	 * @param functionName
	 *            the name of a function
	 * @return whether the function had been registered
	 */
	public boolean unregisterFunction(SessionToken session, String udtName, String functionName);
}
