package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Class responsible for checking the well-formedness of LightWeightProcess (LWP) objects with respect to the
 * corresponding referenced processes. Checks whether the associated LWP (of a VariableParallelismEBP) contains input and
 * output parameters that conform to those of the associated referenced process template.
 * 
 */
public class LWPReferenceCheck implements ProcessTemplateCheck
{
    /** ID for this check, as used in CheckReports */
    public static final String CHECK_ID = "LWP Reference Consistency Check";

    /**
     * The logger is obtained for the ProcessTemplateCheck interface, so output is shared with the
     * other template checks.
     */
    protected final Logger logger = LoggerTools.getLogger( ProcessTemplateCheck.class );
    protected final TemplateManager templateManager;
    protected final SessionFactory sessionFactory;

    /**
     * The templates are held in a ThreadLocal whose initial value on every thread is the array stored in the constructor.
     */
    private final ThreadLocal<Template[]> templates;
    private final URI[] serviceURIs;


    /**
     * Creates an instance of this check.
     * 
     * @param tempMan the TemplateManager for retrieving process templates if necessary
     * @param templates all templates that are to be correct by theirselves and referenced processes (sub-processes)
     * @param sessionFactory SessionFactory for getting required tokens
     * @param myServiceURIs the service URIs
     */
    public LWPReferenceCheck( TemplateManager tempMan, Template[] templates, SessionFactory sessionFactory,
            URI[] myServiceURIs )
    {
        this.templateManager = tempMan;
        // Both arrays are cloned, so later changes by the caller do not affect this check.
        this.serviceURIs = myServiceURIs.clone();
        final Template[] templatesCopy = templates.clone();
        this.templates = new ThreadLocal<Template[]>()
        {
            @Override
            protected Template[] initialValue()
            {
                return templatesCopy;
            }
        };
        this.sessionFactory = sessionFactory;
    }


    @Override
    public boolean performCheck( Template template, NodeRelations nodeRelations, CheckReport checkReport )
    {
        boolean allOK = true;
        // Without a report, failures are only visible in the log, so they are logged at WARNING.
        // With a report, logging drops to FINE.
        Level logLevel = ( checkReport == null ) ? Level.WARNING : Level.FINE;

        for ( Node node : template.getNodes() )
        {
            ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
            // For a VariableParallelismEBP, its LWP is checked instead of the EBP itself.
            if ( ebp instanceof VariableParallelismEBP )
            {
                // get associated LWP
                ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
            }
            // Nodes without an EBP, and nodes whose EBP is not an LWP, are skipped.
            if ( ebp == null || !(ebp instanceof LightWeightProcess) )
                continue;

            LightWeightProcess lwp = (LightWeightProcess) ebp;

            if ( lwp instanceof ReferencedProcess )
            {
                // get the referenced process from the templates preceding the current one
                UUID templateID = ((ReferencedProcess) lwp).getTemplateID();
                Template subProcess = null;

                // Only templates before the current one in the array are searched. The loop stops
                // when it reaches the current template by identity. If several earlier templates
                // share the ID, the last one wins.
                for ( Template t : templates.get() )
                {
                    if ( t == template )
                        break;

                    if ( t.getID().equals( templateID ) )
                    {
                        subProcess = t;
                    }
                }

                // If the template is not in the local array, the template manager is used. This
                // requires a session token for this service's URIs.
                if ( subProcess == null )
                {
                    // no other template found => ask template manager
                    try
                    {
                        subProcess = templateManager.getTemplate(
                                sessionFactory.getSessionToken( serviceURIs ),
                                templateID );
                    }
                    catch ( InternalServiceException ise )
                    {
                        // A failed lookup marks the check as failed and is reported per node. The
                        // loop then continues with the next node.
                        allOK = false;

                        String msg = "ProcModelChecks.LWPReferenceInternalServiceException";

                        if ( checkReport != null )
                        {
                            URI[] affectedElements = new URI[] {
                                    ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node )
                            };

                            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID,
                                    CheckReport.ResultType.FAILURE, affectedElements, msg,
                                    GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc( templateID ),
                                    NonLocalisedString.nonLoc( ise ) );
                        }

                        msg = LocalisedCheckReport.getLocalisedMessage( msg, Locale.ROOT,
                                GlobalMessagesLoader.getProvider(), checkReport, node,
                                NonLocalisedString.nonLoc( templateID ), NonLocalisedString.nonLoc( ise ) );
                        logger.log( logLevel, msg, ise );
                    }
                    catch ( IllegalArgumentException iae )
                    {
                        allOK = false;

                        String msg = "ProcModelChecks.LWPReferenceIllegalArgumentException";

                        if ( checkReport != null )
                        {
                            URI[] affectedElements = new URI[] {
                                    ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node )
                            };

                            LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID,
                                    CheckReport.ResultType.FAILURE, affectedElements, msg,
                                    GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc( templateID ),
                                    NonLocalisedString.nonLoc( iae ) );
                        }

                        msg = LocalisedCheckReport.getLocalisedMessage( msg, Locale.ROOT,
                                GlobalMessagesLoader.getProvider(), checkReport, node,
                                NonLocalisedString.nonLoc( templateID ), NonLocalisedString.nonLoc( iae ) );
                        logger.log( logLevel, msg, iae );
                    }
                }

                // No template could be resolved, so the parameter comparison is skipped. The
                // failure has already been recorded.
                if ( subProcess == null )
                    continue;

                // compare parameters
                for ( ActivityConstants.AccessType at : ActivityConstants.AccessType.activityRelatedValues() )
                {
                    if ( !compareParameters( lwp.getParameters( at ), subProcess.getParameters( at ), checkReport ) )
                        allOK = false;
                }
            }
            else if ( lwp instanceof EmbeddedProcess )
            {
                // nothing to check for embedded processes
            }
            else
            {
                // Only ReferencedProcess and EmbeddedProcess are valid kinds of LWP here. Any
                // other kind aborts the whole check instead of being reported.
                throw new IllegalArgumentException( "The sub type of the given EBP is unknown!" );
            }
        }

        // The overall result is logged only at FINER or FINE. Details were already logged per
        // node.
        if ( allOK )
            logger.finer( CHECK_ID + " ok." );
        else
            logger.fine( CHECK_ID + " not ok." );

        return allOK;
    }


    /**
     * Compares a given set of parameters of an LWP with the corresponding set of parameters of the associated referenced
     * process. This implementation performs no comparison and always returns true.
     * 
     * @param lwpPMPs the parameters of the LWP
     * @param subPMPs the parameters of the referenced process
     * @param p CheckReport
     * @return true if all parameters conform (otherwise false)
     */
    protected boolean compareParameters(
            Collection<ProcessModelParameter> lwpPMPs,
            Collection<ProcessModelParameter> subPMPs,
            CheckReport p )
    {
        // No comparison is made here. The parameters and the report are ignored, and the result is
        // always true.
        return true;
    }
}
