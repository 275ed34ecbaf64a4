/*
 * Checks the topological numbering stored in a process template. The start node must have number
 * 0, and the end node must have the node count minus one. Along every control edge, the
 * successor's number must be strictly greater than its predecessor's. The three rules are tested
 * independently, so one call can report several failures. Each failure clears the result and is
 * logged; when a report is given, it also adds a localised FAILURE entry that points at the
 * topologicalID of the node concerned.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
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

public class TopologicalSortingCheck implements ProcessTemplateCheck {
	private static final String CHECK_ID = "Topological sorting";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	public TopologicalSortingCheck() {
	}

	/**
	 * @see de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck#performCheck(de.bellero.adept2.model.processmodel.Template,
	 *      de.bellero.adept2.model.processmodel.tools.NodeRelations,
	 *      de.bellero.adept2.util.CheckReport)
	 */
	@Override
	public boolean performCheck(Template template, NodeRelations nodeRelations, CheckReport report) {
		boolean allOK = true;
		
		// Without a report, failures are logged as warnings because the log is their only output;
		// with a report, they are logged at FINE.
		Level level = ((report == null) ? Level.WARNING : Level.FINE);

        // Pruefe Korrektheit der erhaltenen topologischen Sortierung
        int startNodeTopoID = template.getNodeTopologicalID(template.getStartNode().getID());

        // Ueberpruefe, ob auch sicher gilt, dass die ID des StartKnotens 0 ist
        if (startNodeTopoID != 0) {
            // The start node's number goes into the message so the wrong value can be seen.
            allOK = false;
            
            String msg = "ProcModelChecks.TopologicalNodeIDIsNotNull";
            if (report != null) {
            	URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), template.getStartNode(),
            			"topologicalID") };
                LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                		GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(startNodeTopoID));
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), report,
            		NonLocalisedString.nonLoc(startNodeTopoID));
            this.logger.log(level, msg);
        }
        
        int endNodeTopoID = template.getNodeTopologicalID(template.getEndNode().getID());
        // Ueberpruefe, ob auch sicher gilt,
        // dass die ID des EndKnotens
        // gleiche der Anzahl allerweiteren Knoten (d.h. ohne
        // vorgereihten Startknoten)
        int numberOfNodes = template.getNodes().size() - 1;
        // Example: a template with 6 nodes needs the end node to have number 5; any other value
        // fails here, even if the edge test below passes.
        if (endNodeTopoID != numberOfNodes) {
            allOK = false;
            
            String msg = "ProcModelChecks.DifferentAmounts";
            if (report != null) {
            	URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), template.getEndNode(),
            			"topologicalID") };
                LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                		GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(endNodeTopoID), NonLocalisedString.nonLoc(numberOfNodes));
            }

            msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), report,
            		NonLocalisedString.nonLoc(endNodeTopoID), NonLocalisedString.nonLoc(numberOfNodes));
            this.logger.log(level, msg);
        }

        // Jetzt gehen wir alle Knoten durch und ueberpruefen fuer
        // jeden Knoten, ob alle Nachfolger
        // eine groessere ID besitzen
        for (Node node : template.getNodes()) {
            // Every node is visited, including start and end, so each control edge is tested once,
            // from its source.
            int nodeID = node.getID();
            int topoID = template.getNodeTopologicalID(nodeID);
            // Only control edges count; successors reached by other edge types are not compared.
            int[] succs = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL);
            for (int succ : succs) {
                int succTopoID = template.getNodeTopologicalID(succ);
                
                // topologische ID muss kleiner sein
                if (succTopoID <= topoID) {
                    // Equal numbers fail too: an edge from number 3 to 3 is reported just like one
                    // from 4 to 2.
                    allOK = false;
                    
                    String msg = "ProcModelChecks.WrongTopologicalID";
                    // The successor is the element blamed, since its number is the one that must
                    // exceed its predecessor's; both nodes and both numbers go into the message.
                    Node successor = template.getNode(succ);
                    if (report != null) {
                    	URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), successor,
                    			"topologicalID") };
                        LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
                        		GlobalMessagesLoader.getProvider(), node, successor,
                        		NonLocalisedString.nonLoc(topoID), NonLocalisedString.nonLoc(succTopoID));
                    }

                    msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), report,
                    		node, successor, NonLocalisedString.nonLoc(topoID), NonLocalisedString.nonLoc(succTopoID));
                    this.logger.log(level, msg);
                }
            }
        }

        // The summary is logged at a finer level than the single failures above, whatever the
        // outcome.
        if (allOK) {
            this.logger.finer("Topological sorting ok.");
        } else {
            this.logger.fine("Topological sorting not ok.");
        }

		return allOK;
	}

}
