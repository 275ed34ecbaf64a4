package de.bellero.ilm.base.security;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

/**
 * {@linkplain de.bellero.adept2.base.security.PasswordPolicyException}-equivalent.
 */
@XmlType(name = "PasswordPolicyException")
public class PasswordPolicyException extends IlmException {

	/**
	 * Carries no state of its own. Everything is held by IlmException.
	 */
	private static final long serialVersionUID = 1L;

	/** Default constructor, leave all fields blank. */
	public PasswordPolicyException() {
		// The no-argument constructor lets JAXB create the fault bean.
		super();
	}

	/**
	 * Creates the exception with a message only (a JAX-WS client rebuilds a SOAP fault with it).
	 *
	 * @param message
	 *            the message
	 */
	public PasswordPolicyException(String message) {
		// Only the message is set, and no adept exception is involved.
		super(message);
	}

	/**
	 * Creates an exception description based on an adept counterpart.
	 *
	 * @param ppe
	 *            Exception to be converted to the ILM equivalent.
	 */
	public PasswordPolicyException(@NotNull final de.bellero.adept2.base.security.PasswordPolicyException ppe) {
		// Converts the adept exception through IlmException.
		super(ppe);
	}
}
