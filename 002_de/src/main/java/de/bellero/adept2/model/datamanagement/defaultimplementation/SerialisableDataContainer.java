package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The serialisable data container provides input parameters directly and stores
 * the output in memory based maps. It may be read-only, in which case all
 * modifying methods throw an {@link UnsupportedOperationException}.
 */
public class SerialisableDataContainer
		extends DefaultPersistedDataContainer {

	/**
	 * For serialisation.
	 */
	private static final long serialVersionUID = -1770569092031592119L;

	/**
	 * Fixed at construction; when true, every modifying method throws
	 * UnsupportedOperationException.
	 */
	private final boolean readOnly;

	/**
	 * Creates a new serialisable data container.
	 * 
	 * @param readOnly
	 *            Defines if the data container is read-only or not.
	 * @param instanceId
	 *            The ID of the process instance.
	 * @param nodeId
	 *            The ID of the corresponding node.
	 * @param nodeIteration
	 *            The iteration number that is related to the node in the
	 *            context of the given process instance.
	 * @param inputParameterTypes
	 *            The input parameter types.
	 * @param inputParameterValues
	 *            The input parameter values.
	 * @param outputParameterTypes
	 *            The output parameter types.
	 * @param outputParameterValues
	 *            The output parameter values.
	 * @param serializedSessionState
	 *            The serialised internal state of the session.
	 * @param savepoints
	 *            The savepoints that refer to intermediate states of the
	 *            data container.
	 * @param spOutputParameterValues
	 *            The output parameter values that correspond to the
	 *            savepoints.
	 * @param spSessionStates
	 *            Maps the savepoints to the corresponding internal session
	 *            state.
	 * @param userAttributes
	 *            The user defined attributes.
	 */
	public SerialisableDataContainer(
			boolean readOnly,
			UUID instanceId,
			int nodeId,
			int nodeIteration,
			Map<String, ProcessConstants.AdeptDataType> inputParameterTypes,
			Map<String, Serializable> inputParameterValues,
			Map<String, ProcessConstants.AdeptDataType> outputParameterTypes,
			Map<String, Serializable> outputParameterValues,
			byte[] serializedSessionState,
			List<String> savepoints,
			Map<String, Map<String, Serializable>> spOutputParameterValues,
			Map<String, byte[]> spSessionStates,
			Map<String, String> userAttributes) {

		// The superclass receives only output parameters, savepoints, session states and user
		// attributes; inputs are set separately.
		super(instanceId, nodeId, nodeIteration, outputParameterTypes,
				outputParameterValues, serializedSessionState, savepoints,
				spOutputParameterValues, spSessionStates, userAttributes);

		this.readOnly = readOnly;
		// only the input parameters are set here
		this.initParameters(inputParameterTypes, inputParameterValues, null,
				null);
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isNull(SessionToken session,
			final String parameterName)
			throws NoSuchParameterException {

		// Only input parameters are checked; a name that exists only as an output is reported as
		// unknown.
		return getInParamNull(parameterName);
	}

	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {

		// A null input value fails on unboxing with a NullPointerException.
		return (Boolean)getInParam(parameterName,
				ProcessConstants.AdeptDataType.BOOLEAN);
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {

		return (Date)getInParam(parameterName,
				ProcessConstants.AdeptDataType.DATE);
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {

		return (Double)getInParam(parameterName,
				ProcessConstants.AdeptDataType.FLOAT);
	}

	@Override
	public long retrieveInteger(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {

		return (Long)getInParam(parameterName,
				ProcessConstants.AdeptDataType.INTEGER);
	}

	@Override
	public String retrieveString(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {

		return (String)getInParam(parameterName,
				ProcessConstants.AdeptDataType.STRING);
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		return (UDTValue)getInParam(parameterName,
				ProcessConstants.AdeptDataType.USERDEFINED);
	}

	@Override
	public URI retrieveURI(SessionToken session, String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		return (URI)getInParam(parameterName,
				ProcessConstants.AdeptDataType.URI);
	}

	@Override
	public void ignoreValue(SessionToken session, String parameterName)
			throws NoSuchParameterException {

		// Checked before any change, so a read-only container stays unmodified.
		if (readOnly) {
			throw new UnsupportedOperationException();
		}

		setOutParamNull(parameterName);
	}

	@Override
	public void storeBoolean(SessionToken session, String parameterName,
			boolean value)
			throws NoSuchParameterException, InvalidDataTypeException {

		if (readOnly) {
			throw new UnsupportedOperationException();
		}

		setOutParam(parameterName, value);
	}

	@Override
	public void storeDate(SessionToken session, String parameterName, Date value)
			throws NoSuchParameterException, InvalidDataTypeException {

		if (readOnly) {
			throw new UnsupportedOperationException();
		}

		setOutParam(parameterName, value);
	}

	@Override
	public void storeFloat(SessionToken session, String parameterName,
			double value)
			throws NoSuchParameterException, InvalidDataTypeException {

		if (readOnly) {
			throw new UnsupportedOperationException();
		}

		setOutParam(parameterName, value);
	}

	@Override
	public void storeInteger(SessionToken session, String parameterName,
			long value)
			throws NoSuchParameterException, InvalidDataTypeException {

		if (readOnly) {
			throw new UnsupportedOperationException();
		}

		setOutParam(parameterName, value);
	}

	@Override
	public void storeString(SessionToken session, String parameterName,
			String value)
			throws NoSuchParameterException, InvalidDataTypeException {

		if (readOnly) {
			throw new UnsupportedOperationException();
		}

		setOutParam(parameterName, value);
	}

	@Override
	public void storeUDT(SessionToken session, String parameterName,
			UDTValue value)
			throws NoSuchParameterException, InvalidDataTypeException {

		if (readOnly) {
			throw new UnsupportedOperationException();
		}

		setOutParam(parameterName, value);
	}

	@Override
	public void storeURI(SessionToken session, String parameterName, URI value)
			throws NoSuchParameterException, InvalidDataTypeException {
		if (readOnly) {
			throw new UnsupportedOperationException();
		}
		setOutParam(parameterName, value);
	}

	@Override
	public void storeSessionState(SessionToken session,
			byte[] sessionState) {

		if (readOnly) {
			throw new UnsupportedOperationException();
		}

		// The session-less overload performs the actual storing once the read-only check has
		// passed.
		storeSessionState(sessionState);
	}

	@Override
	public void setSavepoint(SessionToken session,
			String savepoint) {
		if (readOnly) {
			throw new UnsupportedOperationException();
		}

		setSavepoint(savepoint);
	}

	@Override
	public boolean subEquals(Object obj) {

		boolean ret = super.subEquals(obj);

		if (!ret) {
			return ret;
		}

		// The cast relies on the superclass check having already established that obj is of the
		// same class.
		DataContainer other = (DataContainer)obj;

		// Otherwise identical containers that differ only in the read-only flag are not equal.
		ret &= isReadOnly() == other.isReadOnly();

		return ret;
	}

	@Override
	public int subHashCode() {

		HashCalc hash = new HashCalc(getClass());

		hash.feed(super.subHashCode());

		// The read-only flag is hashed so that hashCode stays consistent with subEquals.
		hash.feed(isReadOnly());

		return hash.hashCode();
	}

}
