/*
 * Serves as the writable data container of one node iteration rebuilt from storage. Input
 * parameters are read through the typed retrieve methods, output parameters are written through
 * the store methods and read back through the stored methods, and session state and savepoints
 * pass to the savepoint base class. Every typed method goes through the inherited getInParam,
 * getOutParam or setOutParam, so the declared types decide which values are accepted. The input
 * side starts empty, and a subclass must declare its input parameters before any retrieve call can
 * succeed. Equality and hashing add the instance ID, node ID and iteration to the inherited state.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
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
 * A data container of a node iteration whose data has been persisted: the output values, session
 * state and savepoints read from the storage; the input parameters are set by the subclass
 * through {@link #initParameters(Map, Map, Map, Map)}. All savepoints given at construction count
 * as saved.
 */
public class DefaultPersistedDataContainer extends AbstractSavepointDataContainer implements DataContainer {

	private static final long serialVersionUID = 1L;

	/** the ID of the instance */
	private final UUID instanceID;

	/** the ID of the node */
	private final int nodeID;

	/** the iteration of the node */
	private final int iteration;

	/**
	 * @param instanceID the ID of the instance
	 * @param nodeID the ID of the node
	 * @param nodeIteration the iteration of the node
	 * @param outParamTypes the types of the output parameters, may be <code>null</code>
	 * @param outParamValues the values of the output parameters, may be <code>null</code>
	 * @param sessionState the current session state, may be <code>null</code>
	 * @param savepoints the savepoints in the order they were set, may be <code>null</code>
	 * @param spOutParamValues the output values per savepoint; required if there are savepoints
	 * @param spSessionStates the session states per savepoint; required if there are savepoints
	 * @param userAttributes the user attributes, may be <code>null</code>
	 */
	public DefaultPersistedDataContainer(UUID instanceID, int nodeID, int nodeIteration, Map<String, AdeptDataType> outParamTypes,
			Map<String, Serializable> outParamValues, byte[] sessionState, List<String> savepoints,
			Map<String, Map<String, Serializable>> spOutParamValues, Map<String, byte[]> spSessionStates, Map<String, String> userAttributes) {
		// Input types and values are null, so the input side starts with no parameters. The
		// savepoint list fills both savepoint positions of the base constructor, which is how each
		// given savepoint becomes a saved one.
		super(null, null, outParamTypes, outParamValues, sessionState, savepoints, savepoints, spOutParamValues, spSessionStates,
				userAttributes);
		this.instanceID = instanceID;
		this.nodeID = nodeID;
		this.iteration = nodeIteration;
	}

