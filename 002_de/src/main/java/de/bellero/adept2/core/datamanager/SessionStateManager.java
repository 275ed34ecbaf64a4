/*
 * Declares storage of opaque byte arrays keyed by savepoint name, instance log ID, node ID and
 * iteration. getLastSavepoint and getSavepoints list the savepoint names for one node iteration,
 * and those names are then passed to the two retrieve methods.
 */
package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.communication.ServerStream;

import java.util.List;
import java.util.UUID;

/**
 * Keeps the session states of activities at their savepoints, so an interrupted activity can be
 * resumed.
 */
public interface SessionStateManager {

	public String getLastSavepoint(SessionToken session, UUID instanceLogId, int nodeId, int iteration);

	public List<String> getSavepoints(SessionToken session, UUID instanceLogId, int nodeId, int iteration);

	/**
	 * A later retrieve must pass the same four keys used here.
	 */
	public void storeSessionState(SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration, byte[] sessionState);

	public byte[] retrieveSessionState(SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration);

	/**
	 * Stream form of retrieveSessionState, returning a ServerStream instead of a whole byte array.
	 */
	public ServerStream retrieveSessionStateIncrementally(SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration);
}
