package de.bellero.ilm.ws.core.executionmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.InstanceStateListener;
import de.bellero.adept2.core.executionmanager.LocalInstanceStateNotifier;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.executionmanager.InstanceStateCallback;
import de.bellero.ilm.core.executionmanager.InstanceStateNotificationWrapper;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.execution.ConsistencyCheckResponse;
import de.bellero.ilm.model.execution.InputDataContext;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.model.processmodel.TemplIdRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.TemplRefRemoteIteratorWebService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Provides access to the functionality offered by an BelleRo Instance Control.
 * <br><br>
 * <i>Instances</i> are live processes that generally adhere to the structural specifications of {@link de.bellero.ilm.model.processmodel.Template templates}.
 * To enable the control (i.e. link and invoke respective services upon execution) of instances, the <i>Instance Control</i> manages instantiation and execution of the same.
 */
public class InstanceControlWebService extends AbstractSubResourceWebService<InstanceControl> {

    /** The {@link TemplIdRemoteIteratorWebService remote iterator for templates}. */
    protected final TemplIdRemoteIteratorWebService tiriws;

    /** The {@link de.bellero.adept2.model.execution.ExecutionFactory}. */
    protected final ExecutionFactory ef;

    /**
     * A proxy listening on an Execution Manager for instance state notifications and dispatching to the callbacks
     * registered via this {@link InstanceControlWebService}.
     */
    protected final LocalInstanceStateNotifier lisn;

    /** The {@link de.bellero.ilm.ws.model.processmodel.TemplRefRemoteIteratorWebService remote iterator for template references}. */
    protected final TemplRefRemoteIteratorWebService trriws;

    /** Maps instance IDs to listeners. */
    protected final ConcurrentMap<UUID , InstanceStateNotificationWrapper> listeners;


    /**
     * Creates a new {@link InstanceControlWebService} wrapping the given {@link de.bellero.adept2.core.executionmanager.InstanceControl}.
     * 
     * @param service
     *            The {@link de.bellero.adept2.core.executionmanager.InstanceControl}.
     * @param parent
     *            The parent {@link AbstractSubResourceWebService}.
     * @param tiriws
     *            The {@link TemplIdRemoteIteratorWebService}.
     * @throws de.bellero.adept2.base.service.ServiceNotKnownException
     *             Thrown if a required service is not known.
     */
    public InstanceControlWebService ( InstanceControl service ,
            AbstractSubResourceWebService<?> parent ,
            TemplIdRemoteIteratorWebService tiriws )
                    throws ServiceNotKnownException {
        super(service, parent);
        this.tiriws = tiriws;
        // Only the template reference iterator is owned by this class and shut down in shutdown().
        // tiriws belongs to the parent.
        trriws = new TemplRefRemoteIteratorWebService(this);
        ServiceMetaData smd = parent.getServiceMetaData();
        ServiceAccess serviceAccess = smd.getServiceAccess();
        // The ExecutionFactory is fetched once here. createAndStartInstance needs it to build
        // execution contexts whenever a data container or execution mode is given.
        this.ef = serviceAccess.getModelFactory("ExecutionFactory", ExecutionFactory.class);
        // A session taken from the service metadata is used to look up the state listener service.
        // Client sessions are not involved at this point.
        SessionToken session = smd.get().getSessionToken(smd.getUris());

        // The cast requires that the service registered as "InstanceStateListener" actually
        // implements LocalInstanceStateNotifier. If it does not, construction fails with a
        // ClassCastException.
        lisn = (LocalInstanceStateNotifier) smd.getServiceAccess().
            getServiceOfType(session, "InstanceStateListener", InstanceStateListener.class);
        // This map tracks, per instance, which callback wrapper is currently registered. Entries
        // are added when an instance is created or resumed with a callback. The wrappers also
        // receive this map, so they can manage their own entries.
        listeners = new ConcurrentHashMap<>();
    }

    @Override
    public void shutdown () {
        super.shutdown();
        // lisn and the listeners map are not touched here. Any registered wrappers stay referenced
        // from the map until they remove themselves.
        trriws.shutdown();
    }

    /**
     * @return The {@link TemplIdRemoteIteratorWebService}.
     */
    public TemplIdRemoteIteratorWebService getTemplIdRemoteIteratorWebService () {
        return tiriws;
    }

