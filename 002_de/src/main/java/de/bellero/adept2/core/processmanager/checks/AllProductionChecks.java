package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.CompositeProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.DefaultProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.util.types.Pair;

import org.apache.commons.configuration2.Configuration;

/**
 * Conglomeration of different production checks for the use in the {@link DefaultProcessCheckService}
 *
 */
public class AllProductionChecks extends CompositeProcessTemplateCheck
{
    /**
     * Constructs the default implementation of the production mode checks.
     * 
     * @param configuration the configuration of the plugin
     * @param checkService the corresponding service
     * @param registry the registry
     */
    public AllProductionChecks( Configuration configuration, DefaultProcessCheckService checkService, Registry registry )
    {
        // The configuration and registry are not used. Only the check service supplies data,
        // namely the policy resolution.
        super( createCheckArray( checkService ) );
    }

    /**
     * Function for check array initialization in the super call
     * 
     * @param checkService the process checker
     * @return the array of checks
     */
    protected static ProcessTemplateCheck[] createCheckArray( DefaultProcessCheckService checkService )
    {
        // Fetched once and shared. The session token and the policy resolution are both handed to
        // the staff assignment rule check.
        Pair<SessionToken, PolicyResolution> pair = checkService.getPolicyResolution();

        // The composite receives these checks in this order.
        return new ProcessTemplateCheck[] {
                new NullNodeCheck(),
                new DecisionActivityCheck(),
                new UnusedDataElementCheck(),
                new StaffAssignmentRuleCheck( pair.getFirst(), pair.getSecond() ),
                new NullNodeParameterCheck()
        };
    }
}
