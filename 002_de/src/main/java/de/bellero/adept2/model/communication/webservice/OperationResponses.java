package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container of the {@link OperationResponse}s of a web service operation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OperationResponses {

	/**
	 * @return the declared responses
	 */
	OperationResponse[] value();
}