    /**
     * @return The {@link TemplRefRemoteIteratorWebService}.
     */
    public TemplRefRemoteIteratorWebService getInstTemplRefRemoteIteratorWebService () {
        return trriws;
    }

    /**
     * Returns a new data container to be used for the input of an instantiation of the given template.
     *
     * @param session
     *            The session token of the session with which the request is executed. Must not be <code>null</code>.
     * @param templId
     *            The template's id. Must not be <code>null</code>.
     * @return A new data container to be used for the instantiation of the template.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.model.datamanagement.InvalidDataContainerException
     *             Thrown if the data container is invalid.
     */
    @NotNull
    @Valid
    public DataContainer createInstanceDataContainer ( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session , @NotNull UUID templId )
            throws ParameterException , InvalidDataContainerException {
        // The session is converted to a native one and the native data container is converted back
        // to the ILM model. Invalid containers surface as the ILM exception declared on this
        // method.
        return de.bellero.ilm.model.datamanagement.Transformation.toIlm(getService().createInstanceDataContainer(Transformation.fromIlm(getSessionFactory(), session), templId));
    }

    /**
     * Returns the public data context of an instance.
     *
     * @param session
     *            The session token of the session with which the request is executed. Must not be <code>null</code>.
     * @param instId
     *            The ID of the instance to return the public data context for. Must not be <code>null</code>.
     * @return The public data context of the instance.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     */
    @NotNull
    @Valid
    public InputDataContext getPublicDataContext ( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session , @NotNull UUID instId )
            throws ParameterException {
        return de.bellero.ilm.model.execution.Transformation
            .toIlm(getService().getPublicDataContext(Transformation.fromIlm(getSessionFactory(), session), instId), getLogger());
    }

    /**
     * Instantiates and starts an instance of a template.
     *
     * @param session
     *            The session token of the session with which the request is executed. Must not be <code>null</code>.
     * @param templId
     *            The template's id. Must not be <code>null</code>.
     * @param dc
     *            The input data for the instantiation as provided by {@link #createInstanceDataContainer}. May be
     *            <code>null</code>.
     * @param execMode
     *            The execution mode in which the instance should be created. May be <code>null</code>.
     * @param rtMgr
     *            The URIs of the Process Managers to be used for the instance. May be <code>null</code> or empty.
     * @param callback An {@link InstanceStateCallback} allowing to react to changes in the execution state of the new
     *            instance. May be <code>null</code>.
     * @return The generated instance ID (never <code>null</code>).
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.model.processmodel.InvalidTemplateStateException
     *             Thrown if the template cannot be instantiated in its current state.
     * @throws de.bellero.ilm.model.datamanagement.InvalidDataContainerException
     *             Thrown if the data container is invalid.
     */
    @NotNull
    public UUID createAndStartInstance ( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session ,
            @NotNull UUID templId ,
            @Valid DataContainer dc ,
            ProcessConstants.ExecutionMode execMode ,
            List<URI> rtMgr , InstanceStateCallback callback ) throws ParameterException , InvalidTemplateStateException , InvalidDataContainerException {
        try {
            UUID ret;
            SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
            InstanceStateNotificationWrapper wrapper = null;
            URI[] isn = null;
            // The wrapper is created before the instance exists, because the notifier URIs (isn)
            // have to be handed to createAndStartInstance. It is registered for the new instance
            // ID only after creation. The false flag differs from the true passed in wrap().
            if (null != callback) {
                wrapper = new InstanceStateNotificationWrapper(callback, false, st, listeners, lisn, getLogger());
                isn = lisn.getURIs();
            }

            // With neither input data nor an execution mode there is no need for an
            // ExecutionContext, so one of the simpler overloads is used. Process Manager URIs are
            // only passed when at least one is given.
            if (null == execMode && null == dc) {
                if (null != rtMgr && !rtMgr.isEmpty())
                    ret = getService().createAndStartInstance(st, templId, ArrayTools.toArray(rtMgr, URI.class), isn);
                else
                    ret = getService().createAndStartInstance(st, templId, isn);
            } else {
                // dc may be null here when only execMode was given, so the conversion is fed null
                // in that case.
                de.bellero.adept2.model.datamanagement.DataContainer jDc = de.bellero.ilm.model.datamanagement.Transformation.fromIlm(dc);
                ExecutionContext ec;
                // The factory overload that takes an execution mode is used only when one is
                // given. Otherwise the shorter overload with just the data container applies.
                if (null != execMode) {
                    ec = ef.getExecutionContext(null, null, jDc, execMode, false, null, null, null, null, null);
                } else {
                    ec = ef.getExecutionContext(null, jDc, null, null, null);
                }
                // In this branch rtMgr is converted even when it is null or empty, unlike the
                // branch above.
                ret = getService().createAndStartInstance(st, templId, ec, ArrayTools.toArray(rtMgr, URI.class), isn);
            }
            // Registration needs the instance ID, which only exists now. The wrapper is
            // initialised with the URIs returned by registration before it is put into the map, so
            // lookups in resumeInstance never see an uninitialised wrapper.
            if (null != wrapper) {
                URI[] sr = lisn.registerInstanceStateListener(st, ret, wrapper);
                wrapper.init(sr);
                // Any earlier wrapper for the same ID would be replaced. With a freshly generated
                // ID, this is normally a new entry.
                listeners.put(ret, wrapper);
            }
            return ret;
        } catch (de.bellero.adept2.model.processmodel.InvalidTemplateStateException itse) {
            throw new InvalidTemplateStateException(itse);
        } catch (de.bellero.adept2.model.datamanagement.InvalidDataContainerException idce) {
            throw new InvalidDataContainerException(idce);
        }
    }

