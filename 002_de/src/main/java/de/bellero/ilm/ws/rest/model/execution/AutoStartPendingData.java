/*
 * Instance state with an activity, a termTime, an agent and an rtmResolved flag, all required,
 * plus an optional rtMgr list of URIs.
 */
package de.bellero.ilm.ws.rest.model.execution;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class AutoStartPendingData extends InstanceStateData {

	private static final long serialVersionUID = 1L;

	/**
	 * Validated in depth, as is agent below.
	 */
	@NotNull
	@Valid
	public EbpInstanceReference activity;

	@NotNull
	public Long termTime;

	@NotNull
	@Valid
	public QualifiedAgent agent;

	public List<URI> rtMgr;

	@NotNull
	public Boolean rtmResolved;

}
