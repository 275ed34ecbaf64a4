package de.bellero.ilm.ws.core.worklistmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.InputDataContext;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.model.worklistmodel.AbsenceInformation;
import de.bellero.ilm.model.worklistmodel.ClientWorklist;
import de.bellero.ilm.model.worklistmodel.IncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistUpdateData;
import de.bellero.ilm.model.worklistmodel.PredefinedFilter;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;
import de.bellero.ilm.ws.model.resourcemodel.ResInstRemoteIteratorWebService;
import de.bellero.ilm.ws.model.worklistmodel.ClientWorklistWrapper;
import de.bellero.ilm.ws.model.worklistmodel.IncClientWorklistsWebService;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistUpdateWebService;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistsWebService;
import de.bellero.ilm.ws.model.worklistmodel.UnregisterClientWorklist;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Web service facade over WorklistUpdateManager: converts the web-service model types (session,
 * configuration, revision, filter, agents) into the engine types, delegates to the service and
 * converts the results back. Incremental results are handed to the sub web services, which hold
 * the iterator state between calls.
 */
public class WorklistUpdateManagerWebService extends AbstractSubResourceWebService<WorklistUpdateManager>
{
	/**
	 * Serves the paged client worklist data created by the incremental create and logon methods;
	 * its init is the only place such worklists are registered.
	 */
	protected final IncClientWorklistsWebService<InitialIncClientWorklistData,IncClientWorklistData>	icwws;

	/**
	 * Created per instance with this as parent; shutdown stops it explicitly after the superclass
	 * shutdown.
	 */
	protected final IncWorklistUpdateWebService															iwuws	= new IncWorklistUpdateWebService(this);
	protected final ResInstRemoteIteratorWebService														ririws	= new ResInstRemoteIteratorWebService(this);
	/**
	 * Passed in by the caller instead of being created here, so the instance may be shared with
	 * other web services; it is therefore not shut down by this class.
	 */
	protected final QaRemoteIteratorWebService															qriws;

	/**
	 * The three factories are looked up by name from the parent's service access in the
	 * constructor. A failed lookup raises ServiceNotKnownException, so the fields are never left
	 * unset.
	 */
	protected final FilterFactory																		ff;
	protected final WorklistModelFactory																wmf;
	protected final ExecutionFactory																	ef;

	public WorklistUpdateManagerWebService(WorklistUpdateManager service, AbstractSubResourceWebService<?> parent, QaRemoteIteratorWebService qriws)
			throws ServiceNotKnownException
	{
		// The superclass needs the parent set up before getServiceMetaData of the parent is used
		// below.
		super(service, parent);
		this.qriws = qriws;

		ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
		this.ff = serviceAccess.getModelFactory("FilterFactory", FilterFactory.class);
		this.wmf = serviceAccess.getModelFactory("WorklistModelFactory", WorklistModelFactory.class);
		this.ef = serviceAccess.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		// Built last because it takes this.ff, which must already be assigned at this point.
		this.icwws =
			new IncClientWorklistsWebService<>((wl) -> Transformation.toIlm(wl), this.ff, InitialIncClientWorklistData::new,
												IncClientWorklistData::new, this);
	}

	@Override
	public void shutdown()
	{
		// Only iwuws is shut down here. icwws, ririws and qriws are left to the superclass or
		// their owner.
		super.shutdown();

		this.iwuws.shutdown();
	}

	/**
	 * Exposes the incremental client worklist service typed as its general IncWorklistsWebService
	 * supertype.
	 */
	public IncWorklistsWebService<ClientWorklistItem,de.bellero.ilm.model.worklistmodel.ClientWorklistItem,InitialIncClientWorklistData,IncClientWorklistData> getIncWorklistWebService()
	{
		return this.icwws;
	}

	public IncWorklistUpdateWebService getIncWorklistUpdateWebService()
	{
		return this.iwuws;
	}

	public ResInstRemoteIteratorWebService getResInstRemoteIteratorWebService()
	{
		return ririws;
	}

	public QaRemoteIteratorWebService getQaRemoteIteratorWebService()
	{
		return qriws;
	}

