package de.bellero.ilm.base.sessionmanagement;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * {@linkplain de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory}-equivalent but with an easier
 * serialization format.
 */
@XmlType(name = "ClientSessionDetails")
public class ClientSessionDetails implements Serializable {
	/**
	 * Only agent and token are required. Null or empty callerUris and addAttributes mean no client
	 * URIs and no attribute wrapper when fromIlm rebuilds the factory.
	 */
	private static final long serialVersionUID = 1L;

	/** The agent being authenticated. */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public RichAgent agent;

	/**
	 * The serialized, gzipped security token proving the authenticity of the encapsulated agent.
	 */
	@NotNull
	@XmlElement(required = true)
	public byte[] token;

	/** The caller identificators, such as URIs. */
	public List<URI> callerUris;

	/** The map of additional attributes, whose keys must not be blank. */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> addAttributes;
}
