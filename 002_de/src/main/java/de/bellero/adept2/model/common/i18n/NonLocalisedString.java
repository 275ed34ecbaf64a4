package de.bellero.adept2.model.common.i18n;

import java.io.Serializable;
import java.util.Locale;

/**
 * A {@link LocalisedString} that is the same in every locale: it inserts the wrapped value as it
 * is.
 */
public class NonLocalisedString implements LocalisedString, Serializable {

	private static final long serialVersionUID = 1L;

	/** the wrapped value */
	private final Object value;

	/**
	 * @param value the value to insert, may be <code>null</code>
	 */
	public NonLocalisedString(Object value) {
		this.value = value;
	}

	/**
	 * @param value the value to insert, may be <code>null</code>
	 * @return a localised string inserting the value as it is
	 */
	public static LocalisedString nonLoc(Object value) {
		return new NonLocalisedString(value);
	}

	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// The locale and the factory are ignored, so both may be null.
		return value;
	}

	@Override
	public String toString() {
		// A null value gives the text "null" here, while toLocalisedString returns null itself.
		return String.valueOf(value);
	}
}