	/**
	 * Creates (if not already existant) client worklist for given agent/worklist-pair.<br>
	 * <br>
	 * For further details, see {@link WorklistUpdateManager#createClientWorklist(SessionToken, UUID, WorklistUpdateConfiguration, boolean)}
	 *
	 * @see #createClientWorklistIncrementally(SessionToken, UUID, Integer, WorklistUpdateConfiguration)
	 */
	@NotNull
	@Valid
	public ClientWorklist createClientWorklist(@NotNull @Valid SessionToken session, @NotNull UUID worklistId,
			@Valid WorklistUpdateConfiguration conf, @Default("false") Boolean emptyWl) throws ParameterException
	{
		// Converts the session first, so an invalid session fails before any worklist is created.
		return Transformation.toIlm(ff, createClientWorklistInternal(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), worklistId, conf, emptyWl));
	}

	/**
	 * Creates an incremental implementation of client worklist for given agent/worklist-pair<br>
	 * <br>
	 * This method combines creating the client worklist with creating an incremental worklist for it.
	 * 
	 * @see #createClientWorklist(SessionToken, UUID, WorklistUpdateConfiguration, Boolean)
	 */
	@Valid
	public InitialIncClientWorklistData createClientWorklistIncrementally(@NotNull @Valid SessionToken session, @NotNull UUID worklistId,
			@Positive Integer count, @Valid WorklistUpdateConfiguration conf) throws ParameterException
	{
		// Always passes emptyWl false, since the incremental data is built from the items of the
		// filled worklist.
		de.bellero.adept2.model.worklistmodel.ClientWorklist cw = createClientWorklistInternal(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), worklistId, conf, false);
		// The second argument is false here, just as in logonAndCreateClientWorklistIncrementally,
		// so both incremental paths produce the same kind of worklist.
		IncrementalWorklist<ClientWorklistItem> iw = wmf.createWorklistIncrementally(cw, false);
		// The result may be null here, and unlike the logon variant this method does not replace
		// it with dropped data.
		return icwws.init(iw, cw, count);
	}

	/**
	 * Returns the ClientWorklist corresponding to uuid and configuration and if emptyWl = false the whole items added to it
	 *
	 * @param jSession
	 * session to the Engine
	 * 
	 * @param worklistId
	 * UUID of agent's worklist to be passed
	 * @param conf
	 * the worklist update configuration
	 * @param emptyWl
	 * boolean flag false if ClientWorklist needs to be filled
	 * 
	 * @return ClientWorklist created for that agent specified by uuid and optional configuration
	 * @throws ParameterException
	 * if session or worklistId is invalid
	 */
	@NotNull
	protected de.bellero.adept2.model.worklistmodel.ClientWorklist createClientWorklistInternal(de.bellero.adept2.base.sessionmanagement.SessionToken jSession, @NotNull UUID worklistId, WorklistUpdateConfiguration conf,
			@Default("false") Boolean emptyWl) throws ParameterException
	{
		// A null flag means a filled worklist, matching the @Default("false") annotation for
		// callers that omit the value.
		if (null == emptyWl) emptyWl = Boolean.FALSE;

		// A null configuration stays null, so the service applies its own defaults; only a
		// non-null one is converted.
		return getService().createClientWorklist(
			jSession,
			worklistId,
			ObjectTools.transformNullSafe(conf, c -> Transformation.fromIlm(wmf, ff, c)),
			emptyWl);
	}

	/**
	 * Logs the agent of the session on and returns the ClientWorklist corresponding to the configuration,
	 * if emptyWl = false the whole items added to it
	 *
	 * @param session
	 * Session to the Engine
	 *
	 * @param conf
	 * the worklist update configuration
	 *
	 * @param emptyWl
	 * boolean flag false if ClientWorklist needs to be filled
	 *
	 * @return ClientWorklist created for the logged on agent
	 *
	 * @throws ParameterException
	 * if session is invalid
	 *
	 * @see #logonAndCreateClientWorklistIncrementally(SessionToken, Integer, WorklistUpdateConfiguration)
	 */
	@NotNull
	@Valid
	public ClientWorklist logonAndCreateClientWorklist(@NotNull @Valid SessionToken session, @Valid WorklistUpdateConfiguration conf,
			@Default("false") Boolean emptyWl) throws ParameterException
	{
		// Same null default as in createClientWorklistInternal, needed here because booleanValue
		// would throw on null.
		if (null == emptyWl) emptyWl = Boolean.FALSE;

		return Transformation.toIlm(ff, getService().logonAndCreateClientWorklist(
			de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
			ObjectTools.transformNullSafe(conf, c -> Transformation.fromIlm(wmf, ff, c)),
			emptyWl.booleanValue()));
	}

	/**
	 * Logs on and creates the client worklist incrementally returning the {@link InitialIncClientWorklistData initial InitialIncWorklistData}
	 *
	 * @param session
	 * the session
	 *
	 * @param count
	 * init the remote iterator with maximum count
	 *
	 * @param conf
	 * the worklist update configuration
	 *
	 * @return initial incremental client worklist data; if no incremental data is available, the returned data is marked as dropped
	 *
	 * @throws ParameterException
	 * if session is invalid
	 */
	@NotNull
	@Valid
	public InitialIncClientWorklistData logonAndCreateClientWorklistIncrementally(@NotNull @Valid SessionToken session, @Positive Integer count,
			@Valid WorklistUpdateConfiguration conf) throws ParameterException
	{

		// The worklist is always created filled, because the incremental data below is based on
		// its items.
		de.bellero.adept2.model.worklistmodel.ClientWorklist cw =
			getService().logonAndCreateClientWorklist(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				ObjectTools.transformNullSafe(conf, c -> Transformation.fromIlm(wmf, ff, c)),
				false);

		IncrementalWorklist<ClientWorklistItem> iw = wmf.createWorklistIncrementally(cw, false);
		InitialIncClientWorklistData ret = this.icwws.init(iw, cw, count);
		// A non-null result means the incremental worklist was registered and can be paged through
		// with count entries per step.
		if (null != ret) return ret;

		// Fallback when init returns null. The caller still receives the identity, agent, revision
		// and configuration of the logon, but the data has no iterator to fetch from.
		InitialIncClientWorklistData logonData = new InitialIncClientWorklistData();

		// No incremental data available, so return the logon data marked as dropped
		logonData.remAliveTime = 0L;
		// With no remaining alive time, the dropped data cannot be continued; the client has to
		// request the worklist again.
		logonData.dropped = true;
		logonData.worklistId = iw.getID();
		logonData.agent = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(iw.getAgent());
		logonData.revision = Transformation.toIlm(iw.getRevision());
		// The user attributes are handed over through a callback that writes them into logonData.
		de.bellero.ilm.model.common.Transformation.toIlm(iw, u -> logonData.userAttributes = u);
		logonData.clientWorklistId = cw.getClientWorklistId();
		logonData.wuConf = Transformation.toIlm(ff, cw.getWorklistUpdateConfiguration());

		return logonData;
	}

	/**
	 * Gets the worklist updates for agent since the given revision
	 *
	 * @param session
	 * the session
	 *
	 * @param worklistId
	 * UUID of agent's worklist to be passed
	 *
	 * @param sinceRevision
	 * The revision where the user has last incrementally updated his worklist. If sinceRevision is null a completely new worklist update
	 * will be generated as it would have been that the user has never fetched his worklist from the ILM
	 *
	 * @param filter
	 * Filter additional filter parameters from user
	 *
	 * @throws ParameterException
	 * if the given session is not valid anymore or available (only when specified in the properties)
	 *
	 * @return WorklistUpdate since the given revision
	 * @see WorklistUpdate
	 * @see #getWorklistUpdatesIncrementally(SessionToken, UUID, WorklistRevision, Integer, PredefinedFilter) for incrementally retrieving worklist data
	 */
	@NotNull
	@Valid
	public WorklistUpdate getWorklistUpdates(@NotNull SessionToken session, @NotNull UUID worklistId, @Valid WorklistRevision sinceRevision,
			PredefinedFilter filter) throws ParameterException
	{
		// A null sinceRevision is passed through as null and requests a full update. The filter,
		// in contrast, is converted without a null guard.
		return Transformation.toIlm(getService().getWorklistUpdates(
			de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
			worklistId,
			ObjectTools.transformNullSafe(sinceRevision, r -> Transformation.fromIlm(wmf, r)),
			Transformation.fromIlm(ff, filter)));
	}

	/**
	 * Gets the worklist updates for agent since the given revision incrementally
	 *
	 * @param session
	 * the session
	 *
	 * @param worklistId
	 * UUID of agent's worklist to be passed
	 *
	 * @param sinceRevision
	 * The revision where the user has last incrementally updated his worklist. If sinceRevision is null a completely new worklist update
	 * will be generated as it would have been that the user has never fetched his worklist from the ILM
	 *
	 * @param filter
	 * Filter additional filter parameters from user
	 *
	 * @throws ParameterException
	 * if the given session is not valid anymore or available (only when specified in the properties)
	 *
	 * @param count
	 * init the remote iterator with maximum count
	 *
	 * @return the initial incremental worklist update data
	 * @see #getWorklistUpdates(SessionToken, UUID, WorklistRevision, PredefinedFilter) for getting all data not incrementally
	 * @see #createClientWorklistIncrementally(SessionToken, UUID, Integer, WorklistUpdateConfiguration)
	 */
	@Valid
	public InitialIncWorklistUpdateData getWorklistUpdatesIncrementally(@NotNull @Valid SessionToken session, @NotNull UUID worklistId,
			@Valid WorklistRevision sinceRevision, @Positive Integer count, PredefinedFilter filter) throws ParameterException
	{
		IncrementalWorklistUpdate iwu = getService().getWorklistUpdatesIncrementally(
			de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
			worklistId,
			ObjectTools.transformNullSafe(sinceRevision, r -> Transformation.fromIlm(wmf, r)),
			Transformation.fromIlm(ff, filter));

		// Paging and lifetime of iwu are handled by iwuws from here on.
		return this.iwuws.init(iwu, count);
	}

	/**
	 * Registers a callback ID for message delivery upon worklist changes for an agent
	 *
	 * @param session
	 * the session
	 *
	 * @param worklistId
	 * UUID of agent's worklist to be passed
	 *
	 * @param clientWorklistId
	 * ClientWorklist ID returned when creating a registered client worklist
	 *
	 * @param agent
	 * The Agent who will use the client worklist
	 *
	 * @param conf
	 * The worklist update configuration that describes how the client worklist shall be used
	 *
	 * @param srcRevision
	 * {@link WorklistRevision} identifying the corresponding worklist revision
	 *
	 * @param callback
	 * Callback used to transmit notifications to the client
	 *
	 * @throws ParameterException
	 * if srcRevision is null or the given session is not valid anymore or available
	 *
	 * @see #removeUpdateableClientWorklist(SessionToken, UUID, Long)
	 */
	public void addUpdateableClientWorklist(@NotNull @Valid SessionToken session, @NotNull UUID worklistId, @NotNull Long clientWorklistId,
			@NotNull @Valid QualifiedAgent agent, @Valid WorklistUpdateConfiguration conf, @NotNull @Valid WorklistRevision srcRevision,
			@NotNull ClientWorklistCallback callback) throws ParameterException
	{
		// The session is converted once and reused for all three service calls below.
		de.bellero.adept2.base.sessionmanagement.SessionToken jSession = de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session);

		de.bellero.adept2.model.worklistmodel.WorklistRevision jRevision = Transformation.fromIlm(wmf, srcRevision);

		Filter jFilter = null;

		// Without a configuration no filter is applied to the update fetched below.
		if (null != conf)
		{
			jFilter = Transformation.fromIlm(ff, conf.worklistFilter);
		}

		// Builds a filled server-side copy of the client's worklist.
		de.bellero.adept2.model.worklistmodel.ClientWorklist cw = createClientWorklistInternal(jSession, worklistId, conf, Boolean.FALSE);

		// Order matters: the copy is brought forward from srcRevision to the current state before
		// it is registered. Later notifications then start from the revision the client already
		// holds.
		de.bellero.adept2.model.worklistmodel.WorklistUpdate update = getService().getWorklistUpdates(jSession, worklistId, jRevision, jFilter);
		cw.updateWorklist(update);

		// The wrapper ties the worklist to the client's own ID and callback, so engine updates are
		// sent to the client. The agent parameter is not used when building it.
		de.bellero.adept2.model.worklistmodel.ClientWorklist stub = new ClientWorklistWrapper(cw, clientWorklistId, callback, wmf);

		// Registers the wrapper, not cw itself, so updates reach the callback.
		getService().addUpdateableClientWorklist(jSession, stub);
	}

	/**
	 * Removes the registered callback ClientWorklist. The callback can't be used anymore after this call.
	 *
	 * @param session
	 * the session
	 *
	 * @param worklistId
	 * UUID of agent's worklist to be passed
	 *
	 * @param clientWorklistId
	 * ClientWorklist ID which has been used to register the Callback's ClientWorklist
	 *
	 * @throws ParameterException
	 * if session is not valid anymore or has timed out
	 *
	 * @see #addUpdateableClientWorklist(SessionToken, UUID, Long, QualifiedAgent, WorklistUpdateConfiguration, WorklistRevision, ClientWorklistCallback)
	 */
	public void removeUpdateableClientWorklist(@NotNull @Valid SessionToken session, @NotNull UUID worklistId,
			@NotNull Long clientWorklistId) throws ParameterException
	{
		// A placeholder that carries only the worklist ID and client worklist ID; it identifies
		// the registration to remove, which was created by addUpdateableClientWorklist.
		de.bellero.adept2.model.worklistmodel.ClientWorklist oldCw = new UnregisterClientWorklist(worklistId, clientWorklistId);
		getService().removeUpdateableClientWorklist(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), oldCw);
	}

	/**
	 * Check wether client worklist is registered for updates
	 *
	 * @param session
	 * the session
	 *
	 * @param worklistId
	 * worklist id
	 *
	 * @param clientWorklistId
	 * The client worklist ID according to which the map will be searched
	 *
	 * @throws ParameterException
	 * If session is invalid / is not available anymore
	 *
	 * @return true if worklist is registered for updating otherwise false
	 */
	@NotNull
	public Boolean isRegisteredForUpdates(@NotNull @Valid SessionToken session, @NotNull UUID worklistId,
			@NotNull Long clientWorklistId) throws ParameterException
	{
		return getService().isRegisteredForUpdates(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), worklistId, clientWorklistId);
	}

	/**
	 * Rejects the worklist item such that it will not appear in the agent's ClientWorklists anymore.<br>
	 * <br>
	 * You can not reject an item that is currently locked.<br>
	 * <br>
	 * You can not reject a worklist item that is currently started.
	 *
	 * @param session
	 * the session
	 *
	 * @param worklistId
	 * worklist id
	 *
	 * @param itemId
	 * id of the worklist item to be rejected
	 *
	 * @throws ParameterException
	 * if either session or the item id is invalid
	 */
	public void rejectWorklistItem(@NotNull @Valid SessionToken session, @NotNull UUID worklistId, @NotNull UUID itemId)
			throws ParameterException
	{
		getService().rejectWorklistItem(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), worklistId, itemId);
	}

	/**
	 * Update the individual settings of a ClientWorklistItem
	 *
	 * @param session
	 * the session
	 *
	 * @param item
	 * the item with its new individual settings
	 *
	 * @throws ParameterException
	 * if either session or list items are null or the session is specified as required by properties and not available anymore,
	 * there is no agent in the session
	 *
	 * @return true if it was successfully modified else false
	 */
	@NotNull
	public Boolean updateIndividualSettings(@NotNull @Valid SessionToken session, @NotNull @Valid de.bellero.ilm.model.worklistmodel.ClientWorklistItem item)
			throws ParameterException
	{
		return getService().updateIndividualSettings(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), Transformation.fromIlm(wmf, ef, item));
	}

	/**
	 * Gets the input data context for the given worklist item id which shall be attached to the corresponding activity after receiving the
	 * activity confirmation:<br>
	 * <ul>
	 * <li>The returned data context can be edited.</li>
	 * <li>This will not lock the activity.</li>
	 * </ul>
	 * <b>Don't forget to lock the activity instance before you start it in any way!</b>
	 *
	 * @param session
	 * the session
	 *
	 * @param itemId
	 * ID of the worklist item
	 *
	 * @throws ParameterException
	 * if session or item ID is null
	 *
	 * @return data container to use as input during the activity
	 */
	@NotNull
	@Valid
	public InputDataContext getAttachedDataContext(@NotNull @Valid SessionToken session, @NotNull UUID itemId)
			throws ParameterException
	{
		return de.bellero.ilm.model.execution.Transformation
				.toIlm(getService().getAttachedDataContext(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), itemId), getLogger());
	}

	/**
	 * Gets the resource instances that shall be attached to the corresponding activity after receiving the activity confirmation:<br>
	 * <ul>
	 * <li>The returned resources are all those that have been attached to the activity by the activity template.</li>
	 * <li>A subset of these may or may not be updated if necessary (trivial substitution).</li>
	 * <li>Otherwise they are exactly the same resources that are attached to the activity at the moment.</li>
	 * <li>Thus it may be that some of these are not available anymore, e.g., they are in maintenance / not at the current location / not
	 * allowed anymore for the current role:
	 * <ul>
	 * <li>In these cases the engine will enter an error state and further discussions with the worklist client developers will be necessary.
	 * </li>
	 * </ul>
	 * </li>
	 * </ul>
	 * <b>Don't forget to lock the activity instance before you start it in any way!</b>
	 *
	 * @param session
	 * the session
	 *
	 * @param itemId
	 * worklist item id
	 *
	 * @param count
	 * init remote iterator with the given maximum count, if null there won't be a retrieval count
	 *
	 * @return a collection of resource instances possibly attached to the activity
	 *
	 * @throws DataConsistencyException
	 * if either properties are wrong on server side for this call
	 *
	 * @throws DataSourceException
	 * if the remote iterator ID is not valid
	 *
	 * @throws ParameterException
	 * if session or item ID is null
	 */
	@NotNull
	@Valid
	public ResInstInitialRemoteIteratorData getAttachedResources(@NotNull @Valid SessionToken session, @NotNull UUID itemId,
			@Positive Integer count) throws ParameterException, DataSourceException, DataConsistencyException
	{
		WorklistUpdateManager wMgr = getService();
		Collection<ResourceInstance> ret = wMgr.getAttachedResources(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), itemId);

		// The collection is copied into a memory-based iterator so that ririws can page through it
		// like any other remote iterator.
		return this.ririws.init(new MemoryBasedCopyingRemoteIterator(ret), count);
	}

	/**
	 * Sets the notification information for an agent to notify him about new worklist items.
	 *
	 * @param session
	 * the session
	 *
	 * @param mailReceiver
	 * agent who shall receive mail notifications
	 *
	 * @param mailNotify
	 * determines whether to notify the agent of new worklist items by mail
	 *
	 * @param conf
	 * update configuration determining which worklist items shall trigger a mail
	 *
	 * @throws ParameterException
	 * if session is null or not valid anymore (only if configured) or mailReceiver does not refer to an actual agent or agent does not match
	 * session data (outgoing message)
	 */
	public void setMailNotification(@NotNull @Valid SessionToken session, @NotNull @Valid RichAgent mailReceiver,
			@Default("true") Boolean mailNotify, @Valid WorklistUpdateConfiguration conf) throws ParameterException
	{
		// An omitted flag turns notification on, matching @Default("true").
		if (null == mailNotify) mailNotify = Boolean.TRUE;

		getService().setMailNotification(
			de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
			de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(mailReceiver),
			mailNotify,
			ObjectTools.transformNullSafe(conf, c -> Transformation.fromIlm(wmf, ff, c)));
	}

	/**
	 * Gets the mail notification information for the given agent
	 *
	 * @param session
	 * The session the method is performed in
	 *
	 * @param mailReceiver
	 * The agent for which to get mail notification information
	 *
	 * @return The {@link WorklistUpdateConfiguration} used for the mail notification of the given agent, or null if there is none
	 *
	 * @throws ParameterException
	 * If session is null or the agent is unknown or agent does not match session data (outgoing message)
	 */
	@Valid
	public WorklistUpdateConfiguration getMailNotificationInformation(@NotNull @Valid SessionToken session,
			@NotNull @Valid QualifiedAgent mailReceiver) throws ParameterException
	{
		de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration wuc = getService()
				.getMailNotificationInformation(
					de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(mailReceiver));

		// The service may return null when no notification is set; that null reaches the caller
		// unconverted.
		return ObjectTools.transformNullSafe(wuc, w -> Transformation.toIlm(ff, w));
	}

	/**
	 * Returns all agents that are currently absent, but may profit from a substitution
	 *
	 * @param session
	 * Session to the Engine
	 *
	 * @return {@link Set set} of all agents that are absent or might be absent in the future and thus
	 * can profit from substitutions (never <code>null</code>)
	 *
	 * @throws ParameterException
	 * if the session is not valid
	 */
	@NotNull
	public Set<@Valid QualifiedAgent> getPossibleAbsentees(@NotNull @Valid SessionToken session) throws ParameterException
	{
		Set<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> ret = getService().getPossibleAbsentees(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session));
		// Each engine agent is converted on its own; the set from the service is not modified.
		return CollectionTools.transformColl(ret, de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
	}

	/**
	 * Same method as {@link #getPossibleAbsentees(SessionToken)} but gives you RemoteIterator which you can iterate in smaller steps to the
	 * result list.
	 *
	 * @param session
	 * the session
	 *
	 * @param count
	 * init the remote iterator with maximum count
	 *
	 * @return RemoteIterator to iterate over all possible absentees in the system step by step
	 *
	 * @throws ParameterException
	 * Session if null or invalid, _if enabled by session properties_
	 *
	 * @throws DataSourceException
	 * if handling of the underlying data store failed in any way<br>
	 * (e.g. creation of remote iterator fails, or storing results of evaluation fails)
	 *
	 * @throws DataConsistencyException
	 * if any properties or other aspects of the data are incorrect<br>
	 * (e.g. resource instance used in org model is not in the resource model)
	 *
	 * @see #getPossibleAbsentees(SessionToken)
	 */
	@Valid
	public QaInitialRemoteIteratorData getPossibleAbsenteesIterator(@NotNull @Valid SessionToken session, @Positive Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException
	{
		RemoteIterator<List<de.bellero.adept2.base.sessionmanagement.QualifiedAgent>> ri = getService().getPossibleAbsenteesIterator(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session));

		// Unlike getAttachedResources, the service already returns an iterator of agent lists;
		// qriws pages through it without copying.
		return this.qriws.init(ri, count);
	}

	/**
	 * Set the given agent as absent<br>
	 * Already existing configurations have to be overwritten, in case of new start or end date.
	 *
	 * @param session
	 * The session the method is performed in
	 *
	 * @param absentee
	 * The agent who shall be the absentee
	 *
	 * @param from
	 * Date from which the given agent shall be absent
	 *
	 * @param to
	 * Date to which the given agent shall be absent
	 *
	 * @param substitutionRule
	 * The ID of the substitution rule that shall be applied
	 *
	 * @throws ParameterException
	 * If session is null or invalid, or if from/to dates are equal or set for the past, or if absentee is unknown or agent does not match
	 * session data (outgoing message), as well as if agent with the given ID does not exist.
	 */
	public void setAbsent(@NotNull @Valid SessionToken session, @NotNull @Valid QualifiedAgent absentee, @Default("0") Long from,
			@Default("0") Long to, @NotBlank String substitutionRule) throws ParameterException
	{
		// A missing from or to becomes 0, as declared by @Default("0"); the service decides what 0
		// means.
		if (null == from) from = 0L;
		if (null == to) to = 0L;

		getService().setAbsent(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(absentee),
								from, to, substitutionRule);
	}

	/**
	 * Drop the absent settings for the given agent<br>
	 * Worklist items already substituted to another agent, won't be undone.
	 *
	 * @param session
	 * The session the method is performed in
	 *
	 * @param absentee
	 * The agent who shall no longer be the absentee
	 *
	 * @throws ParameterException
	 * If session is null or invalid, or if Absentee is unknown or not set as Absent or agent does not match session data (outgoing message)
	 */
	public void dropAbsence(@NotNull @Valid SessionToken session, @NotNull @Valid QualifiedAgent absentee) throws ParameterException
	{
		getService().dropAbsence(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(absentee));
	}

	/**
	 * Get the absence information for the given agent, if he is set as absent
	 *
	 * @param session
	 * The session the method is performed in
	 *
	 * @param absentee
	 * The agent for which to get absence information
	 *
	 * @return Absence information for the given user, or null if there is none
	 *
	 * @throws ParameterException
	 * If session is null or invalid or if the absentee is unknown or agent does not match session data (outgoing message)
	 */
	public AbsenceInformation getAbsenceInformation(@NotNull @Valid SessionToken session, @NotNull @Valid QualifiedAgent absentee)
			throws ParameterException
	{
		WorklistUpdateManager.AbsenceInformation ai = getService().getAbsenceInformation(
			de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
			de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(absentee));

		// A null result means the agent is not set as absent and is returned as null.
		return ObjectTools.transformNullSafe(ai, Transformation::toIlm);
	}

	/**
	 * Set the given agent as present again<br>
	 * Worklist items already substituted to another agent, won't be undone.<br>
	 * There needs to be an absence entry for the agent, otherwise an exception will be thrown
	 *
	 * @param session
	 * The session the method is performed in
	 *
	 * @param absentee
	 * The agent who shall be marked as present from now on
	 *
	 * @throws ParameterException
	 * If session is null or invalid, the agent is not set as absent, or agent does not match session data (outgoing message)
	 */
	public void setPresent(@NotNull @Valid SessionToken session, @NotNull @Valid QualifiedAgent absentee) throws ParameterException
	{
		getService().setPresent(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(absentee));
	}

}
