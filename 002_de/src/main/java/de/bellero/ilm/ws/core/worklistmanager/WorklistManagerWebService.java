/*
 * Acts as the root web resource of a WorklistManager. It builds one QaRemoteIteratorWebService and
 * three sub-resource web services when it is created. The update-manager and delegation web
 * services share that iterator service; the administration web service gets none and uses its own
 * incremental worklist service. Logon, logoff, worklist configuration and the org-model lookup are
 * handled here by converting the session and calling the service. shutdown passes down to every
 * part it created.
 */
package de.bellero.ilm.ws.core.worklistmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * Webservice interface for the {@link WorklistManager}.
 *
 */
public class WorklistManagerWebService extends AbstractRootResourceWebService<WorklistManager>
{

	/**
	 * Field initializers run after the super constructor, so getService() in the following
	 * initializers already returns the service passed to the constructor; this field must stay
	 * above them so it is non-null when they receive it.
	 */
	private final QaRemoteIteratorWebService qriws = new QaRemoteIteratorWebService( this );

	/**
	 * The same qriws instance is passed here and to the delegation manager.
	 */
	private final WorklistUpdateManagerWebService wum = new WorklistUpdateManagerWebService( getService().getWorklistUpdateManager(), this, qriws );
	private final DelegationManagerWebService dm = new DelegationManagerWebService( getService().getDelegationManager(), this, qriws );
	/**
	 * This initializer can throw ServiceNotKnownException, which is why the constructor declares
	 * it.
	 */
	private final WorklistAdministrationWebService wa = new WorklistAdministrationWebService( getService().getAdministration(), this );

	/**
	 * Constructs a new instance.
	 *
	 * @param service
	 *            {@code WorklistManager}
	 * @param smd
	 *            {@code ServiceMetaData}
	 * @throws ServiceNotKnownException
	 *             when wa can't access needed services
	 */
	public WorklistManagerWebService( WorklistManager service, ServiceMetaData smd ) throws ServiceNotKnownException
	{
		super( service, smd );
	}

	/** @see #wum
	 * @see #dm
	 * @see #wa
	 * @see #qriws */
	@Override
	public void shutdown()
	{
		// The base class shuts down first, then the sub-resources, and qriws last, after the two
		// web services that use it.
		super.shutdown();

		wum.shutdown();
		dm.shutdown();
		wa.shutdown();
		qriws.shutdown();
	}

	/** @see WorklistManager#logon(SessionToken) */
	public @NotNull UUID logon( @NotNull @Valid SessionToken session ) throws ParameterException
	{
		// The UUID produced by the service is returned to the client unchanged.
		return getService().logon( Transformation.fromIlm( getSessionFactory(), session ) );
	}

	/** @see WorklistManager#logoff(SessionToken) */
	public void logoff( @NotNull @Valid SessionToken session ) throws ParameterException
	{
		getService().logoff( Transformation.fromIlm( getSessionFactory(), session ) );
	}

	/** @see WorklistManager#getWorklistConfiguration(SessionToken, UUID) */
	public @NotNull Map<String, String> getWorklistConfiguration( @NotNull @Valid SessionToken session, @NotNull UUID worklistId ) throws ParameterException
	{
		return getService().getWorklistConfiguration( Transformation.fromIlm( getSessionFactory(), session ), worklistId );
	}

	/** @see WorklistManager#setWorklistConfiguration(SessionToken, UUID, Map) */
	public void setWorklistConfiguration( @NotNull @Valid SessionToken session, @NotNull UUID worklistId, @NotNull Map<String, String> conf ) throws ParameterException
	{
		// The configuration map is forwarded without conversion, since keys and values are plain
		// strings on both sides.
		getService().setWorklistConfiguration( Transformation.fromIlm( getSessionFactory(), session ), worklistId, conf );
	}

	/**
	 * @return {@link #wum}
	 */
	public @NotNull WorklistUpdateManagerWebService getWorklistUpdateManager()
	{
		return wum;
	}

	/**
	 * @return {@link #dm}
	 */
	public @NotNull DelegationManagerWebService getDelegationManager()
	{
		return dm;
	}

	/**
	 * @return {@link #wa}
	 */
	public @NotNull WorklistAdministrationWebService getAdministration()
	{
		return wa;
	}

	/** @see WorklistManager#getOrgModelManager(SessionToken) */
	@NotEmpty
	public List<URI> getOrgModelManager( @NotNull @Valid SessionToken session ) throws ParameterException
	{
		// The service returns an array; Arrays.asList wraps it in a fixed-size list backed by that
		// array.
		return Arrays.asList( getService().getOrgModelManager( Transformation.fromIlm( getSessionFactory(), session ) ) );
	}
}
