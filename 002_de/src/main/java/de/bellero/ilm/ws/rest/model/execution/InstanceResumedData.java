/*
 * Abstract resumed state carrying an optional list of newListener URIs.
 */
package de.bellero.ilm.ws.rest.model.execution;

import java.net.URI;
import java.util.List;

public abstract class InstanceResumedData extends InstanceStateData {

	private static final long serialVersionUID = 1L;

	public List<URI> newListener;
}
