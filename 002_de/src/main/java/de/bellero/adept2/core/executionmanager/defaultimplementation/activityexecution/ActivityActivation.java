/*
 * Declares the single operation that activates an activity of an executable instance within a user
 * session.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

public interface ActivityActivation {

	/**
	 * The activity is identified by its reference; the declared exceptions report an activity or
	 * instance in the wrong state.
	 */
	public void activateActivity(SessionToken sessionToken, ExecutableInstance instance, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException;

}
