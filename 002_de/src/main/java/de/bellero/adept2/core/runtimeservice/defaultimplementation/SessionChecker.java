package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;

/**
 * Implemented by the activity manager, which enforces that an activity keeps using the token it
 * registered with.
 */
public interface SessionChecker {

    /**
     * Checks whether the designated session token may be used for the designated execution session. An activity must
     * use the same session token as the one it used when its execution session was initialised.
     *
     * @param token              the session token to check
     * @param executionSessionID the ID of the execution session
     * @throws UnknownSessionException if the execution session is not known
     */
    public abstract void checkSessions(SessionToken token, String executionSessionID)
            throws UnknownSessionException;
}
