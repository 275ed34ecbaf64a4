package de.bellero.adept2.model.resourcemodel;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.types.Pair;
import java.io.Serializable;
import java.net.URI;
import java.time.ZonedDateTime;

/**
 * A typed value of the resource model. Only the getter matching the type gives a value.
 */
public interface Value extends Serializable {
	/**
	 * @return the data type of the value
	 */
	AdeptDataType getType();

	/**
	 * @return whether the value is null
	 */
	boolean isNull();

	/**
	 * @return the integer value
	 */
	long getInteger();

	/**
	 * @return the float value
	 */
	double getFloat();

	/**
	 * @return the string value
	 */
	String getString();

	/**
	 * @return the boolean value
	 */
	boolean getBoolean();

	/**
	 * @return the date value
	 */
	ZonedDateTime getDate();

	/**
	 * @return the URI value
	 */
	URI getUri();

	/**
	 * @return the reference to a user-defined value: its ID and the name of its type;
	 *         <code>null</code> if the value is given directly
	 */
	Pair<String, String> getUdtRef();

	/**
	 * @return the user-defined value, <code>null</code> if it is given by reference
	 */
	IdentifiedUdtValue getUdt();
}
