package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import java.util.Locale;
import java.util.UUID;

/**
 * Sub-service of the execution manager that changes running instances.
 */
public interface InstanceChanging
{
	/** Locks the instance and returns it for changing. */
	public ChangeableInstance getInstanceForChanging(SessionToken parentSession, UUID instanceID)
			throws InvalidInstanceStateException;

	/** Applies the changes of the instance and keeps it locked. */
	public ChangeReport changeInstance(SessionToken session, ChangeableInstance instance, Locale... desiredLocales);

	/** Applies the changes of the instance and unlocks it. */
	public ChangeReport changeAndUnlockInstance(SessionToken session, ChangeableInstance instance,
			Locale... desiredLocales);

	/** Unlocks the instance without changing it. */
	public void unlockChangeableInstance(SessionToken session, UUID instanceID);

	/** Drops the changes made and unlocks the instance. */
	public void abortInstanceChanging(SessionToken session, UUID instanceID);
}
