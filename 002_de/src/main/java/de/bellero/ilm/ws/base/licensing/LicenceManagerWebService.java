/*
 * Exposes the licence manager as a root web service resource that answers licence queries for a
 * session.
 */
package de.bellero.ilm.ws.base.licensing;

import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.LicenceInformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Web service for the licence manager providing licence information.
 * 
 */
public class LicenceManagerWebService extends AbstractRootResourceWebService<LicenceManager>
{
    /**
     * Initialises the licence manager web service.
     */
    public LicenceManagerWebService( LicenceManager service, ServiceMetaData smd )
    {
        super( service, smd );
    }
    
    /**
     * Converts the caller's session token into an internal session through the session factory,
     * asks the licence manager for the licence information, and converts the result into its
     * transferable form.
     */
    public @NotNull @Valid LicenceInformation getLicenceInformation(
            @NotNull @Valid SessionToken session
            ) throws ParameterException
    {
        return de.bellero.ilm.model.common.Transformation.toIlm(
                getService().getLicenceInformation( Transformation.fromIlm( getSessionFactory(), session ) ) );
    }
    
}
