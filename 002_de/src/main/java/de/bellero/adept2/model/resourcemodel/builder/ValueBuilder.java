package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Value;
import java.net.URI;
import java.time.ZonedDateTime;

/**
 * A value that can be set; only the setter matching the type of the value is accepted.
 */
public interface ValueBuilder extends Value {
	/**
	 * @return this builder
	 */
	ValueBuilder setNull();

	/**
	 * @param value the integer value
	 * @return this builder
	 */
	ValueBuilder setInteger(long value);

	/**
	 * @param value the float value
	 * @return this builder
	 */
	ValueBuilder setFloat(double value);

	/**
	 * @param value the string value
	 * @return this builder
	 */
	ValueBuilder setString(String value);

	/**
	 * @param value the boolean value
	 * @return this builder
	 */
	ValueBuilder setBoolean(boolean value);

	/**
	 * @param value the date value
	 * @return this builder
	 */
	ValueBuilder setDate(ZonedDateTime value);

	/**
	 * @param value the URI value
	 * @return this builder
	 */
	ValueBuilder setUri(URI value);

	/**
	 * @param udtId the ID of the referred user-defined value
	 * @param udtName the name of its type
	 * @return this builder
	 */
	ValueBuilder setUdtRef(String udtId, String udtName);

	/**
	 * @param value the user-defined value
	 * @return this builder
	 */
	ValueBuilder setUdt(IdentifiedUdtValue value);
}
