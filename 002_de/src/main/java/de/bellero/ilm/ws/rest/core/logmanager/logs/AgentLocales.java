package de.bellero.ilm.ws.rest.core.logmanager.logs;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * Request body naming the agent (and optionally its org positions) whose work history is read,
 * together with the optional preferred locales of the texts.
 */
public class AgentLocales implements Serializable {

	/**
	 * Fixed at 1, so streams written before a field change still deserialize, and fields they lack
	 * come back null.
	 */
	private static final long serialVersionUID = 1L;

	/** The identifier of the agent. */
	@NotNull
	public Long agentId;

	/** The identifiers of the org positions, may be null. */
	public List<Long> orgPosIds;

	/** The preferred locales (language tags), may be null. */
	public List<String> preferredLocales;
}
