/*
 * Makes WorklistAdministration queries and maintenance calls available as web-service methods.
 * Three Transformation classes take part: the sessionmanagement one for sessions and agents, the
 * processmodel one for activity references, and the worklistmodel one (imported) for filters,
 * worklists and items. The constructor builds an IncWorklistsWebService from three factories and
 * looks up a FilterFactory and a ProcessModelFactory through the parent's ServiceAccess. Every
 * filtered query uses the FilterFactory to rebuild an internal filter from a PredefinedFilter, and
 * every activity lookup uses the ProcessModelFactory to rebuild an internal instance reference.
 * Incremental queries hand the service's IncrementalWorklist to the shared iawws, and shutdown
 * also stops it.
 */
package de.bellero.ilm.ws.core.worklistmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.worklistmanager.ReconnectionFailedException;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.worklistmodel.IncAdminWorklistData;
import de.bellero.ilm.model.worklistmodel.InitialIncAdminWorklistData;
import de.bellero.ilm.model.worklistmodel.PredefinedFilter;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.model.worklistmodel.Worklist;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistsWebService;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Webservice interface for the {@link WorklistAdministration}.
 *
 */
public class WorklistAdministrationWebService extends AbstractSubResourceWebService<WorklistAdministration>
{

	/**
	 * Type arguments in order: internal item type, ILM item type, initial-response type and
	 * follow-up-response type for incremental administrative worklists.
	 */
	protected final IncWorklistsWebService<AdministrativeWorklistItem, de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem, InitialIncAdminWorklistData, IncAdminWorklistData> iawws;
	/**
	 * Needed by every method that takes a PredefinedFilter, because Transformation.fromIlm builds
	 * the internal filter through it.
	 */
	protected final FilterFactory ff;
	/**
	 * Needed to turn an EbpInstanceReference into the internal reference in
	 * getWorklistsContaining, isOnWorklist and getWorklistItem.
	 */
	protected final ProcessModelFactory pmf;

	/**
	 * Constructs a new instance.
	 *
	 * @param service
	 *            {@code WorklistAdministration}
	 * @param parent
	 *            {@code WorklistManagerWebService}
	 * @throws ServiceNotKnownException
	 *             when serviceAccess can't resolve the needed services
	 */
	public WorklistAdministrationWebService( WorklistAdministration service, AbstractSubResourceWebService<?> parent ) throws ServiceNotKnownException
	{
		super( service, parent );
		// The first factory converts a whole internal worklist and calls getLogger() only when it
		// is applied; the other two build the initial and follow-up response objects, and this
		// instance is passed as the owning resource.
		this.iawws = new IncWorklistsWebService<>( wl -> Transformation.toIlm( wl, getLogger() ), InitialIncAdminWorklistData::new, IncAdminWorklistData::new, this );

		// Reads the service access from the parent's metadata, so a parent with usable metadata
		// must exist when this object is built.
		ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();

		// The string keys select the model factories in the service access; changing them changes
		// which factory is found.
		this.ff = serviceAccess.getModelFactory( "FilterFactory", FilterFactory.class );
		this.pmf = serviceAccess.getModelFactory( "ProcessModelFactory", ProcessModelFactory.class );
	}

	/** @see #iawws */
	@Override
	public void shutdown()
	{
		super.shutdown();

		// Runs after the base class shutdown, so the incremental worklist service is stopped even
		// though it is not part of the base class state.
		iawws.shutdown();
	}

	/**
	 * Returns the {@code IncWorklistsWebService} used by this instance.
	 *
	 * @return {@link #iawws}
	 */
	public IncWorklistsWebService<AdministrativeWorklistItem, de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem, InitialIncAdminWorklistData, IncAdminWorklistData> getIncWorklistWebService()
	{
		return iawws;
	}

