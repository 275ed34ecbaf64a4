package de.bellero.adept2.core.subprocessmanager;

import de.bellero.adept2.core.executionmanager.SubInstanceStateListener;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * The runtime manager of sub-process activities: it starts a sub-instance for the activity and
 * finishes the activity when the sub-instance ends.
 */
@ProxyAllow
public interface SubprocessManager extends RuntimeManager, SubInstanceStateListener
{
}
