package de.bellero.adept2.model.common.i18n;

import de.bellero.adept2.util.ArgChecks;

import java.util.Locale;
import java.util.Map;

/**
 * Writes translations into the data of a localisation plug-in. A translation of the property
 * <code>X</code> (read by the getter <code>getX()</code> of the viewed class) into the locale
 * <code>l</code> is kept under the key <code>X.l</code>, e.g. <code>Title.de_DE</code>.
 */
public class TranslationDataAdapter {

	/** the ID of the localisation plug-in */
	private final String pluginID;

	/** the class whose properties are translated */
	private final Class<?> viewClass;

	/** the plug-in data written to */
	private final Map<String, String> data;

	/**
	 * @param pluginID the ID of the localisation plug-in
	 * @param viewClass the class whose properties are translated
	 * @param data the plug-in data written to
	 */
	public TranslationDataAdapter(String pluginID, Class<?> viewClass, Map<String, String> data) {
		this.pluginID = ArgChecks.notNull(pluginID, "pluginID");
		this.viewClass = ArgChecks.notNull(viewClass, "viewClass");
		this.data = ArgChecks.notNull(data, "data");
	}

	/**
	 * Sets the translation of a property.
	 *
	 * @param property the name of the property, e.g. <code>Title</code> for <code>getTitle()</code>
	 * @param value the translation, <code>null</code> removes it
	 * @param locale the locale of the translation
	 * @throws IllegalArgumentException if the viewed class has no string getter for the property
	 */
	public void setValue(String property, String value, Locale locale) {
		ArgChecks.notNull(property, "property");
		ArgChecks.notNull(locale, "locale");
		try {
			// getMethod finds only public getters, inherited ones included. A getter with any
			// return type other than String is rejected in the same way as a missing one.
			if (String.class != viewClass.getMethod("get" + property).getReturnType()) {
				throw new NoSuchMethodException();
			}
		} catch (NoSuchMethodException e) {
			String msg = "The class '%s' has no string property '%s' that could be translated for plug-in '%s'.";
			throw new IllegalArgumentException(String.format(msg, viewClass.getName(), property, pluginID));
		}
		// The key is the property name and the locale's toString joined by a dot. For property
		// Title and Locale.GERMANY this gives "Title.de_DE", the form DefaultLocalisationFactory
		// looks up.
		String key = property + '.' + locale;
		if (null == value) {
			// Once the entry is removed, a localised view falls back to a less specific locale or
			// to the element's own value.
			data.remove(key);
		} else {
			data.put(key, value);
		}
	}
}
