package de.bellero.adept2.core.processmanager.storage.simplexmlstorage;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutableInstancePropertyTracker;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.InstanceReferenceComparator;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Document;

/**
 * XML based storage implementation that saves templates and instances as XML files.
 */
public class SimpleXMLStorage extends AbstractSubService<AbstractADEPT2Service> implements ProcessManagerStorage, TemplateStorage,
        InstanceStorage {

    /** The name of the configuration entry used to determine the data directory */
    public static final String CONFIGURATION_DATA_DIR = "StorageDataDir";

    /** UserAttribute to mark templates with their UUID */
    public static final String UA_TEMPLATE_UUID = "UUID";

    /** The file type of the template files */
    public static final String FILE_SUFFIX_TEMPLATE = ".template";

    /** The file type of the instance files */
    public static final String FILE_SUFFIX_INSTANCE = ".instance";

    /** The suffix used for temporary files */
    public static final String FILE_SUFFIX_TEMP = ".tmp";

    /** The file name of the lock file for templates */
    public static final String TEMPLATE_LOCK_FILE = "TmpChng.lock";

    /** The file name of the lock file for instances */
    public static final String INSTANCE_LOCK_FILE = "InstncUpdt.lock";

    /** The file name of the mapping between embedded templates and their parent templates */
    public static final String EMBEDDED_TEMPLATE_FILE = "EmbdTmplt.IDs";

    /** The file name of the mapping between modified templates and base ones */
    public static final String BASE_TEMPLATE_ID_FILE = "BaseTmplt.IDs";

    /** The file name of the mapping between adhoc templates and instances */
    public static final String MODIFIED_INSTANCES_FILE = "ModInst.IDs";

    /** The directory in which the data will be stored */
    protected final File dataDir;

    /** The registry */
    protected final Registry registry;

    /**
     * A mapping between all templates and their instances, mapped via the template ID. The true
     * base template ID must be used here! (i.e. stable embedded template for anchestor subprocess
     * template)<br>
     * This map is only modified while holding the write lock.
     */
    private final Map<UUID, Set<UUID>> templateInstances;

    /**
     * A mapping from the logical ID of each instance to its instance ID.<br>
     * This map is only modified while holding the write lock.
     */
    private final Map<UUID, UUID> logicalInstanceIDs;

    /** The used read / write lock */
    protected final ReentrantReadWriteLock lock;

    /** The template storage */
    protected TemplateStorage templateStorage;

    /** The XML export processor */
    protected final ProcessModelXMLExport xmlExport;

    /**
     * Creates a new XML storage
     *
     * @param registry to get information, e.g. services and factories from
     * @param parent that creates this sub service
     * @param configuration containing the configuration information
     * @throws ConfigurationException thrown in case of non-recoverable problems with the
     *         configuration of this storage, e.g. the data directory cannot be created
     */
    public SimpleXMLStorage(AbstractADEPT2Service parent, Configuration configuration, Registry registry) throws ConfigurationException {
        super(parent);
        this.registry = registry;
        this.templateInstances = new TreeMap<UUID, Set<UUID>>();
        this.logicalInstanceIDs = new HashMap<UUID, UUID>();
        this.lock = new ReentrantReadWriteLock();
        this.xmlExport = new ProcessModelXMLExport();

        // get the data dir from the configuration and create it if it does not exist yet
        String dataDirName = configuration.getString(CONFIGURATION_DATA_DIR);
        if (dataDirName == null) {
            String message = String.format("The required configuration value '%s' is not set.", CONFIGURATION_DATA_DIR);
            throw new ConfigurationException(message);
        }

        dataDir = new File(dataDirName);
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            String message = String.format("The data directory '%s' did not exist and could not be created.", dataDir);
            throw new ConfigurationException(message);
        }

        logger.info(String.format("Using '%s' as data dir.", dataDir));

        // assert that the data dir is read writable
        if (!dataDir.canRead() || !dataDir.canWrite()) {
            String message = String.format("Read / write access is required to the data dir '%s'.", dataDir);
            throw new ConfigurationException(message);
        } else if (!dataDir.isDirectory()) {
            String message = String.format("The data dir '%s' is not a directory.", dataDir);
            throw new ConfigurationException(message);
        }

        // Assert that no temporary files exist anymore
        File[] tempFiles = dataDir.listFiles(new FileSuffixFilter(FILE_SUFFIX_TEMP));
        if (null != tempFiles && tempFiles.length > 0) {
            String tempFileString = Arrays.toString(tempFiles);
            String message = String
                    .format("Found temporary files! This may occur in case of crashes or unclean shutdowns! Please check the following files: %s.",
                            tempFileString);
            throw new ConfigurationException(message);
        }
    }

    public void init(SessionToken session, ProcessTemplateCheck[] checks, boolean skipChecks, ExecutionHistory execHistory)
            throws AbortServiceException {
        // ensure that the template storage is always set
        if (templateStorage == null) {
            templateStorage = this;
        }
        // perform the template and instance checks
        lock.writeLock().lock();
        try {
            initAndCheckTemplates(checks, skipChecks);
            initAndCheckInstances(session, execHistory);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Initialises the template storage, performs checks on the templates, ensures integrity
     * with the meta information in the {@link #EMBEDDED_TEMPLATE_FILE}
     *
     * @param checks to be performed on the templates
     * @param skipChecks is true if the process template checks will be skipped
     * @throws AbortServiceException
     */
    protected void initAndCheckTemplates(ProcessTemplateCheck[] checks, boolean skipChecks) throws AbortServiceException {
        FilenameFilter fileNameFilter = new FileSuffixFilter(FILE_SUFFIX_TEMPLATE);

        Map<UUID, UUID> embds = null;
        Map<UUID, UUID> newEmbds = null;
        Map<UUID, QualifiedAgent> updates = null;
        try {
            embds = getEmbeddedTemplateMapping();
            // The mapping is read twice on purpose: embds is consumed while matching template
            // files, while newEmbds keeps all entries and is pruned only of stale ones before it
            // is saved.
            newEmbds = getEmbeddedTemplateMapping();
            updates = getUpdateLocks();
        } catch (DataSourceException dse) {
            throw new AbortServiceException(dse);
        }
        String[] strings = dataDir.list(fileNameFilter);
        for (String fileName : strings) {
            UUID id = getIDFromFilename(fileName);
            // ensure integrity for the template and perform the checks
            Template template;
            try {
                template = getTemplate(id);
            } catch (DataSourceException e) {
                String message = String.format("Exception while retrieving '%s' from the file system.", fileName);
                throw new AbortServiceException(message, e);
            }
            if (!id.equals(template.getID())) {
                String msg = String.format("File '%s' has inconsistent file name. Expected '%s', was '%s'", fileName, id,
                        template.getID());
                throw new AbortServiceException(msg);
            }

            if (!skipChecks) {
                performInitChecks(fileName, template, checks);
            }
            // Every template file gets an empty instance set here; initAndCheckInstances relies on
            // this to attach instances and to reject instances whose template is missing.
            templateInstances.put(id, new TreeSet<UUID>());
            // if the template is an embedded one then it must be in the map embds (which contains all embedded -> parent mappings)
            if (UUIDTools.isNegative(id)) {
                if (!embds.containsKey(id)) {
                    String msg = "The template '%s' has a negative ID but it is neither contained in the embedded template ID mapping "
                            + "nor in the modified template ID mapping. Aborting.";
                    msg = String.format(msg, id);
                    throw new AbortServiceException(msg);
                }
                // remove the embedded template from the map
                UUID parent = embds.remove(id);
                if (parent == null) {
                    String msg = "The template '%s' is an embedded template but its parent template could not be determined "
                            + "by the embedded template ID mapping. Aborting.";
                    msg = String.format(msg, id);
                    throw new AbortServiceException(msg);
                }
            }
        }
        // if there are any remaining keys in the embds map this means that the now embedded template cannot be found!
        // but it exists in the map -> delete the entry
        if (!embds.isEmpty()) {
            Iterator<Map.Entry<UUID, UUID>> iter = embds.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<UUID, UUID> embedded = iter.next();
                String msg = "The embedded template ID mapping contains the embedded template '%s' and its parent template '%s' "
                        + "but the embedded template cannot be retrieved from the storage. Adapting meta information by removing "
                        + "this mapping.";
                msg = String.format(msg, embedded.getKey(), embedded.getValue());
                logger.warning(msg);

                // remove that from the new map
                newEmbds.remove(embedded.getKey());
            }
        }

        // ensure that all parent templates also exist
        for (Map.Entry<UUID, UUID> embd : newEmbds.entrySet()) {
            if (!templateInstances.containsKey(embd.getValue())) {
                // template from which the other one is embedded does not exist -> invalid!
                String msg = "The template '%s' is an embedded template, its parent template '%s' cannot be retrieved from the storage. "
                        + "Aborting.";
                msg = String.format(msg, embd.getKey(), embd.getValue());
                throw new AbortServiceException(msg);
            }
        }

        // check the lock mapping for the templates
        for (Map.Entry<UUID, QualifiedAgent> uLock : updates.entrySet()) {
            if (!templateInstances.containsKey(uLock.getKey())) {
                String msg = "There is an update lock on template '%s' by agent '%s' but the template cannot be retrieved from "
                        + "the storage. Aborting.";
                msg = String.format(msg, uLock.getKey(), uLock.getValue());
                throw new AbortServiceException(msg);
            }
        }

        // save the possibly adapted mapping
        try {
            setEmbeddedTemplateMapping(newEmbds);
        } catch (DataSourceException dse) {
            throw new AbortServiceException(dse);
        }
    }

    /**
     * Performs checks on a single templates and aborts the service start if problems are found
     *
     * @param templateID id of the input template
     * @param template the input template
     * @param checks to be performed on the templates
     * @throws AbortServiceException
     */
    protected void performInitChecks(String templateID, Template template, ProcessTemplateCheck[] checks)
            throws AbortServiceException {
        URI base = ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost");
        CheckReport checkReport = new CheckReport(base);
        boolean checkSuccess = new ProcessTemplateCheckRunner(checks).performCheck(template, new NodeRelations(template), checkReport);
        if (!checkSuccess) {
            String message = String.format("The checks on template '%s' failed with the following result:\n%s.", templateID,
                    checkReport.getSimpleReportSummary());
            throw new AbortServiceException(message);
        }
    }

    /**
     * Performs checks on the instances and ensures integrity with the meta information in the files
     *
     * @param session to query the execution history with
     * @throws AbortServiceException
     */
    protected void initAndCheckInstances(SessionToken session, ExecutionHistory execHistory) throws AbortServiceException {
        FilenameFilter fileNameFilter = new FileSuffixFilter(FILE_SUFFIX_INSTANCE);

        Map<UUID, UUID> modifieds;
        Map<UUID, UUID> newModifieds;
        Map<UUID, UUID> baseTemplates;
        Map<UUID, UUID> newBaseTemplates;
        Map<UUID, QualifiedAgent> changeLocks;
        try {
            modifieds = getAdhocTemplateMapping();
            // Each mapping is read twice so one copy can be consumed while matching instances and
            // the other pruned and written back.
            newModifieds = getAdhocTemplateMapping();
            baseTemplates = getBaseTemplateMapping();
            newBaseTemplates = getBaseTemplateMapping();
            changeLocks = getChangeLocks();
        } catch (DataSourceException dse) {
            throw new AbortServiceException(dse);
        }

        // create a calendar to use for timestamps from the instance execution history (UTC!)
        Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // create factory used for constructing instance status
        ProcessModelFactory pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
        pmf.setCreateChangeable(false);

        for (String fileName : dataDir.list(fileNameFilter)) {
            UUID id = getIDFromFilename(fileName);
            Instance instance;
            try {
                instance = getInstance(id, false);
            } catch (DataSourceException e) {
                String msg = String.format("Exception while retrieving '%s' from the file system.", fileName);
                throw new AbortServiceException(msg, e);
            }
            if (!id.equals(instance.getID())) {
                String msg = String.format("File '%s' has inconsistent file name. Expected ID '%s', was '%s'", fileName, id,
                        instance.getID());
                throw new AbortServiceException(msg);
            }

            // ensure that the logical ID is stored in the map
            logicalInstanceIDs.put(instance.getLogID(), instance.getID());

            // Without an execution history the status dates of old instance files stay unset; only
            // the rest of the checks run.
            if (execHistory != null) { // try to find date of last status change for the instance and update state if necessary

                try {
                    // get the status of the instance to determine if an update is required
                    Pair<InstanceStatus, Boolean> statusPair = getInstanceStatusChecked(id, pmf);

                    // Only instance statuses without a date are rewritten; statuses that already
                    // carry a date are left untouched.
                    if (!statusPair.getSecond()) {
                        // status has no date -> update the status
                        long ehDate = 0;
                        try {
                            // get last modification date from execution history
                            String query = "SELECT eho.timestamp FROM ExecutionHistory eho "
                                    + "WHERE eho.instanceLogID = '%s' AND eho.timestamp = "
                                    + "(SELECT MAX(timestamp) FROM ExecutionHistory ehi WHERE ehi.stateChange >= 1 "
                                    + "AND ehi.stateChange <= 6 GROUP BY ehi.instanceLogID " + "HAVING ehi.instanceLogID = eho.instanceLogID)";
                            query = String.format(query, instance.getLogID());
                            ResultSet rs = execHistory.query(session, query, 1);

                            if (rs.next()) {
                                // found corresponding entry
                                ehDate = rs.getTimestamp(1, utcCalendar).getTime();
                            } else {
                                // no entry: use 0 as date
                                String msg = "Cannot determine the last change of the execution status of instance with ID '%s' "
                                        + "(log ID '%s'). Using 0 as date.";
                                msg = String.format(msg, instance.getID(), instance.getLogID());
                                logger.warning(msg);
                            }
                        } catch (SQLException sqle) {
                            String msg = "Could not retrieve the last change date of the instance execution status of instance with ID '%s' " //
                                    + "(log ID: '%s'). Using 0 as date.";
                            msg = String.format(msg, instance.getID(), instance.getLogID());
                            logger.log(Level.WARNING, msg, sqle);
                        }

                        InstanceStatus oldStatus = statusPair.getFirst();
                        // Only the execution status date changes to ehDate, which stays 0 if no
                        // history entry was found or the query failed; the migration status date
                        // is passed as -1.
                        InstanceStatus newStatus = pmf.createInstanceStatus(id, oldStatus.getMigrationStatus(), -1L,
                                oldStatus.getMigrationStatusComment(), oldStatus.getExecutionStatus(), ehDate,
                                oldStatus.getExecutionStatusComment());

                        updateInstanceStatus(newStatus);
                    }
                } catch (DataSourceException dse) {
                    String msg = "Could not update the instance status of instance with ID '%s' (log ID: '%s'). " //
                            + "The instance execution status will not have a date.";
                    msg = String.format(msg, instance.getID(), instance.getLogID());
                    logger.log(Level.WARNING, msg, dse);
                } catch (IllegalArgumentException iae) {
                    String msg = "Could not update the instance status of instance with ID '%s' (log ID: '%s'). " //
                            + "The instance execution status will not have a date.";
                    msg = String.format(msg, instance.getID(), instance.getLogID());
                    logger.log(Level.WARNING, msg, iae);
                }
            }

            // if the instance is a modified one then there must be a '<templateID>' -> instanceID mapping in the modified map
            UUID templateID = instance.getTemplate().getID();
            // A modified instance must appear in both the adhoc and the base template mapping, and
            // its stored base template ID must match the mapping.
            if (instance.isModified()) {
                if (modifieds.remove(templateID) == null) {
                    String msg = "The instance '%s' is modified but its template '%s' is not in modified template ID mapping. Aborting.";
                    msg = String.format(msg, id, templateID);
                    throw new AbortServiceException(msg);
                }
                // and there must be matching templates for modified ones in the base templates map
                UUID baseID = baseTemplates.remove(templateID);
                if (baseID == null) {
                    String msg = "The instance '%s' (template '%s') is modified but it does not have a corresponding base template "
                            + "in the base template ID mapping. Aborting.";
                    msg = String.format(msg, id, templateID);
                    throw new AbortServiceException(msg);
                } else if (!instance.getBaseTemplateID().equals(baseID)) {
                    String msg = "The instance '%s' (template '%s') is modified, it specifies its base template as '%s' but "
                            + "the base template ID mapping provides '%s' as base template. Aborting.";
                    msg = String.format(msg, id, templateID, instance.getBaseTemplateID(), baseID);
                    throw new AbortServiceException(msg);
                }
                // use the base template ID from now on
                templateID = baseID;
            }

            // ensure that the base template exists!
            if (!templateInstances.containsKey(templateID)) {
                String msg = "The template (or base template) '%s' of instance '%s' cannot be retrieved from the storage. Aborting.";
                msg = String.format(msg, templateID, id);
                throw new AbortServiceException(msg);
            }
            templateInstances.get(templateID).add(id);
        }

        // if there are any remaining keys in the modifieds map this means that the modified instance cannot be found!
        // but it exists in the map -> delete the entry
        if (!modifieds.isEmpty()) {
            Iterator<Map.Entry<UUID, UUID>> iter = modifieds.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<UUID, UUID> modified = iter.next();
                String msg = "The modified template ID mapping contains the modified instance '%s' and its template '%s' "
                        + "but the modified instance cannot be retrieved from the storage. Adapting meta information by removing "
                        + "this mapping.";
                msg = String.format(msg, modified.getKey(), modified.getValue());
                logger.warning(msg);

                // remove that from the new map
                newModifieds.remove(modified.getKey());
            }
        }

        // if there are any remaining modified templates in the baseTemplates map this means that the modified template cannot be found!
        // but it exists in the map -> delete the entry
        if (!baseTemplates.isEmpty()) {
            Iterator<Map.Entry<UUID, UUID>> iter = baseTemplates.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<UUID, UUID> baseTempl = iter.next();
                String msg = "The base template ID mapping contains the template '%1$s' and its base template '%2$s' "
                        + "but the template '%1$s' cannot be retrieved from the storage. Adapting meta information by removing "
                        + "this mapping.";
                msg = String.format(msg, baseTempl.getKey(), baseTempl.getValue());
                logger.warning(msg);

                // remove that from the new map
                newBaseTemplates.remove(baseTempl.getKey());
            }
        }

        // check the lock mapping for the instances
        for (Map.Entry<UUID, QualifiedAgent> cLock : changeLocks.entrySet()) {
            // Change locks are keyed by instance ID, which are the values of logicalInstanceIDs,
            // hence containsValue rather than containsKey.
            if (!logicalInstanceIDs.containsValue(cLock.getKey())) {
                String msg = "There is an instance change lock on instance '%s' by agent '%s' but the instance cannot "
                        + "be retrieved from the storage. Aborting.";
                msg = String.format(msg, cLock.getKey(), cLock.getValue());
                throw new AbortServiceException(msg);
            }
        }

        // save the possibly adapted mappings
        try {
            setAdhocTemplateMapping(newModifieds);
            setBaseTemplateMapping(newBaseTemplates);
        } catch (DataSourceException dse) {
            throw new AbortServiceException(dse);
        }
    }

    /**
     * Extracts the UUID of the template/instance from the given file name.
     *
     * @param fileName the fileName containing the UUID
     * @return the UUID of the file, extracted from its name
     * @throws AbortServiceException if the file contains an id that is no UUID
     */
    protected UUID getIDFromFilename(String fileName) throws AbortServiceException {
        // Strips everything from the last dot, e.g. "<uuid>.instance" becomes "<uuid>"; a name
        // without a dot makes lastIndexOf return -1 and substring throw.
        String idString = fileName.substring(0, fileName.lastIndexOf("."));
        try {
            return UUID.fromString(idString);
        } catch (IllegalArgumentException iae) {
            String message = String.format("File found with an invalid file name: '%s'.", fileName);
            throw new AbortServiceException(message, iae);
        }
    }

    /*
     *
     * Methods of interface 'TemplateStorage'
     *
     */

    @Override
    public Set<UUID> getAllTemplateIDs(int kindMask) throws DataSourceException {
        lock.readLock().lock();
        try {
            Set<UUID> ret = new TreeSet<UUID>();
            // call method once to avoid overhead
            Map<UUID, UUID> modIDs = getAdhocTemplateMapping();

            // if all templates are of interest simply get all known ones
            if (kindMask >= 47) {
                ret.addAll(templateInstances.keySet());
            }
            // templates stored in the storage: non-embedded ones and embedded ones
            if ((kindMask & 0x21) > 0) {
                for (UUID uuid : templateInstances.keySet()) {

                    // add non-embedded ones
                    if ((kindMask & 0x20) > 0 && !UUIDTools.isNegative(uuid)) {
                        ret.add(uuid);
                    }
                    // add embedded ones
                    if ((kindMask & 1) > 0 && UUIDTools.isNegative(uuid)) {
                        // do not add if it is modified
                        if (!modIDs.containsKey(uuid)) {
                            ret.add(uuid);
                        }
                    }
                }
            }
            // modified templates, distinguished by the sign of their base template ID
            if (kindMask == 10) {
                ret.addAll(modIDs.keySet());
            } else if ((kindMask & 0xa) > 0) {
                Map<UUID, UUID> baseTempl = getBaseTemplateMapping();
                for (UUID modID : modIDs.keySet()) {
                    // Bit 8 selects adhoc templates whose base template ID is negative, bit 2
                    // those whose base ID is not negative; the mask 0xa tests whether either bit
                    // is set.
                    if (((kindMask & 8) > 0) && UUIDTools.isNegative(baseTempl.get(modID))) {
                        ret.add(modID);
                    }
                    if (((kindMask & 2) > 0) && !UUIDTools.isNegative(baseTempl.get(modID))) {
                        ret.add(modID);
                    }
                }
            }

            if ((kindMask & 1) > 0) {
                // add all embedded templates of the mapping unless they have a modified template
                for (UUID uuid : getEmbeddedTemplateMapping().keySet()) {
                    if (!modIDs.containsKey(uuid)) {
                        ret.add(uuid);
                    }

                }
            }

            return Collections.unmodifiableSet(ret);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(int kindMask) throws DataSourceException {
        return new MemoryBasedCopyingRemoteIterator<UUID>(getAllTemplateIDs(kindMask));
    }

    @Override
    public void createTemplate(Template template, TemplateStatus templateStatus) throws DataSourceException {
        lock.writeLock().lock();
        try {
            File file = getTemplateFile(template.getID());
            // if the file exists, data would be overwritten --> cancel
            if (file.exists()) {
                String message = String.format("A template with ID '%s' exists already!", template.getID());
                logger.warning(message);
                throw new RuntimeException(message);
            }
            // clean up from old xml conventions
            Template newTemplate = ProcessManagerStorageTools.changeTemplateValues(template, template.getID(), registry);
            writeTemplateAndStatusToFile(file, newTemplate, templateStatus);
            templateInstances.put(template.getID(), new TreeSet<UUID>());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Template getTemplate(UUID templateID) throws DataSourceException {
        // get ProcessModelFactory
        ProcessModelFactory pmf;
        try {
            pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
            pmf.setCreateChangeable(false);
        } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve process model factory for creating the template '%s'. Aborting retrieval of template.";
            throw new InternalServiceException(String.format(msg, templateID), snke);
        }
        return getTemplate(templateID, pmf);
    }

    /**
     * Loads the template from its file or, for an adhoc template, from its instance.
     */
    protected Template getTemplate(UUID templateID, ProcessModelFactory pmf) throws DataSourceException {
        File templateFile = getTemplateFile(templateID);

        Template template;
        // if the template exists as a file load it, otherwise check if it is one of the modified templates
        if (templateFile.exists()) {
            try {
                ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);
                template = xmlImport.getTemplateFromFile(templateFile);
            } catch (VersionException e) {
                String message = String.format("Exception while reading template file '%s'.", templateFile);
                logger.log(Level.SEVERE, message, e);
                throw new DataSourceException(message, e);
            } catch (XMLFormatException e) {
                String message = String.format("Exception while reading template file '%s'.", templateFile);
                logger.log(Level.SEVERE, message, e);
                throw new DataSourceException(message, e);
            } catch (IOException e) {
                String message = String.format("Exception while reading template file '%s'.", templateFile);
                logger.log(Level.SEVERE, message, e);
                throw new DataSourceException(message, e);
            }
        } else {
            // Adhoc templates have no template file; they are stored inside their instance file
            // and resolved through the adhoc mapping.
            Map<UUID, UUID> modInstances = getAdhocTemplateMapping();
            if (!modInstances.containsKey(templateID)) {
                String message = String.format("Template with ID '%s' does not exist.", templateID);
                throw new IllegalArgumentException(message);

            }

            // there is an adhoc template for the given ID -> get it from its instance
            template = getExecutableInstance(modInstances.get(templateID)).getTemplate();
        }
        return template;
    }

    @Override
    public TemplateReference getTemplateReference(UUID templateID, TemplateStatusProvider statusProvider) throws DataSourceException {
        ProcessModelFactory pmf;
        try {
            pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
        } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve process model factory for creating the reference object for template '%s'. "
                    + "Aborting retrievalof template reference.";
            throw new InternalServiceException(String.format(msg, templateID), snke);
        }

        Template template = getTemplate(templateID);

        TemplateStatus templateStatus = statusProvider.getTemplateStatus(templateID);

        Set<ProcessModelParameter> inputParameters = new HashSet<ProcessModelParameter>(
                template.getParameters(ActivityConstants.AccessType.READ));
        Set<ProcessModelParameter> outputParameters = new HashSet<ProcessModelParameter>(
                template.getParameters(ActivityConstants.AccessType.WRITE));

        return pmf.createTemplateReference(template.getID(), template.getProcessType(), template.getVersion(), template.getName(),
                template.getDescription(), template.getSupervisorAgent(), inputParameters, outputParameters,
                template.getSupportedPlugins(), template.getPluginDatas(), template.getUserAttributes(),
                templateStatus.isTopLevelUsable(), templateStatus.getUsageAsSubprocess(), templateStatus.getBuildtimeState(),
                templateStatus.isDerivable(), templateStatus.isOutdated(true), templateStatus.isOutdated(false),
                templateStatus.isInstantiable(true), templateStatus.isInstantiable(false),
                templateStatus.areInstancesMigratableTo(true), templateStatus.areInstancesMigratableTo(false),
                templateStatus.areInstancesChangeable(true), templateStatus.areInstancesChangeable(false));
    }

    @Override
    public Set<TemplateReference> getAllTemplateReferences(TemplateStatusProvider statusProvider) throws DataSourceException {
        try {
            RemoteIterator<List<TemplateReference>> it = getAllTemplateReferencesIterator(statusProvider);
            Set<TemplateReference> ret = new HashSet<TemplateReference>(it.getAll());
            it.drop();

            return ret;
        } catch (DataConsistencyException dce) {
            String msg = String
                    .format("Failed when accessing the template storage iterator for " + "retrieval of all template references.");
            logger.severe(msg);
            throw new DataSourceException(msg, dce);
        }
    }

    @Override
    public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator(TemplateStatusProvider statusProvider)
            throws DataSourceException {
        Set<UUID> allIDs = getAllTemplateIDs(TemplateManager.TemplateKind.NORMAL.getMask());

        Collection<TemplateReference> ret = new ArrayList<TemplateReference>(allIDs.size());
        for (UUID uuid : allIDs) {
            ret.add(getTemplateReference(uuid, statusProvider));
        }
        return new MemoryBasedCopyingRemoteIterator<TemplateReference>(ret);
    }

    @Override
    public TemplateStatus getTemplateStatus(UUID templateID, boolean forChanges) throws DataSourceException {
        // get ProcessModelFactory
        ProcessModelFactory pmf;
        try {
            pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
            pmf.setCreateChangeable(false);
        } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve process model factory for creating the status of template '%s'. "
                    + "Aborting retrieval of template status.";
            throw new InternalServiceException(String.format(msg, templateID), snke);
        }

        return getTemplateStatus(templateID, pmf);
    }

    /**
     * Reads the status of the template from its template file.
     */
    protected TemplateStatus getTemplateStatus(UUID templateID, ProcessModelFactory pmf) throws DataSourceException {
        File templateFile = getTemplateFile(templateID);

        if (!templateFile.exists()) {
            String msg = "Template with ID '%s' does not exist.";
            throw new IllegalArgumentException(String.format(msg, templateID));
        }

        TemplateStatus templateStatus = null;
        try {
            ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);
            templateStatus = xmlImport.getTemplateStatusFromTemplateFile(templateFile);
        } catch (VersionException e) {
            String msg = "Exception while reading template file '%s'.";
            throw new DataSourceException(String.format(msg, templateFile), e);
        } catch (XMLFormatException e) {
            String msg = "Exception while reading template file '%s'.";
            throw new DataSourceException(String.format(msg, templateFile), e);
        } catch (IOException e) {
            String msg = "Exception while reading template file '%s'.";
            throw new DataSourceException(String.format(msg, templateFile), e);
        }

        return templateStatus;
    }

    @Override
    public void updateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException {
        // the status is stored together with the template, so the whole file is rewritten
        Template template = getTemplate(templateStatus.getTemplateID());
        File file = getTemplateFile(template.getID());
        writeTemplateAndStatusToFile(file, template, templateStatus);
    }

    @Override
    public void updateEmbeddedTemplateIDs(UUID embeddedID, UUID parentID) throws DataSourceException {
        Map<UUID, UUID> mapping = getEmbeddedTemplateMapping();
        mapping.put(embeddedID, parentID);

        setEmbeddedTemplateMapping(mapping);
    }

    @Override
    public UUID getParentTemplateID(UUID embeddedID) throws DataSourceException {
        return getEmbeddedTemplateMapping().get(embeddedID);
    }

    @Override
    public int lockTemplateForUpdates(UUID templateID, QualifiedAgent lockingAgent) throws DataSourceException {
        try {
            // Lock counts are reentrant: the first lock yields 1 and each further lock by any
            // agent adds one, e.g. two calls yield 2; the agent of the latest call is stored.
            int ret = 1;

            File file = new File(dataDir, TEMPLATE_LOCK_FILE);
            Map<UUID, ProcessModelXMLHelperTools.LockDescription> locks;
            if (!file.exists()) {
                boolean success = file.createNewFile();
                if (!success) {
                    throw new DataSourceException("Problems while creating a new file for the template update locks!");
                }
                locks = new HashMap<UUID, ProcessModelXMLHelperTools.LockDescription>();
            } else {
                locks = ProcessModelXMLImport.getTemplateLocksFromFile(file);
            }

            if (locks.containsKey(templateID)) {
                ret = locks.get(templateID).getLockCount() + 1;
            }
            ProcessModelXMLHelperTools.LockDescription descNew = new ProcessModelXMLHelperTools.LockDescription(lockingAgent, ret);
            locks.put(templateID, descNew);

            xmlExport.writeTemplateLocksToFile(locks, file);

            return ret;
        } catch (IOException e) {
            throw new DataSourceException("IOException while updating template locks!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("Encountered malformed XML of template locks", e);
        } catch (VersionException e) {
            throw new DataSourceException("Template locks file is out of date!", e);
        }
    }

    @Override
    public int unlockTemplateForUpdates(UUID templateID) throws DataSourceException {
        try {
            File file = new File(dataDir, TEMPLATE_LOCK_FILE);

            if (!file.exists()) {
                return 0;
            }

            Map<UUID, ProcessModelXMLHelperTools.LockDescription> locks = ProcessModelXMLImport.getTemplateLocksFromFile(file);

            if (!locks.containsKey(templateID)) {
                return 0;
            }

            // Each unlock lowers the count by one and removes the entry at 0; unknown templates or
            // a missing lock file return 0 without writing.
            int ret = locks.get(templateID).getLockCount() - 1;

            if (ret > 0) {
                ProcessModelXMLHelperTools.LockDescription descNew = new ProcessModelXMLHelperTools.LockDescription(
                        locks.get(templateID).getAgent(), ret);
                locks.put(templateID, descNew);
            } else {
                locks.remove(templateID);
            }

            xmlExport.writeTemplateLocksToFile(locks, file);

            return ret;
        } catch (IOException e) {
            throw new DataSourceException("IOException while updating template locks!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("Encountered malformed XML of template locks", e);
        } catch (VersionException e) {
            throw new DataSourceException("Template locks file is out of date!", e);
        }
    }

    @Override
    public Map<UUID, QualifiedAgent> getUpdateLocks() throws DataSourceException {
        try {
            File file = new File(dataDir, TEMPLATE_LOCK_FILE);
            Map<UUID, ProcessModelXMLHelperTools.LockDescription> locks;
            if (!file.exists()) {
                locks = new HashMap<UUID, ProcessModelXMLHelperTools.LockDescription>();
            } else {
                locks = ProcessModelXMLImport.getTemplateLocksFromFile(file);
            }

            Map<UUID, QualifiedAgent> ret = new HashMap<UUID, QualifiedAgent>();
            for (Map.Entry<UUID, ProcessModelXMLHelperTools.LockDescription> entry : locks.entrySet()) {
                ret.put(entry.getKey(), entry.getValue().getAgent());
            }

            return ret;

        } catch (IOException e) {
            throw new DataSourceException("IOException while getting template locks!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("Encountered malformed XML of template locks", e);
        } catch (VersionException e) {
            throw new DataSourceException("Template locks file is out of date!", e);
        }
    }

    @Override
    public void removeTemplateData(Template template, QualifiedAgent agent, boolean instanceSpecific)
            throws DataSourceException, DataConsistencyException {
        lock.writeLock().lock();
        try {
            // do asserts on the data before proceeding
            ProcessManagerStorageTools.checkTemplateRemoval(template, agent, getTemplateStorage(), getInstanceStorage(),
                    instanceSpecific);

            UUID templateID = template.getID();

            // if there is a modified template based on 'template' -> abort!
            for (Map.Entry<UUID, UUID> baseID : getBaseTemplateMapping().entrySet()) {
                if (baseID.getValue().equals(templateID) && !baseID.getKey().equals(templateID)) {
                    String msg = "Cannot remove data of template '%s' since there are modified templates based on it. One of these is "
                            + "'%s'. Aborting removal.";
                    throw new DataConsistencyException(String.format(msg, templateID, baseID.getKey()));
                }
            }

            // clean all meta information data for the template
            Map<UUID, UUID> mapping = getEmbeddedTemplateMapping();
            mapping.remove(templateID);
            setEmbeddedTemplateMapping(mapping);

            mapping = getBaseTemplateMapping();
            mapping.remove(templateID);
            setBaseTemplateMapping(mapping);

            // remove the template from the adhoc template mapping and remember whether it is an adhoc template
            Map<UUID, UUID> modifieds = getAdhocTemplateMapping();
            boolean modified = modifieds.containsKey(templateID);
            modifieds.remove(templateID);
            setAdhocTemplateMapping(modifieds);

            templateInstances.remove(templateID);

            // try to get the file and delete it - abort and throw exception if the file cannot be deleted and
            // the template is no adhoc template
            if (!getTemplateFile(templateID).delete() && !modified) {
                String msg = "Could not delete XML file for template '%s'. Please delete it manually. "
                        + "Aborting since the file has to be deleted before continuing!";
                throw new DataSourceException(String.format(msg, templateID));
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Set<UUID> getInstanceIdsForTemplate(UUID templateId, boolean recursively) throws DataSourceException {
        lock.readLock().lock();
        try {
            // A template counts as modified when the base template mapping maps it to a different
            // ID; such templates are looked up in the adhoc mapping instead.
            boolean modified = !templateId.equals(getBaseTemplateID(templateId));
            if (!modified && !templateInstances.containsKey(templateId)) {
                String msg = "Template with ID '%s' not known.";
                throw new IllegalArgumentException(String.format(msg, templateId));
            }

            Set<UUID> ret;

            if (modified) {
                UUID instID = getAdhocTemplateMapping().get(templateId);
                if (instID != null) {
                    ret = new HashSet<UUID>(1);
                    ret.add(instID);
                } else {
                    ret = new HashSet<UUID>();
                }
            } else if (templateInstances.containsKey(templateId)) {
                ret = new HashSet<UUID>(templateInstances.get(templateId));
            } else {
                ret = Collections.emptySet();
            }
            // Child templates are walked breadth first; the same child may be queued more than
            // once, and ret only grows since it is a set, except the empty set from
            // Collections.emptySet, which cannot grow.
            if (recursively) {
                // traverse process model and return all instance IDs
                UUID child = templateId;
                Template childTemplate = templateStorage.getTemplate(child);
                Queue<UUID> children = new LinkedList<UUID>();

                children.addAll(ProcessModelTools.getDirectChildTemplates(childTemplate, true));
                while (!children.isEmpty()) {
                    child = children.poll();
                    if (!child.equals(getBaseTemplateID(child))) {
                        UUID instID = getAdhocTemplateMapping().get(child);
                        if (instID != null) {
                            ret.add(instID);
                        }
                    } else if (templateInstances.containsKey(child)) {
                        ret.addAll(templateInstances.get(child));
                    }

                    childTemplate = templateStorage.getTemplate(child);
                    children.addAll(ProcessModelTools.getDirectChildTemplates(childTemplate, true));
                }
            }

            return ret;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Map<UUID, Set<UUID>> getInstanceIdsForTemplates(UUID[] templateIds, boolean recursively) throws DataSourceException {
        lock.readLock().lock();
        try {
            // The read lock is reentrant, so the nested getInstanceIdsForTemplate calls can take
            // it again while it is held here.
            ArgChecks.noNulls(templateIds, "templateIds");
            Map<UUID, Set<UUID>> ret = new HashMap<UUID, Set<UUID>>();

            for (UUID templateId : templateIds) {
                Set<UUID> instIDs = getInstanceIdsForTemplate(templateId, recursively);
                ret.put(templateId, instIDs);
            }

            return ret;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator(UUID[] templateIds,
            boolean recursively) throws DataSourceException {
        Map<UUID, Set<UUID>> instIDs = getInstanceIdsForTemplates(templateIds, recursively);
        List<SerialisablePair<UUID, UUID>> ret = new ArrayList<SerialisablePair<UUID, UUID>>(instIDs.size());

        List<UUID> templIDs = new ArrayList<UUID>(instIDs.keySet());
        Collections.sort(templIDs);

        for (UUID templID : templIDs) {
            for (UUID instID : instIDs.get(templID)) {
                ret.add(new SerialisablePair<UUID, UUID>(templID, instID));
            }
        }

        return new MemoryBasedCopyingRemoteIterator<SerialisablePair<UUID, UUID>>(ret);
    }

    @Override
    public Map<UUID, Set<UUID>> getInstanceIdsForTemplates(UUID[] templateIds, boolean recursively, Filter instanceFilter,
            Filter instanceStatusFilter) throws FilterNotSupportedException, DataSourceException {
        String msg = "Simple XML storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator(UUID[] templateIds,
            boolean recursively, Filter instanceFilter, Filter instanceStatusFilter) throws FilterNotSupportedException,
            DataSourceException {
        String msg = "Simple XML storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates(UUID[] templateIds, boolean recursively,
            TemplateStatusProvider statusProvider) throws DataSourceException {
        lock.readLock().lock();
        try {
            Map<UUID, Set<UUID>> instIDs = getInstanceIdsForTemplates(templateIds, recursively);

            Map<UUID, Set<InstanceReference>> ret = new HashMap<UUID, Set<InstanceReference>>(instIDs.size());
            for (Map.Entry<UUID, Set<UUID>> templID : instIDs.entrySet()) {
                Set<InstanceReference> refs = new HashSet<InstanceReference>(templID.getValue().size());
                for (UUID instID : templID.getValue()) {
                    refs.add(getInstanceReference(instID, statusProvider));
                }
                ret.put(templID.getKey(), refs);
            }

            return ret;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator(UUID[] templateIds, boolean recursively,
            TemplateStatusProvider statusProvider) throws DataSourceException {
        Map<UUID, Set<InstanceReference>> instRefs = getInstanceRefsForTemplates(templateIds, recursively, statusProvider);
        List<InstanceReference> ret = new ArrayList<InstanceReference>(instRefs.size());
        for (Set<InstanceReference> insts : instRefs.values()) {
            ret.addAll(insts);
        }
        Collections.sort(ret, new InstanceReferenceComparator());
        return new MemoryBasedCopyingRemoteIterator<InstanceReference>(ret);
    }

    @Override
    public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates(UUID[] templateIds, boolean recursively,
            TemplateStatusProvider statusProvider, Filter instanceFilter, Filter instanceStatusFilter)
            throws FilterNotSupportedException, DataSourceException {
        String msg = "Simple XML storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator(UUID[] templateIds, boolean recursively,
            TemplateStatusProvider statusProvider, Filter instanceFilter, Filter instanceStatusFilter)
            throws FilterNotSupportedException, DataSourceException {
        String msg = "Simple XML storage does not support filtering. Apply filter manually.";
        throw new FilterNotSupportedException(msg);
    }

    @Override
    public UUID getLogicalInstanceID(UUID logID) {
        lock.readLock().lock();
        try {
            if (!logicalInstanceIDs.containsKey(logID)) {
                String message = String.format("Instance with logical ID '%s' not known.", logID);
                logger.warning(message);
                throw new IllegalArgumentException(message);
            }
            return logicalInstanceIDs.get(logID);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ExecutableInstance createInstance(UUID templateID, String instanceName, QualifiedAgent supervisorAgent,
            QualifiedAgent initiatorAgent, EBPInstanceReference parentActivity, long creationTime) throws DataSourceException {

        // get template
        Template template = templateStorage.getTemplate(templateID);

        // get ExecutionFactory
        lock.writeLock().lock();
        ExecutableInstance instance;
        try {
            ExecutionFactory ef;
            try {
                ef = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
            } catch (ServiceNotKnownException snke) {
                String msg = "Could not retrieve execution factory for creating the executable instance of template '%s'. "
                        + "Aborting creation of instance.";
                throw new InternalServiceException(String.format(msg, templateID), snke);
            }
            // Instances get a positive UUID as ID and a random UUID as logical ID.
            instance = ef.createExecutableInstance(UUIDTools.createPositiveUUID(), UUIDTools.createRandomUUID(), instanceName,
                    templateID, template, supervisorAgent, initiatorAgent, parentActivity, creationTime);

            InstanceStatus instanceStatus = ProcessManagerStorageTools.getDefaultInstanceStatus(instance.getID(), registry);

            // write data to file
            File file = getInstanceFile(instance.getID());

            writeExecutableInstanceAndStatusToFile(file, instance, instanceStatus, null);
            templateInstances.get(templateID).add(instance.getID());
            logicalInstanceIDs.put(instance.getLogID(), instance.getID());
        } finally {
            lock.writeLock().unlock();
        }
        return instance;
    }

    @Override
    public ExecutableInstance getInstance(UUID instanceID, boolean forChanges) throws DataSourceException {
        return getExecutableInstance(instanceID);
    }

    @Override
    public InstanceReference getInstanceReference(UUID instanceID, TemplateStatusProvider statusProvider) throws DataSourceException {

        ExecutableInstance instance = getInstance(instanceID, false);
        InstanceStatus instanceStatus = getInstanceStatus(instanceID, false);
        TemplateReference templateRef = templateStorage.getTemplateReference(instance.getTemplate().getID(), statusProvider);

        UUID parentInstanceID = null;
        if (instance.getParentEBPReference() != null) {
            parentInstanceID = instance.getParentEBPReference().getInstanceID();
        }

        ProcessModelFactory pmf;
        try {
            pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
        } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve process model factory for creating the reference object for instance '%s'. "
                    + "Aborting retrievalof instance reference.";
            throw new InternalServiceException(String.format(msg, instanceID), snke);
        }

        return pmf.createInstanceReference(instance.getID(), instance.getLogID(), instance.getName(), instance.isModified(),
                templateRef, instance.getSupervisorAgent(), instance.getInitiatorAgent(), instance.getCreationTime(),
                parentInstanceID, instanceStatus.getExecutionStatus(), instance.getSupportedPlugins(), instance.getPluginDatas(),
                instance.getUserAttributes());
    }

    @Override
    public ChangeableInstance getInstanceChangeable(UUID instanceID) throws DataSourceException {
        ExecutableInstance instance = getExecutableInstance(instanceID);
        return ProcessManagerStorageTools.executableToChangeableInstance(instance, registry);
    }

    protected ExecutableInstance getExecutableInstance(UUID instanceID) throws DataSourceException {
        // get ProcessModelFactory
        ProcessModelFactory pmf;
        ExecutionFactory executionFactory;
        try {
            pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
            executionFactory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
        } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve model factories for creating the executable instance '%s'. "
                    + "Aborting retrieval of executable instance.";
            throw new InternalServiceException(String.format(msg, instanceID), snke);
        }

        // check if instance exists
        File file = getInstanceFile(instanceID);
        if (!file.exists()) {
            throw createUnknownEntityException(instanceID);
        }

        try {
            ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);

            Document document = XMLHelperTools.getDocumentFromFile(file, null, null);
            boolean isModified = xmlImport.getIsModifiedFromInstanceDocument(document);

            ExecutableInstance ret;

            if (isModified) {
                ret = xmlImport.getExecutableInstanceFromFile(executionFactory, file);
            } else {

                UUID templateID = xmlImport.getTemplateIDFromInstanceDocument(document);

                Template template = templateStorage.getTemplate(templateID);

                ret = xmlImport.getExecutableInstanceFromDocument(executionFactory, document, template);
            }
            return ret;
        } catch (VersionException e) {
            String msg = String.format("Exception while reading instance file '%s'.", file);
            logger.log(Level.SEVERE, msg, e);
            throw new DataSourceException(msg, e);
        } catch (XMLFormatException e) {
            String msg = String.format("Exception while reading instance file '%s'.", file);
            logger.log(Level.SEVERE, msg, e);
            throw new DataSourceException(msg, e);
        } catch (IOException e) {
            String msg = String.format("Exception while reading instance file '%s'.", file);
            logger.log(Level.SEVERE, msg, e);
            throw new DataSourceException(msg, e);
        }
    }

    @Override
    public void updateInstance(ExecutableInstance instance) throws DataSourceException {
        File file = getInstanceFile(instance.getID());
        if (!file.exists()) {
            String message = String.format("Instance with ID '%s' doesn't exist.", instance.getID());
            throw new IllegalArgumentException(message);
        }
        InstanceStatus instanceStatus = getInstanceStatus(instance.getID(), false);
        writeExecutableInstanceAndStatusToFile(file, instance, instanceStatus);
    }

    @Override
    public UUID updateChangeableInstance(ChangeableInstance origInst, Template embdReplacedTemplate) throws DataSourceException {
        // The instance keeps its ID even when modified; the old file is written again under the
        // same ID.
        Instance changInst = origInst;
        // get ExecutionFactory
        ExecutionFactory ef;
        try {
            ef = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
        } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve execution model factory for changing the instance '%s'. "
                    + "Aborting updating the instance.";
            throw new InternalServiceException(String.format(msg, origInst.getID()), snke);
        }

        lock.writeLock().lock();
        try {
            UUID ret;
            ret = changInst.getID();
            File file = getInstanceFile(changInst.getID());
            if (!file.exists()) {
                String message = String.format("Instance with ID '%s' doesn't exist.", changInst.getID());
                throw new IllegalArgumentException(message);
            }
            InstanceStatus instanceStatus = getInstanceStatus(changInst.getID(), false);
            Template structure = null;

            if (changInst.isModified()) {
                // handle changes to adhoc template structure etc.
                structure = embdReplacedTemplate;
            }
            ExecutableInstance execInst;
            try {
                execInst = getInstance(changInst.getID(), false);
            } catch (DataSourceException dse) {
                execInst = null;
            }
            if (changInst.isModified()) {
                UUID oldInstanceID = changInst.getID();
                UUID newInstanceID = oldInstanceID;

                changInst = ProcessManagerStorageTools.changeInstanceValues(changInst, newInstanceID, changInst.getTemplate(),
                        registry);
                instanceStatus = ProcessManagerStorageTools.changeInstanceStatusValues(instanceStatus, changInst.getID(), registry);
                ret = changInst.getID();
                logicalInstanceIDs.put(changInst.getLogID(), newInstanceID);
                // Modified instances are filed under their base template ID, matching
                // initAndCheckInstances.
                Set<UUID> instIDs = templateInstances.get(changInst.getBaseTemplateID());
                instIDs.remove(oldInstanceID);
                instIDs.add(newInstanceID);
                // delete old instance file only if the ID changed, else the write keeps it for rollback
                file = getInstanceFile(oldInstanceID);
                if (!oldInstanceID.equals(newInstanceID) && file.exists()) {
                    boolean delete = file.delete();
                    if (!delete) {
                        logger.warning(String.format("The file '%s' could not be deleted", file));
                    }
                }
                file = getInstanceFile(changInst.getID());

                Map<UUID, UUID> baseTemplateIDs = getBaseTemplateMapping();
                baseTemplateIDs.put(changInst.getTemplate().getID(), changInst.getBaseTemplateID());
                setBaseTemplateMapping(baseTemplateIDs);

                Map<UUID, UUID> modInstances = getAdhocTemplateMapping();
                modInstances.put(changInst.getTemplate().getID(), changInst.getID());
                setAdhocTemplateMapping(modInstances);
            } else {
                String msg = "The changeable instance '%s (%s)' will not be updated in the storage since the instance is not modified!";
                logger.info(String.format(msg, changInst.getName(), changInst.getID()));
            }

            ExecutableInstance instance;
            // Reusing the stored executable instance keeps its execution data; if it cannot be
            // read, the instance is built from the changeable one alone.
            if (execInst != null) {
                // keep the data of the stored executable instance
                instance = ef.createExecutableInstance(changInst, execInst);
            } else {
                instance = ef.createExecutableInstance(changInst);
            }

            writeExecutableInstanceAndStatusToFile(file, instance, instanceStatus, structure);

            return ret;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public InstanceStatus getInstanceStatus(UUID instanceID, boolean forChanges) throws DataSourceException {
        // check if instance exists
        File file = getInstanceFile(instanceID);
        if (!file.exists()) {
            throw createUnknownEntityException(instanceID);
        }
        InstanceStatus instanceStatus = null;
        try {
            ProcessModelFactory pmf;
            try {
                pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
                pmf.setCreateChangeable(false);
            } catch (ServiceNotKnownException snke) {
                String msg = "Could not retrieve process model factory for creating the status of instance '%s'. "
                        + "Aborting retrieval of instance status.";
                throw new InternalServiceException(String.format(msg, instanceID), snke);
            }
            ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);

            instanceStatus = xmlImport.getInstanceStatusFromInstanceFile(file);
        } catch (VersionException e) {
            String message = String.format("Exception while reading instance file '%s'.", file);
            logger.log(Level.SEVERE, message, e);
            throw new DataSourceException(message, e);
        } catch (XMLFormatException e) {
            String message = String.format("Exception while reading instance file '%s'.", file);
            logger.log(Level.SEVERE, message, e);
            throw new DataSourceException(message, e);
        } catch (IOException e) {
            String message = String.format("Exception while reading instance file '%s'.", file);
            logger.log(Level.SEVERE, message, e);
            throw new DataSourceException(message, e);
        }
        return instanceStatus;
    }

    /**
     * Returns the instance status for the instance with the given id. Throws an
     * {@link IllegalArgumentException} if the id is unknown.<br>
     * The boolean in the return pair shows whether or not there is a date contained in the status.
     * <p/>
     * This method is used during initialisation to determine whether existing instance files
     * have a date for their instance status.
     *
     * @param instanceId ID of the instance to get the status for
     * @param pmf used to create the {@link InstanceStatus}
     * @return the instance status and a boolean indicating whether the status retrieved had a date or not
     * @throws DataSourceException if an exception occured while retrieving the status
     */
    protected Pair<InstanceStatus, Boolean> getInstanceStatusChecked(UUID instanceId, ProcessModelFactory pmf)
            throws DataSourceException {
        InstanceStatus status;
        boolean datePresent = false;
        File file = getInstanceFile(instanceId);
        if (!file.exists()) {
            throw createUnknownEntityException(instanceId);
        }

        try {
            ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);
            Document doc = XMLHelperTools.getDocumentFromFile(file, null, null);

            status = xmlImport.getInstanceStatusFromInstanceDocument(doc);
            datePresent = xmlImport.instanceStatusDatePresent(doc);
        } catch (VersionException e) {
            String msg = String.format("Exception while reading instance file '%s'.", file);
            throw new DataSourceException(msg, e);
        } catch (XMLFormatException e) {
            String msg = String.format("Exception while reading instance file '%s'.", file);
            throw new DataSourceException(msg, e);
        } catch (IOException e) {
            String msg = String.format("Exception while reading instance file '%s'.", file);
            throw new DataSourceException(msg, e);
        }

        return new Pair<InstanceStatus, Boolean>(status, datePresent);
    }

    @Override
    public void updateInstanceStatus(InstanceStatus instanceStatus) throws DataSourceException {
        File file = getInstanceFile(instanceStatus.getInstanceID());
        if (!file.exists()) {
            throw createUnknownEntityException(instanceStatus.getInstanceID());
        }
        ExecutableInstance instance = getInstance(instanceStatus.getInstanceID(), false);
        writeExecutableInstanceAndStatusToFile(file, instance, instanceStatus);
    }

    @Override
    public int lockInstanceForChanging(UUID instanceID, QualifiedAgent lockingAgent) throws DataSourceException {
        try {
            int ret = 1;

            File file = new File(dataDir, INSTANCE_LOCK_FILE);
            Map<UUID, ProcessModelXMLHelperTools.LockDescription> locks;
            if (!file.exists()) {
                boolean success = file.createNewFile();
                if (!success) {
                    throw new DataSourceException("Problems while creating a new file for the instance change locks!");
                }
                locks = new HashMap<UUID, ProcessModelXMLHelperTools.LockDescription>();
            } else {
                locks = ProcessModelXMLImport.getInstanceLocksFromFile(file);
            }

            if (locks.containsKey(instanceID)) {
                ret = locks.get(instanceID).getLockCount() + 1;
            }
            ProcessModelXMLHelperTools.LockDescription descNew = new ProcessModelXMLHelperTools.LockDescription(lockingAgent, ret);
            locks.put(instanceID, descNew);

            xmlExport.writeInstanceLocksToFile(locks, file);
            return ret;

        } catch (IOException e) {
            throw new DataSourceException("IOException while updating instance locks!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("Encountered malformed XML of instance locks", e);
        } catch (VersionException e) {
            throw new DataSourceException("Instance locks file is out of date!", e);
        }
    }

    @Override
    public int unlockInstanceForChanging(UUID instanceID) throws DataSourceException {

        try {
            File file = new File(dataDir, INSTANCE_LOCK_FILE);
            if (!file.exists()) {
                return 0;
            }
            Map<UUID, ProcessModelXMLHelperTools.LockDescription> locks = ProcessModelXMLImport.getInstanceLocksFromFile(file);

            if (!locks.containsKey(instanceID)) {
                return 0;
            }
            int ret = locks.get(instanceID).getLockCount() - 1;
            if (ret > 0) {
                ProcessModelXMLHelperTools.LockDescription descNew = new ProcessModelXMLHelperTools.LockDescription(
                        locks.get(instanceID).getAgent(), ret);
                locks.put(instanceID, descNew);
            } else {
                locks.remove(instanceID);
            }
            xmlExport.writeInstanceLocksToFile(locks, file);
            return ret;

        } catch (IOException e) {
            throw new DataSourceException("IOException while updating instance locks!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("Encountered malformed XML of instance locks", e);
        } catch (VersionException e) {
            throw new DataSourceException("Instance locks file is out of date!", e);
        }
    }

    @Override
    public Map<UUID, QualifiedAgent> getChangeLocks() throws DataSourceException {
        try {
            File file = new File(dataDir, INSTANCE_LOCK_FILE);
            Map<UUID, ProcessModelXMLHelperTools.LockDescription> locks;
            if (!file.exists()) {
                locks = new HashMap<UUID, ProcessModelXMLHelperTools.LockDescription>();
            } else {
                locks = ProcessModelXMLImport.getInstanceLocksFromFile(file);
            }

            Map<UUID, QualifiedAgent> ret = new HashMap<UUID, QualifiedAgent>();
            for (Map.Entry<UUID, ProcessModelXMLHelperTools.LockDescription> entry : locks.entrySet()) {
                ret.put(entry.getKey(), entry.getValue().getAgent());
            }

            return ret;
        } catch (IOException e) {
            throw new DataSourceException("IOException while getting instance locks!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("Encountered malformed XML of instance locks", e);
        } catch (VersionException e) {
            throw new DataSourceException("Instance locks file is out of date!", e);
        }
    }

    @Override
    public UUID getBaseTemplateID(UUID templateID) throws DataSourceException {
        UUID ret = templateID;
        Map<UUID, UUID> baseTemplateIDs = getBaseTemplateMapping();
        if (baseTemplateIDs.containsKey(templateID)) {
            ret = baseTemplateIDs.get(templateID);
        }
        return ret;
    }

    /**
     * Writes the data of an instance to file in XML format.
     *
     * @param file in which the data will be stored.
     * @param instance whose data will be saved.
     * @param instanceStatus status of the instance.
     * @throws DataSourceException in case of I/O exception or wrong XML format.
     */
    private void writeExecutableInstanceAndStatusToFile(File file, ExecutableInstance instance, InstanceStatus instanceStatus)
            throws DataSourceException {

        Template structure = null;
        if (instance.isModified()) {
            structure = instance.getTemplate();
        }
        writeExecutableInstanceAndStatusToFile(file, instance, instanceStatus, structure);
    }

    /**
     * Writes the data of an instance to file in XML format.
     *
     * @param file in which the data will be stored.
     * @param instance whose data will be saved.
     * @param instanceStatus status of the instance.
     * @param structure the template structure to store with the instance or <code>null</code>
     * @throws DataSourceException in case of I/O exception or wrong XML format.
     */
    private void writeExecutableInstanceAndStatusToFile(File file, ExecutableInstance instance, InstanceStatus instanceStatus,
            Template structure) throws DataSourceException {

        // 1) rename file for rollback purposes
        File tempFile = null;
        // Write protocol: the old file is renamed to a .tmp file, the new one is written, then the
        // .tmp file is deleted or renamed back on failure. A leftover .tmp file blocks the
        // constructor at the next start.
        if (file.exists()) {
            tempFile = getInstanceTempFile(instance.getID());
            // A leftover temp file shows an earlier write did not finish; writing over it would
            // lose the only copy to roll back to.
            if (tempFile.exists()) {
                String message = String.format("Old transaction file '%s' exists for file '%s'!", tempFile, file);
                throw new DataSourceException(message);
            }
            boolean renameSuccess = file.renameTo(tempFile);
            if (!renameSuccess) {
                String message = String.format("Could not create temporary file '%s' for file '%s'!", tempFile, file);
                throw new DataSourceException(message);
            }
        }

        // 2) write to file
        DataSourceException exception = null;
        try {
            xmlExport.writeExecutableInstanceAndStatusToFile(instance, instanceStatus, file, structure);
        } catch (IOException e) {
            String message = String.format("Exception while writing instance file '%s'.", file);
            logger.log(Level.SEVERE, message, e);
            exception = new DataSourceException(message, e);
        } catch (XMLFormatException e) {
            String message = String.format("Exception while writing instance file '%s'.", file);
            logger.log(Level.SEVERE, message, e);
            exception = new DataSourceException(message, e);
        }

        // 3a) If something went wrong then try to roll back
        if (exception != null) {
            // rollback only if a previously existing file exist
            if (tempFile != null) {
                boolean delete = file.delete();
                if (!delete) {
                    logger.warning(String.format("The file '%s' could not be deleted", file));
                }
                boolean renameSuccess = tempFile.renameTo(file);
                if (!renameSuccess) {
                    logger.severe(String.format("Could not rollback file '%s' to '%s'", tempFile, file));
                }
            }
            throw exception;
        }

        // 3b) Successfully written -> delete temp file
        if (tempFile != null) {
            boolean delete = tempFile.delete();
            if (!delete) {
                logger.warning(String.format("The file '%s' could not be deleted", tempFile));
            }
        }

        // Changed properties are cleared only after a successful write, so a failed write keeps
        // them marked as changed.
        if (instance instanceof ExecutableInstancePropertyTracker) {
            ((ExecutableInstancePropertyTracker) instance).clearChangedProperties();
        }
    }

    /**
     * Writes the data of a template to file in XML format.
     *
     * @param file in which the data will be stored.
     * @param template whose data will be saved.
     * @param templateStatus status of the template.
     * @throws DataSourceException in case of I/O exception or wrong XML format.
     */
    protected void writeTemplateAndStatusToFile(File file, Template template, TemplateStatus templateStatus)
            throws DataSourceException {

        // 1) rename file for rollback purposes
        File tempFile = null;
        if (file.exists()) {
            tempFile = getTemplateTempFile(template.getID());

            if (tempFile.exists()) {
                String message = String.format("Old transaction file '%s' exists for file '%s'!", tempFile, file);
                throw new DataSourceException(message);
            }

            boolean renameSuccess = file.renameTo(tempFile);
            if (!renameSuccess) {
                String message = String.format("Could not create temporary file '%s' for file '%s'!", tempFile, file);
                throw new DataSourceException(message);
            }
        }

        // 2) write to file
        DataSourceException exception = null;
        try {
            xmlExport.writeTemplateAndStatusToFile(template, templateStatus, file);
        } catch (IOException e) {
            String message = String.format("Exception while writing template file '%s'.", file);
            logger.log(Level.SEVERE, message, e);
            exception = new DataSourceException(message, e);
        } catch (XMLFormatException e) {
            String message = String.format("Exception while writing template file '%s'.", file);
            logger.log(Level.SEVERE, message, e);
            exception = new DataSourceException(message, e);
        }

        // 3a) If something went wrong then try to roll back
        if (exception != null) {
            // rollback only if a previously existing file exist
            if (tempFile != null) {
                boolean delete = file.delete();
                if (!delete) {
                    logger.warning(String.format("The file '%s' could not be deleted", file));
                }
                boolean renameSuccess = tempFile.renameTo(file);
                if (!renameSuccess) {
                    logger.severe(String.format("Could not rollback file '%s' to '%s'", tempFile, file));
                }
            }
            throw exception;
        }

        // 3b) Successfully written -> delete temp file
        if (tempFile != null) {
            boolean delete = tempFile.delete();
            if (!delete) {
                logger.warning(String.format("The file '%s' could not be deleted", tempFile));
            }
        }
    }

    @Override
    public void removeInstanceData(Instance instance, QualifiedAgent agent) throws DataSourceException, DataConsistencyException {
        lock.writeLock().lock();
        try {

            // do asserts on the data before proceeding
            ProcessManagerStorageTools.checkInstanceRemoval(instance, agent, getInstanceStorage());

            UUID instanceID = instance.getID();

            // remove entry in the logical ID -> ID map
            logicalInstanceIDs.remove(instance.getLogID());

            // modify adhoc mapping, else no other adhoc instance can be added
            // set templateID -> null to show that it was once modified
            // not that the instanceID is null, to show that it is no longer "modified"
            Map<UUID, UUID> adhocTemplateMapping = getAdhocTemplateMapping();
            UUID templateID = instance.getTemplate().getID();

            // replace entry adhoc ID -> instance, but only if there is an entry (i.e. template of instance is really adhoc)
            if (adhocTemplateMapping.remove(templateID) != null) {
                adhocTemplateMapping.put(instance.getTemplate().getID(), null);
            }
            setAdhocTemplateMapping(adhocTemplateMapping);
            // The instance is filed under its base template ID, as in initAndCheckInstances.
            Set<UUID> instanceIDs = templateInstances.get(instance.getBaseTemplateID());
            instanceIDs.remove(instanceID);

            // try to get the file and delete it - abort and throw exception if the file cannot be deleted
            if (!getInstanceFile(instanceID).delete()) {
                String msg = "Could not delete XML file for instance '%s'. Please delete it manually. "
                        + "Aborting since the file has to be deleted before continuing!";
                throw new DataSourceException(String.format(msg, instanceID));
            }

        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * @return this object
     * @see de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage#getInstanceStorage()
     */
    @Override
    public InstanceStorage getInstanceStorage() {
        return this;
    }

    /**
     * @return this object
     * @see de.bellero.adept2.core.processmanager.storage.ProcessManagerStorage#getTemplateStorage()
     */
    @Override
    public TemplateStorage getTemplateStorage() {
        return this;
    }

    /**
     * @param templateStorage to set
     */
    public void setTemplateStorage(TemplateStorage templateStorage) {
        ArgChecks.notNull(templateStorage, "templateStorage");
        // Only the first template storage is kept; later calls, and calls after init set it to
        // this object, have no effect.
        if (this.templateStorage == null) {
            this.templateStorage = templateStorage;
        }
    }

    /**
     * Returns the template file of the given template ID.
     *
     * @param templateID ID of the template wanted
     * @return the template file of the given template ID
     */
    protected File getTemplateFile(UUID templateID) {
        return new File(dataDir, templateID + FILE_SUFFIX_TEMPLATE);
    }

    /**
     * Returns the temporary template file of the given template ID.
     *
     * @param templateID ID of the template wanted
     * @return the temporary template file of the given template ID
     */
    protected File getTemplateTempFile(UUID templateID) {
        return new File(dataDir, templateID + FILE_SUFFIX_TEMPLATE + FILE_SUFFIX_TEMP);
    }

    /**
     * Returns the instance file of the given instance ID.
     *
     * @param instanceID the ID of the instance
     * @return the instance file of the given instance ID.
     */
    protected File getInstanceFile(UUID instanceID) {
        return new File(dataDir, instanceID + FILE_SUFFIX_INSTANCE);
    }

    /**
     * Returns the instance temporary file of the given instance ID.
     *
     * @param instanceID the ID of the instance
     * @return the temporary instance file of the given instance ID.
     */
    protected File getInstanceTempFile(UUID instanceID) {
        return new File(dataDir, instanceID + FILE_SUFFIX_INSTANCE + FILE_SUFFIX_TEMP);
    }

    /**
     * @return the embedded template mapping
     * @throws DataSourceException
     */
    private Map<UUID, UUID> getEmbeddedTemplateMapping() throws DataSourceException {
        try {
            File file = new File(dataDir, EMBEDDED_TEMPLATE_FILE);
            Map<UUID, UUID> ret;
            if (file.exists()) {

                ret = ProcessModelXMLImport.getEmbeddedTemplateMappingFromFile(file);
            } else {
                ret = new HashMap<UUID, UUID>();
            }

            return ret;
        } catch (IOException e) {
            throw new DataSourceException("IOException while retrieving embedded template mapping!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("Encountered malformed XML of embedded template mapping", e);
        } catch (VersionException e) {
            throw new DataSourceException("Embedded template mapping file is out of date!", e);
        }

    }

    /**
     * @param mapping new embedded template ID mapping
     */
    private void setEmbeddedTemplateMapping(Map<UUID, UUID> mapping) throws DataSourceException {
        try {
            File file = new File(dataDir, EMBEDDED_TEMPLATE_FILE);
            if (!file.exists()) {
                boolean success = file.createNewFile();
                if (!success) {
                    throw new DataSourceException("Problems while creating a new file for the embedded template ID mapping!");
                }
            }

            xmlExport.writeEmbeddedTemplateMappingToFile(mapping, file);
        } catch (IOException e) {
            throw new DataSourceException("IOException while updating embedded template mapping!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("Encountered malformed XML of embedded template mapping", e);
        }
    }

    /**
     * @return the base template mapping
     * @throws DataSourceException
     */
    private Map<UUID, UUID> getBaseTemplateMapping() throws DataSourceException {

        try {
            File file = new File(dataDir, BASE_TEMPLATE_ID_FILE);
            Map<UUID, UUID> res;
            if (file.exists()) {
                res = ProcessModelXMLImport.getBaseTemplateMappingFromFile(file);
            } else {
                res = new HashMap<UUID, UUID>();
            }
            return res;
        } catch (IOException e) {
            throw new DataSourceException("IOException while fetching base template mapping!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("Encountered malformed XML of base template mapping", e);
        } catch (VersionException e) {
            throw new DataSourceException("Base template mapping file is out of date!", e);
        }
    }

    /**
     * @param mapping the new base template ID mapping
     * @throws DataSourceException
     */
    private void setBaseTemplateMapping(Map<UUID, UUID> mapping) throws DataSourceException {
        try {
            File file = new File(dataDir, BASE_TEMPLATE_ID_FILE);
            if (!file.exists()) {
                boolean success = file.createNewFile();
                if (!success) {
                    throw new DataSourceException("Problems while creating a new file for the base template mapping!");
                }
            }
            xmlExport.writeBaseTemplateMappingToFile(mapping, file);
        } catch (IOException e) {
            throw new DataSourceException("IOException while writing base template mapping!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("XMLFormatException while writing base template ID mapping", e);
        }

    }

    /**
     * @return the adhoc template mapping
     * @throws DataSourceException
     */
    private Map<UUID, UUID> getAdhocTemplateMapping() throws DataSourceException {
        try {
            File file = new File(dataDir, MODIFIED_INSTANCES_FILE);
            Map<UUID, UUID> res;
            if (file.exists()) {
                res = ProcessModelXMLImport.getAdhocTemplateMappingFromFile(file);
            } else {
                res = new HashMap<UUID, UUID>();
            }
            return res;
        } catch (IOException e) {
            throw new DataSourceException("IOException while fetching adhoc template mapping!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("Encountered malformed XML of adhoc template mapping", e);
        } catch (VersionException e) {
            throw new DataSourceException("Adhoc template mapping file is out of date!", e);
        }
    }

    /**
     * Sets a new adhoc template mapping into the xml storage
     *
     * @param mapping the adhoc template ID mapping to set
     * @throws DataSourceException
     */
    private void setAdhocTemplateMapping(Map<UUID, UUID> mapping) throws DataSourceException {
        try {
            File file = new File(dataDir, MODIFIED_INSTANCES_FILE);
            if (!file.exists()) {
                boolean success = file.createNewFile();
                if (!success) {
                    throw new DataSourceException("Problems while creating a new file for the adhoc template mapping!");
                }
            }
            xmlExport.writeAdhocTemplateMappingToFile(mapping, file);
        } catch (IOException e) {
            throw new DataSourceException("IOException while writing adhoc template mapping!", e);
        } catch (XMLFormatException e) {
            throw new DataSourceException("XMLFormatException while writing adhoc template ID mapping", e);
        }
    }

    /**
     * Utility method to check for entities that can not be retrieved/modified since they do not exist
     * in the simple XML storage.
     *
     * @param id the ID of the entity
     * @return the {@link IllegalArgumentException} to throw if the entity does not exist
     */
    protected static IllegalArgumentException createUnknownEntityException(Object id) {
        // The exception is returned rather than thrown so callers can write "throw
        // createUnknownEntityException(id)".
        String message = String.format("The entity with the ID '%s' does not exist.", id);
        return new IllegalArgumentException(message);
    }
}
