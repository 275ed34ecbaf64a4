package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.CompositeProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;

import org.apache.commons.configuration2.Configuration;

/**
 * Conglomeration of different testing checks for the use in the {@link DefaultProcessCheckService}
 *
 */
public class AllTestModeChecks extends CompositeProcessTemplateCheck
{
    /**
     * Constructs the default implementation of the testing mode checks. Ensure possibility to test.
     * 
     * @param configuration the configuration of the plugin
     * @param checkService the corresponding service
     * @param registry the registry
     */
    public AllTestModeChecks( Configuration configuration, ProcessCheckService checkService, Registry registry )
    {
        // Test mode runs only the decision activity check, so the production checks, such as staff
        // assignment rules, do not block testing. The arguments are not used.
        super( new DecisionActivityCheck() );
    }
}
