package de.bellero.ilm.base.security;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The agents (user and organisational position) to authenticate, e.g. as found by a
 * pre-authentication.
 */
@XmlType(name = "AuthDataOrgPosList")
public class AuthDataOrgPosList extends AuthenticationData {

	/**
	 * Both the list and each agent must be non-null. Valid makes validation go on into every
	 * agent. An empty list is allowed.
	 */
	private static final long serialVersionUID = 1L;

	/** The agents. */
	@NotNull
	@XmlElement(required = true)
	public List<@NotNull @Valid QualifiedAgent> agents;
}
