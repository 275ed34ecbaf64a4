/*
 * Provides the shared behaviour of a template-managing service. It reads four configuration flags,
 * resolves its factories and services from the registry in init, and answers template queries by
 * delegating to templateStorage. Almost every public call is bracketed by sessionActive and
 * sessionFinished, and storage DataSourceExceptions are turned into the unchecked
 * InternalServiceException. New templates pass checkNewTemplates before internalStoreNewTemplate
 * stores them, and that method recursively stores embedded processes under fresh negative IDs
 * mapped to their outermost template. Status changes need an update lock, kept in
 * templateUpdateLocks under intermediateTemplateLock. templateStorage and templateUpdateLocks are
 * not assigned in this class, so whatever extends it must set them before first use.
 */
package de.bellero.adept2.core.processmanager.abstractimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.checks.LWPReferenceCheck;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.IDWrappingTemplate;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateNode;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.WritableTemplateNode;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.locking.AcquireLockException;
import de.bellero.adept2.util.locking.ReleaseLockException;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.logging.Level;

import nl.GlobalMessagesLoader;

import org.apache.commons.configuration2.Configuration;

/**
 * Describes the four keys the constructor reads. TestMode picks the execution check set in
 * getChecks. CacheSize, SkipChecks and EagerLoading together decide in start whether all templates
 * are preloaded on a background thread; all three must allow it.
 */
@ConfigurationDescription(properties = {
        @Property(name = AbstractTemplateManager.CONF_TEST_MODE_STATUS, type = Property.Type.BOOLEAN, defaultValue = "NO", description = "Specifies whether to use the test client checks instead of the production checks for all existing and new templates."),
        @Property(name = AbstractTemplateManager.CONF_CACHE_SIZE, type = Property.Type.LONG, defaultValue = "250", description = "Specifies the size for the cache to use. If this value is 0 or less, no caching will be used. "
                + "The size specifies the amount of cached objects. Usually each object type counts separately, i. e. the same amount of process templates and instances will be cached."),
        @Property(name = AbstractTemplateManager.CONF_SKIP_CHECKS, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Specifies whether the initial process template checks should be performed or if "
                + "they should be skipped to decrease starting time."),
        @Property(name = AbstractTemplateManager.CONF_EAGER_LOADING, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Specifies whether all templates should be loaded at startup. This may be useful along with skipped checks to speed up methods like findTemplates. "
                + "If the initial template checks are performed, this setting will be ignored, since all templates will be loaded for the checks anyway. "
                + "This setting will also be ignored, if the cache is disabled, i.e. " + AbstractTemplateManager.CONF_CACHE_SIZE + " = 0.") })
