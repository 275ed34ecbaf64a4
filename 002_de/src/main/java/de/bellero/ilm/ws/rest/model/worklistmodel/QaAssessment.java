/*
 * A QualifiedAgent with an integer weight attached; Transformation maps each one to an
 * agent-to-weight pair.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

public class QaAssessment extends QualifiedAgent {

	private static final long serialVersionUID = 1L;

	public Integer weight;
}
