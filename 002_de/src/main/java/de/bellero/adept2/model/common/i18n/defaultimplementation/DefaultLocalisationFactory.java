package de.bellero.adept2.model.common.i18n.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LocaleTools;

import org.apache.commons.configuration2.Configuration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;

/**
 * Default implementation of {@link LocalisationFactory}. The translations of an element are taken
 * from its plug-in data of the plug-in {@value #LOCALISATION_PLUGIN}: the translation of the
 * property read by <code>getX()</code> into the locale <code>l</code> is the entry
 * <code>X.l</code>. A locale falls back to its less specific forms (de_DE, de); without a
 * translation the element's own value is returned.
 */
public class DefaultLocalisationFactory implements LocalisationFactory {

	/** The ID of the plug-in holding the translations. */
	public static final String LOCALISATION_PLUGIN = "ProcessLocalisation";

	/**
	 * The configuration is accepted but not read.
	 *
	 * @param configuration the configuration of this factory
	 */
	public DefaultLocalisationFactory(Configuration configuration) {
	}

	@Override
	public <T> T createLocalisedView(Class<T> iface, T object, Locale locale) {
		ArgChecks.notNull(iface, "iface");
		if (null == object) {
			return null;
		}
		// The proxy implements only iface, so the view can be cast to that interface alone and not
		// to the object's class. A null locale is treated as Locale.ROOT.
		Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
				new LocalisingHandler(object, null == locale ? Locale.ROOT : locale));
		return iface.cast(proxy);
	}

	/**
	 * Answers string getters from the translations and forwards all other calls.
	 */
	private static class LocalisingHandler implements InvocationHandler {

		private final Object object;

		private final Locale locale;

		LocalisingHandler(Object object, Locale locale) {
			this.object = object;
			this.locale = locale;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Only public no-argument getters returning String, with a name longer than "get", are
			// translated, and only for objects that are PluginDataContainers. All other calls go
			// to the object unchanged.
			if (String.class == method.getReturnType() && method.getParameterCount() == 0 && method.getName().startsWith("get")
					&& method.getName().length() > 3 && object instanceof PluginDataContainer) {
				PluginData pd = ((PluginDataContainer) object).getPluginData(LOCALISATION_PLUGIN);
				if (null != pd) {
					Map<String, String> data = pd.getPluginData();
					// getTitle gives the property Title. The locale forms from LocaleTools are
					// tried in turn, and the first entry found wins.
					String property = method.getName().substring(3);
					for (String loc : LocaleTools.getFallbackSequenceStrings(locale)) {
						String value = data.get(property + '.' + loc);
						if (null != value) {
							return value;
						}
					}
				}
			}
			try {
				return method.invoke(object, args);
			} catch (InvocationTargetException ite) {
				// The getter's own exception is rethrown, so callers never see the
				// InvocationTargetException from reflection.
				throw ite.getCause();
			}
		}
	}
}
