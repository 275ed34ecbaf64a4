package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.AbstractSavepointDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The {@link DbDataContainer} is a {@link DataContainer} for an iteration of an
 * activity node of a process instance. It is never read-only.
 *
 */
public class DbDataContainer extends AbstractSavepointDataContainer implements DataContainer {

	/**
	 * UID for serialization.
	 */
	private static final long	serialVersionUID	= 1251195012996374844L;

	/**
	 * Identity of the iteration this container belongs to; the three values take part in subEquals
	 * and subHashCode, so two containers with identical parameter data but different nodes or
	 * iterations are never equal.
	 */
	private final UUID			instanceID;
	private final int			nodeID;
	private final int			iteration;

	/**
	 * Instantiates a new {@link DbDataContainer}.
	 *
	 * @param instanceID		ID of the related process instance
	 * @param nodeID			ID of the related activity node
	 * @param nodeIteration		iteration of the related activity node
	 * @param inParamTypes		parameter types of the input parameters
	 * @param inParamValues		initial input parameter values
	 * @param outParamTypes		parameter types of the output parameters
	 * @param outParamValues	initial output parameter values
	 * @param sessionState		initial session state
	 * @param savepoints		known savepoint labels
	 * @param spSessionStates	session states related to specific savepoints
	 * @param spOutParamValues	output parameter values related to specific savepoints
	 * @param userAttributes	user attributes
	 */
	protected DbDataContainer(UUID instanceID, int nodeID, int nodeIteration,
			Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
			byte[] sessionState, List<String> savepoints,
			Map<String, byte[]> spSessionStates, Map<String, Map<String, Serializable>> spOutParamValues,
			Map<String, String> userAttributes) {
		// The same savepoint list is passed for both savepoint arguments of the superclass, and
		// the savepoint output values are passed before the savepoint session states, the reverse
		// of this constructor's own parameter order; keep this order when editing either
		// signature.
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, sessionState,
				savepoints, savepoints,
				spOutParamValues, spSessionStates,
				userAttributes);
		this.instanceID = instanceID;
		this.nodeID = nodeID;
		this.iteration = nodeIteration;
	}

	/**
	 * Instantiates a new {@link DbDataContainer}.
	 *
	 * @param instanceID		ID of the related process instance
	 * @param nodeID			ID of the related activity node
	 * @param nodeIteration		iteration of the related activity node
	 * @param inParamTypes		parameter types of the input parameters
	 * @param inParamValues		initial input parameter values
	 * @param outParamTypes		parameter types of the output parameters
	 * @param outParamValues	initial output parameter values
	 * @param sessionState		initial session state
	 * @param savepoints		known savepoint labels
	 * @param spSessionStates	session states related to specific savepoints
	 * @param spOutParamValues	output parameter values related to specific savepoints
	 * @param supportedPlugins	supported plugins
	 * @param pluginData		plugin data
	 * @param userAttributes	user attributes
	 */
	protected DbDataContainer(UUID instanceID, int nodeID, int nodeIteration,
			Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
			byte[] sessionState, List<String> savepoints,
			Map<String, byte[]> spSessionStates, Map<String, Map<String, Serializable>> spOutParamValues,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes) {
		// Same argument layout as the other constructor (savepoints twice, output values before
		// session states), with the plugin maps inserted before the user attributes.
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, sessionState,
				savepoints, savepoints,
				spOutParamValues, spSessionStates,
				supportedPlugins, pluginData,
				userAttributes);
		this.instanceID = instanceID;
		this.nodeID = nodeID;
		this.iteration = nodeIteration;
	}

	/**
	 * Always writable, so the store methods and ignoreValue are never refused on read-only grounds
	 * here.
	 */
	@Override
	public boolean isReadOnly() {
		return false;
	}

	/**
	 * Reads the null flag of an input parameter; the session token is not consulted by this or any
	 * other accessor in this class.
	 */
	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
		return getInParamNull(parameterName);
	}

	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		// The unboxing casts rely on getInParam returning a value of the Java type matching the
		// requested AdeptDataType: Boolean for BOOLEAN, Double for FLOAT, Long for INTEGER. A null
		// value for a primitive type would throw a NullPointerException on unboxing, so callers
		// should check isNull first.
		return (boolean) getInParam(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		return (Date) getInParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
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

	/**
	 * Ignoring an output parameter marks it as null instead of storing a value; ignoredValue reads
	 * this flag back.
	 */
	@Override
	public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException {
		setOutParamNull(parameterName);
	}

	@Override
	public void storeBoolean(SessionToken session, String parameterName, boolean value) throws NoSuchParameterException, InvalidDataTypeException {
		// The parameter type is not passed on; checking the value against the declared output type
		// is left to setOutParam.
		setOutParam(parameterName, value);
	}

	@Override
	public void storeDate(SessionToken session, String parameterName, Date value) throws NoSuchParameterException, InvalidDataTypeException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeFloat(SessionToken session, String parameterName, double value) throws NoSuchParameterException, InvalidDataTypeException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeInteger(SessionToken session, String parameterName, long value) throws NoSuchParameterException, InvalidDataTypeException {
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
		return getOutParamNull(parameterName);
	}

	/**
	 * Same unboxing rule as for the input accessors: an ignored (null) primitive output throws on
	 * unboxing, so check ignoredValue first.
	 */
	@Override
	public boolean storedBoolean(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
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

	/**
	 * The session-taking variants delegate to the superclass overloads without the token; the
	 * token only satisfies the interface signature.
	 */
	@Override
	public void storeSessionState(SessionToken session, byte[] sessionState) {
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
	 * All declared output parameter types are reported, not only those changed since the last
	 * save.
	 */
	@Override
	public Map<String, AdeptDataType> getUnsavedTypes() {
		return getOutputParameterTypes();
	}

	/**
	 * These overrides only delegate to the superclass, widening access to satisfy the interface.
	 */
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

	/**
	 * subEquals in the superclass is expected to reject objects of another class, which makes the
	 * cast below valid; returning early avoids a ClassCastException on a mismatch.
	 */
	@Override
	public boolean subEquals(Object obj) {
		boolean ret = super.subEquals(obj);
		if (!ret) {
			return ret;
		}
		DbDataContainer other = (DbDataContainer) obj;

		// instanceID is compared null-tolerantly; nodeID and iteration are primitives.
		ret &= Objects.equals(this.instanceID, other.instanceID);
		ret &= this.nodeID == other.nodeID;
		ret &= this.iteration == other.iteration;
		if (!ret) {
			return ret;
		}

		return ret;
	}

	/**
	 * Feeds exactly the fields compared in subEquals, so equal containers get equal hashes.
	 */
	@Override
	public int subHashCode() {
		HashCalc hash = new HashCalc(this.getClass());

		hash.feed(super.subHashCode());
		hash.feed(instanceID);
		hash.feed(nodeID);
		hash.feed(iteration);

		return hash.hashCode();
	}

}
