package de.bellero.adept2.model.datamanagement;

import java.io.InputStream;
import java.io.Serializable;

/**
 * A value of a user-defined type: binary data together with the name of its type.
 */
public interface UDTValue extends Serializable {

	/**
	 * @return the name of the user-defined type
	 */
	String getUserDefinedType();

	/**
	 * @return the value as byte array
	 */
	byte[] getValueAsArray();

	/**
	 * @return the value as stream
	 */
	InputStream getValueAsStream();
}
