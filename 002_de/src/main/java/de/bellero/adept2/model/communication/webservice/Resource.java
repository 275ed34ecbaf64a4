package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a (sub-)resource of a web service; only classes with this annotation are
 * described. The value is used as the tag of the resource's operations.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Resource {

	/**
	 * @return the name (tag) of the resource
	 */
	String value();

	/**
	 * @return the description of the resource
	 */
	String description() default "";

	/**
	 * @return whether the header data of the operations is declared explicitly as parameters; if
	 *         not, the operations' descriptions mention the header data
	 */
	boolean explicitHeaderParameters() default false;
}
