package de.bellero.ilm.ws.rest.core.logmanager.logs;

import de.bellero.ilm.core.logmanager.logs.ExecLogFilter;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;

/**
 * Request body combining the disjoint filters for the execution history with the optional preferred
 * locales of the texts.
 */
public class DisjointFilterWithLocales implements Serializable {

	/**
	 * Fixed at 1. A non-empty filter list serializes only if each ExecLogFilter is itself
	 * Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/** The filters; an entry matches if it matches one of them. */
	@NotEmpty
	public List<@Valid ExecLogFilter> disjointFilter;

	/** The preferred locales (language tags), may be null. */
	public List<String> preferredLocales;
}
