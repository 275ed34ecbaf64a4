package de.bellero.ilm.ws.core.executionmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.ArchiveTemplateResponse;
import de.bellero.ilm.model.processmodel.InstIdPair;
import de.bellero.ilm.model.processmodel.InstIdPairInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceConfigurableWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.model.processmodel.InstIdPairRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.TemplIdRemoteIteratorWebService;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Provides access to the functionality offered by an BelleRo Execution Manager. <br>
 * <br>
 * The BelleRo Execution Manager provides the functionality to create an instance of a template in order to execute that instance.
 */
public class ExecutionManagerWebService extends AbstractRootResourceConfigurableWebService<ExecutionManager> {

    /** The {@link TemplIdRemoteIteratorWebService remote iterator for templates}. */
    private final TemplIdRemoteIteratorWebService tiriws;

    /** The {@link InstIdPairRemoteIteratorWebService remote iterator for instances and correlation ID tuples}. */
    private final InstIdPairRemoteIteratorWebService iipriws;

    /** The {@link InstanceControlWebService}. */
    private final InstanceControlWebService ic;

    /** The {@link ActivityStartingWebService}. */
    private final ActivityStartingWebService as;

    /** The {@link ActivityTerminationWebService}. */
    private final ActivityTerminationWebService at;

    /** The {@link ActivityExecutionControlWebService}. */
    private final ActivityExecutionControlWebService aec;

    /**
     * Creates a new {@link ExecutionManagerWebService} wrapping the given {@link ExecutionManager}.
     * 
     * @param service
     *            The {@link ExecutionManager}.
     * @param smd
     *            The {@link ServiceMetaData}.
     * @throws de.bellero.adept2.base.service.ServiceNotKnownException
     *             Propagated from the super constructor.
     */
    public ExecutionManagerWebService ( ExecutionManager service , ServiceMetaData smd )
            throws de.bellero.adept2.base.service.ServiceNotKnownException {
        super(service, smd);
        // Both remote iterator services are created before the sub-resources, because the Instance
        // Control wrapper below receives tiriws and shares it rather than creating its own.
        tiriws = new TemplIdRemoteIteratorWebService(this);
        iipriws = new InstIdPairRemoteIteratorWebService(this);
        // The sub-resources are built from the facets of the wrapped Execution Manager, so
        // getService() has to be usable as soon as the super constructor returns.
        ic = new InstanceControlWebService(getService().getInstanceControl(), this, tiriws);
        as = new ActivityStartingWebService(getService().getActivityStarting(), this);
        at = new ActivityTerminationWebService(getService().getActivityTermination(), this);
        aec = new ActivityExecutionControlWebService(getService().getActivityExecutionControl(), this);
    }

    @Override
    public void shutdown () {
        // The parent is shut down first and then each sub-resource and iterator service. All of
        // them were created in the constructor, so each one is shut down exactly once here.
        super.shutdown();
        // InstanceControlWebService.shutdown only shuts down its own template reference iterator.
        // The shared tiriws is shut down further below by this class, which owns it.
        ic.shutdown();
        as.shutdown();
        at.shutdown();
        aec.shutdown();
        tiriws.shutdown();
        iipriws.shutdown();
    }

    /**
     * @return The {@link TemplIdRemoteIteratorWebService}.
     */
    public TemplIdRemoteIteratorWebService getTemplIdRemoteIteratorWebService () {
        return tiriws;
    }

    /**
     * @return The {@link InstIdPairRemoteIteratorWebService}.
     */
    public InstIdPairRemoteIteratorWebService getInstIdPairRemoteIteratorWebService () {
        return iipriws;
    }

    /**
     * @return The {@link InstanceControlWebService}.
     */
    @NotNull
    public InstanceControlWebService getInstanceControl () {
        return ic;
    }

    /**
     * @return The {@link ActivityStartingWebService}.
     */
    @NotNull
    public ActivityStartingWebService getActivityStarting () {
        return as;
    }

    /**
     * @return The {@link ActivityTerminationWebService}.
     */
    @NotNull
    public ActivityTerminationWebService getActivityTermination () {
        return at;
    }

