/*
 * QualifiedAgent identity plus the required id of a worklist, filled by Transformation from an
 * agent-to-worklist-id entry.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.util.UUID;

import javax.validation.constraints.NotNull;

public class WorklistsContaining extends QualifiedAgent {

	private static final long serialVersionUID = 1L;

	@NotNull
	public UUID worklistId;
}
