package de.bellero.ilm.base.security;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Arbitrary authentication data interpreted by the authentication method, e.g. an OAuth2 token or
 * the bytes of a password.
 */
@XmlType(name = "AuthDataArbitrary")
public class AuthDataArbitrary extends AuthenticationData {

	/**
	 * byte[] is mapped by JAXB to base64 text. The content is passed on unread, and a null array
	 * is rejected.
	 */
	private static final long serialVersionUID = 1L;

	/** The data. */
	@NotNull
	@XmlElement(required = true)
	public byte[] data;
}
