package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import java.net.URI;
import java.util.List;

/**
 * Provides a list of new listeners.
 * @param newListener the list of possibly new listener to register
 *
 */
public abstract class ActivityExecResumedData extends ActivityExecData {
	/**
	 * This class is abstract, so only its REST or SSE subclass can appear as a subClass value.
	 */
	private static final long	serialVersionUID		= 1L;	

	/**
	 * Null and empty lists are both accepted, since no constraint applies here.
	 */
	public List<URI>            newListener;
}
