package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;

/**
 * A check made of other checks, which are run in their order. Later checks may rely on the
 * earlier ones having passed, so the run stops at the first check that fails.
 */
public class CompositeProcessTemplateCheck implements ProcessTemplateCheck {

	/** The checks in the order they are run. */
	private final ProcessTemplateCheck[] checks;

	/**
	 * @param checks
	 *            The checks in the order they are run.
	 */
	public CompositeProcessTemplateCheck(ProcessTemplateCheck... checks) {
		ArgChecks.noNulls(checks, "checks");
		// Copied so that later changes to the caller's array do not change the checks or their
		// order.
		this.checks = checks.clone();
	}

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		for (ProcessTemplateCheck check : this.checks) {
			// All checks write into the same report; after the first failure the remaining checks
			// are not run and add no entries.
			if (!check.performCheck(template, relations, checkReport)) {
				return false;
			}
		}
		return true;
	}
}