    /**
     * Returns a remote iterator for the templates which can be instantiated by the current user.
     *
     * @param session
     *            The session token of the session with which the request is executed. Must not be <code>null</code>.
     * @param includeOutdated
     *            Indicates whether outdated templates should be included. If this parameter is <code>null</code>, it
     *            is treated as <code>false</code>.
     * @param count
     *            The number of entries to return.
     * @return An initial remote iterator for some (maybe empty) list of IDs of instantiable templates.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.util.DataSourceException
     *             Thrown if a data source is not available.
     * @throws de.bellero.ilm.model.common.DataConsistencyException
     *             Thrown if a data inconsistency is detected.
     */
    @Valid
    public TemplIdInitialRemoteIteratorData getInstantiableTemplates ( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session , @Default("false") Boolean includeOutdated ,
        @Positive Integer count ) throws ParameterException , DataSourceException , DataConsistencyException {
        // A null value from the request is treated as false, which matches the documented
        // @Default.
        if (null == includeOutdated) {
            includeOutdated = Boolean.FALSE;
        }
        RemoteIterator<List<UUID>> ri = getService()
            .getInstantiableTemplatesIterator(Transformation.fromIlm(getSessionFactory(), session), includeOutdated);
        // The iterator service serves the first count template IDs and keeps the rest for
        // follow-up requests.
        return tiriws.init(ri, count);
    }

    /**
     * Returns an initial remote iterator for the template references of the given template IDs.
     *
     * @param session
     *            The session token with which the method is invoked. Must not be <code>null</code>.
     * @param templIds
     *            The template IDs. Must not be <code>null</code> or empty.
     * @param count
     *            The number of entries to return.
     * @return An initial remote iterator for the template references of the given template IDs.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.util.DataSourceException
     *             Thrown if a data source is not available.
     * @throws de.bellero.ilm.model.common.DataConsistencyException
     *             Thrown if a data inconsistency is detected.
     */
    @Valid
    public TemplRefInitialRemoteIteratorData getTemplRefs ( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session , @NotEmpty List<UUID> templIds ,
        @Positive Integer count ) throws ParameterException , DataSourceException , DataConsistencyException {
        // Every reference is resolved with a separate service call, in the order of the given IDs.
        // The first call that fails aborts the whole request.
        List<TemplateReference> refs = new ArrayList<>(templIds.size());
        SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
        for (UUID templId : templIds)
            refs.add(getService().getTemplateReference(st, templId));
        // The references are collected eagerly and then served from memory, so later pages do not
        // query the service again.
        RemoteIterator<List<TemplateReference>> ri = new MemoryBasedCopyingRemoteIterator<>(refs);
        return trriws.init(ri, count);
    }

