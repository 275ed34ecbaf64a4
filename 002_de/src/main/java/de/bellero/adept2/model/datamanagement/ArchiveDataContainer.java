package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Map;

/**
 * The archived parameter values of an activity.
 */
public interface ArchiveDataContainer extends Serializable {

	/**
	 * @return the types of the input parameters
	 */
	Map<String, AdeptDataType> getInputParameterTypes();

	/**
	 * @return the values of the input parameters
	 */
	Map<String, Serializable> getInputParameterValues();

	/**
	 * @return the types of the output parameters
	 */
	Map<String, AdeptDataType> getOutputParameterTypes();

	/**
	 * @return the values of the output parameters
	 */
	Map<String, Serializable> getOutputParameterValues();
}
