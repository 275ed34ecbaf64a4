package de.bellero.ilm.base.security;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The organisational position the user is to be authenticated for.
 */
@XmlType(name = "AuthDataOrgPos")
public class AuthDataOrgPos extends AuthenticationData {

	/**
	 * orgPosId is a boxed Long, so an absent value is null and fails the NotNull check.
	 */
	private static final long serialVersionUID = 1L;

	/** The identifier of the organisational position. */
	@NotNull
	@XmlElement(required = true)
	public Long orgPosId;
}
