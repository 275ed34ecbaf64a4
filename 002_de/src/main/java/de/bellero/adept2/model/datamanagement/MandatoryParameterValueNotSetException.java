package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.UUID;

/**
 * Thrown when no value has been provided for a mandatory parameter of a node.
 */
public class MandatoryParameterValueNotSetException extends ValidationFailedException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param instanceID the ID of the instance
	 * @param nodeID the ID of the node
	 * @param nodeIteration the iteration of the node
	 * @param dataElementID the ID of the data element connected to the parameter
	 * @param parameterName the name of the parameter
	 * @param identifierID the identifier ID of the parameter
	 * @param dataType the data type of the parameter
	 * @param accessType the access type of the parameter
	 */
	public MandatoryParameterValueNotSetException(UUID instanceID, int nodeID, int nodeIteration, int dataElementID, String parameterName,
			UUID identifierID, AdeptDataType dataType, AccessType accessType) {
		// Only the formatted message is kept. None of the IDs, the data type or the access type
		// are stored as fields, so handlers can recover them only from getMessage().
		super(String.format("No value has been provided for the mandatory %s parameter '%s' (identifier %s, type %s) of node %s, iteration %s "
				+ "in instance %s (data element %s).", accessType, parameterName, identifierID, dataType, nodeID, nodeIteration, instanceID,
				dataElementID));
	}
}