    /**
     * @return The {@link ActivityExecutionControlWebService}.
     */
    @NotNull
    public ActivityExecutionControlWebService getActivityExecutionControl () {
        return aec;
    }

    /**
     * Returns the endpoints/service URIs of Data Managers to be used for data operations on the given instance.
     *
     * @param session
     *            The session token of the session with which the request is executed. Must not be <code>null</code>.
     * @param instId
     *            The instance's ID. Must not be <code>null</code>.
     * @return The URIs of the Data Managers which should be used for the given instance.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.base.service.ServiceNotKnownException
     *             Thrown if a required service is not known.
     */
    @NotNull
    public List<URI> getDataManager ( @NotNull @Valid SessionToken session , @NotNull UUID instId )
            throws ParameterException , de.bellero.ilm.base.service.ServiceNotKnownException {
        try {
            // The ILM session token is turned into a native session before the call. The array of
            // URIs that comes back is returned as a list.
            return ArrayTools.toList(getService().getDataManager(Transformation.fromIlm(getSessionFactory(), session), instId));
        } catch (ServiceNotKnownException snke) {
            // The native ServiceNotKnownException is rewrapped as the ILM exception of the same
            // name, so that callers only ever see ILM exception types.
            throw new de.bellero.ilm.base.service.ServiceNotKnownException(snke);
        }
    }

    /**
     * Returns the endpoints/service URIs of Process Managers to be used for operations on the given instance.
     *
     * @param session
     *            The session token of the session with which the request is executed. Must not be <code>null</code>.
     * @param instId
     *            The instance's ID. Must not be <code>null</code>.
     * @return The URIs of the Process Managers which should be used for the given instance.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.base.service.ServiceNotKnownException
     *             Thrown if a required service is not known.
     */
    @NotNull
    public List<URI> getProcessManager ( @NotNull @Valid SessionToken session , @NotNull UUID instId )
            throws ParameterException , de.bellero.ilm.base.service.ServiceNotKnownException {
        try {
            // This works the same way as getDataManager, but asks for Process Manager endpoints
            // instead of Data Manager endpoints.
            return ArrayTools.toList(getService().getProcessManager(Transformation.fromIlm(getSessionFactory(), session), instId));
        } catch (ServiceNotKnownException snke) {
            // Rewrapped into the ILM exception type, as in getDataManager.
            throw new de.bellero.ilm.base.service.ServiceNotKnownException(snke);
        }
    }

