/*
 * Declares the writes to the execution history, and ExecutionHistory.getWriteAccess() hands out
 * the implementation. Instance-level methods take only the session, a timestamp and the Instance;
 * node-level methods also take the node ID and iteration. Some node methods take extra data: a
 * nullable client timestamp, error details, a savepoint string, a previous NodeState, localized
 * node names or execution manager URIs. Each method may throw DataSourceException.
 */
package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * Write access to the execution history: one method per state change of instances and nodes.
 * A client timestamp (may be null) is the delay reported by the client.
 */
public interface ExecutionHistoryWriteAccess
{
	/**
	 * The timestamp is a primitive long and so is always present, unlike the boxed clientTimestamp
	 * of some node methods.
	 */
	public void logInstanceStarted(SessionToken session, long timestamp, Instance instance) throws DataSourceException;

	public void logInstanceSuspended(SessionToken session, long timestamp, Instance instance) throws DataSourceException;

	public void logInstanceResumed(SessionToken session, long timestamp, Instance instance) throws DataSourceException;

	public void logInstanceFinished(SessionToken session, long timestamp, Instance instance) throws DataSourceException;

	/**
	 * The error code, state and message match in type the sub-columns code, state and message of
	 * the error column in ExecutionHistory.SCHEMA.
	 */
	public void logInstanceFailed(SessionToken session, long timestamp, Instance instance, long errorCode,
			String errorState, String errorMessage) throws DataSourceException;

	public void logInstanceChanged(SessionToken session, long timestamp, Instance instance) throws DataSourceException;

	public void logNodeActivated(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration)
			throws DataSourceException;

	public void logNodeSelected(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration)
			throws DataSourceException;

	public void logNodeDeselected(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration)
			throws DataSourceException;

	/** @param nodeName the names of the node by locale (key null: the name without locale) */
	public void logNodeStarted(SessionToken session, long timestamp, Instance instance, int nodeID,
			Map<String, String> nodeName, int iteration) throws DataSourceException;

	/**
	 * The clientTimestamp is a boxed Long and so may be null. Only the suspend, soft-reset,
	 * reset-to, finish, fail and savepoint-flush node methods take one.
	 */
	public void logNodeSuspended(SessionToken session, long timestamp, Long clientTimestamp, Instance instance,
			int nodeID, int iteration) throws DataSourceException;

	public void logNodeResumed(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration)
			throws DataSourceException;

	public void logNodeResetSoft(SessionToken session, long timestamp, Long clientTimestamp, Instance instance,
			int nodeID, int iteration) throws DataSourceException;

	/**
	 * The savepoint string is taken only by the reset-to, hard-reset and savepoint-flush methods.
	 */
	public void logNodeResetTo(SessionToken session, long timestamp, Long clientTimestamp, Instance instance,
			int nodeID, int iteration, String savepoint) throws DataSourceException;

	public void logNodeResetHard(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration,
			String savepoint) throws DataSourceException;

	public void logNodeSkipped(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration)
			throws DataSourceException;

	/** @param nodeName the names of the node by locale (key null: the name without locale) */
	public void logNodeFinished(SessionToken session, long timestamp, Long clientTimestamp, Instance instance,
			int nodeID, Map<String, String> nodeName, int iteration, URI[] executionManagerURIs)
			throws DataSourceException;

	/**
	 * Same error triple as logInstanceFailed, but tied to a node iteration and with an optional
	 * client timestamp.
	 */
	public void logNodeFailed(SessionToken session, long timestamp, Long clientTimestamp, Instance instance,
			int nodeID, int iteration, long errorCode, String errorState, String errorMessage)
			throws DataSourceException;

	/**
	 * The prevState is the node state held before the suppression, and likewise before the
	 * promotion in logNodePromoted.
	 */
	public void logNodeSuppressed(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration,
			ProcessConstants.NodeState prevState) throws DataSourceException;

	public void logNodePromoted(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration,
			ProcessConstants.NodeState prevState) throws DataSourceException;

	/**
	 * Unlike most node methods, this one carries both a nullable client timestamp and a savepoint.
	 */
	public void logSavepointFlushed(SessionToken session, long timestamp, Long clientTimestamp, Instance instance,
			int nodeID, int iteration, String savepoint) throws DataSourceException;

	/** Removes the entries of the archived instance. */
	public void archiveInstance(SessionToken session, UUID instanceLogID) throws DataSourceException;
}
