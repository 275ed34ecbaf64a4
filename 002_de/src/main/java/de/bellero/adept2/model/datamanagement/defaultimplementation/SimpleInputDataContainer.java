/*
 * Holds a fixed set of input parameters in memory and answers the typed retrieve calls of an input
 * container from them. The constructor copies the given maps through the memory-based base, which
 * keeps only non-null values of declared names. Each retrieve method asks the inherited getInParam
 * for its expected type and casts the result.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.Map;

/**
 * An {@link InputDataContainer} holding copies of the given parameter types and values.
 */
public class SimpleInputDataContainer extends AbstractMemoryBasedDataContainer implements InputDataContainer {

	private static final long serialVersionUID = 1L;

	/**
	 * @param types the types of the input parameters, copied
	 * @param values the values of the input parameters, copied; parameters without value may be
	 *            left out
	 */
	public SimpleInputDataContainer(Map<String, AdeptDataType> types, Map<String, Serializable> values) {
		// Output types are null, so the output side has no parameters. The plug-in maps and the
		// user attributes are null.
		super(types, values, null, null, null);
	}

	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
		// An undeclared name throws NoSuchParameterException. A declared parameter that was left
		// out of the values map counts as null.
		return getInParamNull(parameterName);
	}

	@Override
	public long retrieveInteger(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		// Casting to Long and then unboxing throws NullPointerException when the parameter has no
		// value, so callers check isNull first.
		return (Long) getInParam(parameterName, AdeptDataType.INTEGER);
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (Double) getInParam(parameterName, AdeptDataType.FLOAT);
	}

	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (Boolean) getInParam(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public String retrieveString(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		// Unlike the primitive retrieve methods, this returns null for a parameter without value.
		return (String) getInParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (Date) getInParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public URI retrieveURI(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (URI) getInParam(parameterName, AdeptDataType.URI);
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (UDTValue) getInParam(parameterName, AdeptDataType.USERDEFINED);
	}
}
