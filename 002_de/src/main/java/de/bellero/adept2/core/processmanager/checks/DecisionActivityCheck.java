/*
 * Reports a failure for each XOR split and loop end node of a template that has no executable
 * business process attached, and returns false if any such node exists. Every node is visited, so
 * all offending nodes are reported rather than only the first.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Checks whether all decision nodes (XOR splits and loop ends) have an Executable Business Process attached.
 * 
 */
public class DecisionActivityCheck implements ProcessTemplateCheck
{
    /** ID for this check, as used in CheckReports */
    private static final String CHECK_ID = "Decision Activity Check";

    /**
     * Logs under the ProcessTemplateCheck category rather than under this class.
     */
    protected final Logger logger = LoggerTools.getLogger( ProcessTemplateCheck.class );


    @Override
    public boolean performCheck( Template template, NodeRelations nodeRelations, CheckReport checkReport )
    {
        boolean allOK = true;
        // Without a report the log is the only output, so failures are logged at WARNING. With a
        // report they go to the log only at FINE.
        Level logLevel = ( checkReport == null ) ? Level.WARNING : Level.FINE;

        for ( Node n : template.getNodes() )
        {
            // The node type is queried from the template by ID, not from the node.
            ProcessConstants.NodeType type = template.getNodeType( n.getID() );

            // Only the two decision types are examined; all other node types match no case and
            // pass.
            switch ( type )
            {
            case NT_XOR_SPLIT:
            case NT_ENDLOOP:
                if ( n.getExecutableBusinessProcess() == null )
                {
                    allOK = false;

                    // This starts as a message key used for the report entry. It is then replaced
                    // by its text localised for Locale.ROOT for the log.
                    String msg = "ProcModelChecks.DecisionActivityAttached";

                    if ( checkReport != null )
                    {
                        URI[] affectedElements = new URI[] {
                                ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), n )
                        };

                        LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID,
                                CheckReport.ResultType.FAILURE, affectedElements, msg,
                                GlobalMessagesLoader.getProvider(), n );
                    }

                    msg = LocalisedCheckReport.getLocalisedMessage( msg, Locale.ROOT,
                            GlobalMessagesLoader.getProvider(), checkReport, n );
                    logger.log( logLevel, msg );
                }
            }
        }

        // For example, a template with two XOR splits, one lacking an EBP, adds one FAILURE entry
        // and returns false. A template without decision nodes returns true.
        return allOK;
    }
}
