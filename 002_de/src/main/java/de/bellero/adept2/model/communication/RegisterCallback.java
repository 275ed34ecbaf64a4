package de.bellero.adept2.model.communication;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a remote method that registers a callback; the callback object is replaced by a proxy on the receiving side.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RegisterCallback {
	/**
	 * @return the position of the parameter holding the callback interface (a {@link Class}), or -1
	 *         if the callback type is to be determined from the parameter types annotated with
	 *         {@link ProxyCallback}
	 */
	int callbackInterfacePosition() default -1;
}
