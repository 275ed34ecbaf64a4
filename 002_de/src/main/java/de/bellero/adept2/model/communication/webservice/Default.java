package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents the value that a web service operation uses for an optional parameter that the caller
 * leaves out. The value may contain placeholders in curly brackets which are replaced when the
 * description is generated.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
public @interface Default {

	/**
	 * @return the default value as a string
	 */
	String value();
}
