package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * A read-only data container giving the current parameter values of a node iteration, e.g. for
 * viewing an activity; it may carry the session state of a savepoint.
 */
public class DefaultReadableDataContainer extends SerialisableDataContainer {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a container without session state.
	 *
	 * @param inParamTypes the types of the input parameters
	 * @param inParamValues the values of the input parameters
	 * @param outParamTypes the types of the output parameters
	 * @param outParamValues the values of the output parameters
	 * @param instanceID the ID of the instance
	 * @param nodeID the ID of the node
	 * @param nodeIteration the iteration of the node
	 */
	public DefaultReadableDataContainer(Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues, UUID instanceID, int nodeID, int nodeIteration) {
		// No session state, savepoints, per-savepoint maps or user attributes are given.
		super(true, instanceID, nodeID, nodeIteration, inParamTypes, inParamValues, outParamTypes, outParamValues, null, null, null, null,
				null);
	}

	/**
	 * Creates a container with the session state of a savepoint.
	 *
	 * @param inParamTypes the types of the input parameters
	 * @param inParamValues the values of the input parameters
	 * @param outParamTypes the types of the output parameters
	 * @param outParamValues the values of the output parameters
	 * @param instanceID the ID of the instance
	 * @param nodeID the ID of the node
	 * @param nodeIteration the iteration of the node
	 * @param savepoint the savepoint
	 * @param sessionState the session state of the savepoint
	 */
	public DefaultReadableDataContainer(Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues, UUID instanceID, int nodeID, int nodeIteration,
			String savepoint, byte[] sessionState) {
		// The single savepoint is recorded with the same output values and session state as the
		// current ones, so reading the container now and restoring that savepoint give the same
		// state. The savepoint list and maps passed here cannot be modified.
		super(true, instanceID, nodeID, nodeIteration, inParamTypes, inParamValues, outParamTypes, outParamValues, sessionState,
				Collections.singletonList(savepoint), Collections.singletonMap(savepoint, outParamValues),
				Collections.singletonMap(savepoint, sessionState), null);
	}
}
