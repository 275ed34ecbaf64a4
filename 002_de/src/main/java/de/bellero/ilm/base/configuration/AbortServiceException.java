package de.bellero.ilm.base.configuration;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

/**
 * {@linkplain de.bellero.adept2.base.configuration.AbortServiceException}-equivalent.
 */
@XmlType(name = "AbortServiceException")
public class AbortServiceException extends IlmException {

	/**
	 * All state lives in IlmException. The no-argument constructor lets JAXB create the bean when
	 * reading XML.
	 */
	private static final long serialVersionUID = 1L;

	/** Default constructor, leave all fields blank. */
	public AbortServiceException() {
		super();
	}

	/**
	 * Creates an exception description based on an adept counterpart.
	 *
	 * @param ase
	 *            Exception to be converted to the ILM equivalent.
	 */
	public AbortServiceException(@NotNull final de.bellero.adept2.base.configuration.AbortServiceException ase) {
		// Converts the adept exception. All of the copying is done by IlmException.
		super(ase);
	}
}
