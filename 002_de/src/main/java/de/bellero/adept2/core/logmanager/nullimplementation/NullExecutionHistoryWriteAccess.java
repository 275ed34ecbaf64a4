/*
 * Implements the execution history writer with empty bodies, so every lifecycle event of instances
 * and nodes, from start, suspension and resumption through resets, failures and savepoint flushes,
 * is accepted and dropped. No method reads its arguments or keeps state, so calls may come in any
 * order, with any timestamps or iteration numbers, and nothing is ever stored for later reads.
 */
package de.bellero.adept2.core.logmanager.nullimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * Stateless and public, so NullExecutionHistory can create a fresh one per request without any
 * setup.
 */
public class NullExecutionHistoryWriteAccess implements ExecutionHistoryWriteAccess
{

    /**
     * Returns without archiving; the instance is neither moved nor removed anywhere, and no
     * DataSourceException is raised despite the declaration.
     */
    @Override
    public void archiveInstance(SessionToken sessiontoken, UUID instanceID) throws DataSourceException
    {

    }

    /**
     * The instance argument is not dereferenced, so even a null instance passes through without
     * error.
     */
    @Override
    public void logInstanceStarted(SessionToken sessiontoken, long timestamp, Instance instance) throws DataSourceException
    {

    }

    @Override
    public void logInstanceSuspended(SessionToken sessiontoken, long timestamp, Instance instance) throws DataSourceException
    {

    }

    @Override
    public void logInstanceResumed(SessionToken sessiontoken, long timestamp, Instance instance) throws DataSourceException
    {

    }

    /**
     * The soft, to-savepoint and hard resets all do nothing; savepointName and the client
     * timestamp, which as a Long may be null, are ignored.
     */
    @Override
    public void logNodeResetSoft(SessionToken sessiontoken, long timestamp, Long timestampFromClient, Instance instance,
            int nodeID, int nodeIteration) throws DataSourceException
    {

    }

    @Override
    public void logNodeResetTo(SessionToken sessiontoken, long timestamp, Long timestampFromClient, Instance instance,
            int nodeID, int nodeIteration, String savepointName) throws DataSourceException
    {
    }

    @Override
    public void logNodeResetHard(SessionToken sessiontoken, long timestamp, Instance instance, int nodeID, int nodeIteration,
            String savepointName) throws DataSourceException
    {
    }

    @Override
    public void logInstanceFinished(SessionToken sessiontoken, long timestamp, Instance instance) throws DataSourceException
    {

    }

    /**
     * Error code, state and message are discarded, so a failure logged through this writer leaves
     * nothing for readInstanceErrorInformation, which throws anyway in NullExecutionHistory.
     */
    @Override
    public void logInstanceFailed(SessionToken sessiontoken, long timestamp, Instance instance, long errorCode, String errorState,
            String message) throws DataSourceException
    {

    }

    @Override
    public void logInstanceChanged(SessionToken sessiontoken, long atTimestamp, Instance instance) throws DataSourceException
    {

    }

    @Override
    public void logNodeActivated(SessionToken sessiontoken, long timestamp, Instance instance, int nodeID, int nodeIteration)
            throws DataSourceException
    {

    }

    @Override
    public void logNodeSelected(SessionToken sessiontoken, long timestamp, Instance instance, int nodeID, int nodeIteration)
            throws DataSourceException
    {

    }

    @Override
    public void logNodeDeselected(SessionToken sessiontoken, long timestamp, Instance instance, int nodeID, int nodeIteration)
            throws DataSourceException
    {

    }

    /**
     * The assignedActors map is neither read nor copied, so callers may change it afterwards with
     * no effect here.
     */
    @Override
    public void logNodeStarted(SessionToken sessiontoken, long timestamp, Instance instance, int nodeID,
            Map<String, String> assignedActors, int nodeIteration) throws DataSourceException
    {

    }

    @Override
    public void logNodeSuspended(SessionToken sessiontoken, long timestamp, Long timestampFromClient, Instance instance,
            int nodeID, int nodeIteration) throws DataSourceException
    {

    }

    @Override
    public void logNodeResumed(SessionToken sessiontoken, long timestamp, Instance instance, int nodeID, int nodeIteration)
            throws DataSourceException
    {
    }

    @Override
    public void logNodeSkipped(SessionToken sessiontoken, long timestamp, Instance instance, int nodeID, int nodeIteration)
            throws DataSourceException
    {

    }

    /**
     * Neither the actor map nor the executionManagerURIs array is read, so a null or empty array
     * is accepted.
     */
    @Override
    public void logNodeFinished(SessionToken sessiontoken, long timestamp, Long timestampFromClient, Instance instance,
            int nodeID, Map<String, String> assignedActors, int nodeIteration, URI[] executionManagerURIs)
            throws DataSourceException
    {

    }

    @Override
    public void logNodeFailed(SessionToken sessiontoken, long timestamp, Long timestampFromClient, Instance instance, int nodeID,
            int nodeIteration, long errorCode, String errorState, String errorMessage) throws DataSourceException
    {

    }

    /**
     * prevState is ignored, as it is in logNodePromoted, so neither transition is recorded.
     */
    @Override
    public void logNodeSuppressed(SessionToken sessiontoken, long timestamp, Instance instance, int nodeID, int nodeIteration,
            ProcessConstants.NodeState prevState) throws DataSourceException
    {

    }

    @Override
    public void logNodePromoted(SessionToken sessiontoken, long timestamp, Instance instance, int nodeID, int nodeIteration,
            ProcessConstants.NodeState prevState) throws DataSourceException
    {

    }

    /**
     * The flushID is discarded, like every other argument in this class.
     */
    @Override
    public void logSavepointFlushed(SessionToken sessiontoken, long timestamp, Long timestampFromClient, Instance instance,
            int nodeID, int nodeIteration, String flushID) throws DataSourceException
    {
    }

}
