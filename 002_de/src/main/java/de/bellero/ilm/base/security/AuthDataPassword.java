package de.bellero.ilm.base.security;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The password of the user to authenticate.
 */
@XmlType(name = "AuthDataPassword")
public class AuthDataPassword extends AuthenticationData {

	/**
	 * NotNull allows an empty password, unlike the user name, which must not be blank.
	 */
	private static final long serialVersionUID = 1L;

	/** The password. */
	@NotNull
	@XmlElement(required = true)
	public String password;
}
