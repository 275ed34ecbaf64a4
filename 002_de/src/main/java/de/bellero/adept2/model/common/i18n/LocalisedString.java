package de.bellero.adept2.model.common.i18n;

import java.util.Locale;

/**
 * An object that can be inserted into a localised message, e.g. a model element that is shown by
 * its localised name.
 */
public interface LocalisedString {

	/**
	 * @param locFac the localisation factory for creating localised views of model elements, may
	 *            be <code>null</code>
	 * @param loc the locale of the message
	 * @return the object to insert into a message of the given locale
	 */
	Object toLocalisedString(LocalisationFactory locFac, Locale loc);
}