	/** @see WorklistAdministration#getWorklistID(SessionToken, QualifiedAgent) */
	public UUID getWorklistId( @NotNull @Valid SessionToken session, @NotNull @Valid QualifiedAgent agent ) throws ParameterException
	{
		// Agents are converted with the one-argument fromIlm, which, unlike the session, does not
		// need the session factory.
		return getService().getWorklistID( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( agent ) );
	}

	/** @see WorklistAdministration#getInternalWorklist(SessionToken, UUID, Filter) */
	public @NotNull @Valid Worklist<de.bellero.ilm.model.worklistmodel.@Valid AdministrativeWorklistItem> getInternalWorklist( @NotNull @Valid SessionToken session, @NotNull UUID worklistId, PredefinedFilter filter )
			throws ParameterException
	{
		// The filter is optional; the returned internal worklist is converted as a whole to the
		// ILM Worklist, with this instance's logger handed to the conversion.
		return Transformation.toIlm( getService().getInternalWorklist( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), worklistId, Transformation.fromIlm( ff, filter ) ), getLogger() );
	}

	/** @see WorklistAdministration#getInternalWorklistIncrementally(SessionToken, UUID, Filter, boolean, boolean) */
	public @Valid InitialIncAdminWorklistData getInternalWorklistIncrementally( @NotNull @Valid SessionToken session, @NotNull UUID worklistId, @Positive Integer count,
			PredefinedFilter filter ) throws ParameterException
	{
		// Both trailing boolean arguments are fixed to false, so clients of this web method cannot
		// choose them.
		IncrementalWorklist<? extends AdministrativeWorklistItem> iw = getService().getInternalWorklistIncrementally(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), worklistId, Transformation.fromIlm( ff, filter ), false, false );

		// The service's IncrementalWorklist is not read here; iawws.init receives it together with
		// count (which may be null, as @Positive accepts null) and produces the
		// InitialIncAdminWorklistData answer.
		return iawws.init( iw, count );
	}

	/** @see WorklistAdministration#getGlobalWorklist(SessionToken, Filter) */
	public @NotNull @Valid Worklist<de.bellero.ilm.model.worklistmodel.@Valid AdministrativeWorklistItem> getGlobalWorklist( @NotNull @Valid SessionToken session, PredefinedFilter filter ) throws ParameterException
	{
		// Same conversion path as getInternalWorklist, but without a worklist id, so the service
		// chooses the worklist.
		return Transformation.toIlm( getService().getGlobalWorklist( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), Transformation.fromIlm( ff, filter ) ), getLogger() );
	}

	/** @see WorklistAdministration#getGlobalWorklistIncrementally(SessionToken, Filter, boolean, boolean) */
	public @Valid InitialIncAdminWorklistData getGlobalWorklistIncrementally( @NotNull @Valid SessionToken session, @Positive Integer count, PredefinedFilter filter )
			throws ParameterException
	{
		// As in the internal variant, both boolean flags are fixed to false.
		IncrementalWorklist<? extends AdministrativeWorklistItem> iw = getService().getGlobalWorklistIncrementally(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), Transformation.fromIlm( ff, filter ), false, false );

		// Goes through the same iawws as the internal variant, so both kinds of incremental
		// worklist share one set of iterators.
		return iawws.init( iw, count );
	}

	/** @see WorklistAdministration#getWorklistsContaining(SessionToken, EbpInstanceReference) */
	public @NotNull Map<@Valid QualifiedAgent, UUID> getWorklistsContaining( @NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity )
			throws ParameterException
	{
		// The activity reference is rebuilt with pmf; the map comes back with internal agents as
		// keys and worklist ids as values.
		Map<de.bellero.adept2.base.sessionmanagement.QualifiedAgent, UUID> ret = getService().getWorklistsContaining( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), de.bellero.ilm.model.processmodel.Transformation.fromIlm( pmf, activity ) );

		// Only the keys are converted to ILM agents; the UUID values pass through
		// Function.identity() unchanged.
		return CollectionTools.transformMap( ret, de.bellero.ilm.base.sessionmanagement.Transformation::toIlm, Function.identity() );
	}

	/** @see WorklistAdministration#isOnWorklist(SessionToken, EbpInstanceReference, QualifiedAgent) */
	public @NotNull Boolean isOnWorklist( @NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity, @NotNull @Valid QualifiedAgent agent ) throws ParameterException
	{
		// The result is boxed as Boolean to match the declared @NotNull return type.
		return getService().isOnWorklist( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), de.bellero.ilm.model.processmodel.Transformation.fromIlm( pmf, activity ), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( agent ) );
	}

	/** @see WorklistAdministration#getWorklistItem(SessionToken, EbpInstanceReference) */
	public @Valid de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem getWorklistItem( @NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity ) throws ParameterException
	{
		// A single administrative item is converted with the same worklistmodel Transformation and
		// logger as whole worklists.
		return Transformation.toIlm( getService().getWorklistItem( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), de.bellero.ilm.model.processmodel.Transformation.fromIlm( pmf, activity ) ), getLogger() );
	}

	/** @see WorklistAdministration#redistributeItems(SessionToken, String) */
	public void redistributeItems( @NotNull @Valid SessionToken session, @NotNull String staffAssignmentRule ) throws ParameterException
	{
		// The rule string is forwarded unchanged; this overload is chosen over the Collection one
		// because its argument is a String.
		getService().redistributeItems( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), staffAssignmentRule );
	}

	/** @see WorklistAdministration#redistributeItemsRegExp(SessionToken, String) */
	public void redistributeItemsRegExp( @NotNull @Valid SessionToken session, @NotNull String regExp ) throws ParameterException
	{
		// The regular expression is forwarded unchanged; it is not compiled here.
		getService().redistributeItemsRegExp( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), regExp );
	}

	/** @see WorklistAdministration#redistributeItems(SessionToken, Collection) */
	public void redistributeItems( @NotNull @Valid SessionToken session, @NotNull Collection<UUID> itemIds ) throws ParameterException
	{
		// The item ids need no conversion because UUIDs are shared by both sides.
		getService().redistributeItems( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), itemIds );
	}

	/** @see WorklistAdministration#removeInternalWorklist(SessionToken, UUID) */
	public @NotNull Boolean removeInternalWorklist( @NotNull @Valid SessionToken session, @NotNull UUID worklistId ) throws ParameterException
	{
		return getService().removeInternalWorklist( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), worklistId );
	}

	/** @see WorklistAdministration#reconnectToExecutionManager(SessionToken) */
	public void reconnectToExecutionManager( @NotNull @Valid SessionToken session ) throws ReconnectionFailedException, ParameterException
	{
		// ReconnectionFailedException from the service passes through to the caller unchanged.
		getService().reconnectToExecutionManager( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ) );
	}

	/** @see WorklistAdministration#reassess(SessionToken, Map) */
	@Deprecated
	public void reassess( @NotNull @Valid SessionToken session, @NotNull Map<UUID, Map<@Valid QualifiedAgent, Integer>> reassessment ) throws ParameterException
	{
		// Rebuilds one inner map with internal agent keys and the same Integer values, e.g.
		// {agentA=3} becomes {internalA=3}.
		Function<Map<QualifiedAgent, Integer>, Map<de.bellero.adept2.base.sessionmanagement.QualifiedAgent, Integer>> qaTrans = m -> CollectionTools.transformMap( m, qa -> de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( qa ), Function.identity() );
		// Outer item-id keys are kept and each inner map goes through qaTrans, so
		// {item1={agentA=3}} becomes {item1={internalA=3}}.
		Map<UUID, Map<de.bellero.adept2.base.sessionmanagement.QualifiedAgent, Integer>> map = CollectionTools.transformMap( reassessment, Function.identity(), qaTrans );

		getService().reassess( de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm( getSessionFactory(), session ), map );
	}
}
