package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.common.communication.ServerInputStream;

/**
 * A server stream reading the value of a user-defined type.
 */
public class ServerUDTInputStream extends ServerInputStream {

	/** the name of the user-defined type */
	private final String userDefinedType;

	/**
	 * @param value the value to be read
	 */
	public ServerUDTInputStream(UDTValue value) {
		// A null value throws a NullPointerException here. The type name is kept beside the
		// stream.
		super(value.getValueAsStream());
		this.userDefinedType = value.getUserDefinedType();
	}

	/**
	 * @return the name of the user-defined type
	 */
	public String getUserDefinedType() {
		return userDefinedType;
	}
}
