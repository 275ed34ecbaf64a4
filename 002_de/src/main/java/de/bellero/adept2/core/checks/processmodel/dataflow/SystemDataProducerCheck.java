/*
 * Reports as failures the system parameters written at the start node or at inner nodes whose
 * identifier maps to no fitting system data producer. Start-node writes first drop any parameter
 * whose name matches a process input (read) parameter. Each remaining write must resolve to a
 * producer whose name begins with TEMPLATE or INSTANCE. Writes at nodes other than the start and
 * end node must resolve to a producer whose name begins with NODE. Findings go only through
 * addReportEntry, and every entry names the start node as the affected element, even for
 * inner-node writes.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.AbstractProcessTemplateCheck;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Checks that every written system parameter has a fitting system data producer.
 */
public class SystemDataProducerCheck extends AbstractProcessTemplateCheck {

  private static final String ID = "Consumer Variable check";

  public SystemDataProducerCheck() {
    super(ID);
  }

  @Override
  public void performCheckSpi(Template processTemplate, NodeRelations nodeRelations, CheckReport checkReport) {
    // Only names are kept because input parameters are matched against system parameters by name,
    // not by object equality.
    Set<ProcessModelParameter> processInput = processTemplate.getParameters(AccessType.READ);
    Set<String> processInputNames = new HashSet<>();

    for (ProcessModelParameter p : processInput) {
      processInputNames.add(p.getName());
    }

    // Copied into a new HashSet so that the removals below change only this local set.
    Set<ProcessModelParameter> systemParameters =
        new HashSet<>(processTemplate.getStartNode().getSystemParameters(AccessType.SYSTEM_WRITE));

    // process input parameters are supplied from outside, not by a producer
    Iterator<ProcessModelParameter> iterator = systemParameters.iterator();
    while (iterator.hasNext()) {
      ProcessModelParameter parameter = iterator.next();
      if (processInputNames.contains(parameter.getName())) {
        // Removing through the iterator is needed here, since removing from the set inside a
        // for-each loop would throw ConcurrentModificationException.
        iterator.remove();
      }
    }

    for (ProcessModelParameter p : systemParameters) {
      SystemDataProducer producer = SystemDataProducer.getProducerForIdentifierID(p.getIdentifierID());
      // A null producer means the identifier resolves to no producer at all, which is reported
      // separately from a producer of the wrong kind.
      if (producer == null) {
        Object[] affectedElements = new Object[] { processTemplate.getStartNode() };
        addReportEntry(ResultType.FAILURE, affectedElements, "ProcModelChecks.NoPIPAndSDP", p);
      } else if (!producer.name().startsWith("TEMPLATE")
          && !producer.name().startsWith("INSTANCE")) {
        Object[] affectedElements = new Object[] { processTemplate.getStartNode() };
        addReportEntry(ResultType.FAILURE, affectedElements, "ProcModelChecks.SDPParameterNoSDP", p, producer);
      }
    }

    for (Node node : processTemplate.getNodes()) {
      // Nodes are compared by ID. The start node was handled above and the end node is skipped.
      if (node.getID() != processTemplate.getEndNode().getID() && node.getID() != processTemplate.getStartNode().getID()) {
        for (ProcessModelParameter p : node.getSystemParameters(AccessType.SYSTEM_WRITE)) {
          SystemDataProducer producer = SystemDataProducer.getProducerForIdentifierID(p.getIdentifierID());
          if (producer == null) {
            Object[] affectedElements = new Object[] { processTemplate.getStartNode() };
            addReportEntry(ResultType.FAILURE, affectedElements, "ProcModelChecks.SOPNoSDP", node, p);
          } else if (!producer.name().startsWith("NODE")) {
            Object[] affectedElements = new Object[] { processTemplate.getStartNode() };
            addReportEntry(ResultType.FAILURE, affectedElements, "ProcModelChecks.SOPNoSDPOfNode", node, p, producer);
          }
        }
      }
    }
  }

}
