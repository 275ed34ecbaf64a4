package de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.util.Collection;
import java.util.UUID;

/**
 * Interface to the worklist manager.
 */
public interface WorklistAccess {

    /**
     * Add a new activity to the worklist manager.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param ebpInstance
     *          the instance of the activity
     * @param nodeState
     *          the state of the activity
     * @param suppressed
     *          whether the activity should be suppressed
     * @param ebpIr
     *          the unique reference of the associated node of the activity
     * @param staffAssignment
     *          the staff assignment rule for the activity
     */
    void addActivity(SessionToken parentSessionToken, ExecutableBusinessProcessInstance ebpInstance, ProcessConstants.NodeState nodeState, boolean suppressed,
                     EBPInstanceReference ebpIr, String staffAssignment);

    /**
     * Add a new activity to the worklist manager and assign the activity to a specific agent.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param ebpInstance
     *          the instance of the activity
     * @param nodeState
     *          the state of the activity
     * @param suppressed
     *          whether the activity should be suppressed
     * @param ebpIr
     *          the unique reference of the associated node of the activity
     * @param staffAssignment
     *          the staff assignment rule for the activity
     * @param agent
     *          the agent which will be assigned to the activity
     */
    void addAndAssignActivity(SessionToken parentSessionToken, ExecutableBusinessProcessInstance ebpInstance, ProcessConstants.NodeState nodeState, boolean suppressed,
                              EBPInstanceReference ebpIr, String staffAssignment, QualifiedAgent agent);

    /**
     * Remove an activity from the worklist manager.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param ebpIr
     *          the unique reference of the associated node of the activity
     */
    void removeActivity(SessionToken parentSessionToken, EBPInstanceReference ebpIr);

    /**
     * Update the state of an activity.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param ebpIr
     *          the unique reference of the associated node of the activity
     * @param state
     *          the new state of the activity
     */
    void updateActivityState(SessionToken parentSessionToken, EBPInstanceReference ebpIr, ProcessConstants.NodeState state);

    /**
     * Assign an activity to an agent and update the state of the activity.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param ebpIr
     *          the unique reference of the associated node of the activity
     * @param state
     *          the new state of the activity
     * @param agent
     *          the agent to be assigned to the activity
     */
    void assignAndUpdateActivity(SessionToken parentSessionToken, EBPInstanceReference ebpIr, ProcessConstants.NodeState state, QualifiedAgent agent);

    /**
     * Remove all activities from the worklist manager.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     */
    void removeAllActivities(SessionToken parentSessionToken);

    /**
     * Remove all activities of an instance which are associated with nodes in specific states.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param instanceID
     *          the instance id of the instance
     * @param nodeIDs
     *          the node ids of nodes from the instance
     * @param states
     *          the states of the nodes
     */
    void removeActivitiesFromWorklist(SessionToken parentSessionToken, UUID instanceID, Collection<Integer> nodeIDs, ProcessConstants.NodeState... states);

    /**
     * Enquire an activity.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param ebpIr
     *          the unique reference of the associated node of the activity
     * @param enquiry
     *          the enquiry
     */
    void enquireActivity(SessionToken parentSessionToken, EBPInstanceReference ebpIr, Enquiry enquiry);

    /**
     * Reply to an enquiry.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param ebpIr
     *          the unique reference of the associated node of the activity
     * @param enquiry
     *          the enquiry
     */
    void replyActivity(SessionToken parentSessionToken, EBPInstanceReference ebpIr, Enquiry enquiry);

    /**
     * Suppress an activity.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param ebpIr
     *          the unique reference of the associated node of the activity
     */
    void suppressActivity(SessionToken parentSessionToken, EBPInstanceReference ebpIr);

    /**
     * Suppress all activities which are associated with nodes in specific states of an instance.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param instanceID
     *          the instance id of the instance
     * @param nodeIDs
     *          the node ids of nodes from the instance
     * @param ns
     *          the states of the nodes
     */
    void suppressActivities(SessionToken parentSessionToken, UUID instanceID, Collection<Integer> nodeIDs, ProcessConstants.NodeState... ns);

    /**
     * Promote an activity.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param state
     *          the new state of the activity
     * @param ebpIr
     *          the unique reference of the associated node of the activity
     * @param staffAssignment
     *          the staff assignment rule for the activity
     * @param agent
     *          the executing agent of the activity
     */
    void promoteActivity(SessionToken parentSessionToken, ProcessConstants.NodeState state, EBPInstanceReference ebpIr, String staffAssignment, QualifiedAgent agent);

    /**
     * Query if an activity is on the worklist manager.
     *
     * @param parentSessionToken
     *          a valid session token associated with the authenticated agent operating on the worklist manager
     * @param ebpIr
     *          the unique reference of the associated node of the activity
     * @param agent
     *          the executing agent of the activity
     * @return true if the activity is on the worklist manager, false otherwise
     */
    boolean isOnWorklist(SessionToken parentSessionToken, EBPInstanceReference ebpIr, QualifiedAgent agent);

}
