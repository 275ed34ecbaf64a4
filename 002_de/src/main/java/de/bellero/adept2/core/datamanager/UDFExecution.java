/*
 * Declares one execute method per result type for running a function, named by a string, on a
 * UDTValue passed as proxy. The caller picks the method whose return type matches the function.
 * Every method declares UDFNotRegisteredException and UDFException, and the UDT result also has a
 * stream form.
 */
package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDFException;
import de.bellero.adept2.model.datamanagement.UDFNotRegisteredException;
import de.bellero.adept2.model.datamanagement.UDTValue;

import java.net.URI;

/**
 * Executes the user defined functions of user defined data types.
 */
public interface UDFExecution {

	public boolean executeBooleanFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	public double executeFloatFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	public long executeIntegerFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	public String executeStringFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	public UDTValue executeUDTFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	/**
	 * Stream form of executeUDTFunction, returning a ServerUDTInputStream instead of a whole
	 * UDTValue.
	 */
	public ServerUDTInputStream executeUDTFunctionIncrementally(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	public URI executeURIFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	/**
	 * For functions whose result is not needed; it returns nothing.
	 */
	public void executeVoidFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;
}
