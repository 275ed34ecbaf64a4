package de.bellero.ilm.base.configuration;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

/**
 * {@linkplain de.bellero.adept2.base.configuration.ConfigurationException}-equivalent.
 */
@XmlType(name = "ConfigurationException")
public class ConfigurationException extends AbortServiceException {

	/**
	 * Extends AbortServiceException, so code catching that type also catches this one.
	 */
	private static final long serialVersionUID = 1L;

	/** Default constructor, leave all fields blank. */
	public ConfigurationException() {
		super();
	}

	/**
	 * Creates an exception description based on an adept counterpart.
	 *
	 * @param ce
	 *            Exception to be converted to the ILM equivalent.
	 */
	public ConfigurationException(@NotNull final de.bellero.adept2.base.configuration.ConfigurationException ce) {
		// Passes the adept exception up the chain to IlmException, which does the converting.
		super(ce);
	}
}
