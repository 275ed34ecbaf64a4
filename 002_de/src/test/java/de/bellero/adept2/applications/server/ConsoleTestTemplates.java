package de.bellero.adept2.applications.server;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.CheckReport;

import java.util.Locale;
import java.util.UUID;

/**
 * Deploys the templates the console tests work on.
 */
final class ConsoleTestTemplates
{
	/**
	 * Holds static helpers only.
	 */
	private ConsoleTestTemplates()
	{
	}

	/**
	 * Deploys a released, instantiable template without input parameters that leads from its start node straight to
	 * its end node.
	 * 
	 * @param service
	 *            the client service
	 * @param session
	 *            the session of the caller
	 * @param name
	 *            the name of the template
	 * @return the ID of the template
	 */
	static UUID deployEmptyTemplate(AdministrationService service, SessionToken session, String name)
	{
		ProcessModelFactory pmf = service.getProcessModelFactory();
		// The cast gives access to the setters. The template is created for the supervisor agent
		// shown, not for the caller's session.
		ChangeableTemplate template = (ChangeableTemplate) pmf.createNullTemplate(QualifiedAgent.create(-1, "supervisor", -1, "supervisor"));
		// The setters must run between startTransaction and endTransaction.
		template.startTransaction();
		template.setName(name);
		template.setProcessType(name);
		template.setVersion("1");
		template.endTransaction();
		Template t = template;
		// any agent may start it (the console's agent is the system agent)
		TemplateStatus status = pmf.createDefaultTemplateStatus(t.getID());
		status.setStarterRule("Agent()");
		// Stored with Locale.ROOT as its only locale.
		CheckReport report = service.getProcessManager().getTemplateManager().storeNewTemplate(session, t, status, new Locale[] { Locale.ROOT });
		// Only FAILURE aborts; a report with warnings still counts as deployed.
		if (CheckReport.ResultType.FAILURE == report.getCheckResult())
			throw new IllegalStateException("The template has not been deployed: " + report);
		return t.getID();
	}

	/**
	 * Makes a template outdated and no longer instantiable, the state in which it may be archived.
	 * 
	 * @param service
	 *            the client service
	 * @param session
	 *            the session of the caller
	 * @param templateID
	 *            the ID of the template
	 * @throws Exception
	 *             if the status cannot be changed
	 */
	static void outdate(AdministrationService service, SessionToken session, UUID templateID) throws Exception
	{
		TemplateManager tm = service.getProcessManager().getTemplateManager();
		// Fetched with a lock, so the changed status can be stored through setTemplateStatus.
		TemplateStatus status = tm.getAndLockTemplateStatus(session, templateID);
		// Both scopes, false and true, are changed, so the template is neither instantiable nor
		// current in either of them.
		for (boolean subprocessScope : new boolean[] { false, true })
		{
			status.setInstantiable(false, subprocessScope, "archived by the test");
			status.setOutdated(true, subprocessScope, "archived by the test");
		}
		tm.setTemplateStatus(session, status);
	}
}
