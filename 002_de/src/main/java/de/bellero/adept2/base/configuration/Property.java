package de.bellero.adept2.base.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes one property of the configuration of a component. Properties are listed in the
 * {@link ConfigurationDescription} of the implementing class and are checked by
 * {@link ConfigurationDescriptionTools#validateConfiguration(org.apache.commons.configuration2.Configuration, Class, String)}:
 * a missing optional property gets its default value written, a missing required property fails
 * the validation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Property
{
	/**
	 * The types a property value may have.
	 */
	public static enum Type
	{
		/**
		 * The argument marks number types: INT, LONG, FLOAT and DOUBLE are numbers, while BOOLEAN,
		 * STRING and URI are not. A new constant has to state which it is.
		 */
		BOOLEAN(false),
		INT(true),
		LONG(true),
		FLOAT(true),
		DOUBLE(true),
		STRING(false),
		URI(false);

		/**
		 * Fixed per constant by its declaration above.
		 */
		private final boolean numberType;

		private Type(boolean numberType)
		{
			this.numberType = numberType;
		}

		/**
		 * @return <code>true</code> iff values of this type are numbers
		 */
		public boolean isNumberType()
		{
			// The flag can be read without a switch over all constants, so adding a type only
			// needs its flag.
			return numberType;
		}
	}

	/**
	 * @return the name (key) of the property relative to the configuration of the instance
	 */
	String name();

	/**
	 * @return the type of the property value
	 */
	Type type() default Type.STRING;

	/**
	 * @return the default value used if the property is not set; ignored for required properties
	 */
	String defaultValue() default "";

	/**
	 * @return <code>true</code> if an empty {@link #defaultValue()} stands for <code>null</code>
	 */
	boolean defaultNull() default false;

	/**
	 * @return <code>true</code> if the property needs to be set in the configuration
	 */
	boolean isRequired() default false;

	/**
	 * @return <code>true</code> if the property is only documented and not validated, e.g. a property whose
	 *         name is a pattern like <code>&lt;InstanceName&gt;.Implementation</code>
	 */
	boolean documentationOnly() default false;

	/**
	 * @return restrictions of the property value in the form <code>&lt;restrictionType&gt;: &lt;restrictionData&gt;</code>
	 *         or <code>&lt;restrictionType&gt;/&lt;restrictionOptions&gt;: &lt;restrictionData&gt;</code>
	 */
	String[] restrictions() default {};

	/**
	 * @return a description of the property
	 */
	String description() default "";
}
