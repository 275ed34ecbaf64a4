package de.bellero.adept2.core.processrepository.abstractimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The process template manager of an {@link AbstractProcessRepository}. It reads the templates from
 * the storage of the repository and checks templates with the consistency and structure checks of
 * the process check service ("ProcessChecks"), which the repository declares as startup required.
 * <p>
 * The manager runs in the life cycle of its repository: {@link #init()} while the repository is
 * initialised, {@link #start()} while it is started and {@link #shutdown(boolean)} while it shuts
 * down. Requests are counted as active sessions of the repository.
 */
public class DefaultProcessTemplateManager implements ProcessTemplateManager {

	/** The message for failed storage accesses. */
	private static final String MSG_DATA_SOURCE = "Data source exception while %s.";

	/** The registry to find the process check service. */
	protected final Registry registry;

	/** The session factory of the repository. */
	protected final SessionFactory sessionFactory;

	/** The localisation factory for localised check reports. */
	protected final LocalisationFactory localisationFactory;

	/** The repository this manager belongs to. */
	protected final AbstractProcessRepository repository;

	/** The org model manager known to the repository. */
	protected final OrgModelManager orgModelManager;

	/** The logger. */
	protected final Logger logger;

	/** The session of the manager, created in {@link #init()}. */
	private SessionToken session;

	/** The checks a template of the repository has to pass; set in {@link #init()}. */
	private volatile ProcessTemplateCheck[] checks;

	/**
	 * @param registry
	 *            the registry
	 * @param sessionFactory
	 *            the session factory of the repository
	 * @param localisationFactory
	 *            the localisation factory for check reports, may be <code>null</code>
	 * @param repository
	 *            the repository this manager belongs to
	 * @param orgModelManager
	 *            the org model manager used by the repository
	 */
	public DefaultProcessTemplateManager(Registry registry, SessionFactory sessionFactory,
			LocalisationFactory localisationFactory, AbstractProcessRepository repository,
			OrgModelManager orgModelManager) {
		ArgChecks.notNull(registry, "registry");
		ArgChecks.notNull(sessionFactory, "sessionFactory");
		ArgChecks.notNull(repository, "repository");
		this.registry = registry;
		this.sessionFactory = sessionFactory;
		this.localisationFactory = localisationFactory;
		this.repository = repository;
		this.orgModelManager = orgModelManager;
		this.logger = repository.getClassSpecificJulLogger(getClass());
	}

	/**
	 * Fetches the checks from the process check service. Called by the repository in its
	 * initialisation, before it checks its templates.
	 *
	 * @throws AbortServiceException
	 *             if the process check service is not known or supplies no checks
	 */
	public void init() throws AbortServiceException {
		// This is the manager's own session, tied to the repository's URIs. The check service is
		// looked up under it, not under a caller's session.
		this.session = this.sessionFactory.getSessionToken(this.repository.getURIs());
		final ProcessCheckService checkService;
		try {
			checkService = this.registry.getServiceOfType(this.session, "ProcessChecks", ProcessCheckService.class);
		}
		catch (final ServiceNotKnownException snke) {
			throw new AbortServiceException("The process check service ('ProcessChecks') is not known.", snke);
		}

		// Consistency checks come first and structure checks second, and the array keeps this
		// order.
		final List<ProcessTemplateCheck> list = new ArrayList<>();
		if (null != checkService.getConsistencyChecks()) {
			list.add(checkService.getConsistencyChecks());
		}
		if (null != checkService.getStructureChecks()) {
			list.add(checkService.getStructureChecks());
		}
		// Without any check every template would pass, so the start of the service is refused
		// instead.
		if (list.isEmpty()) {
			throw new AbortServiceException("The process check service ('ProcessChecks') supplies no template checks.");
		}
		// The field is assigned only once the array is complete, so readers of the volatile field
		// never see a partial list. A non-null value also marks the manager as initialised for
		// start() and for the checks.
		this.checks = list.toArray(new ProcessTemplateCheck[list.size()]);
		this.logger.fine(String.format("Template manager of repository '%s' initialised with %d check(s).",
				this.repository.getUniqueRepositoryName(), this.checks.length));
	}

	/**
	 * Called by the repository when it is started.
	 *
	 * @throws AbortServiceException
	 *             if the manager has not been initialised
	 */
	public void start() throws AbortServiceException {
		// Starting before init(), or after shutdown, aborts.
		if (null == this.checks) {
			throw new AbortServiceException("The template manager has not been initialised.");
		}
		this.logger.fine(String.format("Template manager of repository '%s' started.",
				this.repository.getUniqueRepositoryName()));
	}

	/**
	 * Called by the repository when it shuts down, after its active sessions have ended.
	 *
	 * @param emergency
	 *            whether this is an emergency shutdown
	 */
	public void shutdown(boolean emergency) {
		// Later checks fail with InternalServiceException. A check already running keeps its own
		// copy of the array.
		this.checks = null;
		this.logger.fine(String.format("Template manager of repository '%s' shut down%s.",
				this.repository.getUniqueRepositoryName(), emergency ? " (emergency)" : ""));
	}

	@Override
	public Template getTemplate(SessionToken session, UUID templateID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");
		// The session is marked active before the try, so the finally only ends a session that was
		// really marked.
		this.repository.sessionActive(session);
		try {
			final Template ret = getTemplateStorage().getTemplate(templateID);
			if (null == ret) {
				// An unknown ID is not caught below and passes straight out to the caller, though
				// the session is still finished.
				throw new IllegalArgumentException(String.format("The template '%s' is not known.", templateID));
			}
			return ret;
		}
		catch (final DataSourceException e) {
			// Storage failures become an unchecked InternalServiceException, logged at SEVERE.
			throw dataSourceFailure(String.format("retrieving template '%s'", templateID), e);
		}
		finally {
			this.repository.sessionFinished(session);
		}
	}

	@Override
	public TemplateProxy getTemplateProxy(SessionToken session, UUID templateID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(templateID, "templateID");
		this.repository.sessionActive(session);
		try {
			final TemplateProxy ret = getTemplateStorage().getTemplateProxy(templateID);
			if (null == ret) {
				throw new IllegalArgumentException(String.format("The template '%s' is not known.", templateID));
			}
			return ret;
		}
		catch (final DataSourceException e) {
			throw dataSourceFailure(String.format("retrieving the proxy of template '%s'", templateID), e);
		}
		finally {
			this.repository.sessionFinished(session);
		}
	}

	/**
	 * Determines the internal version of a new template. A root template (no parent) gets "1"; a
	 * template derived from a parent gets the parent's internal version followed by a dot and the
	 * number of the child among the children of the parent, e.g. "1.2" for the second child of "1".
	 *
	 * @param session
	 *            the session of the caller
	 * @param parentID
	 *            the ID of the parent template, <code>null</code> for a root template
	 * @return the internal version of the new template
	 */
	public String getInternalVersion(SessionToken session, UUID parentID) {
		ArgChecks.notNull(session, "session");
		if (null == parentID) {
			return "1";
		}
		// This throws IllegalArgumentException for an unknown parent.
		final TemplateProxy parent = getTemplateProxy(session, parentID);
		String parentVersion = parent.getInternalVersion();
		// A parent without an internal version is numbered as "1", so its children become "1.n".
		if (null == parentVersion || parentVersion.isEmpty()) {
			parentVersion = "1";
		}
		// The child number is the count of existing children plus one, e.g. parent "1.2" with two
		// children gives "1.2.3". A null child list counts as none.
		final int children = (null == parent.getChildTemplateIDs()) ? 0 : parent.getChildTemplateIDs().size();
		return parentVersion + "." + (children + 1);
	}

	/**
	 * Stores a template derived from a template of the repository (e.g. a changeable copy of it,
	 * changed with the change operations and given a new ID) as a new version: a child of the parent
	 * template of the parent's process type, with the next internal version (see
	 * {@link #getInternalVersion(SessionToken, UUID)}) and the initial status of the repository.
	 * Nothing is stored unless the template passes the checks.
	 *
	 * @param session
	 *            the session of the caller
	 * @param parentID
	 *            the ID of the template the new version is derived from
	 * @param template
	 *            the new version, with an ID the repository does not know yet
	 * @param checkReport
	 *            the report the entries of the checks are added to, may be <code>null</code>
	 * @return whether the template passed the checks and has been stored
	 */
	public boolean createDerivedTemplate(SessionToken session, UUID parentID, Template template, CheckReport checkReport) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(parentID, "parentID");
		ArgChecks.notNull(template, "template");
		this.repository.sessionActive(session);
		try {
			// The parent is fetched first, so an unknown parent fails before any check runs and
			// before anything is stored.
			final TemplateProxy parent = getTemplateProxy(session, parentID);
			// Referenced templates are checked too. A failure only returns false, with the entries
			// left in checkReport.
			if (!checkProcessTemplate(session, template, checkReport, false).getFirst().booleanValue()) {
				return false;
			}
			final ProcessModelFactory pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			final ProcessRepositoryStorage storage = this.repository.getStorage();
			// closeTransaction runs whatever happens. Only a path that gets through createTemplate
			// reaches finishTransaction.
			storage.startTransaction(false);
			try {
				// The version is worked out before the new template is stored, so the template is
				// not yet among the parent's children: a parent "1" with one child gives "1.2".
				storage.getProcessTemplateStorage().createTemplate(template,
						this.repository.getInitialStatus(template.getID(), pmf), parentID, parent.getProcessType(),
						getInternalVersion(session, parentID));
				storage.finishTransaction();
			}
			finally {
				storage.closeTransaction();
			}
			this.logger.fine(String.format("Template '%s' stored in repository '%s' as new version of template '%s'.",
					template.getID(), this.repository.getUniqueRepositoryName(), parentID));
			return true;
		}
		catch (final ServiceNotKnownException e) {
			// A failed factory lookup becomes an unchecked exception. Nothing has been stored at
			// that point.
			throw new InternalServiceException("The process model factory is not known.", e);
		}
		catch (final DataSourceException e) {
			throw dataSourceFailure(String.format("storing template '%s' derived from '%s'", template.getID(), parentID), e);
		}
		finally {
			this.repository.sessionFinished(session);
		}
	}

	/**
	 * Checks a template with the consistency and structure checks. Unless skipped, the templates
	 * referenced by subprocess nodes are checked as well (each once; unknown ones are reported).
	 *
	 * @param session
	 *            the session of the caller
	 * @param template
	 *            the template to check
	 * @param checkReport
	 *            the report the entries are added to, may be <code>null</code>
	 * @param skipReferenced
	 *            <code>true</code> to check only the given template
	 * @return whether all checks passed, and the report given
	 */
	public Pair<Boolean, CheckReport> checkProcessTemplate(SessionToken session, Template template,
			CheckReport checkReport, boolean skipReferenced) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(template, "template");
		// The volatile field is read once, so a shutdown during the run cannot swap the array out.
		final ProcessTemplateCheck[] currChecks = this.checks;
		if (null == currChecks) {
			throw new InternalServiceException("The template manager has not been initialised or is shut down.");
		}

		this.repository.sessionActive(session);
		try {
			final ProcessTemplateCheckRunner runner = new ProcessTemplateCheckRunner(currChecks);
			boolean ok = true;

			// The root ID is marked visited first, so a subprocess calling the template itself, or
			// any cycle, does not check it again. Each template is checked at most once.
			final Set<UUID> visited = new HashSet<>();
			// The queue is processed first in, first out: breadth-first over the subprocess
			// references.
			final Deque<Template> toCheck = new LinkedList<>();
			toCheck.add(template);
			visited.add(template.getID());

			while (!toCheck.isEmpty()) {
				final Template current = toCheck.poll();
				// A failed check does not stop the loop, so the report gathers the failures of all
				// templates.
				if (!runner.performCheck(current, new NodeRelations(current), checkReport)) {
					ok = false;
					this.logger.fine(String.format("Template '%s' failed the checks of repository '%s'.",
							current.getID(), this.repository.getUniqueRepositoryName()));
				}
				// With skipReferenced nothing is queued, so only the given template is checked.
				if (skipReferenced) {
					continue;
				}
				for (final UUID refID : getReferencedTemplateIDs(current)) {
					// A repeated ID, known or unknown, is skipped, so an unknown reference is
					// reported only once.
					if (visited.add(refID)) {
						final Template referenced;
						try {
							referenced = getTemplateStorage().getTemplate(refID);
						}
						catch (final DataSourceException e) {
							// A storage failure aborts the whole check rather than counting as a
							// failed check.
							throw dataSourceFailure(String.format("retrieving referenced template '%s'", refID), e);
						}
						if (null == referenced) {
							// An unknown reference fails the result. Without a report it is only
							// logged.
							ok = false;
							final String msg = String.format("Template '%s' references the unknown template '%s'.",
									current.getID(), refID);
							this.logger.fine(msg);
							if (null != checkReport) {
								checkReport.addReportEntry(ProcessTemplateCheckRunner.RECURSIVE_CHECK_ID,
										CheckReport.ResultType.FAILURE, null, msg);
							}
						}
						else {
							toCheck.add(referenced);
						}
					}
				}
			}
			// The report returned is the one passed in, null if none was given.
			return new Pair<Boolean, CheckReport>(Boolean.valueOf(ok), checkReport);
		}
		finally {
			this.repository.sessionFinished(session);
		}
	}

	/**
	 * @param template
	 *            a template
	 * @return the IDs of the templates referenced by subprocess nodes of the template
	 */
	protected List<UUID> getReferencedTemplateIDs(Template template) {
		final List<UUID> ret = new ArrayList<>();
		for (final Node node : template.getNodes()) {
			// For variable parallelism the light weight process is looked at instead, one level
			// deep.
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			if (ebp instanceof VariableParallelismEBP) {
				ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
			}
			// References without a template ID are skipped. Repeated IDs stay in the list and are
			// dropped by the visited set.
			if (ebp instanceof ReferencedProcess && null != ((ReferencedProcess) ebp).getTemplateID()) {
				ret.add(((ReferencedProcess) ebp).getTemplateID());
			}
		}
		return ret;
	}

	/**
	 * @return the template storage of the repository
	 */
	protected ProcessTemplateStorage getTemplateStorage() {
		return this.repository.getStorage().getProcessTemplateStorage();
	}

	/**
	 * @return the session of this manager, <code>null</code> before {@link #init()}
	 */
	protected SessionToken getSession() {
		return this.session;
	}

	/**
	 * This logs and returns rather than throws, so call sites write "throw dataSourceFailure(...)"
	 * and the branch visibly ends there.
	 */
	private InternalServiceException dataSourceFailure(String action, DataSourceException e) {
		final String message = String.format(MSG_DATA_SOURCE, action);
		this.logger.log(Level.SEVERE, message, e);
		return new InternalServiceException(message, e);
	}
}
