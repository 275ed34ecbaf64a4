package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a response of a web service operation: its status code, the classes of the returned
 * entity (mostly exceptions) and a description.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(OperationResponses.class)
public @interface OperationResponse {

	/**
	 * @return the HTTP status code of the response; the default success response if not given
	 */
	int statusCode() default 200;

	/**
	 * @return the classes of the entity of the response; {@link DefaultResponsePlaceholder} stands
	 *         for the default response schema of the operation
	 */
	Class<?>[] value() default {};

	/**
	 * @return the description of the response
	 */
	String description() default "";

	/**
	 * @return whether the response may also be sent as plain text
	 */
	boolean allowPlainText() default false;

	/**
	 * @return whether this response replaces the default (success) response of the operation
	 */
	boolean replacesDefault() default false;

	/**
	 * Placeholder for the schema of the default response of an operation.
	 */
	public static final class DefaultResponsePlaceholder {

		/**
		 * The private constructor means this class is never instantiated; it is only used as a
		 * class literal in value().
		 */
		private DefaultResponsePlaceholder() {
		}
	}
}