	@Override
	public boolean isReadOnly() {
		// Reports the container as writable, which matches the store methods below that change
		// output values.
		return false;
	}

	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
		// Looks at the input side only, and the session argument is unused here and in every
		// method that takes one. An undeclared name throws NoSuchParameterException rather than
		// returning true.
		return getInParamNull(parameterName);
	}

	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		// The unboxing cast throws NullPointerException when the parameter has no value, so
		// callers check isNull first. A parameter declared with another type fails earlier, in
		// getInParam, with InvalidDataTypeException.
		return (boolean) getInParam(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (Date) getInParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		// A parameter declared with unknown (null) type passes the type check. A value of another
		// class then fails at this cast with ClassCastException.
		return (double) getInParam(parameterName, AdeptDataType.FLOAT);
	}

	@Override
	public long retrieveInteger(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (long) getInParam(parameterName, AdeptDataType.INTEGER);
	}

	@Override
	public String retrieveString(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (String) getInParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (UDTValue) getInParam(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public URI retrieveURI(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (URI) getInParam(parameterName, AdeptDataType.URI);
	}

	@Override
	public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException {
		// Removing the output value makes the parameter count as ignored. Passing null to
		// storeDate, storeString, storeUDT or storeURI has the same effect, because setParam
		// removes the value on null.
		setOutParamNull(parameterName);
	}

	@Override
	public void storeBoolean(SessionToken session, String parameterName, boolean value) throws NoSuchParameterException, InvalidDataTypeException {
		// The value is boxed to Boolean, which typeOf maps to BOOLEAN. A parameter declared with
		// unknown type takes BOOLEAN on this write, and one declared with another type throws
		// InvalidDataTypeException.
		setOutParam(parameterName, value);
	}

	@Override
	public void storeDate(SessionToken session, String parameterName, Date value) throws NoSuchParameterException, InvalidDataTypeException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeFloat(SessionToken session, String parameterName, double value) throws NoSuchParameterException, InvalidDataTypeException {
		// The value is boxed to Double and typed FLOAT, so a parameter declared INTEGER rejects
		// it; the numeric types are not widened into each other.
		setOutParam(parameterName, value);
	}

	@Override
	public void storeInteger(SessionToken session, String parameterName, long value) throws NoSuchParameterException, InvalidDataTypeException {
		// For example, storeInteger(s, "n", 5) boxes 5 to 5L, which is typed INTEGER and stored if
		// "n" is declared INTEGER or with unknown type.
		setOutParam(parameterName, value);
	}

	@Override
	public void storeString(SessionToken session, String parameterName, String value) throws NoSuchParameterException, InvalidDataTypeException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeUDT(SessionToken session, String parameterName, UDTValue value) throws NoSuchParameterException, InvalidDataTypeException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeURI(SessionToken session, String parameterName, URI value) throws NoSuchParameterException, InvalidDataTypeException {
		setOutParam(parameterName, value);
	}

	@Override
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException {
		// Returns true whenever the output parameter has no value: when it was ignored, stored as
		// null, or never written.
		return getOutParamNull(parameterName);
	}

	@Override
	public boolean storedBoolean(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		// Reads back the output side. As with the retrieve methods, a missing value makes the
		// unboxing cast throw NullPointerException.
		return (boolean) getOutParam(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public Date storedDate(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (Date) getOutParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public double storedFloat(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (double) getOutParam(parameterName, AdeptDataType.FLOAT);
	}

	@Override
	public long storedInteger(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (long) getOutParam(parameterName, AdeptDataType.INTEGER);
	}

	@Override
	public String storedString(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (String) getOutParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public UDTValue storedUDT(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (UDTValue) getOutParam(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public URI storedURI(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (URI) getOutParam(parameterName, AdeptDataType.URI);
	}

	@Override
	public void storeSessionState(SessionToken session, byte[] sessionState) {
		// Forwards to the base variant that takes no session, dropping the token.
		storeSessionState(sessionState);
	}

	@Override
	public byte[] restoreSessionState(SessionToken session, String savepoint) {
		return restoreSessionState(savepoint);
	}

	@Override
	public void setSavepoint(SessionToken session, String savepoint) {
		setSavepoint(savepoint);
	}

	@Override
	public List<String> getSavepoints(SessionToken session) {
		return getSavepoints();
	}

	@Override
	public String getLastSavepoint(SessionToken session) {
		return getLastSavepoint();
	}

	@Override
	public UUID getInstanceID() {
		return instanceID;
	}

	@Override
	public int getNodeID() {
		return nodeID;
	}

	@Override
	public int getNodeIteration() {
		return iteration;
	}

	/**
	 * Returns a fresh copy of the types of every declared output parameter, so changing the map
	 * does not affect the container.
	 */
	@Override
	public Map<String, AdeptDataType> getUnsavedTypes() {
		return getOutputParameterTypes();
	}

	@Override
	public Collection<String> getUnsavedIgnoredParameters(String lastSavedUnsavedSp) {
		return super.getUnsavedIgnoredParameters(lastSavedUnsavedSp);
	}

	@Override
	public Map<String, Serializable> getUnsavedValues(String lastSavedUnsavedSp) {
		return super.getUnsavedValues(lastSavedUnsavedSp);
	}

	@Override
	public byte[] getUnsavedSessionState(String lastSavedUnsavedSp) {
		return super.getUnsavedSessionState(lastSavedUnsavedSp);
	}

	@Override
	public List<String> getUnsavedSavepoints() {
		return super.getUnsavedSavepoints();
	}

	@Override
	public void savedSavepoints(String[] savepoints) {
		super.savedSavepoints(savepoints);
	}

	@Override
	public boolean subEquals(Object obj) {
		// The inherited comparison checks the class and the inherited state; if it fails, the
		// fields of this class are not compared.
		boolean ret = super.subEquals(obj);
		if (!ret) {
			return ret;
		}
		// The cast cannot fail, because the inherited comparison returns true only for an object
		// of the same runtime class.
		DefaultPersistedDataContainer other = (DefaultPersistedDataContainer) obj;
		// Objects.equals makes two containers with null instance IDs compare equal.
		return Objects.equals(this.instanceID, other.instanceID) && this.nodeID == other.nodeID && this.iteration == other.iteration;
	}

	@Override
	public int subHashCode() {
		// Seeding with the runtime class and feeding in the inherited hash covers the same fields
		// that subEquals compares, so equal containers hash alike.
		HashCalc hash = new HashCalc(this.getClass());
		hash.feed(super.subHashCode());
		hash.feed(instanceID);
		hash.feed(nodeID);
		hash.feed(iteration);
		return hash.hashCode();
	}
}
