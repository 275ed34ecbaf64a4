package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * This is the default implementation of the {@link DataContainer} that can be
 * extended with virtual parameters.
 * 
 * Therefore, this kind of data container provides parameters that are regarded
 * as "virtual" (i.e., not delegated to the parent {@link DataContainer}),
 * its store/retrieve/... methods could throw the
 * {@link NoSuchParameterException} or {@link InvalidDataTypeException}.
 *
 */
public class ExtendableDataContainer
		extends AbstractMemoryBasedDataContainer
		implements DataContainer {

	/**
	 * For serialisation.
	 */
	private static final long serialVersionUID = -1727301794103893704L;

	/**
	 * Parent container; every parameter it knows takes precedence over the virtual parameters held
	 * in this container's own memory maps.
	 */
	private final DataContainer delegate;

	/**
	 * Creates a new extendable data container.
	 * 
	 * @param parentDataContainer The parent data container.
	 */
	public ExtendableDataContainer(
			DataContainer parentDataContainer) {
		super();
		// The parent is stored as given; with a null parent every delegated call fails with a
		// NullPointerException instead of falling back.
		delegate = parentDataContainer;
	}

	/**
	 * Injects a virtual parameter.
	 * 
	 * @param parameterName
	 *            The name of the virtual parameter.
	 * @param parameterType
	 *            The type of the virtual parameter.
	 * @param accessType
	 *            The access type of the virtual parameter, i.e. read or write.
	 * @param value
	 *            The initial value of the virtual parameter. If a value is
	 *            given, the {@code parameterType} must be specified by all
	 *            means. Instead if you are not sure about which type you
	 *            provide with this parameter, you can pass null, but then
	 *            {@code value} must be {@code null} as well in order to avoid
	 *            any errors.
	 *
	 * @throws IllegalArgumentException If the parameter type is not specified
	 *         but a {@code value} is given.
	 */
	public void injectVirtualParameter(
			String parameterName,
			ProcessConstants.AdeptDataType parameterType,
			ActivityConstants.AccessType accessType,
			Serializable value) {

		// A value without a type cannot be stored typed, so this combination is rejected before
		// any parameter is added.
		if (parameterType == null && value != null) {
			String errorMessage =
					"You must specify the ADEPTType for the given parameter '%s',"
							+ " that corresponds to the passed value, or you"
							+ " must pass 'null' as the value in order to set"
							+ " the given parameter to Null!";
			errorMessage = String.format(errorMessage,
					parameterName);
			throw new IllegalArgumentException(errorMessage);
		}

		// Read access types create virtual input parameters, write access types create virtual
		// output parameters; a null access type fails here with a NullPointerException.
		switch (accessType) {
		case READ:
		case SYSTEM_READ:
			// Without a type the parameter is registered as unknown, which is only allowed because
			// the value is known to be null at this point.
			if (parameterType == null) {
				addInParamUnknown(parameterName);
			} else {
				if (value == null) {
					addInParamNull(parameterName, parameterType);
				} else {
					addInParam(parameterName, parameterType,
							value);
				}
			}
			break;
		case WRITE:
		case SYSTEM_WRITE:
			if (parameterType == null) {
				addOutParamUnknown(parameterName);
			} else {
				if (value == null) {
					addOutParamNull(parameterName, parameterType);
				} else {
					addOutParam(parameterName,
							parameterType, value);
				}
			}
			break;
		default:
			// Reached only if the access type enum gains a constant not handled above.
			throw new AssertionError(
					"An unknown access type was found!");
		}
	}

	// non memory based delegated methods

	@Override
	public boolean isReadOnly() {
		// Always writable, even if the parent is read-only, because virtual output parameters are
		// stored here.
		return false;
	}

	@Override
	public UUID getInstanceID() {
		// Instance, node and iteration identity come from the parent, never from this container's
		// own state.
		return delegate.getInstanceID();
	}

	@Override
	public int getNodeID() {
		return delegate.getNodeID();
	}

	@Override
	public int getNodeIteration() {
		return delegate.getNodeIteration();
	}

	@Override
	public void setSavepoint(SessionToken session,
			String savepointId) {
		// Savepoints and session state live only in the parent; virtual parameter values are not
		// part of any savepoint.
		delegate.setSavepoint(session, savepointId);
	}

	@Override
	public Map<String, ProcessConstants.AdeptDataType> getUnsavedTypes() {
		return delegate.getUnsavedTypes();
	}

	@Override
	public Collection<String> getUnsavedIgnoredParameters(
			String savepoint) {
		return delegate.getUnsavedIgnoredParameters(savepoint);
	}

	@Override
	public Map<String, Serializable> getUnsavedValues(
			String savepoint) {
		return delegate.getUnsavedValues(savepoint);
	}

	@Override
	public byte[] getUnsavedSessionState(
			String savepoint) {
		return delegate.getUnsavedSessionState(savepoint);
	}

	@Override
	public List<String> getUnsavedSavepoints() {
		return delegate.getUnsavedSavepoints();
	}

	@Override
	public void savedSavepoints(String[] savepoints) {
		delegate.savedSavepoints(savepoints);
	}

	@Override
	public String getLastSavepoint(SessionToken session) {
		return delegate.getLastSavepoint(session);
	}

	@Override
	public List<String> getSavepoints(SessionToken session) {
		return delegate.getSavepoints(session);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isNull(SessionToken session,
			String parameterName)
			throws NoSuchParameterException {
		// The interface variant always looks up virtual input parameters; use the overload to
		// check virtual output parameters.
		return isNull(session, parameterName, ActivityConstants.AccessType.READ);
	}

	/**
	 * Can also be used to check virtual input or output parameters for null.
	 * 
	 * @param session
	 *            The session token.
	 * @param parameterName
	 *            The name of the parameter which shall be checked.
	 * @param accessType
	 *            The access type. This is used to check if a virtual input or
	 *            output parameter of the same {@code parameterName} shall be
	 *            read.
	 *
	 * @return Whether the specified parameter is null.
	 *
	 * @throws NoSuchParameterException If the {@code parameterName} is unknown
	 *         in the current context.
	 */
	public boolean isNull(SessionToken session,
			String parameterName, ActivityConstants.AccessType accessType)
			throws NoSuchParameterException {

		boolean isNull;
		try {
			// The parent is asked first; only a NoSuchParameterException falls back to virtual
			// parameters, other exceptions propagate.
			isNull = delegate.isNull(session, parameterName);
		} catch (NoSuchParameterException e) {

			// fall back to the virtual parameters
			Map<String, ProcessConstants.AdeptDataType> parameterNameToTypeMapping;
			Map<String, Serializable> parameterNameToValueMapping;
			// The access type only matters on fallback, choosing between the virtual input and
			// output maps.
			switch (accessType) {
			case READ:
			case SYSTEM_READ:
				parameterNameToTypeMapping = getInputParameterTypes();
				parameterNameToValueMapping = getInputParameterValues();
				break;
			case WRITE:
			case SYSTEM_WRITE:
				parameterNameToTypeMapping = getOutputParameterTypes();
				parameterNameToValueMapping = getOutputParameterValues();
				break;
			default:
				throw new AssertionError(
						"An unknown access type was found!");
			}

			// A name absent from the chosen type map is unknown here as well, so the exception is
			// rethrown with the same parameter name.
			if (!parameterNameToTypeMapping.containsKey(parameterName)) {
				String msg = String.format(
						"There is no parameter '%s'!",
						parameterName);
				throw new NoSuchParameterException(msg,
						parameterName);
			} else {
				// A parameter counts as null if it was injected with unknown type or has no value,
				// e.g. injected with type STRING and value null.
				isNull = parameterNameToTypeMapping.get(parameterName) == null
						|| parameterNameToValueMapping.get(
								parameterName) == null;
			}
		}
		return isNull;
	}

	@Override
	public boolean retrieveBoolean(SessionToken session,
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		// Defaults to READ, so the interface variant never sees virtual output parameters.
		return retrieveBoolean(session, parameterName, ActivityConstants.AccessType.READ);
	}

	/**
	 * Returns the value of the parameter, also of virtual parameters.
	 * 
	 * @param session
	 *            The session token.
	 * @param parameterName
	 *            The name of the parameter whose value shall be returned.
	 * @param accessType
	 *            The access type. This is used to check if a virtual input or
	 *            output parameter of the same {@code parameterName} shall be
	 *            read.
	 * 
	 * @return The value of the specified parameter.
	 * 
	 * @throws NoSuchParameterException
	 * @throws InvalidDataTypeException
	 */
	public boolean retrieveBoolean(SessionToken session,
			String parameterName, ActivityConstants.AccessType accessType)
			throws NoSuchParameterException, InvalidDataTypeException {
		boolean value;
		try {
			// Parent parameters shadow virtual ones of the same name; a type mismatch in the
			// parent is not caught and never reaches the fallback.
			value = delegate.retrieveBoolean(session, parameterName);
		} catch (NoSuchParameterException e) {

			switch (accessType) {
			case READ:
			case SYSTEM_READ:
				// Unboxing a null Boolean here throws a NullPointerException, so a virtual
				// parameter holding null cannot be read as boolean.
				value = (Boolean)getInParam(parameterName,
						ProcessConstants.AdeptDataType.BOOLEAN);
				break;
			case WRITE:
			case SYSTEM_WRITE:
				value = (Boolean)getOutParam(parameterName,
						ProcessConstants.AdeptDataType.BOOLEAN);
				break;
			default:
				throw new AssertionError(
						"An unknown access type was found!");
			}
		}
		return value;
	}

	@Override
	public Date retrieveDate(SessionToken session,
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		// Defaults to READ, so virtual output parameters are not consulted.
		return retrieveDate(session, parameterName, ActivityConstants.AccessType.READ);
	}

	/**
	 * Returns the value of the parameter, also of virtual parameters.
	 * 
	 * @param session
	 *            The session token.
	 * @param parameterName
	 *            The name of the parameter whose value shall be returned.
	 * @param accessType
	 *            The access type. This is used to check if a virtual input or
	 *            output parameter of the same {@code parameterName} shall be
	 *            read.
	 * 
	 * @return The value of the specified parameter.
	 * 
	 * @throws NoSuchParameterException
	 * @throws InvalidDataTypeException
	 */
	public Date retrieveDate(SessionToken session,
			String parameterName, ActivityConstants.AccessType accessType)
			throws NoSuchParameterException, InvalidDataTypeException {
		Date value;
		try {
			value = delegate.retrieveDate(session, parameterName);
		} catch (NoSuchParameterException e) {

			switch (accessType) {
			case READ:
			case SYSTEM_READ:
				value = (Date)getInParam(parameterName,
						ProcessConstants.AdeptDataType.DATE);
				break;
			case WRITE:
			case SYSTEM_WRITE:
				value = (Date)getOutParam(parameterName,
						ProcessConstants.AdeptDataType.DATE);
				break;
			default:
				throw new AssertionError(
						"An unknown access type was found!");
			}
		}
		return value;
	}

	@Override
	public double retrieveFloat(SessionToken session,
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		// Defaults to READ, so virtual output parameters are not consulted.
		return retrieveFloat(session, parameterName, ActivityConstants.AccessType.READ);
	}

	/**
	 * Returns the value of the parameter, also of virtual parameters.
	 * 
	 * @param session
	 *            The session token.
	 * @param parameterName
	 *            The name of the parameter whose value shall be returned.
	 * @param accessType
	 *            The access type. This is used to check if a virtual input or
	 *            output parameter of the same {@code parameterName} shall be
	 *            read.
	 * 
	 * @return The value of the specified parameter.
	 * 
	 * @throws NoSuchParameterException
	 * @throws InvalidDataTypeException
	 */
	public double retrieveFloat(SessionToken session,
			String parameterName, ActivityConstants.AccessType accessType)
			throws NoSuchParameterException, InvalidDataTypeException {
		double value;
		try {
			value = delegate.retrieveFloat(session, parameterName);
		} catch (NoSuchParameterException e) {

			switch (accessType) {
			case READ:
			case SYSTEM_READ:
				// A null virtual value fails on unboxing to double with a NullPointerException.
				value = (Double)getInParam(parameterName,
						ProcessConstants.AdeptDataType.FLOAT);
				break;
			case WRITE:
			case SYSTEM_WRITE:
				value = (Double)getOutParam(parameterName,
						ProcessConstants.AdeptDataType.FLOAT);
				break;
			default:
				throw new AssertionError(
						"An unknown access type was found!");
			}
		}
		return value;
	}

	@Override
	public long retrieveInteger(SessionToken session,
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		// Defaults to READ, so virtual output parameters are not consulted.
		return retrieveInteger(session, parameterName, ActivityConstants.AccessType.READ);
	}

	/**
	 * Returns the value of the parameter, also of virtual parameters.
	 * 
	 * @param session
	 *            The session token.
	 * @param parameterName
	 *            The name of the parameter whose value shall be returned.
	 * @param accessType
	 *            The access type. This is used to check if a virtual input or
	 *            output parameter of the same {@code parameterName} shall be
	 *            read.
	 * 
	 * @return The value of the specified parameter.
	 * 
	 * @throws NoSuchParameterException
	 * @throws InvalidDataTypeException
	 */
	public long retrieveInteger(SessionToken session,
			String parameterName, ActivityConstants.AccessType accessType)
			throws NoSuchParameterException, InvalidDataTypeException {
		long value;
		try {
			value = delegate.retrieveInteger(session, parameterName);
		} catch (NoSuchParameterException e) {

			switch (accessType) {
			case READ:
			case SYSTEM_READ:
				// A null virtual value fails on unboxing to long with a NullPointerException.
				value = (Long)getInParam(parameterName,
						ProcessConstants.AdeptDataType.INTEGER);
				break;
			case WRITE:
			case SYSTEM_WRITE:
				value = (Long)getOutParam(parameterName,
						ProcessConstants.AdeptDataType.INTEGER);
				break;
			default:
				throw new AssertionError(
						"An unknown access type was found!");
			}
		}
		return value;
	}

	@Override
	public String retrieveString(SessionToken session,
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		// Defaults to READ, so virtual output parameters are not consulted.
		return retrieveString(session, parameterName, ActivityConstants.AccessType.READ);
	}

	/**
	 * Returns the value of the parameter, also of virtual parameters.
	 * 
	 * @param session
	 *            The session token.
	 * @param parameterName
	 *            The name of the parameter whose value shall be returned.
	 * @param accessType
	 *            The access type. This is used to check if a virtual input or
	 *            output parameter of the same {@code parameterName} shall be
	 *            read.
	 *
	 * @return The value of the specified parameter.
	 * 
	 * @throws NoSuchParameterException
	 * @throws InvalidDataTypeException
	 */
	public String retrieveString(SessionToken session,
			String parameterName, ActivityConstants.AccessType accessType)
			throws NoSuchParameterException, InvalidDataTypeException {
		String value;
		try {
			value = delegate.retrieveString(session, parameterName);
		} catch (NoSuchParameterException e) {

			switch (accessType) {
			case READ:
			case SYSTEM_READ:
				value = (String)getInParam(parameterName,
						ProcessConstants.AdeptDataType.STRING);
				break;
			case WRITE:
			case SYSTEM_WRITE:
				value = (String)getOutParam(parameterName,
						ProcessConstants.AdeptDataType.STRING);
				break;
			default:
				throw new AssertionError(
						"An unknown access type was found!");
			}
		}
		return value;
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session,
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException,
			NoSuchParameterException {
		// Defaults to READ, so virtual output parameters are not consulted.
		return retrieveUDT(session, parameterName, ActivityConstants.AccessType.READ);
	}

	/**
	 * Returns the value of the parameter, also of virtual parameters.
	 * 
	 * @param session
	 *            The session token.
	 * @param parameterName
	 *            The name of the parameter whose value shall be returned.
	 * @param accessType
	 *            The access type. This is used to check if a virtual input or
	 *            output parameter of the same {@code parameterName} shall be
	 *            read.
	 *
	 * @return The value of the specified parameter.
	 * @throws NoSuchParameterException
	 * @throws InvalidDataTypeException
	 */
	public UDTValue retrieveUDT(SessionToken session,
			String parameterName, ActivityConstants.AccessType accessType)
			throws NoSuchParameterException, InvalidDataTypeException {
		UDTValue value;
		try {
			value = delegate.retrieveUDT(session, parameterName);
		} catch (NoSuchParameterException e) {

			switch (accessType) {
			case READ:
			case SYSTEM_READ:
				value = (UDTValue)getInParam(parameterName,
						ProcessConstants.AdeptDataType.USERDEFINED);
				break;
			case WRITE:
			case SYSTEM_WRITE:
				value = (UDTValue)getOutParam(parameterName,
						ProcessConstants.AdeptDataType.USERDEFINED);
				break;
			default:
				throw new AssertionError(
						"An unknown access type was found!");
			}
		}
		return value;
	}

	@Override
	public URI retrieveURI(SessionToken session,
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		// Defaults to READ, so virtual output parameters are not consulted.
		return retrieveURI(session, parameterName, ActivityConstants.AccessType.READ);
	}

	/**
	 * Returns the value of the parameter, also of virtual parameters.
	 * 
	 * @param session
	 *            The session token.
	 * @param parameterName
	 *            The name of the parameter whose value shall be returned.
	 * @param accessType
	 *            The access type. This is used to check if a virtual input or
	 *            output parameter of the same {@code parameterName} shall be
	 *            read.
	 *
	 * @return The value of the specified parameter.
	 * @throws NoSuchParameterException
	 * @throws InvalidDataTypeException
	 */
	public URI retrieveURI(SessionToken session,
			String parameterName, ActivityConstants.AccessType accessType)
			throws NoSuchParameterException, InvalidDataTypeException {
		URI value;
		try {
			value = delegate.retrieveURI(session, parameterName);
		} catch (NoSuchParameterException e) {

			switch (accessType) {
			case READ:
			case SYSTEM_READ:
				value = (URI)getInParam(parameterName,
						ProcessConstants.AdeptDataType.URI);
				break;
			case WRITE:
			case SYSTEM_WRITE:
				value = (URI)getOutParam(parameterName,
						ProcessConstants.AdeptDataType.URI);
				break;
			default:
				throw new AssertionError(
						"An unknown access type was found!");
			}
		}
		return value;
	}

	@Override
	public void ignoreValue(SessionToken session,
			String parameterName)
			throws NoSuchParameterException {
		try {
			// Writes go to the parent first; only names unknown there are applied to the virtual
			// output parameters.
			delegate.ignoreValue(session, parameterName);
		} catch (NoSuchParameterException e) {
			setOutParamNull(parameterName);
		}
	}

	@Override
	public void storeBoolean(SessionToken session,
			String parameterName, boolean value)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			delegate.storeBoolean(session, parameterName, value);
		} catch (NoSuchParameterException e) {
			// The value is written to the virtual output parameter only when the parent does not
			// know the name.
			setOutParam(parameterName, value);
		}
	}

	@Override
	public void storeDate(SessionToken session,
			String parameterName, Date value)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			delegate.storeDate(session, parameterName, value);
		} catch (NoSuchParameterException e) {
			setOutParam(parameterName, value);
		}
	}

	@Override
	public void storeFloat(SessionToken session, String parameterName,
			double value)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			delegate.storeFloat(session, parameterName, value);
		} catch (NoSuchParameterException e) {
			setOutParam(parameterName, value);
		}
	}

	@Override
	public void storeInteger(SessionToken session,
			String parameterName, long value)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			delegate.storeInteger(session, parameterName, value);
		} catch (NoSuchParameterException e) {
			setOutParam(parameterName, value);
		}
	}

	@Override
	public byte[] restoreSessionState(SessionToken session,
			String savepoint) {
		// Session state is kept only by the parent; this container adds nothing of its own.
		return delegate.restoreSessionState(session, savepoint);
	}

	@Override
	public void storeSessionState(SessionToken session,
			byte[] sessionState) {
		delegate.storeSessionState(session, sessionState);
	}

	@Override
	public void storeString(SessionToken session,
			String parameterName, String value)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			delegate.storeString(session, parameterName, value);
		} catch (NoSuchParameterException e) {
			setOutParam(parameterName, value);
		}
	}

	@Override
	public void storeUDT(SessionToken session,
			String parameterName, UDTValue value)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			delegate.storeUDT(session, parameterName, value);
		} catch (NoSuchParameterException e) {
			setOutParam(parameterName, value);
		}
	}

	@Override
	public void storeURI(SessionToken session, String parameterName,
			URI value)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			delegate.storeURI(session, parameterName, value);
		} catch (NoSuchParameterException e) {
			setOutParam(parameterName, value);
		}
	}

	// non memory based delegated methods

	// memory based methods

	@Override
	public boolean ignoredValue(
			String parameterName)
			throws NoSuchParameterException {
		try {
			// Stored values are read from the parent first and from the virtual output parameters
			// only for names unknown there.
			return delegate.ignoredValue(parameterName);
		} catch (NoSuchParameterException ex) {
			return getOutParamNull(parameterName);
		}
	}

	@Override
	public long storedInteger(
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			return delegate.storedInteger(parameterName);
		} catch (NoSuchParameterException ex) {
			// A virtual output parameter without a value fails on unboxing with a
			// NullPointerException.
			return (Long)getOutParam(parameterName, ProcessConstants.AdeptDataType.INTEGER);
		}
	}

	@Override
	public double storedFloat(
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			return delegate.storedFloat(parameterName);
		} catch (NoSuchParameterException ex) {
			return (Double)getOutParam(parameterName, ProcessConstants.AdeptDataType.FLOAT);
		}
	}

	@Override
	public boolean storedBoolean(
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			return delegate.storedBoolean(parameterName);
		} catch (NoSuchParameterException ex) {
			return (Boolean)getOutParam(parameterName, ProcessConstants.AdeptDataType.BOOLEAN);
		}
	}

	@Override
	public String storedString(
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			return delegate.storedString(parameterName);
		} catch (NoSuchParameterException ex) {
			return (String)getOutParam(parameterName, ProcessConstants.AdeptDataType.STRING);
		}
	}

	@Override
	public Date storedDate(
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			return delegate.storedDate(parameterName);
		} catch (NoSuchParameterException ex) {
			return (Date)getOutParam(parameterName, ProcessConstants.AdeptDataType.DATE);
		}
	}

	@Override
	public URI storedURI(
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			return delegate.storedURI(parameterName);
		} catch (NoSuchParameterException ex) {
			return (URI)getOutParam(parameterName, ProcessConstants.AdeptDataType.URI);
		}
	}

	@Override
	public UDTValue storedUDT(
			String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException {
		try {
			return delegate.storedUDT(parameterName);
		} catch (NoSuchParameterException ex) {
			return (UDTValue)getOutParam(parameterName, ProcessConstants.AdeptDataType.USERDEFINED);
		}
	}

	// memory based methods

	@Override
	public boolean subEquals(Object obj) {

		boolean ret = super.subEquals(obj);

		if (!ret) {
			return ret;
		}

		// The cast relies on the superclass check having already established that obj is of the
		// same class.
		ExtendableDataContainer other = (ExtendableDataContainer)obj;

		// Two containers are equal only if they also wrap equal parents.
		ret &= Objects.equals(delegate, other.delegate);

		return ret;
	}

	@Override
	public int subHashCode() {

		HashCalc hash = new HashCalc(getClass());

		hash.feed(super.subHashCode());

		// The parent is fed into the hash so that hashCode stays consistent with subEquals.
		hash.feed(delegate);

		return hash.hashCode();
	}

}