    /**
     * Archives the given template.
     *
     * @param session
     *            The session token of the session with which the request is executed. Must not be <code>null</code>.
     * @param templId
     *            The template's id. Must not be <code>null</code>.
     * @param count
     *            The number of entries to return. This applies to both the template IDs and the instance ID pairs.
     * @return A response holding an initial remote iterator for the IDs of the archived templates and one for the ID
     *         pairs of the archived instances, or <code>null</code> if both iterators are <code>null</code>.
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.model.processmodel.InvalidTemplateStateException
     *             Thrown if the template is in an invalid state.
     * @throws de.bellero.ilm.model.processmodel.InvalidInstanceStateException
     *             Thrown if an instance of the template is in an invalid state.
     * @throws de.bellero.ilm.model.common.DataConsistencyException
     *             Thrown if a data inconsistency is detected.
     * @throws de.bellero.ilm.util.DataSourceException
     *             Thrown if a data source is not available.
     */
    @Valid
    public ArchiveTemplateResponse archiveTemplate ( @NotNull @Valid SessionToken session ,
            @NotNull UUID templId ,
            @Positive Integer count )
                    throws ParameterException ,
                    InvalidTemplateStateException ,
                    InvalidInstanceStateException ,
                    DataConsistencyException ,
                    DataSourceException {
        try {
            // The first element of the pair holds the IDs of the archived templates. The second
            // maps the archived instance IDs to the IDs they are paired with in InstIdPair.
            Pair<Collection<UUID> , Map<UUID , UUID>> pair = getService()
                .archiveTemplate(Transformation.fromIlm(getSessionFactory(), session), templId);

            // Copies the collection of template IDs into a list, since the in-memory remote
            // iterator works on lists.
            List<UUID> templIds = CollectionTools.transformList(pair.getFirst(), Function.identity());
            RemoteIterator<List<UUID>> ri1 = new MemoryBasedCopyingRemoteIterator<>(templIds);
            // The same count limits the initial chunk of both iterators. For example, with count
            // 10, at most 10 template IDs and 10 instance pairs are returned up front, and the
            // rest are fetched through the iterator services.
            TemplIdInitialRemoteIteratorData ret1 = tiriws.init(ri1, count);

            // Each map entry becomes one InstIdPair. The order follows the map's entry iteration,
            // so it is not guaranteed to be stable.
            List<InstIdPair> instIds = CollectionTools.transformMapToList(pair.getSecond(), e ->
                de.bellero.ilm.model.processmodel.Transformation.toIlm(e.getKey(), e.getValue()));
            RemoteIterator<List<InstIdPair>> ri2 = new MemoryBasedCopyingRemoteIterator<>(instIds);
            InstIdPairInitialRemoteIteratorData ret2 = iipriws.init(ri2, count);
            // The response stays null only when init returned null for both iterators. If at least
            // one is non-null, a response is created, and the other field may still be null.
            ArchiveTemplateResponse ret = null;
            if (null != ret1 || null != ret2) {
                ret = new ArchiveTemplateResponse();
                ret.templIds = ret1;
                ret.instIdPairs = ret2;
            }
            return ret;
        } catch (de.bellero.adept2.model.processmodel.InvalidTemplateStateException itse) {
            throw new InvalidTemplateStateException(itse);
        } catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
            throw new InvalidInstanceStateException(iise);
        } catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
            throw new DataConsistencyException(dce);
        }
    }

    /**
     * Archives the given instance.
     *
     * @param session
     *            {@link SessionToken} of current session with which the request is executed. Must not be
     *            <code>null</code>.
     * @param instId
     *            The instance's ID. Must not be <code>null</code>.
     * @param count
     *            The number of entries to return.
     * @return An initial remote iterator for some (maybe empty) list of ID pairs of the archived instances (or
     *         <code>null</code>).
     * @throws de.bellero.ilm.util.ParameterException
     *             Thrown if a parameter is not valid.
     * @throws de.bellero.ilm.model.processmodel.InvalidInstanceStateException
     *             Thrown if the instance is in an invalid state.
     * @throws de.bellero.ilm.model.common.DataConsistencyException
     *             Thrown if a data inconsistency is detected.
     * @throws de.bellero.ilm.util.DataSourceException
     *             Thrown if a data source is not available.
     */
    @Valid
    public InstIdPairInitialRemoteIteratorData archiveInstance ( @NotNull @Valid SessionToken session ,
            @NotNull UUID instId ,
            @Positive Integer count )
                    throws ParameterException ,
                    InvalidInstanceStateException ,
                    DataConsistencyException ,
                    DataSourceException {
        try {
            // The returned map pairs the archived instance IDs with their partner IDs. Archiving
            // one instance can therefore report more than one pair.
            Map<UUID , UUID> map = getService().archiveInstance(Transformation.fromIlm(getSessionFactory(), session), instId);
            // Converts each map entry into an ILM InstIdPair, in the same way as archiveTemplate
            // does.
            List<InstIdPair> pairs = CollectionTools.transformMapToList(map, e ->
                de.bellero.ilm.model.processmodel.Transformation.toIlm(e.getKey(), e.getValue()));
            RemoteIterator<List<InstIdPair>> ri = new MemoryBasedCopyingRemoteIterator<>(pairs);
            // The pairs are served from memory through the shared instance-pair iterator service.
            // The first count entries are returned directly.
            return iipriws.init(ri, count);
        } catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
            throw new InvalidInstanceStateException(iise);
        } catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
            throw new DataConsistencyException(dce);
        }
    }

}
