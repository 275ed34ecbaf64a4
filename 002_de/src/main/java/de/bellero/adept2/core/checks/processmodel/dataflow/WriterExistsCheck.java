/*
 * For each data element and each data-flow read access, decides whether the reading node is
 * guaranteed to see an earlier write. Only non-optional writes by other nodes count. Each one is
 * classified through nodeRelations. A writer that always runs before the reader settles the read
 * at once. Writers that precede the reader only on an optional path are collected, and they count
 * if nodeRelations finds that at least one of them is executed before the reader. An unsupplied
 * mandatory read yields a FAILURE entry and a false result. An unsupplied optional read yields
 * only an INFO entry and leaves the result unchanged.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.NodeRelations.NodeRelation;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * <p>
 * Checks that every read of a DE is supplied by a write executed before it.
 * </p>
 *
 */
public class WriterExistsCheck implements ProcessTemplateCheck {

  /**
   * Report entry ID.
   */
  private static final String REPORT_ENTRY_TYPE = "WriterExistsCheck";

  /**
   * Logger.
   */
  protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

  @Override
  public boolean performCheck(Template pt, NodeRelations nodeRelations, CheckReport checkReport) {
    boolean allOK = true;

    for (DataElement dataElement : pt.getDataElements()) {
      // get all nodes reading this DE
      for (AccessType readAccessType : AccessType.dataFlowReadAccess()) {
        for (int readerID : pt.getNodesForDataElement(dataElement.getID(), readAccessType)) {
          // read access on this DE
          boolean optionalReader = pt.getDataEdge(readerID, dataElement.getID(), readAccessType).isOptional();

          // pre-init for non-optional Reader: no optional write, no required write so far.
          boolean writerBeforeReader = false;

          // Created fresh for every reader, so writers collected for one read never count for
          // another.
          HashSet<Integer> optionalWriters = new HashSet<>();
          // check if there are writes/initAccess before this read
          for (AccessType writeAccessType : AccessType.dataFlowWriteAccess()) {
            // get all nodes writing to this DE
            for (int writerID : pt.getNodesForDataElement(dataElement.getID(), writeAccessType)) {
              // A node's own write does not supply its own read, so it is excluded even when it is
              // a valid writer.
              if (writerID == readerID) {
                // ignore reader's own writes
                continue;
              }
              DataEdge dataEdge = pt.getDataEdge(writerID, dataElement.getID(), writeAccessType);
              // An optional write may not happen, so it can never guarantee the read and is left
              // out, even from the optional writer set.
              if (dataEdge.isOptional()) {
                // ignore all optional writes
                logger.finest(String.format("Ignoring writing node %s because of optional write access", writerID));
              } else {
                // check if this write comes before this read
                NodeRelation relation = nodeRelations.getNodeRelation(writerID, readerID);
                // Arguments are in writer, reader order, so ONE stands for the writer and TWO for
                // the reader in the cases below.
                switch (relation) {
                  // The writer is always executed before the reader, and the read is satisfied
                  // whether or not the reader itself is optional.
                  case ONE_BEFORE_TWO:
                  case ONE_BEFORE_TWO_OPTIONAL:
                    writerBeforeReader = true;
                    break;
                  // The writer only lies on an optional path before the reader. Alone it proves
                  // nothing, so it is gathered for the combined test below.
                  case ONE_OPTIONAL_BEFORE_TWO:
                  case ONE_OPTIONAL_BEFORE_TWO_OPTIONAL:
                    logger.finer("Adding optional writer " + writerID);
                    optionalWriters.add(writerID);
                    break;
                  default:
                    // not relevant
                    String msg = String.format("Nonrelevant relation '%s' found!", relation);
                    logger.finest(msg);
                }
                // This exits only the loop over writers of the current access type. Later write
                // access types are still scanned, but nothing resets the flag.
                if (writerBeforeReader) {
                  break;
                }
              }
            }
          }
          // Several optional-path writers can together cover the read. For example, one writer on
          // each branch of an alternative before the reader can satisfy it, and nodeRelations
          // decides this for the whole set.
          if (nodeRelations.atLeastOneIsExecutedBefore(optionalWriters, readerID)) {
            logger.finer("supplied by optional writers.");
            writerBeforeReader = true;
          }
          if (writerBeforeReader) {
            continue;
          }

          // Only a mandatory read fails the check. An unsupplied optional read is still reported
          // below, but only as INFO.
          if (!optionalReader) {
            allOK = false;
          }

          if (checkReport != null) {
            Node reader = pt.getNode(readerID);
            URI base = checkReport.getBase();
            // Without a base URI no identifiers can be built, so the entry is added with an empty
            // array of affected elements.
            URI[] affectedElements = new URI[0];
            if (base != null) {
              affectedElements = new URI[2];
              affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(base, reader);
              affectedElements[1] = ProcessElementIdentifierTools.getDataElementIdentifier(base, dataElement);
            }

            String msg;
            ResultType rt;
            if (!optionalReader) {
              msg = "ProcModelChecks.DataElementNotSuppliedReadAccess";
              rt = ResultType.FAILURE;
            } else {
              msg = "ProcModelChecks.DataElementNotSuppliedReadAccessNodeID";
              rt = ResultType.INFO;
            }

            LocalisedCheckReport.addLocalisedReportEntry(checkReport, REPORT_ENTRY_TYPE, rt, affectedElements, msg,
                GlobalMessagesLoader.getProvider(), reader, dataElement);
          }
        }
      }
    }

    return allOK;
  }
}