    /**
     * Returns a remote iterator for the {@link TemplateReference template references} of the templates which can be
     * instantiated by the current user.
     *
     * @param session
     *            The session token of the session with which the request is executed. Must not be <code>null</code>.
     * @param includeOutdated
     *            Indicates whether outdated templates should be included. If this parameter is <code>null</code>, it
     *            is treated as <code>false</code>.
     * @param count
     *            The number of entries to return.
     * @return An initial remote iterator for some (maybe empty) list of template references of instantiable
     *         templates.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.util.DataSourceException
     *             Thrown if a data source is not available.
     * @throws de.bellero.ilm.model.common.DataConsistencyException
     *             Thrown if a data inconsistency is detected.
     */
    @Valid
    public TemplRefInitialRemoteIteratorData getInstantiableTemplRefs ( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session ,
        @Default(
                "false") Boolean includeOutdated ,
        @Positive Integer count ) throws ParameterException , DataSourceException , DataConsistencyException {
        // A null value is treated as false, the same as in getInstantiableTemplates.
        if (null == includeOutdated) {
            includeOutdated = Boolean.FALSE;
        }
        RemoteIterator<List<TemplateReference>> ri = getService()
            .getInstantiableTemplateReferencesIterator(Transformation.fromIlm(getSessionFactory(), session), includeOutdated);
        return trriws.init(ri, count);
    }

