/*
 * Gives read-only, by-name access to typed parameter values: each read names a parameter and one
 * Java type, and isNull tells whether the parameter has a value.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;

/**
 * Read access to parameter values by name.
 */
public interface InputDataContext extends UserAttributeContainer, Serializable
{
	/** @return whether the parameter has no value */
	public boolean isNull(String parameterName) throws NoSuchParameterException;

	/**
	 * An integer parameter comes back as a long, so callers storing it in an int must check its
	 * range. The primitive result cannot show a missing value; isNull reports that.
	 */
	public long retrieveIntegerParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Float parameters come back as a primitive double; absence again shows only through isNull.
	 */
	public double retrieveFloatParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	public String retrieveStringParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	public boolean retrieveBooleanParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	public Date retrieveDateParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	public URI retrieveURIParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;

	public UDTValue retrieveUDTParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException;
}
