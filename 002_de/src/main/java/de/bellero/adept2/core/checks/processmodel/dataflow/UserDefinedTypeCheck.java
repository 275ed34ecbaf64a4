/*
 * Checks that every data element and every node parameter declared with the user-defined data type
 * carries a non-empty type name. performCheck first walks the template's data elements. It then
 * walks each node that has an executable business process, covering every access type.
 * Activity-related access types take their parameters from that process, and all other access
 * types take the node's system parameters. Each user-defined entry goes to
 * checkUserDefinedTypeName, which reports and logs a missing name and returns false. The results
 * are combined with &=, so a single failure fails the whole check while later entries are still
 * examined and reported.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class UserDefinedTypeCheck implements ProcessTemplateCheck {

  /**
   * Used as the report entry type for every finding of this check.
   */
  private static final String ID = "User Defined Types check";

  /** Logger */
  protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

  @Override
  public boolean performCheck(Template pt, NodeRelations nodeRelations, CheckReport checkReport) {
    boolean allOK = true;

    for (DataElement dataElement : pt.getDataElements()) {
      if (dataElement.getDataType() == AdeptDataType.USERDEFINED) {
        // The node and parameter arguments are null here, which makes checkUserDefinedTypeName
        // choose the data-element message and identifier.
        allOK &= checkUserDefinedTypeName(null, dataElement.getUDTName(), checkReport, null, dataElement);
      }
    }

    for (Node node : pt.getNodes()) {
      final ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
      // A node without an executable business process is skipped entirely, including its system
      // parameters.
      if (ebp == null) {
        continue;
      }
      for (AccessType accessType : AccessType.values()) {
        Collection<ProcessModelParameter> parameters;
        // Activity-related access types are served by the process's parameters, and all other
        // access types by the node's system parameters.
        if (AccessType.isActivityRelatedValue(accessType)) {
          parameters = ebp.getParameters(accessType);
        } else {
          parameters = node.getSystemParameters(accessType);
        }
        for (ProcessModelParameter parameter : parameters) {
          if (parameter.getDataType() == AdeptDataType.USERDEFINED) {
            allOK &= checkUserDefinedTypeName(parameter, parameter.getUDTName(), checkReport, node, null);
          }
        }
      }
    }

    return allOK;
  }

  /**
   * Returns true when udtName is neither null nor empty. A non-null node selects the parameter
   * message and node identifier. Otherwise dataElement must be non-null, because it supplies the
   * message argument and the identifier.
   */
  protected boolean checkUserDefinedTypeName(Parameter param, String udtName, CheckReport checkReport, Node node,
      DataElement dataElement) {
    // Without a report the log is the only output, so the message is raised to WARNING; with a
    // report it is logged at FINE only.
    final Level level = (checkReport == null ? Level.WARNING : Level.FINE);
    if (udtName != null && !udtName.equals("")) {
      return true;
    }
    String msg;
    LocalisedString[] args;
    if (node != null) {
      msg = "ProcModelChecks.ParameterNoUDTName";
      args = new LocalisedString[] { node, param };
    } else {
      msg = "ProcModelChecks.DataElementNoUDTName";
      args = new LocalisedString[] { dataElement };
    }
    // A null report still gets the log line and a false result, but no report entry.
    if (checkReport != null) {
      URI[] affectedElements;
      if (node != null) {
        affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
      } else {
        affectedElements = new URI[] {
            ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement) };
      }
      LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, ResultType.FAILURE, affectedElements, msg,
          GlobalMessagesLoader.getProvider(), args);
    }
    // The log text is rendered in Locale.ROOT, whatever locale the report uses.
    msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, args);
    logger.log(level, msg);
    return false;
  }
}
