package de.bellero.adept2.core.processrepository.abstractimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processrepository.DataTypeManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.core.processrepository.storage.DataTypeStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.model.processmodel.tools.TemplateReferenceComparator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * An abstract implementation of a process repository, containing a default implementation of the process
 * template manager bound to this repository. The storage is provided by the concrete implementation via
 * {@link #getStorage()}.
 */
@ConfigurationDescription(
		properties = {
					   @Property(name = AbstractProcessRepository.CFG_UNIQUE_NAME, isRequired = true,
								 description = "The unique repository name."),
                       @Property(name = AbstractProcessRepository.CONF_CACHE_SIZE,
                                 type = Property.Type.LONG,
                                 defaultValue = "250",
                                 description = "Specifies the size for the cache to use. If this value is 0 or less, no "
                                             + "caching will be used. The size specifies the amount of cached process "
                                             + "templates."),
                       @Property(name = AbstractProcessRepository.CONF_SKIP_CHECKS,
                                 type = Property.Type.BOOLEAN,
                                 defaultValue = "false",
                                 description = "Specifies whether the initial template checks should be "
                                             + "performed (default) or if they should be skipped for performance "
                                             + "reasons.")}
	)
public abstract class AbstractProcessRepository extends AbstractAuthenticatedService implements ProcessRepository {

	/** The message for failed storage accesses. */
	protected static final String MSG_DATA_SOURCE = "Data source exception while %s.";

	/** The name of the configuration property for the unique name of the repository service, mandatory. */
	public static final String CFG_UNIQUE_NAME = "UniqueName";

	/** The name of the configuration property which configures the cache size. */
	public static final String CONF_CACHE_SIZE = "CacheSize";

	/** The configured size for the cache. */
	protected final long	   CACHE_SIZE;

	/** The name of the configuration property which determines whether the initial checks should be skipped. */
	public static final String CONF_SKIP_CHECKS = "SkipChecks";

	/** Whether the initial checks should be skipped. */
	protected final boolean	   SKIP_CHECKS;

	/** Whether no referenced templates should be checked. */
	private final boolean SKIP_REFERENCED_CHECKS;

	/** The data type manager handled by this repository. */
	protected DataTypeManager                dataTypeManager;

	/** The process template manager handled by this process repository. */
	protected DefaultProcessTemplateManager  processTemplateManager;

	/** The unique name of this repository. */
	protected final String	uniqueName;


	/**
	 * Constructor without additional required services.
	 *
	 * @param configuration The configuration. The value for {@link AbstractProcessRepository#CONF_CACHE_SIZE}
	 * 						will be read and set as the cache size. The value of
	 * 						{@link AbstractProcessRepository#CONF_SKIP_CHECKS} determines whether the initial
	 * 						template checks are skipped.
	 * @param registry The registry.
	 * @param skipReferenced Indicates, whether no referenced templates should be checked.
	 *
	 * @throws ConfigurationException Whenever the required configuration cannot be found.
	 */
	protected AbstractProcessRepository(final Configuration configuration,
    		 							final Registry registry,
    		 							final boolean skipReferenced)
                                                                               throws ConfigurationException {
		this(configuration, registry, new String[0], new String[0], skipReferenced);
	}

	/**
	 * Constructor to be used with own additional required services.
	 *
	 * @param configuration The configuration. The value for {@link AbstractProcessRepository#CONF_CACHE_SIZE}
	 * 						will be read and set as the cache size. The value of
	 * 						{@link AbstractProcessRepository#CONF_SKIP_CHECKS} determines whether the initial
	 * 						template checks are skipped.
	 * @param registry The registry.
	 * @param startupRequiredServices Additional services required on startup besides the org model manager and
	 * 								  the process checks.
	 * @param runtimeRequiredServices Additional services required on runtime besides the licence manager.
	 * @param skipReferenced Indicates, whether no referenced templates should be checked.
	 *
	 * @throws ConfigurationException Whenever the required configuration cannot be found.
	 */
	protected AbstractProcessRepository(final Configuration configuration,
										final Registry registry,
										final String[] startupRequiredServices,
										final String[] runtimeRequiredServices,
										final boolean skipReferenced)
											throws ConfigurationException {
        // The org model manager and process checks are always required at startup, and the licence
        // manager always at runtime; caller-given names are appended after these defaults.
        super(configuration,
        	  registry,
        	  ArrayTools.join(new String[][] { {"OrgModelManager", "ProcessChecks"}, startupRequiredServices }),
        	  ArrayTools.join(new String[][] { {"LicenceManager"}, runtimeRequiredServices }),
        	  ProcessRepository.class);

		//get the configured cache size
		CACHE_SIZE = configuration.getLong(CONF_CACHE_SIZE);

		//check whether to skip initial checks
		SKIP_CHECKS = configuration.getBoolean(CONF_SKIP_CHECKS);

		// checks if only top level templates be checked (true) or all levels down to subtemplates (false)
		SKIP_REFERENCED_CHECKS = skipReferenced;

		//get the given unique name for the repository
		uniqueName = configuration.getString(CFG_UNIQUE_NAME);
	}

	@Override
	public void init(final URI[] localExportedUris,
					 final URI[] globalExportedUris) throws AbortServiceException {

		// The superclass init runs first so the registry and session factory are ready before the
		// session and the services below are requested.
		super.init(localExportedUris, globalExportedUris);

		final SessionToken initSession = createSession();

		final OrgModelManager omm = this.registry.getServiceOfType(initSession, "OrgModelManager", OrgModelManager.class);
		final LocalisationFactory locFac = this.registry.getModelFactory("LocalisationFactory", LocalisationFactory.class);

		// The template manager must exist and be initialised before checkTemplates, which reads
		// every template through it.
		this.processTemplateManager = new DefaultProcessTemplateManager(this.registry, this.getSessionFactory(), locFac, this, omm);
		this.processTemplateManager.init();

		checkTemplates(initSession);
	}

	@Override
	public void start() throws AbortServiceException {
		// The template manager is started before this service signals its own start, so callers
		// never see a started repository whose manager has not started.
		this.processTemplateManager.start();
		super.start();
		super.signalStart();
	}

	@Override
	public void shutdown(final boolean emergency) {

		// Active sessions are awaited first so that no running call uses the template manager
		// after it has been shut down.
		super.awaitActiveSessions(emergency);
		this.processTemplateManager.shutdown(emergency);
		super.shutdown(emergency);
	}


	/**
	 * Retrieves the process type storage to manage process types.
	 *
	 * @return The storage to manage process types.
	 *
	 * @deprecated The new recommended way to handle storage is to use the method {@link #getStorage()}.
	 */
	@Deprecated
	protected ProcessTypeStorage getTypeStorage() {
		return getStorage().getProcessTypeStorage();
	}

	/**
	 * Retrieves the storage to manage data types.
	 *
	 * @return The storage to manage data types and enumerations.
	 *
	 * @deprecated The new recommended way to handle storage is to use the method {@link #getStorage()}.
	 */
	@Deprecated
	protected DataTypeStorage getDataTypeStorage() {
		return getStorage().getDataTypeStorage();
	}

	/**
	 * Retrieves the storage to manage process templates.
	 *
	 * @return The storage to manage process templates.
	 *
	 * @deprecated The new recommended way to handle storage is to use the method {@link #getStorage()}.
	 */
	@Deprecated
	protected ProcessTemplateStorage getTemplateStorage() {
		return getStorage().getProcessTemplateStorage();
	}

	/**
	 * Retrieves the concrete repository storage.
	 *
	 * @return the repository storage
	 */
	abstract protected ProcessRepositoryStorage getStorage();

	@Override
	public Set<ProcessType> getAllProcessTypes(SessionToken session) {

		ArgChecks.notNull(session, "session");
		super.sessionActive(session);

		try {
			return getStorage().getProcessTypeStorage().getAllProcessTypes();
		}
		catch (final DataSourceException e) {

			final String message = String.format(MSG_DATA_SOURCE, "retrieving all types");
			this.logger.log(Level.SEVERE, message, e);
			throw new InternalServiceException(message, e);
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<ProcessType>> getAllProcessTypesIterator(SessionToken session) {

		ArgChecks.notNull(session, "session");
		super.sessionActive(session);

		try {
			return getStorage().getProcessTypeStorage().getAllProcessTypesIterator();
		}
		catch (final DataSourceException e) {

			final String message = String.format(MSG_DATA_SOURCE, "retrieving all types iterator");
			this.logger.log(Level.SEVERE, message, e);
			throw new InternalServiceException(message, e);
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public ProcessType createProcessType(final SessionToken session,
										 final String newProcessType) throws InvalidLicenceException {

		ArgChecks.notNull(session, "session");
		ArgChecks.notEmpty(newProcessType, "newProcessType");
		super.sessionActive(session);

		try {

			// The licence is checked before anything is built or written, so a refused type leaves
			// the storage untouched.
			if (!this.processTypeSupported(session, newProcessType)) {

				final String msg = "Your licence does not support the process type '%s'. Creation of process type is aborted.";

				throw new InvalidLicenceException(String.format(msg, newProcessType));
			}

			final ProcessModelFactory pmf;

			try{
				pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			}
			catch (final ServiceNotKnownException snke) {

				String msg = "Cannot retrieve process model factory to create new process type '%s'."
						   + " Please check the registry configuration.";

				msg = String.format(msg, newProcessType);

				throw new InternalServiceException(msg, snke);
			}

			// The changeable flag is set only while the root template is created and is reset at
			// once. An exception thrown by createNullTemplate leaves the flag set on the shared
			// factory.
			pmf.setCreateChangeable(true);

			// create simple null template
			final ChangeableTemplate rootTemplate = (ChangeableTemplate) pmf.createNullTemplate(this.getAgentForSession(session));
			rootTemplate.setName(newProcessType);

			final UUID templateID = rootTemplate.getID();

			pmf.setCreateChangeable(false);

			// The duplicate check, template creation and type creation share one transaction.
			// finishTransaction is reached only on success, and closeTransaction always runs, so a
			// duplicate name or storage failure ends the transaction without finishing it.
			getStorage().startTransaction(false);

			final ProcessType ret;

			try {
				// ensure that the process type does not exist yet
				for (final ProcessType type : getAllProcessTypes(session)) {
					if (type.getName().equals(newProcessType)) {

						String msg = "Cannot create process type '%s' since it already exists!";
						msg = String.format(msg, newProcessType);

						throw new IllegalArgumentException(msg);
					}
				}

				// A null argument is passed to obtain the internal version for the new root
				// template.
				final String internalVersion = this.processTemplateManager.getInternalVersion(session, null);

				getStorage().getProcessTemplateStorage().createTemplate(rootTemplate,
																		getInitialStatus(templateID, pmf),
																		null,
																		newProcessType,
																		internalVersion);

				ret = getStorage().getProcessTypeStorage().createProcessType(newProcessType, templateID);

				getStorage().finishTransaction();
			}
			finally {
				getStorage().closeTransaction();
			}

			return ret;

		}
		catch (final DataSourceException e) {

			final String message = String.format(MSG_DATA_SOURCE, "creating a new process type");
			this.logger.log(Level.SEVERE, message, e);
			throw new InternalServiceException(message, e);
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Set<TemplateProxy> findUsageOfActivityTemplate(SessionToken session, UUID activityTemplateVersionID) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(activityTemplateVersionID, "activityTemplateVersionID");

		final FilterFactory filterFac;

		try {
			filterFac = this.registry.getModelFactory("FilterFactory", FilterFactory.class);
		}
		catch (final ServiceNotKnownException snke) {

			final String msg = "Could not retrieve filter factory for filtering process templates to find the usage of"
							 + " activity template '%s'. Aborting search.";

			throw new InternalServiceException(String.format(msg, activityTemplateVersionID), snke);
		}

		final AttributeFactory afTempl = filterFac.createAttributeFactory(Template.class);
		final AttributeFactory afNode = afTempl.getFactoryForCollectionAttribute("getNodes");

		// Only activity nodes take part in the comparison; nodes of other kinds are passed over
		// through this cast.
		afNode.goDownAndCast("getExecutableBusinessProcess", Activity.class);

		final Filter nodeFilter = filterFac.createComparisonFilter(afNode.selectAttribute("getActivityTemplateVersionID"),
																   ComparisonOperator.EQUALS,
																   activityTemplateVersionID);

		final Filter templateFilter = filterFac.createContainsAnyFilter(afTempl.selectAttribute("getNodes"), nodeFilter);

		// Every template of every type, including children, is loaded into memory and filtered
		// there, so cost grows with the repository size.
		final Map<Template, TemplateProxy> allTemplates = this.getAllAvailableTemplates(session);
		final Set<TemplateProxy> ret = new HashSet<>();

		for (final Map.Entry<Template, TemplateProxy> entry : allTemplates.entrySet()) {
			if (templateFilter.matches(entry.getKey())) {
				ret.add(entry.getValue());
			}
		}

		return ret;
	}

	@Override
	public RemoteIterator<List<TemplateProxy>> findUsageOfActivityTemplateIterator(SessionToken session,
			 												                	   UUID activityTemplateVersionID) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(activityTemplateVersionID, "activityTemplateVersionID");

		// The TreeSet orders results by template reference, giving the iterator a stable order;
		// entries that the comparator ranks equal are merged.
		final Set<TemplateProxy> ret = new TreeSet<>(new TemplateReferenceComparator());

		ret.addAll(this.findUsageOfActivityTemplate(session, activityTemplateVersionID));

		return new MemoryBasedCopyingRemoteIterator<>(ret);
	}

	@Override
	public Set<TemplateProxy> findUsageOfProcessTemplate(SessionToken session, UUID processTemplateID) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(processTemplateID, "processTemplateID");

		final FilterFactory filterFac;

		try {
			filterFac = this.registry.getModelFactory("FilterFactory", FilterFactory.class);
		}
		catch (final ServiceNotKnownException snke) {

			final String msg = "Could not retrieve filter factory for filtering process templates to find the usage of"
							 + " process template '%s'. Aborting search.";

			throw new InternalServiceException(String.format(msg, processTemplateID), snke);
		}

		final AttributeFactory afTempl = filterFac.createAttributeFactory(Template.class);
		final AttributeFactory afNode = afTempl.getFactoryForCollectionAttribute("getNodes");

		// Only subprocess nodes take part in the comparison, matched by the ID of the template
		// they reference.
		afNode.goDownAndCast("getExecutableBusinessProcess", ReferencedProcess.class);

		final Filter nodeFilter = filterFac.createComparisonFilter(afNode.selectAttribute("getTemplateID"),
				   												   ComparisonOperator.EQUALS,
				   												   processTemplateID);

		final Filter templateFilter = filterFac.createContainsAnyFilter(afTempl.selectAttribute("getNodes"), nodeFilter);

		final Map<Template, TemplateProxy> allTemplates = this.getAllAvailableTemplates(session);
		final Set<TemplateProxy> ret = new HashSet<>();

		for (final Map.Entry<Template, TemplateProxy> entry : allTemplates.entrySet()) {
			if (templateFilter.matches(entry.getKey())) {
				ret.add(entry.getValue());
			}
		}

		return ret;
	}

	@Override
	public RemoteIterator<List<TemplateProxy>> findUsageOfProcessTemplateIterator(SessionToken session,
																				  UUID processTemplateID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(processTemplateID, "processTemplateID");

		final Set<TemplateProxy> ret = new TreeSet<>(new TemplateReferenceComparator());

		ret.addAll(this.findUsageOfProcessTemplate(session, processTemplateID));

		return new MemoryBasedCopyingRemoteIterator<>(ret);
	}

	@Override
	public String getUniqueRepositoryName() {
		return this.uniqueName;
	}

	@Override
	public ProcessTemplateManager getTemplateManager() {
		return this.processTemplateManager;
	}


	@Override
	public DataTypeManager getDataTypeManager() {
		return this.dataTypeManager;
	}


	/**
	 * Checks all structural process templates in the repository for correct data flow and
	 * structural validity.
	 *
	 * @param session The session to use.
	 *
	 * @throws AbortServiceException if an instantiable template is not correct
	 */
	protected void checkTemplates(final SessionToken session)
												throws AbortServiceException{

		// With SkipChecks set, startup loads no templates at all.
		if (!this.SKIP_CHECKS) {

			// The first exported URI serves as the base of every check report.
			final URI base = this.getURIs()[0];

			final Set<ProcessType> procTypes = getAllProcessTypes(session);

			// work list of template IDs, child IDs are appended while traversing
			final List<UUID> templIds = new LinkedList<>();
			int index = 0;

			for (final ProcessType procType : procTypes) {
				templIds.add(procType.getRootTemplate().getID());
			}

			CheckReport cr;
			UUID currId;
			TemplateProxy currProxy;
			Template currTempl;

			// Breadth-first walk over a growing work list: the index advances while child IDs are
			// appended, so the loop ends only once every reachable child has been visited. A child
			// reachable from several parents is appended, and so checked, once per parent.
			while (templIds.size() > index) {

				currId = templIds.get(index++);

				currProxy = this.processTemplateManager.getTemplateProxy(session, currId);
				currTempl = this.processTemplateManager.getTemplate(session, currId);

				// add current child ids
				templIds.addAll(currProxy.getChildTemplateIDs());


				// Only VALID or RELEASED templates are checked, and only if they are current on at
				// least one level; a template outdated on both top level and subprocess level is
				// skipped entirely.
				if ((ProcessConstants.TemplateBuildtimeState.VALID == currProxy.getBuildtimeState()
						|| ProcessConstants.TemplateBuildtimeState.RELEASED == currProxy.getBuildtimeState())
							&& (!currProxy.isOutdated(false) || !currProxy.isOutdated(true)) /* skip templates outdated on both levels */) {

					cr = new CheckReport(base);

					final SessionToken subSession = createChildSession(session);

					// The first element of the returned pair is the check verdict; unboxing it
					// throws if the manager ever returns null there.
					if (!this.processTemplateManager.checkProcessTemplate(subSession,
																					currTempl,
																					cr,
																					SKIP_REFERENCED_CHECKS).getFirst()) {

						// A broken template blocks startup only when it can be instantiated on
						// some level; if it cannot be instantiated at all, the failure is just
						// logged.
						if (!currProxy.isInstantiable(false) && !currProxy.isInstantiable(true)) {

							String msg;
							final Level level;

							// Not instantiable and current on both levels is logged as a warning,
							// because the template is neither usable nor retired.
							if (!currProxy.isOutdated(false) && !currProxy.isOutdated(true)) {

								msg = "Process template '%s' in process repository '%s' is invalid altough its "
								    + "buildtime state is '%s'. It is not instantiable but also not outdated. Either "
								    + "fix the problem or outdate the template:\n%s";

								msg = String.format(msg,
													currId,
													getUniqueRepositoryName(),
														currProxy.getBuildtimeState(),
														cr.getReportSummary());

								level = Level.WARNING;
							}
							else {

								String msg2;

								if (currProxy.isOutdated(false) && currProxy.isOutdated(true)) {
									msg2 = "top-level and subprocess level";
								}
								else if (currProxy.isOutdated(false)) {
									msg2 = "top-level";
								}
								else {
									msg2 = "subprocess level";
								}

								msg = "Process template '%s' in process repository '%s' is invalid altough its buildtime"
								                    		  + " state is '%s'. It is outdated on %s, so this is only"
								                    		  + " for information purpose:\n%s";

								msg = String.format(msg,
													currId,
													getUniqueRepositoryName(),
													currProxy.getBuildtimeState(),
													msg2,
													cr.getReportSummary());

								level = Level.INFO;
							}

							this.logger.log(level, msg);

						}
						else {

							String msg2;

							if (currProxy.isInstantiable(false) && currProxy.isInstantiable(true)) {
								msg2 = "top-level and subprocess level";
							}
							else if (currProxy.isInstantiable(false)) {
								msg2 = "top-level";
							}
							else {
								msg2 = "subprocess level";
							}

							String msg = "Process template '%s' in process repository '%s' is invalid although its"
									   + " buildtime state is '%s'. Aborting initialisation since it is instantiable"
									   + " (%s). The template needs to be fixed manually within the storage:\n%s";

							msg = String.format(msg,
												currId,
												getUniqueRepositoryName(),
												currProxy.getBuildtimeState(),
												msg2,
												cr.getReportSummary());

							// Throwing here aborts init, so a single instantiable invalid template
							// prevents the whole repository from starting.
							throw new AbortServiceException(msg);
						}
					}
				}
			}
		}
	}


	/**
	 * Retrieves the requesting agent object from the session factory.
	 * @param session the security token of the requesting principal.
	 * @return the session's agent.
	 */
	protected QualifiedAgent getAgentForSession(SessionToken session) {

		// Marks the session active for the lookup only. Callers already inside a session (such as
		// createProcessType) nest this within their own active period.
		super.sessionActive(session);

		try {
			return this.getSessionFactory().checkAndGetTopLevelAgent(session);
		}
		catch (final SecurityTokenIntegrityException e) {
			String msg = "Failed to verify the security token providing the agent. The user is not authenticated"
					   + " properly at the corresponding security manager.";
			throw new ServiceAccessControlException(msg, e);
		}
		finally {
			super.sessionFinished(session);
		}
	}


	/**
	 * Helper method to check whether the licence of the registered server supports the
	 * creation of this type of process templates.
	 *
	 * @param session The session to use.
	 * @param processType The process type to create.
	 *
	 * @return <code>true</code> if the servers licence supports the creation of process types of
	 * 		   this type, or if it does not have any process type restrictions, <code>false</code>
	 * 		   otherwise.
	 *
	 */
	protected boolean processTypeSupported(final SessionToken session,
								 	 	   final String processType) {

		try {

			//System administrators are not affected by any licence restrictions.
			if (sessionHasOneCapability(session, "SystemRole")) {
				return true;
			}

			final SessionToken subSession = createChildSession(session);

			final LicenceManager licMgr = this.registry.getServiceOfType(subSession, "LicenceManager", LicenceManager.class);

			LicenceInformation licence;

			// If the parameterless call fails with UndeclaredThrowableException, the older
			// session-based call is tried instead.
			try {
				licence = licMgr.getLicenceInformation();
			}
			catch(final UndeclaredThrowableException ute) {

				if (this.logger.isLoggable(Level.INFO)) {
					String msg = "Your licence manager uses the old licence model. Please"
							   + " update the server and the licence.";

					this.logger.log(Level.INFO, msg);
				}

				licence = licMgr.getLicenceInformation(session);
			}

			final String[] types =licence.getProcessTypeLimit();

			// A null limit means no restriction, so every type is allowed. An empty array allows
			// none.
			if (types == null) {
				return true;
			}

			for (final String type : types) {
				if (type.equals(processType)) {
					return true;
				}
			}

			return false;

		}
		catch (final ServiceNotKnownException snke) {

			String msg = "Could not retrieve licence manager for checking for process type restrictions. Aborting.";

			this.logger.log(Level.SEVERE, msg, snke);
			throw new InternalServiceException(msg, snke);
		}
	}


	/**
	 * Helper method to create a simple initial template status.
	 * @param templateID The template id for the status to create.
	 * @param pmf The model factory to use.
	 * @return A valid template status.
	 */
	protected TemplateStatus getInitialStatus(final UUID templateID,
											  final ProcessModelFactory pmf) {

		// The new root template starts VALID, is usable at top level only, and is neither
		// instantiable, derivable nor outdated; all reason texts are empty.
		final boolean topLevelUsage = true;
		final boolean derivable = false;
		final String derivableComment = "";
		final boolean tlOutdated = false;
		final String tlOutdatedComment = "";
		final boolean spOutdated = false;
		final String spOutdatedComment = "";
		final boolean tlInstantiable = false;
		final String tlInstantiableComment = "";
		final boolean spInstantiable = false;
		final String spInstantiableComment = "";
		final boolean tlInstancesMigratableTo = false;
		final String tlInstancesMigratableComment = "";
		final boolean spInstancesMigratableTo = false;
		final String spInstancesMigratableComment = "";
		final boolean tlInstancesChangeable = false;
		final String tlInstancesChangeableComment = "";
		final boolean spInstancesChangeable = false;
		final String spInstancesChangeableComment = "";
		// Only the agent with username 'supervisor' may start instances of the initial template.
		final String starterRule = "Agent(username='supervisor')";

		return pmf.createTemplateStatus(templateID,
								ProcessConstants.TemplateBuildtimeState.VALID,
								ProcessConstants.TemplateUsage.NO_SUBPROCESS,
								topLevelUsage,
								derivable,
								derivableComment,
								tlOutdated,
								tlOutdatedComment,
								spOutdated,
								spOutdatedComment,
								tlInstantiable,
								tlInstantiableComment,
								spInstantiable,
								spInstantiableComment,
								tlInstancesMigratableTo,
								tlInstancesMigratableComment,
								spInstancesMigratableTo,
								spInstancesMigratableComment,
								tlInstancesChangeable,
								tlInstancesChangeableComment,
								spInstancesChangeable,
								spInstancesChangeableComment,
								starterRule);
	}


	/**
	 * Returns a valid template status, setting all fields that are relevant for buildtime state
	 * 'valid' and that can be set automatically to sensible defaults.
	 *
	 * @param status The current template status for which to create
	 * 				 an updated (valid) one.
	 * @param pmf The process model factory to use.
	 *
	 * @return The valid template status.
	 */
	protected TemplateStatus getValidStatus(final TemplateStatus status,
			 								final ProcessModelFactory pmf) {

		return ProcessModelTools.updateTemplateStatus(status,
													  ProcessConstants.TemplateBuildtimeState.VALID,
													  pmf);
	}


	/**
	 * Returns a released status, setting all fields that are relevant for buildtime state
	 * 'released' and that can be set automatically to sensible defaults.
	 *
	 * @param status The current template status for which to create
	 * 				 an updated (released) one.
	 * @param pmf The process model factory to use.
	 *
	 * @return The released template status.
	 */
	protected TemplateStatus getReleaseStatus(final TemplateStatus status,
			 								  final ProcessModelFactory pmf) {

		return ProcessModelTools.updateTemplateStatus(status,
													  ProcessConstants.TemplateBuildtimeState.RELEASED,
													  pmf);
	}


	/**
	 * Retrieves all available templates of this process repository, including all child templates
	 * of the root templates of all process types. Logs a warning if their amount exceeds the cache size.
	 *
	 * @param session The session to use.
	 *
	 * @return All available templates, with their proxies.
	 */
	protected Map<Template, TemplateProxy> getAllAvailableTemplates(SessionToken session) {

		final Map<Template, TemplateProxy> ret = new HashMap<Template, TemplateProxy>();
		final Collection<ProcessType> processTypes = this.getAllProcessTypes(session);
		// Collected in a set so a child shared by several parents is fetched only once. Recursion
		// still follows every path, and a cycle in the child references would never end.
		final Collection<TemplateProxy> templateProxies = new HashSet<>();

		for (ProcessType processType : processTypes) {
			final TemplateProxy current = processType.getRootTemplate();

			templateProxies.add(current);
			this.addChildren(session, current, templateProxies);
		}
		for (TemplateProxy templateProxy : templateProxies) {
			// Keys are the loaded templates, so equal templates under different proxies would
			// overwrite each other.
			ret.put(getTemplateManager().getTemplate(session, templateProxy.getID()), templateProxy);
		}

		// Only logs a warning. A non-positive cache size therefore warns whenever any template
		// exists.
		if (ret.size() > CACHE_SIZE) {
			String msg = "The process repository cache should be enlarged, the amount of template proxies (%d)"
					   + " exceeded the cache size (%d)!";
			logger.warning(String.format(msg, ret.size(), CACHE_SIZE));
		}
		return ret;
	}

	/**
	 * Recursively adds children (templates that can be referenced in subprocesses) to
	 * a given parent.
	 * @param session The session to use.
	 * @param parent The parent template.
	 * @param templateProxies The already found templates.
	 */
	private void addChildren(SessionToken session, TemplateProxy parent, Collection<TemplateProxy> templateProxies) {

		// Depth-first recursion; depth grows with the nesting of subprocesses.
		final List<UUID> childTemplates = parent.getChildTemplateIDs();

		for (UUID childTemplate : childTemplates) {
			final TemplateProxy current = this.getTemplateManager().getTemplateProxy(session, childTemplate);

			templateProxies.add(current);
			this.addChildren(session, current, templateProxies);
		}
	}

}
