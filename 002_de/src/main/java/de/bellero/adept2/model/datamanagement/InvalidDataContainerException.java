package de.bellero.adept2.model.datamanagement;

import java.util.UUID;

/**
 * Thrown when a data container is invalid: it does not belong to the expected instance, node or
 * iteration, it lacks a parameter or a parameter's value cannot be read.
 */
public class InvalidDataContainerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Marks an unknown node ID or iteration. */
	private static final int UNKNOWN = Integer.MIN_VALUE;

	/** the name of the invalid parameter, may be <code>null</code> */
	private final String invalidParameterName;

	/** the instance ID of the data container, may be <code>null</code> */
	private final UUID instanceID;

	/** the node ID of the data container, {@link Integer#MIN_VALUE} if unknown */
	private final int nodeID;

	/** the node iteration of the data container, {@link Integer#MIN_VALUE} if unknown */
	private final int nodeIteration;

	/**
	 * General constructor.
	 *
	 * @param message the message
	 * @param cause the cause, may be <code>null</code>
	 * @param dataContainer the invalid data container, may be <code>null</code>
	 * @param invalidParameterName the name of the invalid parameter, may be <code>null</code>
	 */
	protected InvalidDataContainerException(String message, Throwable cause, InputDataContainer dataContainer, String invalidParameterName) {
		super(message, cause);
		this.invalidParameterName = invalidParameterName;
		// only a DataContainer knows the instance, node and iteration it belongs to
		DataContainer dc = (dataContainer instanceof DataContainer) ? (DataContainer) dataContainer : null;
		// A null container or a plain InputDataContainer leaves the instance ID null and node and
		// iteration at UNKNOWN. Only a DataContainer fills them in.
		this.instanceID = (null == dc) ? null : dc.getInstanceID();
		// UNKNOWN is Integer.MIN_VALUE, so callers must test getNodeID() and getNodeIteration()
		// against that value, not against 0 or -1.
		this.nodeID = (null == dc) ? UNKNOWN : dc.getNodeID();
		this.nodeIteration = (null == dc) ? UNKNOWN : dc.getNodeIteration();
	}

	/**
	 * For a missing data container that should hold a value for the given parameter.
	 *
	 * @param invalidParameterName the name of the parameter
	 */
	public InvalidDataContainerException(String invalidParameterName) {
		// There is no container here, so the instance, node and iteration are always reported as
		// unknown.
		this(String.format("No data container holds a value for the parameter '%s'.", invalidParameterName), null, null, invalidParameterName);
	}

	/**
	 * For a data container without a value for the given parameter.
	 *
	 * @param dataContainer the data container
	 * @param invalidParameterName the name of the parameter
	 */
	public InvalidDataContainerException(InputDataContainer dataContainer, String invalidParameterName) {
		this(String.format("The data container holds no value for the parameter '%s'.", invalidParameterName), null, dataContainer,
				invalidParameterName);
	}

	/**
	 * For a data container whose value for the given parameter cannot be accessed.
	 *
	 * @param dataContainer the data container
	 * @param invalidParameterName the name of the parameter
	 * @param cause the cause
	 */
	public InvalidDataContainerException(InputDataContainer dataContainer, String invalidParameterName, Throwable cause) {
		// A null cause is allowed. Its message then appears as the text "null" after the colon,
		// because String.format prints a null argument that way.
		this(String.format("The value of the parameter '%s' in the data container is invalid: %s", invalidParameterName,
				(null == cause) ? null : cause.getMessage()), cause, dataContainer, invalidParameterName);
	}

	/**
	 * For a data container that cannot be read.
	 *
	 * @param message the message
	 * @param cause the cause
	 * @param dataContainer the data container
	 */
	public InvalidDataContainerException(String message, Throwable cause, InputDataContainer dataContainer) {
		// This form records no parameter name, so getInvalidParameterName() returns null.
		this(message, cause, dataContainer, null);
	}

	/**
	 * For a data container that does not belong to the given instance, node and iteration.
	 *
	 * @param dataContainer the data container
	 * @param instanceID the expected instance ID
	 * @param nodeID the expected node ID
	 * @param nodeIteration the expected node iteration
	 */
	public InvalidDataContainerException(DataContainer dataContainer, UUID instanceID, int nodeID, int nodeIteration) {
		// The ternaries yield Integer, which lets null stand in for the int getters. A null
		// container prints "null" three times. The expected values are printed as given.
		this(String.format("The data container (instance %s, node %s, iteration %s) does not belong to instance %s, node %s, iteration %s.",
				(null == dataContainer) ? null : dataContainer.getInstanceID(), (null == dataContainer) ? null : dataContainer.getNodeID(),
				(null == dataContainer) ? null : dataContainer.getNodeIteration(), instanceID, nodeID, nodeIteration), null, dataContainer,
				null);
	}

	/**
	 * @return the name of the invalid parameter, <code>null</code> if not known
	 */
	public String getInvalidParameterName() {
		return invalidParameterName;
	}

	/**
	 * @return the instance ID of the data container, <code>null</code> if not known
	 */
	public UUID getInstanceID() {
		return instanceID;
	}

	/**
	 * @return the node ID of the data container, {@link Integer#MIN_VALUE} if not known
	 */
	public int getNodeID() {
		// For example, an exception built without a DataContainer returns -2147483648 here.
		return nodeID;
	}

	/**
	 * @return the node iteration of the data container, {@link Integer#MIN_VALUE} if not known
	 */
	public int getNodeIteration() {
		return nodeIteration;
	}
}