    /**
     * Checks the given instance for inconsistencies and fixes them.
     *
     * @param session
     *            The session token of the session with which the method is invoked. Must not be <code>null</code>.
     * @param instId
     *            The instance ID. Must not be <code>null</code>.
     * @param considerRunning
     *            Whether running activities should be considered. If this parameter is <code>null</code>, it is
     *            treated as <code>true</code>.
     * @return A {@link ConsistencyCheckResponse} containing whether an inconsistency was found and the execution
     *         status of the instance.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.model.common.DataConsistencyException
     *             Thrown if a data inconsistency is detected.
     */
    @NotNull
    @Valid
    public ConsistencyCheckResponse checkForAndFixInconsistencies ( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session ,
        @NotNull UUID instId ,
        @Default("true") Boolean considerRunning ) throws ParameterException , DataConsistencyException {
        // In contrast to the other flags in this class, a missing considerRunning defaults to
        // true.
        if (null == considerRunning) {
            considerRunning = Boolean.TRUE;
        }
        try {
            Pair<Boolean , ProcessConstants.InstanceExecutionStatus> pair = getService()
                .checkForAndFixInconsistencies(Transformation.fromIlm(getSessionFactory(), session), instId, considerRunning.booleanValue());
            ConsistencyCheckResponse ret = new ConsistencyCheckResponse();
            // The first element of the pair says whether an inconsistency was found. The second is
            // the instance's execution status after the check.
            ret.inconsFound = pair.getFirst();
            ret.status = pair.getSecond();
            return ret;
        } catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
            throw new DataConsistencyException(dce);
        }
    }

    /**
     * Suspends an instance.
     *
     * @param session
     *            The session token of the current session with which the request is executed. Must not be
     *            <code>null</code>.
     * @param instId
     *            The instance's ID. Must not be <code>null</code>.
     * @param propagateToRunningActs
     *            Whether suspending the instance is propagated to running activities. If this parameter is
     *            <code>null</code>, it is treated as <code>false</code>.
     * @return The result of suspending the instance as returned by the underlying Instance Control.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.model.processmodel.InvalidInstanceStateException
     *             Thrown if the instance is in an invalid state.
     */
    @NotNull
    public Boolean suspendInstance ( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session , @NotNull UUID instId ,
        @Default("false") Boolean propagateToRunningActs ) throws ParameterException , InvalidInstanceStateException {
        // A missing flag means that suspension is not propagated to running activities.
        if (null == propagateToRunningActs) {
            propagateToRunningActs = Boolean.FALSE;
        }
        try {
            return getService().suspendInstance(Transformation.fromIlm(getSessionFactory(), session), instId, propagateToRunningActs);
        } catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
            throw new InvalidInstanceStateException(iise);
        }
    }

    /**
     * Resumes a suspended instance. An already registered callback for the instance is reused; otherwise the given
     * callback (if any) is registered.
     *
     * @param session
     *            The session token of the current session with which the request is executed. Must not be
     *            <code>null</code>.
     * @param instId
     *            The instance's ID. Must not be <code>null</code>.
     * @param callback
     *            An {@link InstanceStateCallback} to be notified about state changes of the instance. May be
     *            <code>null</code>.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.model.processmodel.InvalidInstanceStateException
     *             Thrown if the instance is in an invalid state.
     */
    public void resumeInstance ( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session , @NotNull UUID instId , InstanceStateCallback callback ) throws ParameterException , InvalidInstanceStateException {
        try {
            SessionFactory sf = getSessionFactory();
            URI[] uris = getServiceUris();
            SessionToken jSession = Transformation.fromIlm(sf, session);
            URI[] isn = null;
            // When an instance already has a wrapper, that wrapper is reused. A new callback only
            // replaces its ID, and without a callback the wrapper keeps its current ID.
            InstanceStateNotificationWrapper wrapper = listeners.get(instId);
            if (null != wrapper) {
                UUID cbId;
                if (null != callback)
                    cbId = callback.getId();
                else
                    cbId = wrapper.getId();
                isn = wrapper.setCallbackAfterResume(cbId);
            }
            // A new wrapper is registered only when none was reusable, or when the existing
            // wrapper returned null from setCallbackAfterResume. It runs in a child session of the
            // caller's session.
            if (null != callback && null == isn) {
                isn = wrap(sf.getChildSession(jSession, uris), instId, callback);
            }

            // The session is converted again here instead of reusing jSession. isn stays null if
            // no callback is involved at all.
            getService().resumeInstance(Transformation.fromIlm(getSessionFactory(), session), instId, isn);
        } catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
            throw new InvalidInstanceStateException(iise);
        }
    }

    /**
     * Stops and aborts an instance.
     *
     * @param session
     *            The session token of the current session with which the request is executed. Must not be
     *            <code>null</code>.
     * @param instId
     *            The instance's ID. Must not be <code>null</code>.
     * @param errorCode
     *            The error code. Must not be <code>null</code>.
     * @param errorMsg
     *            The error message. May be <code>null</code>.
     * @param state
     *            The state. May be <code>null</code>.
     * @param propagateToRunningActs
     *            Whether aborting the instance is propagated to running activities. If this parameter is
     *            <code>null</code>, it is treated as <code>false</code>.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.model.processmodel.InvalidInstanceStateException
     *             Thrown if the instance is in an invalid state.
     */
    public void stopAndAbortInstance ( @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session ,
        @NotNull UUID instId ,
        @NotNull Long errorCode ,
        String errorMsg ,
        String state ,
        @Default("false") Boolean propagateToRunningActs ) throws ParameterException , InvalidInstanceStateException {
        // Treated as false when absent, as with suspendInstance.
        if (null == propagateToRunningActs) {
            propagateToRunningActs = Boolean.FALSE;
        }
        try {
            // The native method's parameter order differs from this method's: the propagation flag
            // comes first and the error code last.
            getService().stopAndAbortInstance(Transformation.fromIlm(getSessionFactory(), session), instId,
                propagateToRunningActs, errorMsg, state, errorCode);
        } catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
            throw new InvalidInstanceStateException(iise);
        }
    }


    /**
     * Wraps the given {@link InstanceStateCallback} by a {@link InstanceStateNotificationWrapper} and registers the latter for the given instance.
     * 
     * @param session    The session with which the listener is registered.
     * @param instId     The ID of the instance to wait for.
     * @param callback   The {@link InstanceStateCallback} to notify the other tier about the state of the instance.
     * 
     * @return The URIs returned when registering the listener at the {@link LocalInstanceStateNotifier}.
     */
    protected URI[] wrap ( SessionToken session , 
            UUID instId , InstanceStateCallback callback )
    {
        InstanceStateNotificationWrapper isn;
        // The true flag differs from the false used in createAndStartInstance, where the wrapper
        // is registered for a freshly created instance.
        isn = new InstanceStateNotificationWrapper(callback, true, session, listeners, lisn, getLogger());
        URI[] ret = lisn.registerInstanceStateListener(session, instId, isn);
        // The wrapper has to be initialised with the registration URIs before it is put into the
        // map, so other threads only ever find initialised wrappers.
        isn.init(ret);
        // This replaces any previous wrapper mapped to the instance ID without unregistering it.
        listeners.put(instId, isn);
        return ret;
    }

}
