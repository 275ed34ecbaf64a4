package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Base class of process template checks.
 * <p/>
 * Implements {@link #performCheck(Template, NodeRelations, CheckReport)} by the template method
 * {@link #performCheckSpi(Template, NodeRelations, CheckReport)}, which reports the problems it
 * finds by {@link #addReportEntry(ResultType, Object[], String, Object...)}. A template passes the
 * check unless a {@link ResultType#FAILURE} has been reported. The state of a run is kept per
 * thread, so one check can run on several threads at the same time.
 */
public abstract class AbstractProcessTemplateCheck implements ProcessTemplateCheck {

	/** The logger. */
	protected final Logger logger;

	/** The ID of the check used in the report entries. */
	private final String checkID;

	/** The most severe result reported in the current run. */
	private final ThreadLocal<ResultType> result;

	/** The report of the current run, may hold <code>null</code>. */
	private final ThreadLocal<CheckReport> checkReport;

	/**
	 * @param checkID
	 *            The ID of the check used in the report entries.
	 */
	protected AbstractProcessTemplateCheck(String checkID) {
		// The ID is fixed per instance and appears in every report entry of this check.
		ArgChecks.notNull(checkID, "checkID");
		this.logger = LoggerTools.getLogger(this);
		this.checkID = checkID;
		// One value per thread, so concurrent runs of the same check instance do not see each
		// other's result or report.
		this.result = new ThreadLocal<>();
		this.checkReport = new ThreadLocal<>();
	}

	/**
	 * @return The ID of the check used in the report entries.
	 */
	public String getCheckID() {
		return this.checkID;
	}

	@Override
	public final boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		ArgChecks.notNull(template, "template");
		// the state is always cleared, so a report cannot leak into a later run on a pooled thread
		try {
			// Starting at OK means a run that reports nothing passes.
			this.result.set(ResultType.OK);
			this.checkReport.set(checkReport);
			performCheckSpi(template, relations, checkReport);
			// WARNING and INFO entries are reported, but the template still passes.
			return this.result.get() != ResultType.FAILURE;
		} finally {
			this.checkReport.remove();
			this.result.remove();
		}
	}

	/**
	 * Checks a template and reports the problems found by
	 * {@link #addReportEntry(ResultType, Object[], String, Object...)}.
	 * 
	 * @param template
	 *            The template.
	 * @param relations
	 *            The node relations of the template.
	 * @param checkReport
	 *            The report, may be <code>null</code>.
	 */
	protected abstract void performCheckSpi(Template template, NodeRelations relations, CheckReport checkReport);

	/**
	 * Reports a problem of the current run: an entry is added to the report (if there is one) and
	 * the message is logged (at a lower level if there is a report).
	 * 
	 * @param resultType
	 *            The severity.
	 * @param affectedElements
	 *            The affected elements of the template: nodes, data elements, the template or
	 *            identifier URIs; other elements are left out.
	 * @param msgKey
	 *            The key of the message.
	 * @param msgParams
	 *            The values inserted into the message; values that are no {@link LocalisedString}
	 *            are inserted as they are.
	 */
	protected final void addReportEntry(ResultType resultType, Object[] affectedElements, String msgKey, Object... msgParams) {
		CheckReport report = this.checkReport.get();

		// A null parameter array is treated as no parameters. A null element stays null, because
		// the instanceof test is bypassed for null.
		LocalisedString[] params = new LocalisedString[msgParams == null ? 0 : msgParams.length];
		for (int i = 0; i < params.length; i++) {
			Object param = msgParams[i];
			params[i] = (param == null || param instanceof LocalisedString) ? (LocalisedString) param
					: NonLocalisedString.nonLoc(param);
		}

		Level level;
		// Outside performCheck the report is null, so the entry is only logged.
		if (null != report) {
			LocalisedCheckReport.addLocalisedReportEntry(report, this.checkID, resultType,
					getIdentifiers(report, affectedElements), msgKey, GlobalMessagesLoader.getProvider(), params);
			// with a report the entry is the main output, so the log level is lower
			switch (resultType) {
			case FAILURE:
				level = Level.FINE;
				break;
			case WARNING:
				level = Level.FINER;
				break;
			case INFO:
				level = Level.FINEST;
				break;
			default:
				// Result types other than the three listed are not logged when a report exists.
				level = null;
			}
		} else {
			switch (resultType) {
			case FAILURE:
				level = Level.WARNING;
				break;
			case WARNING:
				level = Level.INFO;
				break;
			case INFO:
				level = Level.FINE;
				break;
			default:
				// Without a report, every entry is logged at least at FINER.
				level = Level.FINER;
			}
		}

		// The message is only built when the level would be logged.
		if (null != level && this.logger.isLoggable(level)) {
			// The log message uses Locale.ROOT, independent of the report's locale.
			String msg = LocalisedCheckReport.getLocalisedMessage(msgKey, Locale.ROOT, GlobalMessagesLoader.getProvider(),
					report, params);
			this.logger.log(level, msg);
		}

		// the result types are declared from the least to the most severe
		ResultType current = this.result.get();
		// Outside performCheck there is no current result, so nothing is tracked. The result only
		// ever rises: a later milder entry cannot lower an earlier FAILURE.
		if (current != null && current.ordinal() < resultType.ordinal()) {
			this.result.set(resultType);
		}
	}

	/**
	 * @return The identifier URIs of the affected elements relative to the base of the report.
	 */
	private URI[] getIdentifiers(CheckReport report, Object[] affectedElements) {
		// This is only called with a non-null report.
		List<URI> ret = new ArrayList<>();
		if (affectedElements != null) {
			URI base = report.getBase();
			for (Object element : affectedElements) {
				URI uri;
				if (element instanceof URI) {
					uri = (URI) element;
				} else if (element instanceof Node) {
					uri = ProcessElementIdentifierTools.getNodeIdentifier(base, (Node) element);
				} else if (element instanceof DataElement) {
					uri = ProcessElementIdentifierTools.getDataElementIdentifier(base, (DataElement) element);
				} else if (element instanceof Template) {
					// The template identifier takes only the authority of the base, not its full
					// path.
					uri = ProcessElementIdentifierTools.getTemplateIdentifier((Template) element, base.getAuthority());
				} else {
					uri = null;
				}
				// Null entries and unsupported element types are silently left out, so the array
				// may be shorter than the input.
				if (uri != null) {
					ret.add(uri);
				}
			}
		}
		return ret.toArray(new URI[ret.size()]);
	}
}
