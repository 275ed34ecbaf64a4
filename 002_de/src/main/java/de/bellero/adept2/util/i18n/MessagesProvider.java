package de.bellero.adept2.util.i18n;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * Provides the {@link Messages} of a locale from the resource bundles whose base name is the name of
 * a given class (e.g. <code>nl.GlobalMessages</code>, <code>nl.GlobalMessages_de</code>, ...),
 * loaded through that class's class loader. If the class is itself a {@link ResourceBundle}, class
 * bundles and properties files are both looked for, otherwise only properties files. A locale
 * without a bundle of its own falls back to its parent locales and at last to the base bundle; the
 * default locale of the machine is not consulted.
 */
public class MessagesProvider implements Function<Locale, Messages> {

	private final String baseName;
	private final ClassLoader classLoader;
	private final ResourceBundle.Control control;
	private final ConcurrentMap<Locale, Messages> cache = new ConcurrentHashMap<>();

	/**
	 * @param bundleClass the class whose name is the base name of the bundles
	 */
	public MessagesProvider(Class<?> bundleClass) {
		this.baseName = bundleClass.getName();
		this.classLoader = bundleClass.getClassLoader();
		// Without the no-fallback control, a locale lacking a bundle would be served from the
		// machine's default locale. Results would then depend on the host.
		this.control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.class.isAssignableFrom(bundleClass)
				? ResourceBundle.Control.FORMAT_DEFAULT
				: ResourceBundle.Control.FORMAT_PROPERTIES);
	}

	/**
	 * @param locale the locale, <code>null</code> for {@link Locale#ROOT}
	 * @return the messages of the locale
	 * @throws java.util.MissingResourceException if there is no bundle at all
	 */
	public Messages forLocale(Locale locale) {
		// Null maps to ROOT because a ConcurrentHashMap rejects null keys.
		Locale loc = null == locale ? Locale.ROOT : locale;
		// One Messages is kept per locale. If getBundle throws, nothing is cached and the next
		// call tries again.
		return cache.computeIfAbsent(loc, l -> new Messages(ResourceBundle.getBundle(baseName, l, classLoader, control)));
	}

	@Override
	public Messages apply(Locale locale) {
		return forLocale(locale);
	}
}
