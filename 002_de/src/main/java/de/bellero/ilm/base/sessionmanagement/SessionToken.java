package de.bellero.ilm.base.sessionmanagement;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * {@linkplain de.bellero.adept2.base.sessionmanagement.SessionToken}-equivalent in context of security tokens.
 *
 * @see Session
 */
@XmlType(name = "SessionToken")
public class SessionToken extends Session {
	/**
	 * Each level carries its own gzipped token, but unmarshalling only reads the root's.
	 */
	private static final long serialVersionUID = 1L;

	/** The serialized form of a {@linkplain de.bellero.adept2.base.sessionmanagement.SignedSecurityToken}. */
	@NotNull
	@XmlElement(required = true)
	public byte[] token;
}
