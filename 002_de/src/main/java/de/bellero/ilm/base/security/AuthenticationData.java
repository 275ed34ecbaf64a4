package de.bellero.ilm.base.security;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * One piece of data of an authentication (user name, password, org position, arbitrary data, ...).
 * An authentication passes a list of these.
 */
@XmlType(name = "AuthenticationData")
@XmlSeeAlso({ AuthDataUserName.class, AuthDataPassword.class, AuthDataOrgPos.class, AuthDataOrgPosList.class,
	AuthDataArbitrary.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(AuthDataUserName.class), @JsonSubTypes.Type(AuthDataPassword.class),
	@JsonSubTypes.Type(AuthDataOrgPos.class), @JsonSubTypes.Type(AuthDataOrgPosList.class),
	@JsonSubTypes.Type(AuthDataArbitrary.class) })
public abstract class AuthenticationData implements Serializable {

	// subClass starts as the simple name of the runtime class, for example "AuthDataPassword".
	// Jackson reads this existing property to pick the subtype, and its default type names are the
	// simple class names. Renaming a subclass therefore changes the value sent over the wire.
	private static final long serialVersionUID = 1L;

	/** For technical reasons, every object sent to the client has to have a sub class identifying attribute. */
	@NotBlank
	@XmlElement(required = true)
	public String subClass = getClass().getSimpleName();
}
