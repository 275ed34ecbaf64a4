/*
 * Gives Jersey bean validation a message interpolator that always formats messages in one locale.
 * The locale is read once from the Application property "ValidationLocale", falls back to English,
 * and is then cached in the resolver.
 */
package de.bellero.adept2.base.communication.rest.validation;

import java.util.Locale;
import java.util.Map;

import javax.validation.MessageInterpolator;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.server.validation.ValidationConfig;
import org.hibernate.validator.messageinterpolation.ResourceBundleMessageInterpolator;

public class ValidationConfigurationContextResolver implements ContextResolver<ValidationConfig> {

	public static final String VALIDATION_LOCALE = "ValidationLocale";
	
	@Context
	protected Application app;
	
	protected Locale locale;
	
	@Override
	public ValidationConfig getContext(Class<?> type) {
	    ValidationConfig ret = new ValidationConfig();
	    // The lookup runs only on the first call; later calls reuse the cached locale. A
	    // non-Locale value under that property key makes the cast throw.
	    if (null == locale) {
		    Map<String, Object> properties = app.getProperties();
		    locale = (Locale) properties.get(VALIDATION_LOCALE);
		    if (null == locale) {
		    	locale = Locale.ENGLISH;
		    }
	    }
        ret.messageInterpolator(new LocaleSpecificMessageInterpolator(locale));
        return ret;
	}
	
	protected static class LocaleSpecificMessageInterpolator extends ResourceBundleMessageInterpolator {

		protected final Locale locale;
		
		protected LocaleSpecificMessageInterpolator(Locale locale) {
			this.locale = locale;
		}
		
		@Override
		public String interpolate(String message, MessageInterpolator.Context context) {
			// The fixed locale is used instead of whatever locale the validation call would
			// otherwise use, so every message comes out in one language.
			return super.interpolate(message, context, locale);
		}
		
	}

}
