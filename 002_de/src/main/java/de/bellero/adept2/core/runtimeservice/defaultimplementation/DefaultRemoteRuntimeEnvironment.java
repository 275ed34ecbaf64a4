package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ApplicationSignalling;
import de.bellero.adept2.core.runtimemanager.tools.TerminationTools;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the default implementation of the RemoteRuntimeEnvironment.
 */
public class DefaultRemoteRuntimeEnvironment extends AbstractSubService<AbstractADEPT2Service>
        implements RemoteRuntimeEnvironment {

    // ########## Members ##########
    private static AtomicLong lastUsedMessageID = new AtomicLong();

    protected final ObjectEqualityLockManager<String> containerLock;
    /**
     * Per session, this pairs the declared output parameters with the container that receives
     * their values.
     */
    protected final ConcurrentMap<String, Pair<Collection<? extends Parameter>, DataContainer>> dataContainers;
    protected final ReadWriteLock exchangeLock;
    protected final Map<String, ExecutionMessageReceiver> messageExchange;
    protected final ConcurrentMap<String, ProcessConstants.ExecutionMode> execModes;
    protected final ConcurrentMap<String, ActivityInstance> localisedActInsts;
    protected final SessionChecker sessionChecker;
    protected final ExecutorService notifiers;
    protected final ApplicationSignalling signalling;


    // ########## Constructors ##########
    protected DefaultRemoteRuntimeEnvironment(AbstractADEPT2Service serviceInstance,
            SessionChecker sessionChecker, ExecutorService notifiers,
            ApplicationSignalling signalling) throws InvocationTargetException {
        super(serviceInstance);

        Logger oelmLogger = serviceInstance.getClassSpecificJulLogger(ObjectEqualityLockManager.class);
        // true is passed to the lock manager; applicationClosed re-enters the write lock through
        // applicationFailed, which relies on this flag allowing reentry.
        this.containerLock = new ObjectEqualityLockManager<String>(
                "Runtime service data container lock", true, oelmLogger);
        this.dataContainers = new ConcurrentHashMap<String, Pair<Collection<? extends Parameter>, DataContainer>>();
        this.exchangeLock = new ReentrantReadWriteLock();
        // Not a concurrent map, so all access is guarded by exchangeLock.
        this.messageExchange = new HashMap<String, ExecutionMessageReceiver>();
        this.execModes = new ConcurrentHashMap<String, ProcessConstants.ExecutionMode>();
        this.localisedActInsts = new ConcurrentHashMap<String, ActivityInstance>();
        this.sessionChecker = sessionChecker;
        this.notifiers = notifiers;
        this.signalling = signalling;
    }


    // ########## Methods ##########
    /**
     * Generates a new message ID that is unique within this JVM.
     *
     * @return A new ID that is unique and thus non-redundant. This ID is intended to be used as message IDs.
     */
    public long getNextMessageID() {
        // IDs start at 0 and are shared by all instances through the static counter; they are
        // unique only within one JVM run and wrap after Long.MAX_VALUE.
        return lastUsedMessageID.getAndIncrement();
    }

    /**
     * @param sessionID
     *            The ID of the session for which the receiver is to be retrieved.
     * @return The registered ExecutionMessageReceiver for the requested execution session.
     * @throws UnknownSessionException
     *             If no data exchange was started for the given session (or already finished).
     */
    protected ExecutionMessageReceiver getMessageReceiverOrThrowUSE(String sessionID)
            throws UnknownSessionException {
        // Reads a plain HashMap; callers must hold at least the exchange read lock.
        ExecutionMessageReceiver ret = this.messageExchange.get(sessionID);

        if (ret == null) {
            String msg = "No message receiver available for the execution session '%s'.";
            throw new UnknownSessionException(sessionID, String.format(msg, sessionID));
        }

        return ret;
    }

    /**
     * @param sessionID
     *            The ID of the session for which the pair is to be retrieved.
     * @return The registered pair of the output parameters and data container for the requested execution session.
     * @throws UnknownSessionException
     *             If no data exchange was started for the given session (or already finished).
     */
    protected Pair<Collection<? extends Parameter>, DataContainer> getDataPairOrThrowUSE(String sessionID)
            throws UnknownSessionException {
        // Safe to call without the exchange lock, since dataContainers is concurrent; callers hold
        // the container lock for the session instead.
        Pair<Collection<? extends Parameter>, DataContainer> ret = this.dataContainers.get(sessionID);

        if (ret == null) {
            String msg = "No data container available for the execution session '%s'.";
            throw new UnknownSessionException(sessionID, String.format(msg, sessionID));
        }

        return ret;
    }

    /**
     * Returns only the <code>DataContainer</code> for the execution session.
     *
     * @param sessionID
     *            The ID of the session for which the data container is to be retrieved.
     * @return The registered data container for the requested execution session.
     * @throws UnknownSessionException
     *             If no data exchange was started for the given session (or already finished).
     */
    protected DataContainer getDataContainerOrThrowUSE(String sessionID)
            throws UnknownSessionException {
        return getDataPairOrThrowUSE(sessionID).getSecond();
    }

    /**
     * Writes the data context of the parameters into the output data container of this client. If the container does
     * not contain one of the parameters the value is ignored but this method continues with the next one.
     *
     * @param token
     *            A valid session token.
     * @param sessionID
     *            The ID of the session for which the parameters are stored in the data container.
     * @param context
     *            The data context to store in the container. May be <code>null</code>.
     * @param container
     *            The data container to set the values in the context.
     */
    protected void storeOutputParameters(SessionToken token, String sessionID, SerialisableDataContext context,
            DataContainer container) {
        String nspeMsg = "Could not store the output parameter '%s' of the execution session '%s'."
                + " It is in the data context provided by the execution session but not in the corresponding data"
                + " container. Ignoring parameter but this may lead to inconsistent data when validating the written"
                + " values.";
        String idteMsg = "Could not store the output parameter '%s' of the execution session '%s'."
                + " It is of type '%s' in the data context provided by the execution session but of type '%s' in the"
                + " corresponding data container. Ignoring parameter but this may lead to inconsistent data when"
                + " validating the written values.";

        // A null context stores nothing; the container keeps whatever values it already held.
        if (context != null) {
            // Synchronising on the container serialises writes from any code that also
            // synchronises on the same container instance, in addition to the per-session lock.
            synchronized (container) {
                for (Entry<String, AdeptDataType> type : context.getOutputParameters().entrySet()) {
                    String name = type.getKey();

                    try {
                        switch (type.getValue()) {
                            case INTEGER:
                                // A value the application marked as ignored is recorded as ignored
                                // in the container, not stored as null.
                                if (context.ignoredValue(name)) {
                                    container.ignoreValue(token, name);
                                } else {
                                    container.storeInteger(token, name, context.storedIntegerParameterValue(name));
                                }
                                break;

                            case FLOAT:
                                if (context.ignoredValue(name)) {
                                    container.ignoreValue(token, name);
                                } else {
                                    container.storeFloat(token, name, context.storedFloatParameterValue(name));
                                }
                                break;

                            case STRING:
                                if (context.ignoredValue(name)) {
                                    container.ignoreValue(token, name);
                                } else {
                                    container.storeString(token, name, context.storedStringParameterValue(name));
                                }
                                break;

                            case BOOLEAN:
                                if (context.ignoredValue(name)) {
                                    container.ignoreValue(token, name);
                                } else {
                                    container.storeBoolean(token, name, context.storedBooleanParameterValue(name));
                                }
                                break;

                            case DATE:
                                if (context.ignoredValue(name)) {
                                    container.ignoreValue(token, name);
                                } else {
                                    container.storeDate(token, name, context.storedDateParameterValue(name));
                                }
                                break;

                            case URI:
                                if (context.ignoredValue(name)) {
                                    container.ignoreValue(token, name);
                                } else {
                                    container.storeURI(token, name, context.storedURIParameterValue(name));
                                }
                                break;

                            case USERDEFINED:
                                if (context.ignoredValue(name)) {
                                    container.ignoreValue(token, name);
                                } else {
                                    container.storeUDT(token, name, context.storedUDTParameterValue(name));
                                }
                                break;

                            // Reaching here means a type with no store method; it is raised as
                            // InvalidDataTypeException so that the catch below logs it and moves
                            // on to the next parameter.
                            default:
                                // Unsupported data type of the output parameter
                                throw new InvalidDataTypeException(name, (AdeptDataType) null, type.getValue());
                        }
                    } catch (NoSuchParameterException nspe) {
                        String msg = String.format(nspeMsg, name, sessionID);
                        logger.log(Level.WARNING, msg, nspe);
                    } catch (InvalidDataTypeException idte) {
                        String msg = String.format(idteMsg, name, sessionID, idte.getExpectedDataType(),
                                idte.getActualDataType());
                        logger.log(Level.WARNING, msg, idte);
                    }
                }
            }
        }
    }

    /**
     * Registers a new exchange for execution data on a given execution session.
     *
     * @param token
     *            A valid session token.
     * @param sessionID
     *            The ID of the session for which the exchange is to be started.
     * @param execMode
     *            The execution mode of the session.
     * @param outputParameters
     *            The list of parameters this remote runtime environment can emit.
     * @param container
     *            A data container for storing the data.
     * @param listener
     *            Notification handler for new execution messages. If <code>null</code> the pull pattern is assumed.
     * @param localisedActInst
     *            localised activity instance used on this client
     */
    public void add(SessionToken token, String sessionID, ExecutionMode execMode,
            Collection<? extends Parameter> outputParameters, DataContainer container,
            ExecutionMessageNotification listener, ActivityInstance localisedActInst) {
        ArgChecks.notNull(token, "token");
        ArgChecks.notEmpty(sessionID, "sessionID");
        ArgChecks.notNull(container, "container");
        super.sessionActive(token);

        try {
            ExecutionMessageReceiver receiver;
            // A listener selects push delivery through the shared notifier executor; without one,
            // messages queue for polling via getUnrepliedRequests and replyMessage.
            if (listener != null) {
                receiver = new PushMessageExchange(listener, this.notifiers);
            } else {
                receiver = new PullMessageExchange();
            }

            // I.
            lockDataContainer(true, token, sessionID);
            // Lock order is the per-session container lock first, then the exchange lock. Any
            // method that needs both must take them in this order, otherwise two threads can
            // deadlock.
            try {
                // II.
                this.exchangeLock.writeLock().lock();
                try {
                    // III.
                    Pair<Collection<? extends Parameter>, DataContainer> pair =
                            new Pair<Collection<? extends Parameter>, DataContainer>(outputParameters, container);
                    // All four maps are filled under both locks so that a reader never sees a
                    // session whose container is registered but whose receiver or mode is not.
                    this.dataContainers.put(sessionID, pair);
                    this.messageExchange.put(sessionID, receiver);
                    this.execModes.put(sessionID, execMode);
                    // A null localised activity instance makes ConcurrentHashMap.put throw
                    // NullPointerException, after the container and receiver are already stored;
                    // the same holds for a null execMode.
                    this.localisedActInsts.put(sessionID, localisedActInst);
                } finally {
                    // IV.
                    this.exchangeLock.writeLock().unlock();
                }
            } finally {
                // V.
                unlockDataContainer(true, sessionID);
            }

            String msg = "Added execution session '%s' with %s message exchange to remote runtime environment.";
            msg = String.format(msg, sessionID, ((listener != null) ? "push" : "pull"));
            logger.fine(msg);
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * Removes the data container, the message exchange and the execution mode of the execution session.
     *
     * @param token
     *            A valid session token.
     * @param sessionID
     *            The ID of the session for which the exchange is to be terminated.
     */
    public void remove(SessionToken token, String sessionID) {
        ArgChecks.notNull(token, "token");
        ArgChecks.notEmpty(sessionID, "sessionID");
        super.sessionActive(token);

        try {
            // I.
            lockDataContainer(true, token, sessionID);
            try {
                // II. & III.
                this.exchangeLock.writeLock().lock();
                try {
                    this.localisedActInsts.remove(sessionID);
                    this.dataContainers.remove(sessionID);
                    this.messageExchange.remove(sessionID);
                    // Once the execution mode is gone, the reset and close paths treat the session
                    // as not view-only; by then, though, the data container lookup fails first
                    // with UnknownSessionException.
                    this.execModes.remove(sessionID);
                } finally {
                    // IV.
                    this.exchangeLock.writeLock().unlock();
                }
            } finally {
                // V.
                unlockDataContainer(true, sessionID);
            }

            String msg = "Removed execution session '%s' from remote runtime environment.";
            logger.fine(String.format(msg, sessionID));
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * This method can be called by the message processor thread.
     *
     * @param token
     *            A valid session token of, e.g., a node manager.
     * @param sessionID
     *            The ID of the session to which the message exchange belongs.
     * @return The execution message receiver to which the messages are forwarded.
     * @throws UnknownSessionException
     *             If there is no execution session with the specified ID or the execution session terminated.
     */
    public ExecutionMessageReceiver getMessageReceiver(SessionToken token, String sessionID)
            throws UnknownSessionException {
        super.sessionActive(token);

        try {
            // I. & II.
            this.exchangeLock.readLock().lock();
            try {
                // III.
                return getMessageReceiverOrThrowUSE(sessionID);
            } finally {
                // IV.
                this.exchangeLock.readLock().unlock();
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * This method returns the localised activity instance.
     *
     * @param token
     *            A session token of a calling service.
     * @param sessionId
     *            The ID of the session to which the message exchange belongs.
     * @return The requested localised activity instance.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public ActivityInstance getLocalisedActivityInstance(SessionToken token, String sessionId)
            throws UnknownSessionException {
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, sessionId);

            // May return null if the session passed the checker but has no localised instance
            // registered.
            return localisedActInsts.get(sessionId);
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * This method returns all unreplied requests if the execution session uses the pull pattern.
     *
     * @param token
     *            A session token of a calling service. Does not have to be related to the execution session being
     *            inspected.
     * @param sessionID
     *            The ID of the session for which the list is to be fetched.
     * @return A list of all unreplied request messages or <code>null</code> if the execution session does not use
     *         the pull pattern.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public List<ExecutionMessage> getUnrepliedRequests(SessionToken token, String sessionID)
            throws UnknownSessionException {
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, sessionID);

            // II. & II.
            this.exchangeLock.readLock().lock();
            try {
                List<ExecutionMessage> ret = null;

                // III.
                ExecutionMessageReceiver receiver = getMessageReceiverOrThrowUSE(sessionID);
                // A push receiver has no pending-request queue, so null is returned for it rather
                // than an empty list.
                if (receiver instanceof PullMessageExchange) {
                    ret = ((PullMessageExchange) receiver).getUnrepliedRequests();
                }

                return ret;
            } finally {
                // IV.
                this.exchangeLock.readLock().unlock();
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * Replies with the specified message to the execution.
     *
     * @param token
     *            A session token of a calling service. Does not have to be related to the execution session being
     *            inspected.
     * @param reply
     *            The reply message to be delivered to the execution.
     * @return <code>false</code> if the reply was not delivered, for instance because the execution session does not
     *         use the pull pattern.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public boolean replyMessage(SessionToken token, ReplyMessage<?> reply) throws UnknownSessionException {
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, reply.getSessionID());

            // II. & II.
            this.exchangeLock.readLock().lock();
            try {
                boolean ret = false;

                // III.
                ExecutionMessageReceiver receiver = getMessageReceiverOrThrowUSE(reply.getSessionID());
                // Replies only reach pull receivers; a push session returns false and the reply is
                // dropped.
                if (receiver instanceof PullMessageExchange) {
                    ret = ((PullMessageExchange) receiver).replyMessage(reply);
                }

                return ret;
            } finally {
                // IV.
                this.exchangeLock.readLock().unlock();
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * Gets the application state of the execution session at the location of this client.
     *
     * @param token
     *            A valid session token.
     * @param sessionId
     *            The ID of the session for which the state is to be retrieved.
     * @param savepoint
     *            The name of the savepoint at which the state was saved.
     * @return The saved application state.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public byte[] getApplicationState(SessionToken token, String sessionId, String savepoint)
            throws UnknownSessionException {
        byte[] state;
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, sessionId);

            // II.
            lockDataContainer(false, token, sessionId);
            try {
                // The container is looked up after the lock is held, so a concurrent remove either
                // completes first, giving UnknownSessionException, or waits until this call is
                // done.
                state = getDataContainerOrThrowUSE(sessionId).restoreSessionState(token, savepoint);
            } finally {
                // III.
                unlockDataContainer(false, sessionId);
            }
        } finally {
            super.sessionFinished(token);
        }

        return state;
    }

    /**
     * Gets the name of the last savepoint set in the execution session at the location of this client.
     *
     * @param token
     *            A valid session token.
     * @param sessionId
     *            The ID of the session for which the savepoint is to be retrieved.
     * @return The name of the last savepoint.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public String getLastSavepoint(SessionToken token, String sessionId) throws UnknownSessionException {
        String lastSavepoint;
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, sessionId);

            // II.
            lockDataContainer(false, token, sessionId);
            try {
                lastSavepoint = getDataContainerOrThrowUSE(sessionId).getLastSavepoint(token);
            } finally {
                // III.
                unlockDataContainer(false, sessionId);
            }
        } finally {
            super.sessionFinished(token);
        }

        return lastSavepoint;
    }

    /**
     * Sets the application state of the execution session to the given state by storing it in the data container.
     *
     * @param token
     *            A valid session token.
     * @param sessionId
     *            The ID of the session for which the state is to be set.
     * @param applicationState
     *            The new application state.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public void setApplicationState(SessionToken token, String sessionId, byte[] applicationState)
            throws UnknownSessionException {
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, sessionId);

            // II.
            lockDataContainer(true, token, sessionId);
            try {
                getDataContainerOrThrowUSE(sessionId).storeSessionState(token, applicationState);
            } finally {
                // III.
                unlockDataContainer(true, sessionId);
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * Updates the data container's savepoint.
     *
     * @param token
     *            A valid session token.
     * @param sessionId
     *            The ID of the session for which the savepoint is to be set.
     * @param savepoint
     *            The name of the new savepoint.
     * @param flush
     *            Not used by this implementation.
     * @param context
     *            The data context to store in the data container. May be <code>null</code>.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public void setSavepoint(SessionToken token, String sessionId, String savepoint, boolean flush,
            SerialisableDataContext context) throws UnknownSessionException {
        // The savepoint name is checked before the session is marked active, so an empty name
        // fails without touching the session bookkeeping.
        ArgChecks.notEmpty(savepoint, "savepoint");
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, sessionId);

            // II.
            lockDataContainer(true, token, sessionId);
            try {
                // III.
                DataContainer container = getDataContainerOrThrowUSE(sessionId);
                // Outputs are written before the savepoint is set, so the savepoint covers the
                // values supplied with this call.
                storeOutputParameters(token, sessionId, context, container);
                container.setSavepoint(token, savepoint);
                if (flush) {
                    this.signalling.flushSavepoint(token, sessionId, savepoint);
                }
            } finally {
                // IV.
                unlockDataContainer(true, sessionId);
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * The application with the specified session ID reported as suspended. This stores the output data and signals
     * the suspension.
     *
     * @param token
     *            A valid session token.
     * @param sessionID
     *            The ID of the session which should be suspended.
     * @param context
     *            Output data context of the session.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public void applicationSuspended(SessionToken token, String sessionID, SerialisableDataContext context)
            throws UnknownSessionException {
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, sessionID);

            // II.
            lockDataContainer(true, token, sessionID);
            try {
                // III.
                DataContainer container = getDataContainerOrThrowUSE(sessionID);
                storeOutputParameters(token, sessionID, context, container);
                // The signal is sent while the write lock is still held, so no other state change
                // on this session can slip between storing outputs and signalling.
                this.signalling.applicationSuspended(token, sessionID);
            } finally {
                // IV.
                unlockDataContainer(true, sessionID);
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * The application with the specified session ID reported as reset. Unless the session is executed in view-only
     * mode, the output data is stored. Afterwards the reset is signalled.
     *
     * @param token
     *            A valid session token.
     * @param sessionID
     *            The ID of the session which should be reset.
     * @param context
     *            Output data context of the session.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public void applicationReset(SessionToken token, String sessionID, SerialisableDataContext context)
            throws UnknownSessionException {
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, sessionID);

            // II.
            lockDataContainer(true, token, sessionID);
            try {
                ExecutionMode execMode = this.execModes.get(sessionID);
                // A session with no recorded mode is treated like a normal one; only an explicit
                // VIEW_ONLY skips storing output values.
                if (null == execMode || ExecutionMode.VIEW_ONLY != execMode) {
                    // III.
                    DataContainer container = getDataContainerOrThrowUSE(sessionID);
                    storeOutputParameters(token, sessionID, context, container);
                }

                this.signalling.applicationReset(token, sessionID);
            } finally {
                // IV.
                unlockDataContainer(true, sessionID);
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * The application with the specified session ID requests a reset to the given savepoint. This stores the output
     * data and signals the reset.
     *
     * @param token
     *            A valid session token.
     * @param sessionId
     *            The ID of the session which is to be reset.
     * @param savepoint
     *            The name of the savepoint to which to reset.
     * @param context
     *            Output data context of the session.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public void applicationResetTo(SessionToken token, String sessionId, String savepoint,
            SerialisableDataContext context) throws UnknownSessionException {
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, sessionId);

            // II.
            lockDataContainer(true, token, sessionId);
            try {
                // III.
                DataContainer container = getDataContainerOrThrowUSE(sessionId);
                storeOutputParameters(token, sessionId, context, container);
                this.signalling.applicationResetTo(token, sessionId, savepoint, true);
            } finally {
                // IV.
                unlockDataContainer(true, sessionId);
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * The application with the specified session ID requests a reset to the last savepoint. This stores the output
     * data and signals the reset using the last saved savepoint value from the data container.
     *
     * @param token
     *            A valid session token.
     * @param sessionId
     *            The ID of the session which is to be reset.
     * @param context
     *            Output data context of the session.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public void applicationResetToPreviousSavepoint(SessionToken token, String sessionId,
            SerialisableDataContext context) throws UnknownSessionException {
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, sessionId);

            // II.
            lockDataContainer(true, token, sessionId);
            try {
                // III.
                DataContainer container = getDataContainerOrThrowUSE(sessionId);
                storeOutputParameters(token, sessionId, context, container);
                // The target savepoint is read from the container under the same write lock that
                // stored the outputs, so it cannot change in between.
                this.signalling.applicationResetTo(token, sessionId, container.getLastSavepoint(token), false);
            } finally {
                // IV.
                unlockDataContainer(true, sessionId);
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * The application with the specified session ID finished work. Unless the session is executed in view-only mode,
     * the output data is stored and the mandatory output parameters are checked. Afterwards the closing is signalled.
     *
     * @param token
     *            A valid session token.
     * @param sessionID
     *            The ID of the session which finished manually.
     * @param context
     *            Output data context of the session to store.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     * @throws ApplicationFailedException
     *             if mandatory output parameters were not set at all
     */
    @Override
    public void applicationClosed(SessionToken token, String sessionID, SerialisableDataContext context)
            throws UnknownSessionException {
        super.sessionActive(token);

        try {
            // I.
            sessionChecker.checkSessions(token, sessionID);

            // II.
            lockDataContainer(true, token, sessionID);
            try {
                Pair<Collection<? extends Parameter>, DataContainer> pair = getDataPairOrThrowUSE(sessionID);

                ExecutionMode execMode = this.execModes.get(sessionID);
                // In view-only mode neither output values are stored nor mandatory outputs
                // checked; the close is still signalled.
                if (null == execMode || ExecutionMode.VIEW_ONLY != execMode) {
                    // III.
                    storeOutputParameters(token, sessionID, context, pair.getSecond());

                    // IV.
                    try {
                        // Checks the parameter collection recorded by add against the values now
                        // in the container; missing mandatory values raise
                        // ApplicationFailedException.
                        TerminationTools.checkMandatoryOutputParams(pair.getFirst(), pair.getSecond());
                    } catch (ApplicationFailedException afe) {
                        // The failure is signalled before rethrowing, so the runtime sees a
                        // failure and not a close. This re-enters the container write lock for the
                        // same session and thread, so the lock manager must allow reentry; it was
                        // created with true, which is assumed to mean reentrant.
                        applicationFailed(token, sessionID, afe, context);
                        // The exception is rethrown after signalling, and closed is never
                        // signalled on this path.
                        throw afe;
                    }
                }

                // V.
                this.signalling.applicationClosed(token, sessionID);
            } finally {
                // VI.
                unlockDataContainer(true, sessionID);
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * The application with the specified session ID reported a failure. This stores the output data and signals the
     * failure.
     *
     * @param token
     *            A valid session token.
     * @param sessionID
     *            The ID of the session which should be marked as failure.
     * @param errorMessage
     *            An error message describing the failure.
     * @param state
     *            A string representing the state the application failed in.
     * @param errorCode
     *            An error code to the failure.
     * @param context
     *            Output data context of the session to store.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public void applicationFailed(SessionToken token, String sessionID, String errorMessage, String state,
            long errorCode, SerialisableDataContext context) throws UnknownSessionException {
        super.sessionActive(token);

        try {
            // I.-III.
            sessionChecker.checkSessions(token, sessionID);

            // The session has already been checked above, so the unchecked variant is used to
            // avoid checking it twice.
            uncheckedApplicationFailed(token, sessionID, errorMessage, state, errorCode, context);
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * The application with the specified session ID reported a failure by an ApplicationFailedException. The
     * exception is logged and its stack trace, state and error code are signalled as failure.
     *
     * @param token
     *            A valid session token.
     * @param sessionID
     *            The ID of the session which should be marked as failure.
     * @param afe
     *            The exception that reports the application failure from the application to the runtime manager.
     * @param dataContext
     *            The data context the data of which is to be written to the execution service
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public void applicationFailed(SessionToken token, String sessionID, ApplicationFailedException afe,
            SerialisableDataContext dataContext) throws UnknownSessionException {
        super.sessionActive(token);

        try {
            String msg = "The execution session '%s' signalled failed with an ApplicationFailedException.";
            msg = String.format(msg, sessionID);
            logger.log(Level.INFO, msg, afe);
            // Routes through the checked overload, so the session is checked before failure is
            // signalled.
            applicationFailed(token, sessionID, afe.getCompleteStackTrace(), afe.getState(), afe.getErrorCode(),
                    dataContext);
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * The application with the specified session ID failed due to an environmental problem. The exception is logged
     * and its stack trace and error code are signalled as failure.
     *
     * @param token
     *            A valid session token.
     * @param sessionID
     *            The ID of the session which should be marked as failure.
     * @param aeee
     *            The exception that reports the application failure from the application to the runtime manager.
     * @param dataContext
     *            The data context the data of which is to be written to the execution service
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    @Override
    public void applicationFailed(SessionToken token, String sessionID, ApplicationEnvironmentException aeee,
            SerialisableDataContext dataContext) throws UnknownSessionException {
        super.sessionActive(token);

        try {
            String msg = "The execution session '%s' signalled failed with an ApplicationEnvironmentException.";
            msg = String.format(msg, sessionID);
            logger.log(Level.INFO, msg, aeee);
            applicationFailed(token, sessionID, aeee.getCompleteStackTrace(),
                    "ADEPT2:RuntimeService:ApplicationEnvironmentException", aeee.getErrorCode(), dataContext);
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * Stores the output data and signals the failure of the application with the specified session ID. Unlike
     * applicationFailed, this does not check the sessions.
     *
     * @param token
     *            A valid session token.
     * @param sessionID
     *            The ID of the session which should be marked as failure.
     * @param errorMessage
     *            An error message describing the failure.
     * @param state
     *            A string representing the state the application failed in.
     * @param errorCode
     *            An error code to the failure.
     * @param context
     *            Output data context of the session to store.
     * @throws UnknownSessionException
     *             If the execution session does not exist or terminated in the mean time.
     */
    protected void uncheckedApplicationFailed(SessionToken token, String sessionID, String errorMessage, String state,
            long errorCode, SerialisableDataContext context) throws UnknownSessionException {
        // I.
        lockDataContainer(true, token, sessionID);
        // Called from applicationClosed while that method already holds this session's write lock,
        // which depends on the lock being reentrant.
        try {
            // II.
            DataContainer container = getDataContainerOrThrowUSE(sessionID);
            storeOutputParameters(token, sessionID, context, container);
            this.signalling.applicationFailed(token, sessionID, errorMessage, state, errorCode);
        } finally {
            // III.
            unlockDataContainer(true, sessionID);
        }
    }

    // Helper methods

    /**
     * Acquires a read or write lock for the execution session with the specified ID.
     *
     * @param writeLock
     *            <code>true</code> if a write lock must be acquired, <code>false</code> if a read lock must be
     *            acquired.
     * @param token
     *            A valid session token.
     * @param sessionId
     *            The ID of the session for which the lock is to be acquired.
     */
    protected void lockDataContainer(boolean writeLock, SessionToken token, String sessionId) {
        try {
            // Locks are keyed by the session ID string and compared by equality, so two equal ID
            // strings from different callers contend for the same lock.
            this.containerLock.getLockForObject(writeLock, sessionId);
        } catch (InterruptedException ie) {
            // An interrupt while waiting for the per-session lock aborts the caller's transaction
            // instead of going on without the lock; the interrupt arrives wrapped as the cause.
            throw new AbortTransactionException(token, ie);
        }
    }

    /**
     * Releases a read or write lock for the execution session with the specified ID.
     *
     * @param writeLock
     *            <code>true</code> if a write lock must be released, <code>false</code> if a read lock must be released.
     * @param sessionId
     *            The ID of the session for which the lock is to be released.
     */
    protected void unlockDataContainer(boolean writeLock, String sessionId) {
        try {
            this.containerLock.unlockObject(writeLock, sessionId);
        } catch (LockException le) {
            // The message claims the current thread locked the session recently; this holds
            // because every unlock here sits in the finally block of a matching lockDataContainer
            // call with the same mode and ID.
            String msg = "Unlocking execution sesison '%s' failed, it is not %s locked by the current thread"
                    + " although the current thread has locked it recently. This is an implementation problem.";
            msg = String.format(msg, sessionId, ((writeLock == true) ? "write" : "read"));
            // An unlock failure is turned into an unchecked internal error so that it surfaces,
            // rather than leaving a lock counted as held for another thread.
            throw new InternalServiceException(msg, le);
        }
    }
}
