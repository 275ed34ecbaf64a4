package de.bellero.ilm.base.sessionmanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Representation of a caller session, the counterpart of a
 * {@link de.bellero.adept2.base.sessionmanagement.SessionToken} without security token.
 */
@XmlType(name = "Session")
@XmlSeeAlso(SessionToken.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = SessionToken.class) })
public class Session implements Serializable {
	// subClass is set from the runtime class, so a SessionToken carries "SessionToken". Jackson
	// reads this existing property to pick the subtype, so renaming a subclass changes the JSON.
	// parentSession is null only for the root. Deserializing a chain requires every parent to be a
	// SessionToken.
	private static final long serialVersionUID = 1L;

	/** The simple name of the class, used for distinguishing subtypes. */
	@NotBlank
	@XmlElement(required = true)
	public String subClass = getClass().getSimpleName();

	/**
	 * The session id of the child session.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID sessionId;

	/** The caller identificators, such as URIs, never <code>null</code> or empty. */
	@NotEmpty
	@XmlElement(required = true)
	public List<URI> callerUris;

	/**
	 * The map of additional attributes, whose keys must not be blank.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> attributes;

	/** The parent session. */
	@Valid
	public Session parentSession;
}
