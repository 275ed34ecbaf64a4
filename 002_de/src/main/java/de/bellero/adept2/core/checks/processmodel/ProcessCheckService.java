package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * The service supplying the checks the process templates have to pass before they are stored and
 * used: the consistency and structure checks of the process model and the checks of the execution,
 * which differ between production and test mode.
 */
public interface ProcessCheckService extends ADEPT2Service {

	/**
	 * @return The checks of the consistency of a template (node types, edges, parameters, data
	 *         types).
	 */
	public ProcessTemplateCheck getConsistencyChecks();

	/**
	 * @return The checks of the block structure of a template.
	 */
	public ProcessTemplateCheck getStructureChecks();

	/**
	 * @return The checks a template has to pass for being executed productively.
	 */
	public ProcessTemplateCheck getExecutionProductionChecks();

	/**
	 * @return The checks a template has to pass for being executed in test mode.
	 */
	public ProcessTemplateCheck getExecutionTestClientChecks();
}