public abstract class AbstractTemplateManager extends AbstractAuthenticatedService implements ProcessManager,
        TemplateManager, TemplateStatusProvider {

    // Configuration keys shared by the annotation above and the constructor lookups, so a renamed
    // constant changes which configuration entry is read.
    public static final String CONF_TEST_MODE_STATUS = "TestMode";
    public static final String CONF_CACHE_SIZE = "CacheSize";
    public static final String CONF_SKIP_CHECKS = "SkipChecks";
    public static final String CONF_EAGER_LOADING = "EagerLoading";
    // Section identifier used for every entry this class adds to a CheckReport, both in
    // storeNewTemplates and in checkNewTemplates, so callers can tell these entries apart from
    // those the check runner writes.
    public static final String CHECK_REPORT_ID = "Template Storage Checks";

    // Copied once from the configuration in the constructor and final afterwards, so a changed
    // configuration only takes effect when a new manager is constructed.
    protected final boolean TEST_MODE;
    protected final long CACHE_SIZE;
    protected final boolean SKIP_CHECKS;
    protected final boolean EAGER_LOADING;
    // Monitor that serialises every access to templateUpdateLocks in lockTemplateForUpdates,
    // hasUpdateLock and unlockTemplateForUpdates. This makes each check-then-put or
    // check-then-remove sequence atomic across threads.
    protected final Object intermediateTemplateLock;

    // Maps a template ID to the top-level agent holding its update lock. An entry is added only
    // after the storage lock succeeded and removed only when the storage reports no remaining
    // locks; every access here happens inside a block synchronised on intermediateTemplateLock.
    protected Map<UUID, QualifiedAgent> templateUpdateLocks;
    // Backend for all template data, statuses, parent and base mappings and update lock counts;
    // every query method below delegates to it.
    protected TemplateStorage templateStorage;
    protected ProcessModelFactory pmf;
    protected LocalisationFactory locFactory;
    protected FilterFactory filterFactory;
    protected LogManager logManager;
    protected ProcessCheckService processChecks;
    // Single-thread executor for eager preloading, created in start. It is volatile because the
    // loading thread clears it when done while shutdown reads it from another thread. It stays
    // null when preloading was not configured or has already finished.
    protected volatile ExecutorService cacheTemplateExecutor;

    /**
     * Creates the template manager without additional required services.
     *
     * @throws ConfigurationException
     *            if the configuration is not valid
     */
    protected AbstractTemplateManager(final Configuration configuration, final Registry systemRegistry) throws ConfigurationException {
        // Delegates with empty arrays, so the only required services are the ones the other
        // constructor always appends.
        this(configuration, systemRegistry, new String[] {}, new String[] {});
    }

    protected AbstractTemplateManager(final Configuration configuration, final Registry systemRegistry,
            final String[] startupRequiredSvcs, final String[] runtimeRequiredSvcs) throws ConfigurationException {
        // Appends this class's own dependencies to the caller's lists. LogManager and
        // ProcessChecks must be present at startup because init fetches them; LicenceManager is
        // only needed at runtime, when processTypeSupported looks it up.
        super(configuration, systemRegistry, ArrayTools.join(new String[][] { startupRequiredSvcs, { "LogManager", "ProcessChecks" } }),
                ArrayTools.join(new String[][] { runtimeRequiredSvcs, { "LicenceManager" } }), ProcessManager.class);
        this.TEST_MODE = configuration.getBoolean(CONF_TEST_MODE_STATUS);
        this.CACHE_SIZE = configuration.getLong(CONF_CACHE_SIZE);
        this.SKIP_CHECKS = configuration.getBoolean(CONF_SKIP_CHECKS);
        this.EAGER_LOADING = configuration.getBoolean(CONF_EAGER_LOADING);
        // Created eagerly as a plain object so the lock methods always have the same monitor to
        // synchronise on.
        this.intermediateTemplateLock = new Object();
    }

    @Override
    public void init(final URI[] localExportedUris, final URI[] globalExportedUris) throws AbortServiceException {
        // The parent is initialised first because the lookups below use the registry and
        // createSession provided by it.
        super.init(localExportedUris, globalExportedUris);

        pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
        locFactory = registry.getModelFactory("LocalisationFactory", LocalisationFactory.class);

        // Session used only for the two service lookups that require one; model factories are
        // obtained without a session.
        SessionToken initSession = createSession();
        logManager = registry.getServiceOfType(initSession, "LogManager", LogManager.class);
        processChecks = registry.getServiceOfType(initSession, "ProcessChecks", ProcessCheckService.class);
        filterFactory = registry.getModelFactory("FilterFactory", FilterFactory.class);
    }

    @Override
    public void start() throws AbortServiceException {
        logMethodEntry("AbstractTemplateManager.start", null, "method entry");
        try {
            super.start();
            // Preloading runs only if all three conditions hold. For example, SkipChecks=true,
            // CacheSize=250 and EagerLoading=true start it, while CacheSize=0 or SkipChecks=false
            // leaves the executor null.
            if (SKIP_CHECKS && CACHE_SIZE > 0 && EAGER_LOADING) {

                // create executor
                Adept2ThreadFactory atf = new Adept2ThreadFactory("CacheTemplatesThread", 1, logger);
                // Assigned before the Runnable is submitted, because the Runnable shuts down and
                // clears this very field once it has walked all templates.
                this.cacheTemplateExecutor = ExecutorTools.createExecutor(1, atf, true);

                // create session
                SessionToken session = getSessionFactory().getSessionToken(getURIs());

                // create method call
                Runnable cacheTemplates = new Runnable() {

                    @Override
                    public void run() {
                        // Walks the normal template IDs through getTemplateManager(), which
                        // returns this manager, so each template is loaded by the regular
                        // getTemplate path. The loaded Template is used only for the log line;
                        // loading it is the point of the loop.
                        for (UUID id : getTemplateManager().getAllTemplateIDs(session)) {
                            Template template = getTemplateManager().getTemplate(session, id);
                            String msg = "Load template %s (%s) into cache.";
                            msg = String.format(msg, template.getName(), template.getID());
                            getLogger().fine(msg);
                            // Thread.interrupted also clears the flag. shutdownNow in shutdown
                            // interrupts this thread, so a shutdown during preloading stops the
                            // loop after the current template.
                            if (Thread.interrupted()) {
                                break;
                            }
                        }
                        // The worker shuts down its own executor; ExecutorService.shutdown does
                        // not wait, so this does not block the running task. Clearing the field
                        // tells shutdown that there is nothing left to stop.
                        cacheTemplateExecutor.shutdown();
                        cacheTemplateExecutor = null;
                    }
                };

                // execute
                cacheTemplateExecutor.execute(cacheTemplates);
            }
        } finally {
            // Exit is logged in finally, so it also appears when super.start throws an
            // AbortServiceException.
            logMethodExit("method exit");
        }
    }

    @Override
    public void shutdown(final boolean emergency) {

        // wait till all threads are finished
        super.awaitActiveSessions(emergency);

        // end still running cache template executor
        if (cacheTemplateExecutor != null) {
            // Interrupts a preload still in progress and waits for it to end before the parent
            // shutdown runs, so no template load overlaps with the parent's teardown.
            cacheTemplateExecutor.shutdownNow();
            ExecutorTools.awaitTermination(cacheTemplateExecutor);
        }

        // rest
        super.shutdown(emergency);
    }

    @Override
    public TemplateManager getTemplateManager() {
        // This object plays both roles, so callers of getTemplateManager, including the preload
        // Runnable, reach the template methods defined here.
        return this;
    }

    @Override
    public URI[] getExecutionLogManager(final SessionToken session) {
        // Returns the URIs of the LogManager resolved in init; the session argument is not
        // consulted.
        return logManager.getURIs();
    }

    @Override
    public Template getTemplate(final SessionToken session, final UUID templateID) {

        // Like most public methods here, the work is bracketed by sessionActive and a
        // sessionFinished in finally. shutdown waits on active sessions through
        // awaitActiveSessions, so each activation must be paired with its release even when the
        // call throws.
        super.sessionActive(session);
        try {
            try {

                // The parent lookup uses the ID of the stored template, not the requested one.
                final Template unreplaced = templateStorage.getTemplate(templateID);

                UUID parentID = templateStorage.getParentTemplateID(unreplaced.getID());
                Template ret;

                // if this is a embedded template, wrap with the correct wrapper
                if (parentID != null) {
                    // A non-null parent means the template is embedded in another one, and it is
                    // returned wrapped together with that parent ID. Templates without a parent
                    // are returned exactly as stored.
                    ret = new IDWrappingTemplate(unreplaced, parentID);
                } else {
                    ret = unreplaced;
                }
                return ret;
            } catch (DataSourceException dse) {
                String msg = String.format(
                        "Failed when accessing the template storage for retrieval of template '%1$s'.", templateID);
                this.logger.severe(msg);
                // Storage failures are logged as severe and rethrown unchecked, so
                // DataSourceException never appears in the public signatures.
                throw new InternalServiceException(msg, dse);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public TemplateReference getTemplateReference(SessionToken session, UUID templateID) {
        super.sessionActive(session);
        try {
            // The manager itself is passed to the storage together with the ID when the reference
            // is built.
            return templateStorage.getTemplateReference(templateID, this);
        } catch (DataSourceException dse) {
            String msg = String.format(
                    "Failed when accessing the template storage for retrieval of template reference for '%1$s'.",
                    templateID);
            this.logger.severe(msg);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public Set<TemplateReference> getAllTemplateReferences(SessionToken session) {
        super.sessionActive(session);
        try {
            // Covers the references the storage returns for this manager; unlike
            // getAllTemplateIDs, no template kind mask is given.
            return templateStorage.getAllTemplateReferences(this);
        } catch (DataSourceException dse) {
            String msg = String.format(
                    "Failed when accessing the template storage for retrieval of all template references.");
            this.logger.severe(msg);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator(SessionToken session) {
        super.sessionActive(session);
        try {
            // Iterator variant of the call above; paging over the references is left to the
            // storage's iterator.
            return templateStorage.getAllTemplateReferencesIterator(this);
        } catch (DataSourceException dse) {
            String msg = String
                    .format("Failed when accessing the template storage for retrieval of a template reference iterator.");
            this.logger.severe(msg);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public TemplateKind getTemplateKind(final SessionToken session, final UUID templateID) {

        super.sessionActive(session);
        try {
            try {

                // A template counts as embedded when the storage knows a parent for it. It counts
                // as modified when its base template ID differs from its own ID, so a template
                // that is its own base is unmodified.
                final boolean isEmbedded = (templateStorage.getParentTemplateID(templateID) != null);
                final boolean isModified = !(templateStorage.getBaseTemplateID(templateID).equals(templateID));

                final TemplateKind kind;
                // Worked cases: a parent and a different base give EMBEDDED_MODIFIED, a parent
                // only gives EMBEDDED, a different base only gives INSTANCE_SPECIFIC, and neither
                // gives NORMAL. EMBEDDED_INSTANCE_SPECIFIC, which findReferencingTemplates asks
                // for, is never returned here.
                if (isEmbedded && isModified) {
                    kind = TemplateKind.EMBEDDED_MODIFIED;
                } else if (isEmbedded) {
                    kind = TemplateKind.EMBEDDED;
                } else if (isModified) {
                    kind = TemplateKind.INSTANCE_SPECIFIC;
                } else {
                    kind = TemplateKind.NORMAL;
                }

                return kind;
            } catch (DataSourceException dse) {
                String msg = String.format(
                        "Failed when accessing the template storage for retrieval of template kind for '%1$s'.",
                        templateID);
                this.logger.severe(msg);
                throw new InternalServiceException(msg, dse);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public Set<UUID> getAllTemplateIDs(final SessionToken session) {

        super.sessionActive(session);
        try {
            // Only the NORMAL mask is used, so embedded and instance-specific templates are left
            // out. findTemplates and the preload in start therefore only see normal templates.
            return templateStorage.getAllTemplateIDs(TemplateKind.NORMAL.getMask());
        } catch (DataSourceException dse) {
            String msg = String.format(
                    "Failed when accessing the template storage for retrieval of all template IDs.");
            this.logger.severe(msg);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public Set<UUID> getAllTemplateIDs(final SessionToken session, final TemplateKind kind) {
        super.sessionActive(session);
        try {
            // Passes the kind's mask to the storage. Masks are combined with | elsewhere, as in
            // storeNewTemplates, to request several kinds in one query.
            return templateStorage.getAllTemplateIDs(kind.getMask());
        } catch (DataSourceException dse) {
            String msg = String.format(
                    "Failed when accessing the template storage for retrieval of all template IDs.");
            this.logger.severe(msg);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(SessionToken session) {
        super.sessionActive(session);
        try {
            // Same NORMAL-only selection as getAllTemplateIDs(session), handed out as a storage
            // iterator.
            return templateStorage.getAllTemplateIDsIterator(TemplateKind.NORMAL.getMask());
        } catch (DataSourceException dse) {
            String msg = String.format(
                    "Failed when accessing the template storage for retrieval of all template IDs.");
            this.logger.severe(msg);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(SessionToken session, TemplateKind kind) {
        super.sessionActive(session);
        try {
            // Iterator counterpart of getAllTemplateIDs(session, kind), with the same mask
            // semantics.
            return templateStorage.getAllTemplateIDsIterator(kind.getMask());
        } catch (DataSourceException dse) {
            String msg = String.format(
                    "Failed when accessing the template storage for retrieval of all template IDs.");
            this.logger.severe(msg);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public Set<TemplateReference> findTemplates(final SessionToken session, final Filter templateFilter,
            final Filter templateStatusFilter) {

        // Filtering happens in memory. Every normal template is loaded through getTemplate and
        // tested, so the cost grows with the number of stored templates.
        super.sessionActive(session);
        try {

            final Set<TemplateReference> results = new HashSet<>();

            // get all normal, non-embedded templates
            for (final UUID templateID : getAllTemplateIDs(session)) {

                // check whether the non-embedded process matches the template filter
                final Template template = getTemplate(session, templateID);
                // A null filter accepts every template; with both filters null, a reference for
                // every normal template is returned.
                if ((templateFilter != null) && !(templateFilter.matches(template))) {
                    continue;
                }

                // check whether the non-embedded process matches the template status filter
                if (templateStatusFilter != null) {
                    // The status is fetched only when a status filter exists and the template
                    // filter has already matched, so rejected templates cost no status lookup.
                    TemplateStatus status = getTemplateStatus(session, templateID);
                    if (!(templateStatusFilter.matches(status))) {
                        continue;
                    }
                }

                // add matching process to result
                results.add(getTemplateReference(session, templateID));
            }

            return results;
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<TemplateReference>> findTemplatesIterator(SessionToken session,
            Filter templateFilter, Filter templateStatusFilter) {
        super.sessionActive(session);
        try {
            final Set<TemplateReference> templates = findTemplates(session, templateFilter, templateStatusFilter);
            // The full result set is computed first and handed to an in-memory iterator, so
            // nothing is streamed from storage.
            return new MemoryBasedCopyingRemoteIterator<>(templates);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public CheckReport storeNewTemplate(final SessionToken session, final Template template,
            final TemplateStatus templateStatus, final Locale... locales) {
        // Wraps the single template and status in one-element arrays so both entry points share
        // the same checking and storing path.
        return storeNewTemplates(session, new Template[] { template }, new TemplateStatus[] { templateStatus },
                locales);
    }

    @Override
    public CheckReport storeNewTemplates(SessionToken session, Template[] templates,
            TemplateStatus[] templateStatuses, Locale... locales) {
        // The arrays are validated before a session becomes active. They are read by index in
        // parallel, so templateStatuses[i] belongs to templates[i] and must be at least as long as
        // templates.
        ArgChecks.noNulls(templates, "templates");
        ArgChecks.noNulls(templateStatuses, "templateStatus");
        super.sessionActive(session);
        try {
            // Compile a set of IDs of all already stored templates
            // This is done once at the beginning instead of querying for every template
            final Set<UUID> templateIDs;
            try {
                // One query with four kind masks combined covers normal, embedded,
                // instance-specific and embedded-modified templates. An ID used by any of them
                // counts as existing, and this snapshot is taken before any template of the batch
                // is stored.
                templateIDs = templateStorage
                        .getAllTemplateIDs(TemplateKind.NORMAL.getMask() | TemplateKind.EMBEDDED.getMask()
                                | TemplateKind.INSTANCE_SPECIFIC.getMask() | TemplateKind.EMBEDDED_MODIFIED.getMask());
            } catch (DataSourceException e) {
                throw new InternalServiceException("Error while accessing the storage!", e);
            }

            // establish the result
            final CheckReport ret = LocalisedCheckReport.createLocalisedCheckReport(getURIs()[0], locFactory, locales);

            // do the checks
            if (checkNewTemplates(session, templates, templateStatuses, ret)) {

                // store templates which have not been stored before, inform about those that already exist
                for (int i = 0; i < templates.length; i++) {

                    // Templates are stored only if every check passed. An ID already in storage
                    // adds an INFO entry instead of failing; for example, with A new and B
                    // existing, A is stored and the report holds one INFO entry naming B.
                    if (templateIDs.contains(templates[i].getID())) {

                        final URI templateURI = ProcessElementIdentifierTools.getTemplateIdentifier(templates[i],
                                registry.getInstanceName());

                        LocalisedCheckReport.addLocalisedReportEntry(ret, CHECK_REPORT_ID, ResultType.INFO, new URI[] { templateURI },
                                "TemplMgr.TemplateAlreadyExist", GlobalMessagesLoader.getProvider(), templates[i]);
                    } else {
                        // The template's own ID is passed as embeddedID, so a top-level template
                        // keeps its ID. The null ID list makes this outermost call the one that
                        // records the embedded-to-parent mapping.
                        internalStoreNewTemplate(session, templates[i], templateStatuses[i], templates[i].getID(), null);
                    }
                }
            }

            // Returned whether or not anything was stored, so callers read the outcome from the
            // report's entries and result.
            return ret;
        } finally {
            super.sessionFinished(session);
        }
    }

    // Runs the configured template checks on each template of the batch and checks how each
    // referenced subprocess may be used, writing every finding to report. It returns true only if
    // no check failed.
    protected boolean checkNewTemplates(SessionToken session, Template[] templates, TemplateStatus[] templateStatuses, CheckReport report) {
        super.sessionActive(session);
        try {
            // check whether templates are consistent

            // ---- initialize result ----
            boolean ret = true;

            // ---- initialize checks ----
            // consistency checks, structural checks, execution checks
            // and check for equal dynamic data elements both in this new template and its embedded children
            final ProcessTemplateCheck[] checks = getChecks(session, templates);

            // ---- initialize check runner ----
            final ProcessTemplateCheckRunner checkRunner = new ProcessTemplateCheckRunner(checks);

            // ---- execute all checks ----
            final Map<UUID, TemplateStatus> childTemplateStatuses = new HashMap<>(templates.length);
            // childTemplateStatuses fills up as the loop advances. A reference to a template
            // earlier in the same batch uses the status supplied with it, while one later in the
            // batch is not in the map yet and is looked up in storage.
            for (int i = 0; i < templates.length; i++) {
                final Template template = templates[i];
                final URI templateURI = ProcessElementIdentifierTools.getTemplateIdentifier(template,
                        registry.getInstanceName());

                // Entered before this template's references are scanned, so a template that
                // references itself is judged by its own new status.
                childTemplateStatuses.put(template.getID(), templateStatuses[i]);

                // check the current template
                ret &= checkRunner.performCheck(template, new NodeRelations(template), report);

                // A null status skips these checks. They only add INFO entries and never make the
                // result false.
                if (templateStatuses[i] != null) {
                    if (templateStatuses[i].getBuildtimeState() != TemplateBuildtimeState.RELEASED) {
                        LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_REPORT_ID, ResultType.INFO, new URI[] { templateURI },
                                "TemplMgr.BuildtimeStateNotReleased", GlobalMessagesLoader.getProvider(), template,
                                NonLocalisedString.nonLoc(templateStatuses[i].getBuildtimeState()));
                    }
                    if (!templateStatuses[i].isInstantiable(false)) {

                        LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_REPORT_ID, ResultType.INFO, new URI[] { templateURI },
                                "TemplMgr.TemplateNotInstantiable", GlobalMessagesLoader.getProvider(), template);
                    }

                    if (!templateStatuses[i].isTopLevelUsable()) {

                        LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_REPORT_ID, ResultType.INFO, new URI[] { templateURI },
                                "TemplMgr.TemplateNotTopLevel", GlobalMessagesLoader.getProvider(), template);
                    }
                }

                // Collects the referenced processes of this template, descending into embedded
                // processes, so a reference inside an embedded template is checked on behalf of
                // the outer template.
                Collection<ReferencedProcess> subProcNodes = new HashSet<>();
                getDirectlyReferencedProcs(template, subProcNodes);

                for (ReferencedProcess ebp : subProcNodes) {
                    UUID childTemplateID = ebp.getTemplateID();

                    TemplateStatus childTemplateStatus = null;

                    // A status supplied in this batch takes precedence over the stored one. An
                    // IllegalArgumentException from the storage lookup is reported as an unknown
                    // child template and fails the batch, leaving childTemplateStatus null.
                    if (!childTemplateStatuses.containsKey(childTemplateID)) {
                        try {
                            childTemplateStatus = this.getTemplateStatus(session, childTemplateID);
                        } catch (IllegalArgumentException iae) {
                            LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_REPORT_ID, ResultType.FAILURE, new URI[] { templateURI },
                                    "TemplMgr.UnknownChildTemplate", GlobalMessagesLoader.getProvider(), template,
                                    NonLocalisedString.nonLoc(childTemplateID));
                            ret &= false;
                        }
                    } else {
                        childTemplateStatus = childTemplateStatuses.get(childTemplateID);
                    }

                    if (childTemplateStatus != null) {
                        // fork tells whether the reference starts the child as its own process or
                        // runs it as a subprocess, which decides the rules applied below.
                        boolean fork = ebp.fork();

                        if (childTemplateStatus != null) {

                            // A forked child must be usable at top level. A non-forked child must
                            // allow use as a reference, either AS_REFERENCE or COPY_OR_REFERENCE;
                            // for example, a non-forked reference to a child allowing neither adds
                            // a FAILURE and makes the result false.
                            if (fork) {
                                if (!childTemplateStatus.isTopLevelUsable()) {
                                    LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_REPORT_ID, ResultType.FAILURE,
                                            new URI[] { templateURI }, "TemplMgr.ForkedSubprocessNoTopLevel",
                                            GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(childTemplateID), template);
                                    ret &= false;

                                }
                            } else
                            if ((childTemplateStatus.getUsageAsSubprocess() != TemplateUsage.AS_REFERENCE)
                                    && (childTemplateStatus.getUsageAsSubprocess() != TemplateUsage.COPY_OR_REFERENCE)) {
                                LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_REPORT_ID, ResultType.FAILURE,
                                        new URI[] { templateURI }, "TemplMgr.NoReferencedSubprocess",
                                        GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(childTemplateID), template);
                                ret &= false;
                            }

                            // isInstantiable is asked with !fork: false for a forked child,
                            // meaning top-level instantiation, and true for a subprocess. The
                            // message key is chosen to match.
                            if (!childTemplateStatus.isInstantiable(!fork)) {
                                String message = fork ? "TemplMgr.NoTopLevelProcess" : "TemplMgr.NoSubProcess";

                                LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_REPORT_ID, ResultType.FAILURE,
                                        new URI[] { templateURI }, message, GlobalMessagesLoader.getProvider(),
                                        NonLocalisedString.nonLoc(childTemplateID), template);
                                ret &= false;
                            }
                        }
                    }
                }
            }

            // If something failed but the report's overall result is not yet FAILURE, a summary
            // FAILURE entry listing every template ID of the batch is added, so a false return is
            // reflected in the report.
            if (!ret && ResultType.FAILURE != report.getCheckResult()) {
                UUID[] templIds = new UUID[templates.length];
                for (int i = 0; templates.length > i; i++) {
                    templIds[i] = templates[i].getID();
                }
                LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_REPORT_ID, ResultType.FAILURE, new URI[] {},
                        "TemplMgr.StoringTemplateFailed", GlobalMessagesLoader.getProvider(),
                        NonLocalisedString.nonLoc(templIds));
            }

            return ret;
        } finally {
            super.sessionFinished(session);
        }
    }

    // Walks the nodes depth-first. A VariableParallelismEBP is replaced by its inner lightweight
    // process, ReferencedProcess objects are collected, and EmbeddedProcess templates are searched
    // recursively. Referenced templates are not entered, so only direct references of this
    // template and its embedded templates are found.
    protected void getDirectlyReferencedProcs(Template templ, Collection<ReferencedProcess> subProcNodes) {
        // The collection belongs to the caller and is filled in place; the template itself is used
        // without a null check.
        ArgChecks.notNull(subProcNodes, "subProcNodes");

        // Find all directly referenced processes (i.e. all ReferencedProcess - maybe in LWPs)
        // and add them to the subprocess collection. Embedded processes are searched recursively.
        for (Node n : templ.getNodes()) {
            ExecutableBusinessProcess ebp = n.getExecutableBusinessProcess();

            // Unpack var par.
            if (ebp instanceof VariableParallelismEBP) {
                ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
            }

            if (ebp instanceof ReferencedProcess) {
                subProcNodes.add((ReferencedProcess) ebp);
            } else if (ebp instanceof EmbeddedProcess) {
                getDirectlyReferencedProcs(((EmbeddedProcess) ebp).getTemplate(), subProcNodes);
            }
        }
    }

    // Stores a template after first storing every embedded template inside it, and returns the
    // possibly wrapped object that was written. embeddedID is the ID to store it under, and
    // embeddedIDList gathers the new IDs of all embedded templates of the tree; it is null only on
    // the outermost call.
    protected Template internalStoreNewTemplate(final SessionToken session, Template template, TemplateStatus templateStatus,
            final UUID embeddedID, Set<UUID> embeddedIDList) {

        super.sessionActive(session);
        try {
            try {


                // embedded templates
                Map<Integer, ExecutableBusinessProcess> embeddedEBPs = new HashMap<>();

                // Only the outermost call, where the list is null, records the parent mapping at
                // the end, once every nested ID is known. Recursive calls share the same set and
                // skip that step.
                boolean needToStoreEmbeddedMapping = embeddedIDList == null;
                if (embeddedIDList == null) {
                    embeddedIDList = new HashSet<>();
                }

                // Only nodes whose EBP type is LWP go to storeAndGetEmbedded. A null result,
                // meaning the node holds no embedded process, leaves the node unchanged.
                for (Node node : template.getNodes()) {

                    if ((node.getExecutableBusinessProcess() != null)
                            && (node.getExecutableBusinessProcess().getType() == EBPType.LWP)) {

                        ExecutableBusinessProcess child = storeAndGetEmbedded(session, node, template.getID(),
                                embeddedIDList);

                        if (child != null) {
                            embeddedEBPs.put(node.getID(), child);
                        }
                    }
                }

                // Replacement EBPs are applied to an existing EBPWrappingTemplate or by wrapping
                // the template, so the stored template points at the embedded templates under
                // their new IDs.
                if (embeddedEBPs.size() > 0) {

                    if (template instanceof EBPWrappingTemplate) {
                        ((EBPWrappingTemplate) template).changeEBPs(embeddedEBPs);
                    } else {
                        template = new EBPWrappingTemplate(template, embeddedEBPs);
                    }
                }

                // overwrite ID of this template?
                if (!(template.getID().equals(embeddedID))) {
                    // For a top-level store embeddedID equals the template's ID and nothing is
                    // wrapped. For an embedded template the fresh negative ID replaces the
                    // original ID, reusing an existing IDWrappingTemplate if there is one.
                    if (template instanceof IDWrappingTemplate) {
                        ((IDWrappingTemplate) template).setTemplateID(embeddedID);
                    } else {
                        template = new IDWrappingTemplate(template, embeddedID);
                    }
                }

                // A given status is stored with buildtime state RELEASED whatever the caller set.
                // Embedded templates arrive with a null status; getTemplateStatus later resolves
                // them to their parent's status.
                if (templateStatus != null) {
                    templateStatus = ProcessModelTools.updateTemplateStatus(templateStatus,
                            TemplateBuildtimeState.RELEASED, pmf);
                }
                // Recursive calls have already stored the embedded templates by now, so children
                // are written before their parent.
                templateStorage.createTemplate(template, templateStatus);

                if (needToStoreEmbeddedMapping) {
                    // getParentTemplateID falls back to the ID itself, so for a top-level template
                    // every collected embedded ID, at any depth, is mapped to that one outermost
                    // template.
                    UUID parentTemplateID = getParentTemplateID(template.getID());
                    for (UUID id : embeddedIDList) {
                        templateStorage.updateEmbeddedTemplateIDs(id, parentTemplateID);
                    }
                }

            } catch (DataSourceException dse) {
                // Names embeddedID when one is set, since that is the ID the template was being
                // stored under.
                String msg = String.format(
                        "Failed when accessing the template storage for storing template '%s'.",
                        (embeddedID != null) ? embeddedID : template.getID());
                this.logger.severe(msg);
                throw new InternalServiceException(msg, dse);
            }
        } finally {
            super.sessionFinished(session);
        }
        // The possibly wrapped template is returned after the finally; storeAndGetEmbedded builds
        // the new EmbeddedProcess from this returned object.
        return template;

    }

    // Returns a replacement EBP for a node that holds an embedded process, directly or inside
    // variable parallelism, and null for any other node.
    protected ExecutableBusinessProcess storeAndGetEmbedded(SessionToken parentSession, Node node, UUID parentID,
            Set<UUID> embeddedIDList) {

        logMethodEntry("AbstractTemplateManager.storeAndGetEmbedded", parentSession, "method entry", parentID, null, null,
                null, null);
        try {
            ExecutableBusinessProcess ret = null;

            ExecutableBusinessProcess oldEBP = node.getExecutableBusinessProcess();
            boolean varPar = false;
            // A variable-parallelism node is unwrapped to its inner process. If that inner process
            // is embedded, the result is wrapped again at the end using the outer node's settings.
            if (oldEBP instanceof VariableParallelismEBP) {
                varPar = true;
                oldEBP = ((VariableParallelismEBP) oldEBP).getLightWeightProcess();
            }

            if (oldEBP instanceof EmbeddedProcess) {

                // A child session of the caller's session is used for the nested store.
                SessionToken session = createChildSession(parentSession);

                EmbeddedProcess embdProcess = (EmbeddedProcess) oldEBP;

                // get new ID for embedded template
                final UUID newID = UUIDTools.createNegativeRandomUUID();
                // Added to the shared set before the recursive store. The outermost
                // internalStoreNewTemplate call maps every ID in this set to the same parent.
                embeddedIDList.add(newID);

                // Recursion: the embedded template is stored under newID with a null status and
                // the shared ID set, which repeats this for its own embedded nodes.
                Template storedEmbeddedTemplate = internalStoreNewTemplate(session,
                        embdProcess.getTemplate(), null, newID, embeddedIDList);

                // The new EmbeddedProcess refers to the stored template, the parent ID and newID.
                // It takes over execution control properties and user attributes from the old
                // process, which is passed as well.
                ret = pmf.createEmbeddedProcess(storedEmbeddedTemplate, parentID, newID,
                        null, null, embdProcess.getExecutionControlProperties(), embdProcess,
                        embdProcess.getUserAttributes());

                if (varPar) {
                    VariableParallelismEBP outerEBP = (VariableParallelismEBP) node.getExecutableBusinessProcess();
                    // Rebuilds the variable-parallelism wrapper around the new embedded process,
                    // copying the indexed inputs, execution control properties, read and write
                    // parameters and user attributes of the original outer EBP.
                    ret = pmf.createVariableParallelismEBP((LightWeightProcess) ret,
                            outerEBP.getIndexedInputParameters(), null, null, outerEBP.getExecutionControlProperties(),
                            outerEBP.getParameters(AccessType.READ), outerEBP.getParameters(AccessType.WRITE),
                            outerEBP,
                            outerEBP.getUserAttributes());
                }
            }
            // Remains null for anything that is not an embedded process, including a
            // variable-parallelism node around a non-embedded process.
            return ret;
        } finally {
            logMethodExit("method exit");
        }
    }

    @Override
    public TemplateStatus getTemplateStatus(final SessionToken session, final UUID templateID) {
        super.sessionActive(session);
        try {
            // Reads with forChanges false; within this class only getAndLockTemplateStatus asks
            // for true.
            return getTemplateStatus(templateID, false);
        } catch (DataSourceException dse) {
            String msg = String.format(
                    "Failed when accessing the template storage for retrieving the template status of '%1$s'.",
                    templateID);
            this.logger.severe(msg);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public TemplateStatus getTemplateStatus(final UUID templateID) throws DataSourceException {
        // Session-less overload that lets DataSourceException reach the caller; the reference
        // searches below use it and wrap the failure themselves.
        return getTemplateStatus(templateID, false);
    }

    protected TemplateStatus getTemplateStatus(final UUID templateID, final boolean forChanges) throws DataSourceException {
        logMethodEntry("AbstractTemplateManager.getTemplateStatus", null, "method entry", templateID, null, null, null,
                null);
        try {
            UUID templateID2 = templateID;
            if (UUIDTools.isNegative(templateID2)) {

                UUID parentTemplateID = templateStorage.getParentTemplateID(templateID2);
                if (parentTemplateID != null) {
                    // embedded template
                    // return parent template status instead
                    templateID2 = parentTemplateID;
                } else {

                    // instance-specific template
                    // get original template status
                    UUID baseTemplateID = templateStorage.getBaseTemplateID(templateID2);
                    templateID2 = baseTemplateID;
                    if (UUIDTools.isNegative(templateID2)) {
                        templateID2 = templateStorage.getParentTemplateID(templateID2);
                    }
                }
            }
            // A non-negative ID is passed to the storage unchanged.
            return templateStorage.getTemplateStatus(templateID2, forChanges);
        } finally {
            logMethodExit("method exit");
        }
    }

    @Override
    public TemplateStatus getAndLockTemplateStatus(SessionToken session, UUID templateID)
            throws AcquireLockException {
        // Takes the update lock first and then reads with forChanges true. If the read fails, the
        // lock is released before the error leaves, so the caller is left unlocked. On success the
        // caller holds the lock and must release it with unlockTemplateStatus, since
        // setTemplateStatus does not release it.
        super.sessionActive(session);
        TemplateStatus templateStatus;
        try {
            lockTemplateForUpdates(session, templateID);
            try {
                templateStatus = getTemplateStatus(templateID, true);
            } catch (DataSourceException dse) {
                String msg = String.format(
                        "Failed when accessing the template storage for retrieving the template status of '%1$s'.",
                        templateID);
                this.logger.severe(msg);

                // A failure to unlock is only logged, and an InternalServiceException wrapping the
                // storage error is still thrown.
                try {
                    unlockTemplateForUpdates(session, templateID);
                } catch (ReleaseLockException rle) {
                    msg = String
                            .format("Failed to unlock template '%1$s' for updates due to a lock exception when trying to recover from a DataSourceException when retrieving the template status.",
                                    templateID);
                    this.logger.log(Level.SEVERE, msg, rle);
                }

                throw new InternalServiceException(msg, dse);
            } catch (RuntimeException re) {
                // Any other runtime failure while reading also releases the lock before the same
                // exception is rethrown unchanged.
                try {
                    unlockTemplateForUpdates(session, templateID);
                } catch (ReleaseLockException rle) {
                    String msg = String
                            .format("Failed to unlock template '%1$s' for updates due to a lock exception when trying to recover from an exception when retrieving the template status.",
                                    templateID);
                    this.logger.log(Level.SEVERE, msg, rle);
                }
                throw re;
            }
        } finally {
            super.sessionFinished(session);
        }
        return templateStatus;
    }

    // Scans every stored template of the five kinds, except the target itself. It returns, per
    // template ID, the nodes whose embedded or referenced process points at templateId; templates
    // without such nodes are absent from the map. Each template is loaded, so this is a full pass
    // over storage.
    protected Map<UUID, Set<Node>> findReferencingTemplates(SessionToken session, UUID templateId) {
        Map<UUID, Set<Node>> ret = new HashMap<>();
        try {
            Set<UUID> allTemplateIDs = templateStorage.getAllTemplateIDs(TemplateKind.NORMAL.getMask()
                    | TemplateKind.INSTANCE_SPECIFIC.getMask() | TemplateKind.EMBEDDED.getMask()
                    | TemplateKind.EMBEDDED_MODIFIED.getMask()
                    | TemplateKind.EMBEDDED_INSTANCE_SPECIFIC.getMask());
            for (UUID currentId : allTemplateIDs) {

                if (currentId.equals(templateId)) {
                    continue;
                }

                Template template = getTemplate(session, currentId);

                for (Node node : template.getNodes()) {
                    ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

                    // Unpack var par.
                    if (ebp instanceof VariableParallelismEBP) {
                        // Variable-parallelism wrappers are unwrapped first, so references inside
                        // them count too.
                        ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
                    }

                    UUID referencedId = null;
                    if (ebp instanceof EmbeddedProcess) {
                        referencedId = ((EmbeddedProcess) ebp).getTemplateID();
                    } else if (ebp instanceof ReferencedProcess) {
                        referencedId = ((ReferencedProcess) ebp).getTemplateID();
                    }
                    // equals is called on templateId, so a node without a referenced ID, where
                    // referencedId is null, simply does not match.
                    if (templateId.equals(referencedId)) {
                        Set<Node> currNodes;
                        if (!ret.containsKey(currentId)) {
                            currNodes = new HashSet<>(4);
                            // Each referencing template gets its node set on first match; later
                            // matches in the same template add to that set.
                            ret.put(currentId, currNodes);
                        } else {
                            currNodes = ret.get(currentId);
                        }
                        currNodes.add(node);
                    }
                }
            }
            return ret;
        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the template storage for retrieval of all template IDs for finding templates referencing '%s'.";
            msg = String.format(msg, templateId);
            throw new InternalServiceException(msg, dse);
        }
    }

    // Supplied by the concrete manager. Both reference searches below treat a non-empty result as
    // the template still being in use.
    protected abstract Set<InstanceReference> findRunningInstances(SessionToken session, UUID templateId);

    /**
     * Finds all templates which are instantiable and which are directly referencing a given template. In addition to
     * this, instead of the reference check all running instances of the checked templates are searched.
     */
    protected Set<UUID> findReferencingInstantiableTemplates(SessionToken session, UUID templateId, int refMask) {

        Set<UUID> ret = new HashSet<>();
        // Get all potential processes referencing our template.
        Map<UUID, Set<Node>> allReferences = findReferencingTemplates(session, templateId);

        // Check for each process if it uses the templateId via embedded or referenced process.
        for (Entry<UUID, Set<Node>> current : allReferences.entrySet()) {

            Set<Node> nodes = current.getValue();

            // Prevent unnecessary getTemplate calls ...
            if (null == nodes) {
                Template template = getTemplate(session, current.getKey());
                nodes = template.getNodes();
            }

            for (Node node : nodes) {
                ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

                // Unpack var par.
                if (ebp instanceof VariableParallelismEBP) {
                    ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
                }

                UUID refId = null;
                // An embedded reference counts only when the EMBEDDED bit is set in refMask.
                if (0 != (TemplateReferenceKind.EMBEDDED.getMask() & refMask) && (ebp instanceof EmbeddedProcess)) {
                    refId = ((EmbeddedProcess) ebp).getTemplateID();

                } else if (ebp instanceof ReferencedProcess) {
                    ReferencedProcess referencedProcess = (ReferencedProcess) ebp;
                    boolean forked = referencedProcess.fork();

                    // This is quite hard to understand, lets spell it out:
                    // We want not forked and "ref" -> consume
                    // We want forked and "forked" -> consume
                    if (!forked && (0 != (TemplateReferenceKind.REFERENCED.getMask() & refMask)) || forked
                            && (0 != (TemplateReferenceKind.FORKED.getMask() & refMask))) {
                        // A plain reference counts with the REFERENCED bit and a forked one with
                        // the FORKED bit. For example, refMask=FORKED takes a forked reference but
                        // ignores a non-forked one.
                        refId = referencedProcess.getTemplateID();
                    }
                }

                if (templateId.equals(refId)) {

                    try {
                        TemplateStatus templateStatus = getTemplateStatus(current.getKey());

                        // A referencing template that is instantiable in either way is added, and
                        // its remaining nodes are skipped. Otherwise it still counts if
                        // findRunningInstances reports any instance.
                        if (templateStatus.isInstantiable(true) || templateStatus.isInstantiable(false)) {
                            ret.add(current.getKey());
                            break;
                        }
                    } catch (DataSourceException dse) {
                        String msg = "Failed retrieving template status of template '%s' while searching for templates referencing '%s'.";
                        msg = String.format(msg, current.getKey(), templateId);
                        throw new InternalServiceException(msg, dse);
                    }

                    // Reached only when the status check did not add the template, and evaluated
                    // once per matching node.
                    Set<InstanceReference> templatesRunningInstances = findRunningInstances(session, current.getKey());
                    if (templatesRunningInstances.size() > 0) {
                        ret.add(current.getKey());
                    }
                }
            }
        }

        return ret;
    }

    // Walks down from templateId through embedded and referenced processes, collecting referenced
    // templates whose instantiability for their use equals findInstantiable. checked records
    // visited IDs, so cycles and shared children are processed once; setTemplateStatus passes a
    // new empty set.
    protected Set<UUID> findReferencedInstantiableTemplates(SessionToken session, UUID templateId,
            Set<UUID> checked, boolean findInstantiable) {

        // Prevent us from running loopy.
        if (checked.contains(templateId)) {
            // A template already visited contributes nothing, which ends the walk on cyclic
            // references.
            return Collections.emptySet();
        }

        Set<UUID> ret = new HashSet<>();

        Template template = getTemplate(session, templateId);

        // Marked after loading and before recursing, so a cycle back to this template stops at the
        // check above.
        checked.add(templateId);

        for (Node n : template.getNodes()) {

            ExecutableBusinessProcess ebp = n.getExecutableBusinessProcess();
            // Unpack var par.
            if (ebp instanceof VariableParallelismEBP) {
                ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
            }

            // With findInstantiable false, as setTemplateStatus passes, this starts false, and
            // findRunningInstances is never called in that mode.
            boolean searchRunning = findInstantiable;
            UUID refId = null;

            if (ebp instanceof EmbeddedProcess) {
                refId = ((EmbeddedProcess) ebp).getTemplateID();
            } else if (ebp instanceof ReferencedProcess) {
                ReferencedProcess referenced = (ReferencedProcess) ebp;
                refId = referenced.getTemplateID();
                boolean forked = referenced.fork();

                try {
                    // Only referenced processes are status-checked; embedded ones are just
                    // descended into.
                    TemplateStatus templateStatus = getTemplateStatus(refId);

                    // instantiability as top level (forked) or as subprocess must match the requested one
                    if (findInstantiable == templateStatus.isInstantiable(!forked)) {
                        ret.add(refId);
                        // Once collected, the running-instance check is skipped for this
                        // reference.
                        searchRunning = false;
                    }
                } catch (DataSourceException dse) {
                    String msg = "Failed retrieving template status of template '%s' while searching for referenced templates of '%s'.";
                    msg = String.format(msg, refId, templateId);
                    throw new InternalServiceException(msg, dse);
                }
            }

            if (null != refId) {
                // Recurses into every embedded or referenced template, whether or not it was
                // collected, so deeper problems are found as well.
                ret.addAll(findReferencedInstantiableTemplates(session, refId, checked, findInstantiable));
                if (searchRunning) {
                    Set<InstanceReference> templatesRunningInstances = findRunningInstances(session, refId);
                    if (templatesRunningInstances.size() > 0) {
                        ret.add(refId);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void setTemplateStatus(final SessionToken session, final TemplateStatus templateStatus)
            throws ReleaseLockException, InvalidTemplateStateException {

        super.sessionActive(session);
        try {

            // The caller must hold the update lock, normally obtained through
            // getAndLockTemplateStatus. Without it a ReleaseLockException is thrown before
            // anything is read.
            if (!hasUpdateLock(session, templateStatus.getTemplateID())) {
                throw new ReleaseLockException(templateStatus.getTemplateID(), false, session, "TemplateStatusUpdateLock");
            }

            // The stored status is read so that old and new values can be compared per
            // instantiation kind.
            final TemplateStatus oldStatus = getTemplateStatus(session, templateStatus.getTemplateID());

            // DB reference integrity
            // Did we configure something that will endanger the integrity of the DB-Store if we
            // allow it?
            final boolean topSetToInstantiable = !oldStatus.isInstantiable(false)
                    && templateStatus.isInstantiable(false);

            // The four flags record transitions only: isInstantiable(false) stands for top-level
            // use and isInstantiable(true) for subprocess use. A status that keeps both unchanged
            // triggers no reference search.
            final boolean topSetToNotInstantiable = oldStatus.isInstantiable(false)
                    && !templateStatus.isInstantiable(false);

            final boolean subSetToInstantiable = !oldStatus.isInstantiable(true)
                    && templateStatus.isInstantiable(true);

            final boolean subSetToNotInstantiable = oldStatus.isInstantiable(true)
                    && !templateStatus.isInstantiable(true);

            // A null set means the corresponding search was not needed for this change.
            Set<UUID> referencingTemplates = null;
            Set<UUID> referencedTemplates = null;

            UUID templateID = templateStatus.getTemplateID();

            // Does all referenced Templates exists and are instantiable?
            if (topSetToInstantiable || subSetToInstantiable) {
                // Find referenced templates which are not instantiable.
                referencedTemplates = findReferencedInstantiableTemplates(session, templateID, new HashSet<>(), false);
            }

            // Bits collected here select which kinds of references count. Turning top-level
            // instantiation off sets FORKED, turning subprocess instantiation off sets REFERENCED
            // and EMBEDDED, and both transitions together set all three.
            int referenceMask = 0x00;

            // Are all templates referencing this template as a forked subprocess?
            if (topSetToNotInstantiable) {
                referenceMask |= TemplateReferenceKind.FORKED.getMask();
            }

            // Are all templates referencing this template as sub-process and as embedded template?
            if (subSetToNotInstantiable) {
                referenceMask |= TemplateReferenceKind.REFERENCED.getMask();
                referenceMask |= TemplateReferenceKind.EMBEDDED.getMask();
            }

            // Without a transition to non-instantiable the mask stays 0, and no referencing search
            // runs.
            if (referenceMask > 0) {
                referencingTemplates = findReferencingInstantiableTemplates(session, templateID, referenceMask);
            }

            // Either non-empty list aborts with an InvalidTemplateStateException naming each
            // problematic template by name and ID, and the new status is not written.
            if (((referencedTemplates != null) && (referencedTemplates.size() > 0))
                    || (referencingTemplates != null) && (referencingTemplates.size() > 0)) {

                final StringBuilder sb = new StringBuilder();

                if ((referencedTemplates != null) && (referencedTemplates.size() > 0)) {
                    sb.append("The following referenced templates are not instantiable: ");
                    for (UUID tID : referencedTemplates) {
                        Template t = getTemplate(session, tID);
                        sb.append("\n");
                        sb.append(t.getName());
                        sb.append(" (");
                        sb.append(tID);
                        sb.append(")");
                    }
                }

                if ((referencingTemplates != null) && (referencingTemplates.size() > 0)) {
                    sb.append(
                            "The following referencing templates are still instantiable or have running instances: ");
                    for (UUID tID : referencingTemplates) {
                        Template t = getTemplate(session, tID);
                        sb.append("\n");
                        sb.append(t.getName());
                        sb.append(" (");
                        sb.append(tID);
                        sb.append(")");
                    }
                }

                String msg = "The template status of template %s may not be changed in this manner because the template is referenced by, or referencing other templates. "
                        + "The following templates are problematic: \n%s";
                msg = String.format(msg, templateStatus.getTemplateID(), sb.toString());

                throw new InvalidTemplateStateException(msg);
            }

            // Written only after all reference checks passed. The update lock is kept, so the
            // caller still has to release it.
            templateStorage.updateTemplateStatus(templateStatus);

        } catch (DataSourceException dse) {
            // Storage failures from any step above, including the status read and reference
            // searches, end here; the declared lock and state exceptions pass through unchanged.
            String msg = "Failed when accessing the template storage for updating template status of '%1$s'.";
            msg = String.format(msg, templateStatus.getTemplateID());
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public void unlockTemplateStatus(SessionToken session, UUID templateID) throws ReleaseLockException {
        super.sessionActive(session);
        try {
            // Public counterpart of getAndLockTemplateStatus; the same agent that locked the
            // template must release it.
            unlockTemplateForUpdates(session, templateID);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public Map<UUID, TemplateNode> getTemplateTrees(SessionToken session, String procType) {

        // root nodes of all templates with given process type
        Map<UUID, WritableTemplateNode> allTemplateTrees = new HashMap<>();

        // build template trees
        super.sessionActive(session);
        try {

            // The filter compares the template attribute selected as getProcessType with procType
            // using EQUALS, and no status filter is applied.
            Attribute type = filterFactory.createAttributeFactory(Template.class).selectAttribute("getProcessType");
            Filter templFilter = filterFactory.createComparisonFilter(type, ComparisonOperator.EQUALS, procType);
            Filter statusFilter = null;
            Set<TemplateReference> templates = findTemplates(session, templFilter, statusFilter);

            // collect all root nodes
            for (TemplateReference template : templates) {
                // Each root node receives its template's data elements, which loads the template
                // again after findTemplates.
                Set<DataElement> dataElements = getTemplate(session, template.getID()).getDataElements();
                WritableTemplateNode rootNode = pmf.createRootTemplateNode(template, dataElements);
                allTemplateTrees.put(template.getID(), rootNode);
            }

            // recursively build template trees
            for (WritableTemplateNode rootNode : allTemplateTrees.values()) {
                // Children are attached in place to the root nodes already held in the map.
                buildTemplateTree(session, rootNode);
            }

            // Converts the value type of the map to TemplateNode; keys and nodes are kept as they
            // are.
            return CollectionTools.transformMap(allTemplateTrees, Function.identity(), tn -> tn);
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public TemplateNode getTemplateTree(SessionToken session, final TemplateReference root) {
        super.sessionActive(session);
        try {
            // Builds the root from the given reference and the data elements of the template with
            // that ID, then expands it recursively.
            Set<DataElement> dataElements = getTemplate(session, root.getID()).getDataElements();
            WritableTemplateNode rootNode = pmf.createRootTemplateNode(root, dataElements);
            return buildTemplateTree(session, rootNode);
        } finally {
            super.sessionFinished(session);
        }
    }

    // Recursive: for each direct child template, one child node is created per node ID using it,
    // and each child node is expanded the same way. A child used at two nodes therefore appears as
    // two subtrees.
    protected WritableTemplateNode buildTemplateTree(SessionToken session, WritableTemplateNode rootNode) {
        Template template = getTemplate(session, rootNode.getTemplate().getID());
        Map<UUID, Collection<Integer>> directChildrenWithNodes = ProcessModelTools
                .getDirectChildTemplateNodes(template, false);

        for (Entry<UUID, Collection<Integer>> child : directChildrenWithNodes.entrySet()) {
            // Reference and data elements are fetched once per child template and shared by all of
            // its node positions.
            TemplateReference templRef = getTemplateReference(session, child.getKey());
            Set<DataElement> dataElements = getTemplate(session, templRef.getID()).getDataElements();
            for (Integer nodeId : child.getValue()) {
                WritableTemplateNode ctn = pmf.createTemplateNode(templRef, dataElements, nodeId);
                rootNode.addChild(nodeId, buildTemplateTree(session, ctn));
            }
        }
        return rootNode;
    }

    // Locks the template and, recursively, the children returned by
    // getDirectChildTemplates(template, true), checking each non-instance-specific one. Every
    // fully checked template is appended to embdTemplates, children before their parent. On
    // failure it unlocks what it collected plus the current template.
    protected void checkConsistencyAndLockChildren(SessionToken parentSession, Template template,
            List<Template> embdTemplates, boolean instanceSpecific)
            throws LockException, InvalidTemplateStateException {
        logMethodEntry("AbstractTemplateManager.checkConsistencyAndLockChildren", parentSession, "method entry",
                template.getID(), null, null, null, null);
        // Prefix inserted into log and error messages so instance-specific runs can be told apart.
        final String s = instanceSpecific ? "instance-specific " : "";

        try {
            String is = s;
            UUID templateID = template.getID();
            TemplateStatus status;
            boolean lockedCurrent = false;
            // Each lock, check and unlock step gets a fresh child session of the caller's session.
            SessionToken session = createChildSession(parentSession);

            logger.fine(String.format("Checking consistency and locking %schild template '%s' for archiving.", is,
                    templateID));
            try {
                // lock current template
                lockTemplateForUpdates(session, templateID);
                // true means this call holds a lock that has not yet been handed to embdTemplates,
                // and the finally below unlocks only in that case.
                lockedCurrent = true;
                logger.finer(String.format("Child template '%s' is now locked.", templateID));

                // check template status
                logger.fine(String.format("Checking status of %schild template '%s' to be archived.", is, templateID));
                // Instance-specific templates skip the status checks. Others must be instantiable
                // in neither way and report isOutdated as true for both false and true; for
                // example, a template outdated in only one of the two fails.
                if (!instanceSpecific) {
                    status = getTemplateStatus(session, templateID);
                    if (status.isInstantiable(false) || status.isInstantiable(true)) {
                        String msg = "Cannot archive %schild template '%s' since it is instantiable. Aborting archiving.";
                        msg = String.format(msg, is, templateID);
                        throw new InvalidTemplateStateException(msg);
                    }
                    if (!status.isOutdated(false) || !status.isOutdated(true)) {
                        String msg = "Cannot archive %schild template '%s' since it is not outdated. Aborting archiving.";
                        msg = String.format(msg, is, templateID);
                        throw new InvalidTemplateStateException(msg);
                    }
                }
                logger.finer(String.format("Child template '%s' to be archived is in a valid state to be archived.",
                        templateID));

                // recursively check and lock same level templates
                for (UUID childID : ProcessModelTools.getDirectChildTemplates(template, true)) {
                    session = createChildSession(parentSession);
                    // Children are read straight from storage rather than through getTemplate, so
                    // no parent ID wrapping is applied.
                    Template childTemplate = templateStorage.getTemplate(childID);
                    // Recursive calls append to the same shared list. A failing child unlocks that
                    // list and throws, and the exception passes through this loop.
                    checkConsistencyAndLockChildren(session, childTemplate, embdTemplates, instanceSpecific);
                }

                logger.fine(String.format(
                        "Child template '%s' and all of its embedded templates can be archived. Locked them all.",
                        templateID));

                // Handing the template to embdTemplates clears lockedCurrent, so the finally does
                // not unlock it. From here on the caller owns the lock through the list.
                if (lockedCurrent) {
                    embdTemplates.add(template);
                    lockedCurrent = false;
                }
            } catch (DataSourceException dse) {
                String msg = "There were problems checking and locking the %schild template '%s' for archiving. Aborting.";
                msg = String.format(msg, is, templateID);
                throw new InternalServiceException(msg, dse);
            } finally {
                // if checking or locking fails unlock all locked templates
                if (lockedCurrent) {
                    // Reached only when an exception left the try while this call still owned its
                    // lock.
                    logger.info(String.format(
                            "Checking and locking %schild template '%s' failed. Aborting check and unlocking template.",
                            is, templateID));

                    // Every template already in embdTemplates is unlocked and removed, including
                    // those collected by calls higher up, since the list is shared. A failed
                    // unlock is logged and skipped so the others are still released.
                    if (embdTemplates.size() > 0) {
                        logger.fine(String.format(
                                "Checking and locking %schild template '%s' failed. Unlocking all embedded templates collected so far.",
                                is, templateID));
                        Iterator<Template> locked = embdTemplates.iterator();
                        while (locked.hasNext()) {
                            Template lockedTemplate = locked.next();
                            session = createChildSession(parentSession);
                            try {
                                unlockTemplateForUpdates(session, lockedTemplate.getID());
                                // Removed only after a successful unlock, so templates that could
                                // not be unlocked stay in the list.
                                locked.remove();
                            } catch (ReleaseLockException rle) {
                                String msg = "Releasing the update lock of (embedded) template'%1$s' since locking for archiving failed. Continuing with unlocking other locked (embedded) templates. However you need to unlock the template '%1$s' manually.";
                                msg = String.format(msg, lockedTemplate.getID());
                                this.logger.log(Level.SEVERE, msg, rle);
                            }
                        }
                    }
                    session = createChildSession(parentSession);
                    // The current template is released last, with a fresh child session.
                    unlockTemplateForUpdates(session, templateID);
                }
            }
        } finally {
            logMethodExit("method exit");
        }
    }

    // Logs the ID of each template in the list; no storage operation takes place here.
    protected void archiveTemplates(SessionToken parentSession, List<Template> templates) {
        logMethodEntry("AbstractTemplateManager.archiveTemplates", parentSession, "method entry");
        try {
            logger.fine("Archiving templates");
            for (Template template : templates) {
                UUID templateID = template.getID();
                logger.fine(String.format("Archiving template '%s'.", templateID));
            }
        } finally {
            logMethodExit("method exit");
        }
    }

    // Removes each template's data in list order, attributing the removal to the session's
    // top-level agent. The first failure stops the loop, so earlier templates stay removed and
    // later ones are untouched.
    protected void deleteTemplates(SessionToken parentSession, List<Template> templates, boolean instanceSpecific) {
        logMethodEntry("AbstractTemplateManager.deleteTemplates", parentSession, "method entry");
        try {
            logger.fine("Deleting templates");

            // retrieve the agent who requests the deletion
            QualifiedAgent requestingAgent = getSessionFactory().checkAndGetTopLevelAgent(parentSession);

            for (Template template : templates) {
                UUID templateID = template.getID();
                // delete template data including process data
                try {
                    logger.fine(String.format("Removing data of template '%s'.", templateID));
                    templateStorage.removeTemplateData(template, requestingAgent, instanceSpecific);
                } catch (DataSourceException dse) {
                    String msg = String.format(
                            "Failed to remove data of template '%s'. Aborting archiving.", template.getID());
                    logger.log(Level.SEVERE, msg);
                    throw new InternalServiceException(msg, dse);
                } catch (DataConsistencyException dce) {
                    String msg = String
                            .format("Failed to remove data of template '%s' due to consistency problems. This should never happen since the consistency has been checked before. There seems to be a programming error with the consistency check. Aborting archiving.",
                                    template.getID());
                    logger.log(Level.SEVERE, msg);
                    throw new InternalServiceException(msg, dce);
                }
            }
        } catch (SecurityTokenIntegrityException stie) {
            String msg = "Failed to verify the session token when deleting the template '%s' for archiving. The user is not authenticated properly at the corresponding security manager.";
            msg = String.format(msg, templates.get(templates.size() - 1).getID());
            logger.log(Level.SEVERE, msg);
            throw new ServiceAccessControlException(msg, stie);
        } finally {
            logMethodExit("method exit");
        }
    }

    protected void lockTemplateForUpdates(SessionToken session, UUID templateID) throws AcquireLockException {

        super.sessionActive(session);

        try {
            // checking and acquiring update locks is serialised for all templates
            synchronized (intermediateTemplateLock) {

                // check required capability and retrieve requesting agent
                QualifiedAgent requestingAgent = getSessionFactory().checkAndGetTopLevelAgent(session);

                // is template already locked by another agent?
                if (templateUpdateLocks.containsKey(templateID) && !hasUpdateLock(session, templateID)) {
                    // A lock held by another agent is refused. The same agent may lock again, and
                    // the storage is then asked again; unlockTemplateForUpdates balances this
                    // through the storage's remaining lock count.
                    throw new AcquireLockException(templateID, session, "TemplateUpdateLock");
                }

                try {
                    // lock current template for updates
                    templateStorage.lockTemplateForUpdates(templateID, requestingAgent);
                    // Recorded in memory only after the storage lock succeeded, so a storage
                    // failure leaves the map unchanged.
                    templateUpdateLocks.put(templateID, requestingAgent);
                    String msg = String.format("Template '%1$s' locked for updates for '%2$s'.", templateID,
                            requestingAgent);
                    this.logger.fine(msg);
                } catch (DataSourceException dse) {
                    String msg = String
                            .format("Failed to lock template '%1$s' for updates for '%2$s'.", templateID,
                                    requestingAgent);
                    this.logger.severe(msg);
                    throw new InternalServiceException(msg, dse);
                }
            }
        } catch (SecurityTokenIntegrityException stie) {
            String msg = "Failed to verify the session token when locking template '%s' for updates. The user is not authenticated properly at the corresponding security manager.";
            msg = String.format(msg, templateID);
            this.logger.severe(msg);
            // Token verification failures surface as ServiceAccessControlException rather than a
            // lock exception.
            throw new ServiceAccessControlException(msg, stie);
        } finally {
            super.sessionFinished(session);
        }
    }

    // true only when an entry exists and belongs to the session's top-level agent. Comparison is
    // by agent, so any session of the same agent counts as holding the lock.
    protected boolean hasUpdateLock(SessionToken session, UUID templateID) {
        super.sessionActive(session);
        try {
            // Java monitors are re-entrant, so this also works when called from
            // lockTemplateForUpdates while that method already holds the same monitor.
            synchronized (intermediateTemplateLock) {
                if (!templateUpdateLocks.containsKey(templateID)) {
                    return false;
                }
                final QualifiedAgent lockingAgent = templateUpdateLocks.get(templateID);

                // retrieve requesting agent
                final QualifiedAgent requestingAgent = getSessionFactory().checkAndGetTopLevelAgent(session);

                return requestingAgent.equals(lockingAgent);
            }
        } catch (SecurityTokenIntegrityException stie) {
            String msg = "Failed to verify the session token when checking for update lock on template '%s'. The user is not authenticated properly at the corresponding security manager.";
            msg = String.format(msg, templateID);
            this.logger.severe(msg);
            throw new ServiceAccessControlException(msg, stie);
        } finally {
            super.sessionFinished(session);
        }
    }

    protected void unlockTemplateForUpdates(final SessionToken session, final UUID templateID) throws ReleaseLockException {

        super.sessionActive(session);

        try {
            // checking and releasing update locks is serialised for all templates
            synchronized (intermediateTemplateLock) {

                // Check whether template is locked
                if (!templateUpdateLocks.containsKey(templateID)) {
                    String msg = String.format(
                            "Template '%1$s' has no update lock, unlocking impossible.", templateID);
                    this.logger.severe(msg);
                    throw new ReleaseLockException(templateID, false, session, "TemplateUpdateLock");
                }

                final QualifiedAgent lockingAgent = templateUpdateLocks.get(templateID);

                // check required capability and retrieve requesting agent
                final QualifiedAgent requestingAgent = getSessionFactory().checkAndGetTopLevelAgent(session);

                // template can only be unlocked by the agent who locked the template
                if (!requestingAgent.equals(lockingAgent)) {
                    // Only the locking agent may unlock; any other agent gets a
                    // ReleaseLockException naming the holder.
                    String msg = String
                            .format("'%1$s' has not locked template '%2$s' for updates. Refusing unlock.",
                                    requestingAgent, templateID);
                    this.logger.severe(msg);
                    throw new ReleaseLockException(templateID, lockingAgent, session, "TemplateUpdateLock");
                }

                try {
                    // The storage returns how many update locks remain. The in-memory entry is
                    // removed only at zero; for example, a template locked twice keeps its entry
                    // after the first unlock if the storage reports 1.
                    int lockCount = templateStorage.unlockTemplateForUpdates(templateID);
                    String msg;
                    if (lockCount > 0) {
                        msg = String
                                .format("Template '%1$s' is not unlocked for updates since '%2$s' still has %3$d update locks.",
                                        templateID, requestingAgent, lockCount);
                    } else {
                        // remove lock
                        this.templateUpdateLocks.remove(templateID);
                        msg = String.format("Template '%1$s' unlocked for updates for '%2$s'.", templateID,
                                requestingAgent);
                    }
                    this.logger.fine(msg);
                } catch (DataSourceException dse) {
                    String msg = String
                            .format("Failed to unlock template '%1$s' for updates for '%2$s'.", templateID,
                                    requestingAgent);
                    this.logger.severe(msg);
                    throw new InternalServiceException(msg, dse);
                }
            }
        } catch (SecurityTokenIntegrityException stie) {
            String msg = "Failed to verify the session token when unlocking template '%s' for updates. The user is not authenticated properly at the corresponding security manager.";
            msg = String.format(msg, templateID);
            this.logger.severe(msg);
            throw new ServiceAccessControlException(msg, stie);
        } finally {
            super.sessionFinished(session);
        }
    }

    // Returns the stored parent, or the ID itself for a template without a parent.
    // internalStoreNewTemplate relies on this to map embedded IDs to the outermost template.
    protected UUID getParentTemplateID(UUID templateID) throws DataSourceException {
        logMethodEntry("AbstractTemplateManager.getParentTemplateID", null, "method entry", templateID, null, null,
                null, null);
        try {
            UUID ret = templateStorage.getParentTemplateID(templateID);
            if (ret == null) {
                ret = templateID;
            }
            return ret;
        } finally {
            logMethodExit("method exit");
        }
    }

    protected ProcessTemplateCheck[] getChecks(SessionToken session, Template[] templates) {
        logMethodEntry("AbstractTemplateManager.getChecks", session, "method entry");
        try {
            // ---- initialize checks ----
            // consistency checks, structural checks, execution checks
            // and check for equal dynamic data elements both in this new template and its embedded
            // children
            final ProcessTemplateCheck checks_;
            // TestMode swaps only the execution check set; the consistency, structure and
            // reference checks stay the same.
            if (this.TEST_MODE) {
                checks_ = processChecks.getExecutionTestClientChecks();
            } else {
                checks_ = processChecks.getExecutionProductionChecks();
            }

            // Four checks in a fixed order for ProcessTemplateCheckRunner: consistency, structure,
            // the chosen execution set, and an LWPReferenceCheck given this manager, the whole
            // batch, the session factory and the exported URIs.
            return new ProcessTemplateCheck[] { processChecks.getConsistencyChecks(),
                    processChecks.getStructureChecks(), checks_,
                    new LWPReferenceCheck(this, templates, getSessionFactory(), getURIs()) };
        } finally {
            logMethodExit("method exit");
        }
    }

    protected boolean processTypeSupported(SessionToken session, String processType) {
        logMethodEntry("AbstractTemplateManager.processTypeSupported", session, "method entry");
        try {
            // Sessions with the SystemRole capability may use any process type, without consulting
            // the licence.
            if (sessionHasOneCapability(session, "SystemRole")) {
                return true;
            }
            // The licence manager is looked up per call with a child session; an unknown service
            // aborts with InternalServiceException.
            SessionToken subSession = createChildSession(session);
            LicenceManager licMgr = registry.getServiceOfType(subSession, "LicenceManager",
                    LicenceManager.class);
            LicenceInformation licence;
            try {
                licence = licMgr.getLicenceInformation();
            } catch (UndeclaredThrowableException ute) {
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
                    logger.log(Level.INFO, msg);
                }
                licence = licMgr.getLicenceInformation(session);
            }
            String[] types = licence.getProcessTypeLimit();
            // A null limit allows every type. Otherwise the match is exact and case-sensitive; for
            // example, the limit {"A","B"} allows "A" but not "a", and an empty array allows
            // nothing.
            if (types != null) {
                for (String type : types) {
                    if (type.equals(processType)) {
                        return true;
                    }
                }
                return false;
            }
            // no process type limit defined in licence, which is accepted

        } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve licence manager for checking for process type restrictions. Aborting.";
            logger.log(Level.SEVERE, msg, snke);
            throw new InternalServiceException(msg, snke);
        } finally {
            logMethodExit("method exit");
        }
        // Reached only when the licence defines no process type limit.
        return true;
    }

}
