package de.bellero.adept2.core.checks.processmodel;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;
import static nl.GlobalMessagesLoader.getProvider;

import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ReportEntry;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple chain responsibility runner that serially executes a series of doublecheck for correctness in
 * a process template. The checks run fast whenever possible (i.e., {@link #stopOnError} is set to true in the
 * constructor) and skip tests if a previous check has failed.
 *
 * <p>
 * Note that this class is stateless. A ProcessTemplateCheckRunner object can
 * be reused at will with several process templates.
 *
 */
public class ProcessTemplateCheckRunner {

	/**
	 * The constructor keeps its own copy of the array, so later changes to the caller's array do
	 * not change which checks run. A null array is kept as null, and performCheck then fails when
	 * it loops over the checks.
	 */
	private final ProcessTemplateCheck[] checks;
	protected final Logger		logger;

	private final boolean				stopOnError;

	/**
	 * The ID for check reports that arise from checking embedded process
	 * templates.
	 */
	public static final String	RECURSIVE_CHECK_ID	= "Recursive check";

	/**
	 * Constructs a new process checker.
	 *
	 * @param stopOnError
	 *            if true, the runner stops immediately after the first error has been found. Otherwise, the runner
	 *            tries to carry out as many checks as possible.
	 * @param checks
	 *            the checks to use
	 */
	public ProcessTemplateCheckRunner( boolean stopOnError, ProcessTemplateCheck[] checks ) {
		this.stopOnError = stopOnError;
		if ( checks != null ) {
			this.checks = checks.clone();
		} else {
			this.checks = null;
		}
		this.logger = LoggerTools.getLogger( this );
	}

	/**
	 * Constructs a new process checker.
	 *
	 * @param checks
	 *            the checks to use
	 */
	public ProcessTemplateCheckRunner( ProcessTemplateCheck... checks ) {
		this( true, checks );
	}

	/**
	 * Performs the defined series of checks on the given process template.
	 *
	 * @param template
	 *            the process template (or overlay instance) to double check.
	 * @param relations
	 *            the node relations that capture relevant information on the subject process
	 *            template
	 * @param checkReport
	 *            an optional report whose entries are augmented by any potential problems found in the checks
	 *            performed by this double checker. May be {@code null} in which case the checker will assume that the
	 *            caller is not interested in structured details, basically providing a quick check for validity of the
	 *            template.
	 * @return true if all double checks performed by the aggregated double checkers returned true.
	 */
	public boolean performCheck( Template template, NodeRelations relations, CheckReport checkReport ) {
		boolean allOK = true;

		// With no report, failures reach the caller only through the log, so they are logged at
		// WARNING. With a report, the details are in the report and the log stays at FINE.
		Level level = checkReport == null ? Level.WARNING : Level.FINE;

		// The key is an embedded template and the value is the node in the top-level template that
		// report entries are attached to. Because templates are the keys, a template embedded
		// twice is checked only once.
		Map<Template, Node> embeddedTemplates = new HashMap<Template, Node>();

		for ( ProcessTemplateCheck check : this.checks ) {
			logger.finer( String.format( "Running check: %s", check.getClass().getSimpleName() ) );
			boolean checkOK;
			try {
				checkOK = check.performCheck( template, relations, checkReport );
			} catch ( RuntimeException e ) {
				allOK = false;
				String msg = "ProcModelChecks.ExceptionOccurred";
				if ( checkReport != null ) {
					// The failure is attached to the template as a whole, because an exception
					// gives no more specific element.
					URI[] affectedElement = new URI[] { ProcessElementIdentifierTools.getTemplateIdentifier(
							template,
							checkReport.getBase().getAuthority() ) };
					LocalisedCheckReport.addLocalisedReportEntry( checkReport, RECURSIVE_CHECK_ID,
							ResultType.FAILURE, affectedElement, msg, getProvider(), template );
				}

				msg = LocalisedCheckReport.getLocalisedMessage( msg, Locale.ROOT, getProvider(), checkReport,
						template );
				logger.log( level, msg, e );
				break;
			}
			if ( !checkOK ) {
				allOK = false;
				logger.fine( "Check '" + check.getClass().getSimpleName()
						+ "' failed, skipping following checks." );
				// When stopOnError is false, a failed check still lets the later checks run, and
				// embedded templates are checked as well.
				if ( stopOnError ) {
					return false;
				}
			}
		}

		// find all embedded process templates, we may have to copy them to the
		// check report
		for ( Node node : template.getNodes()) {
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			// A variable-parallelism node wraps its real process, so it is unwrapped before
			// testing for an embedded template.
			if ( ebp instanceof VariableParallelismEBP ) {
				ebp = ( ( VariableParallelismEBP ) ebp ).getLightWeightProcess();
			}
			if ( ebp instanceof EmbeddedProcess ) {
				EmbeddedProcess embedded = ( EmbeddedProcess ) ebp;
				embeddedTemplates.put( embedded.getTemplate(), node );
			}
		}

		// we store all types of result types and remove them whenever one
		// subproblem with such a type has been added to the original check
		// report. This leads to only one message per type (except OK, we don't
		// want that at all) getting copied over. We thereby prevent that
		// majorly flawed embedded processes flood the check report (which may
		// result in a report containing only the warning that the model has a
		// huge problem in an embedded template, but still giving as some hint
		// what's wrong)
		Set<CheckReport.ResultType> resultTypesToProcess = new HashSet<CheckReport.ResultType>( Arrays
				.asList( ResultType.values() ) );
		// Each non-OK result type may be copied from the embedded checks into the main report at
		// most once. Once every type has been copied, checking ends early.
		resultTypesToProcess.remove( ResultType.OK );

		// This loop works through the embedded templates as a queue. Templates found inside an
		// embedded template are added at the end of each pass, so embedding at any depth is
		// checked.
		while ( !embeddedTemplates.isEmpty() ) {

			Template embeddedTemplate = embeddedTemplates.keySet().iterator().next();
			Node containingNode = embeddedTemplates.remove( embeddedTemplate );

			CheckReport embeddedReport = null;
			if ( checkReport != null ) {
				// Each embedded template gets a fresh report with the same base URI. Its entries
				// are only used to decide which summary entries to copy into the main report.
				embeddedReport = new CheckReport( checkReport.getBase() );
			}

			for ( ProcessTemplateCheck check : this.checks ) {
				// Unlike the top-level loop, exceptions are not caught here. stopOnError does not
				// apply either: a failed check always ends that template's checks.
				boolean checkOK = check.performCheck( embeddedTemplate, new NodeRelations( embeddedTemplate ),
						embeddedReport );

				// The entries are scanned after every check, so entries from earlier checks are
				// scanned again. They are not copied twice, because each type is taken off
				// resultTypesToProcess once copied.
				if ( checkReport != null && embeddedReport != null ) {
					// check whether we have added all necessary types
					for ( ReportEntry entry : embeddedReport.getReportEntries() ) {
						if ( resultTypesToProcess.contains( entry.getReportEntryType() ) ) {
							resultTypesToProcess.remove( entry.getReportEntryType() );
							String msg = "ProcModelChecks.EmbeddedContainsMessages";
							// The entry points at the node in the top-level template, not at the
							// element inside the embedded template. For nested templates this is
							// still the outermost containing node.
							URI[] affectedElement = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(
									checkReport.getBase(), containingNode ) };

							LocalisedCheckReport.addLocalisedReportEntry( checkReport, RECURSIVE_CHECK_ID,
									entry.getReportEntryType(), affectedElement, msg, getProvider(),
									nonLoc( entry.getReportEntryType() ) );

							// Every non-OK type has now been reported, so checking more embedded
							// templates could add nothing. The method returns the result so far,
							// including the current check, even if templates are still waiting to
							// be checked.
							if ( resultTypesToProcess.size() == 0 ) {
								// stop immediately
								return allOK && checkOK;
							}
						}
					}
				}

				if ( !checkOK ) {
					allOK = false;
					break;
				}

			}

			// add any further embedded process templates
			for ( Node node : embeddedTemplate.getNodes() ) {
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
				if ( ebp instanceof VariableParallelismEBP ) {
					ebp = ( ( VariableParallelismEBP ) ebp ).getLightWeightProcess();
				}
				if ( ebp instanceof EmbeddedProcess ) {
					EmbeddedProcess embedded = ( EmbeddedProcess ) ebp;
					// Nested templates inherit the outermost containingNode, so their summary
					// entries are attached to a node that is visible in the top-level template.
					embeddedTemplates.put( embedded.getTemplate(), containingNode );
				}
			}

		}

		return allOK;

	}
}
