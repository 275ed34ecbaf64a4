package de.bellero.adept2.model.communication;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a remote method into whose arguments the server-side communication layer injects an {@link InjectedCommContext} describing the connection of the caller.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InjectContext {
	/**
	 * @return the position of the parameter that receives the {@link InjectedCommContext}
	 */
	int parameterPosition();
}
