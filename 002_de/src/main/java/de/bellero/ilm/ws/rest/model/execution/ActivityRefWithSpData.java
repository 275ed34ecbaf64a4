/*
 * Activity reference with an optional, unconstrained sp string.
 */
package de.bellero.ilm.ws.rest.model.execution;

public class ActivityRefWithSpData extends ActivityReferenceData {

	private static final long serialVersionUID = 1L;

	public String sp;
}
