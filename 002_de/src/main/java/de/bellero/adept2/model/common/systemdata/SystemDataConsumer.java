package de.bellero.adept2.model.common.systemdata;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a plug-in view whose result (a string or plug-in data) may contain parameter
 * references that are to be resolved with the given formatter.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SystemDataConsumer {

	/**
	 * @return the class of the formatter that inserts the values
	 */
	Class<? extends SystemDataFormatter> formatter() default BasicSystemDataFormatter.class;
}
