package de.bellero.adept2.model.common.i18n;

import java.util.Locale;

/**
 * Creates localised views of model elements.
 */
public interface LocalisationFactory {

	/**
	 * Creates a view of the given object whose textual properties are given in the given locale,
	 * as far as localisations exist; all other calls go to the object.
	 *
	 * @param <T> the type of the view
	 * @param iface the interface of the view
	 * @param object the object to be viewed
	 * @param locale the locale of the view
	 * @return the localised view, <code>null</code> if the object is <code>null</code>
	 */
	<T> T createLocalisedView(Class<T> iface, T object, Locale locale);
}
