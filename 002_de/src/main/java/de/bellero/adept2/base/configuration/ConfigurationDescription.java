package de.bellero.adept2.base.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes the configuration a class understands: its properties and an optional validator
 * checking dependencies between the properties. The descriptions of a class and its ancestors are
 * evaluated by {@link ConfigurationDescriptionTools}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationDescription
{
	/**
	 * @return the properties of the configuration
	 */
	Property[] properties() default {};

	/**
	 * @return the validator that checks the configuration after the single properties have been checked
	 */
	Class<? extends ConfigurationValidator> validator() default ConfigurationValidator.class;

	/**
	 * @return <code>true</code> if the description is only documentation
	 */
	boolean documentationOnly() default false;

	/**
	 * @return a description of the configured component
	 */
	String description() default "";
}
