package de.bellero.ilm.base.security;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The name of the user to authenticate.
 */
@XmlType(name = "AuthDataUserName")
public class AuthDataUserName extends AuthenticationData {

	/**
	 * NotBlank rejects null, empty and whitespace-only names.
	 */
	private static final long serialVersionUID = 1L;

	/** The user name. */
	@NotBlank
	@XmlElement(required = true)
	public String userName;
}
