package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;

/**
 * A check of a process template, e.g. of its structure, its data flow or its execution settings.
 * Checks are combined and run by a {@link ProcessTemplateCheckRunner}.
 */
public interface ProcessTemplateCheck {

	/**
	 * Checks a template.
	 * 
	 * @param template
	 *            The template.
	 * @param relations
	 *            The node relations of the template.
	 * @param checkReport
	 *            The report the problems found are added to, may be <code>null</code>.
	 * @return Whether the template passed the check (it may still have warnings).
	 */
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport);
}
