package de.bellero.ilm.ws.rest.base.service.openapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to describe the relation of an operation to an expected callback.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Callback {
	/**
	 * The service interface of this callback service.
	 * 
	 * @return the service interface of this callback service
	 */
	public Class<?> iFace();

	/**
	 * The expression representing the URL of the callback service. The expression
	 * must not start with a leading <code>http://</code> and must also consider all
	 * path layers (including webapp name, etc.). It must not contain a property
	 * placeholder (<code>${...}</code>).
	 * 
	 * Possible expressions include for example<br>
	 * <code>rest/service/service</code>
	 * 
	 * @return the expression representing the URL of the callback service
	 */
	public String callbackUrlExpression();
}
