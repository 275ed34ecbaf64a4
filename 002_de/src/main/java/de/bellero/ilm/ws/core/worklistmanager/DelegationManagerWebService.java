/*
 * Makes the delegation operations of a DelegationManager available as web-service methods. Each
 * method turns the ILM SessionToken into the internal session form with Transformation.fromIlm and
 * the session factory, converts any agents, calls the wrapped service, and converts the results
 * back to ILM types. The iterator variant does not drain the service's remote iterator. It hands
 * the iterator to the QaRemoteIteratorWebService given at construction, which
 * WorklistManagerWebService shares with the update-manager web service.
 */
package de.bellero.ilm.ws.core.worklistmanager;

import de.bellero.adept2.core.worklistmanager.DelegationManager;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Webservice interface for the {@link DelegationManager}.
 *
 */
public class DelegationManagerWebService extends AbstractSubResourceWebService<DelegationManager>
{

	/**
	 * Supplied by the constructor rather than created here, so remote iterators from several
	 * sub-resources go through the same instance; it is used only by
	 * getDelegationRecipientsIterator.
	 */
	protected final QaRemoteIteratorWebService qriws;

	/**
	 * Constructs a new instance.
	 *
	 * @param service
	 *            the service that this instance exposes
	 * @param parent
	 *            the parent sub resource (or the wrapping root resource if this is the root)
	 * @param qriws
	 *            {@code QaRemoteIteratorWebService}
	 */
	public DelegationManagerWebService( DelegationManager service, AbstractSubResourceWebService<?> parent, QaRemoteIteratorWebService qriws )
	{
		super( service, parent );
		this.qriws = qriws;
	}

	/**
	 * @return The QaRemoteIteratorWebService used by this instance.
	 */
	public QaRemoteIteratorWebService getQaRemoteIteratorWebService()
	{
		return qriws;
	}

	/** @see DelegationManager#getDelegationRecipients(SessionToken, UUID) */
	public Set<@Valid QualifiedAgent> getDelegationRecipients( @Valid @NotNull SessionToken session, @NotNull UUID itemId ) throws ParameterException
	{
		// The service answers with internal QualifiedAgent objects, which cannot be returned to
		// web clients as they are.
		Set<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> ret = getService().getDelegationRecipients( Transformation.fromIlm( getSessionFactory(), session ), itemId );

		// Each element is mapped separately with Transformation::toIlm, so the returned set holds
		// the same agents in their ILM form.
		return CollectionTools.transformColl( ret, Transformation::toIlm );
	}

	/** @see DelegationManager#getDelegationRecipientsIterator(SessionToken, UUID) */
	public @Valid QaInitialRemoteIteratorData getDelegationRecipientsIterator( @Valid @NotNull SessionToken session, @NotNull UUID itemId, @Positive Integer count ) throws ParameterException, DataSourceException, DataConsistencyException
	{
		// The remote iterator yields lists of internal agents, one list per step; nothing is
		// fetched from it here.
		RemoteIterator<List<de.bellero.adept2.base.sessionmanagement.QualifiedAgent>> ri = getService().getDelegationRecipientsIterator( Transformation.fromIlm( getSessionFactory(), session ), itemId );

		// count is declared @Positive but may be null, because Bean Validation constraints other
		// than @NotNull accept null; what a null count means is decided by qriws.init.
		return qriws.init( ri, count );
	}

	/** @see DelegationManager#delegateWorkItem(SessionToken, UUID, Collection, String) */
	public void delegateWorkItem( @Valid @NotNull SessionToken session, @NotNull UUID itemId, @NotEmpty Collection<@Valid QualifiedAgent> recipients, String comment )
			throws InvalidWorklistItemStateException, ParameterException
	{
		// Each ILM recipient is converted to the internal agent type before the call, and the
		// collection is declared @NotEmpty; comment has no constraint and is forwarded as given,
		// possibly null.
		getService().delegateWorkItem( Transformation.fromIlm( getSessionFactory(), session ), itemId, CollectionTools.transformColl( recipients, Transformation::fromIlm ), comment );
	}

	/** @see DelegationManager#delegateBack(SessionToken, UUID, String) */
	public void delegateBack( @Valid @NotNull SessionToken session, @NotNull UUID itemId, String comment ) throws InvalidWorklistItemStateException,
			ParameterException
	{
		// Only the session is converted; itemId and the optional comment reach the service
		// unchanged.
		getService().delegateBack( Transformation.fromIlm( getSessionFactory(), session ), itemId, comment );
	}
}
