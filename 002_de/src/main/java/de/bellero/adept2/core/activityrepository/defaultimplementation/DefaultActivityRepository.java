/*
 * Runs the activity repository as an authenticated service. init builds the SQL storage, looks up
 * the activity model and localisation factories, creates the managers, and stores any missing
 * system identifiers through a branch that it then releases. start checks whether the repository
 * is still in its initial state and, if so, imports .acb bundles from a configured directory into
 * one branch, which it releases or removes. The managers share this instance and reach storage,
 * factories and agent checks through its package-private getters. The template read methods check
 * the session, reserve a storage connection, load the stored parts, and assemble an
 * ActivityTemplate with ATBuilder.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.ADEPT2ServiceException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.core.activityrepository.bundle.BundleFormatException;
import de.bellero.adept2.core.activityrepository.bundle.BundleImport;
import de.bellero.adept2.core.activityrepository.defaultimplementation.sql.SQLActivityRepositoryStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ActivityRepositoryStorage;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.InheritanceConflictException;
import de.bellero.adept2.model.activitymodel.RevisionConflictException;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.SystemIdentifier;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.UnknownEntityException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of ADEPT&#178; activity repository.
 *
 */
@ConfigurationDescription(
  properties = {
    @Property(
      name = DefaultActivityRepository.CONF_ITERATOR_ALIVE_TIME,
      type = Property.Type.LONG,
      defaultValue = "80000",
      description = "The time in milliseconds to keep iterators of the activity repository alive, that is, " +
                    "the iterator holds an open connection to the corresponding result set."
    ),
    @Property(
      name = DefaultActivityRepository.CONF_INITIAL_ACB_IMPORT_DIR,
      type = Property.Type.STRING,
      defaultValue = "${arflow:arflow.datadir}/acb",
      description = "The directory from where to import the ACBs in case the activity repository is found empty when starting."
    )
  }
)
public class DefaultActivityRepository extends AbstractAuthenticatedService implements ActivityRepository {

  /**
   * Configuration property for the time in milliseconds to keep iterators of the activity repository alive.
   * That is, the iterator basically holds an open connection to the corresponding result set.
   */
  public static final String CONF_ITERATOR_ALIVE_TIME = "IteratorAliveTime";

  /**
   * Configuration property for the directory to import ACBs from in case the activity repository is initially found empty when starting.
   */
  public static final String CONF_INITIAL_ACB_IMPORT_DIR = "InitialACBImportDirectory";

  /**
   * The directory to import ACBs from in case the activity repository is initially found empty when starting.
   */
  public final String INITIAL_ACB_IMPORT_DIR;

  // Created in init; it is null until then, so neither the managers nor the read methods can be
  // used before init has run.
  private ActivityRepositoryStorage storage;

  private ActivityModelFactory modelFactory;

  protected LocalisationFactory locFactory;

  // Each manager is created in init with this instance as its owner, and each public getter
  // returns null before that.
  private DefaultRevisionManager revisionManager;

  private DefaultIdentifierManager identifierManager;

  private DefaultExecutableComponentDescriptionManager ecdManager;

  private DefaultOperationManager operationManager;

  private DefaultConfigurationSetManager csManager;

  private DefaultActivityTemplateDefinitionManager atdManager;

  private DefaultResourceManager resourceManager;

  private DefaultIconManager iconManager;



  /**
   * Constructs the activity repository. Generally, this is done by the registry and has not to be performed by the user.
   * @param configuration the configuration of this service
   * @param registry the registry
   * @throws ConfigurationException when the configuration is not consistent
   */
  public DefaultActivityRepository(Configuration configuration, Registry registry) throws ConfigurationException {
    super(configuration, registry, new String[]{ "JDBCDataSource" }, new String[0], ActivityRepository.class);
    // Read once at construction, so it holds the configured or default import directory for the
    // whole lifetime of the service.
    INITIAL_ACB_IMPORT_DIR = configuration.getString(CONF_INITIAL_ACB_IMPORT_DIR);
  }


  @Override
  public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
    // The superclass is initialised before this method creates a session or uses the dependency
    // registry.
    super.init(localExportedUris, globalExportedUris);

    // This session is used both to build the storage and to check and store the system identifiers
    // below.
    SessionToken initSession = createSession();

    // The storage is built from this service's configuration and dependency registry and is bound
    // to the init session.
    storage = new SQLActivityRepositoryStorage(configuration, getDependencyRegistry(), initSession, this);

    // The model factory comes from the dependency registry, while the localisation factory is
    // taken directly from the registry field.
    modelFactory = getDependencyRegistry().getModelFactory("ActivityModelFactory", ActivityModelFactory.class);
    locFactory = registry.getModelFactory("LocalisationFactory", LocalisationFactory.class);
 
    // All eight managers receive this repository and fetch storage and factories through it on
    // demand.
    revisionManager = new DefaultRevisionManager(this);
    identifierManager = new DefaultIdentifierManager(this);
    ecdManager = new DefaultExecutableComponentDescriptionManager(this);
    operationManager = new DefaultOperationManager(this);
    csManager = new DefaultConfigurationSetManager(this);
    atdManager = new DefaultActivityTemplateDefinitionManager(this);
    iconManager = new DefaultIconManager(this);
    resourceManager = new DefaultResourceManager(this);
    
    // Store system identifiers in AR if not present
    try {
      // Each system identifier is rebuilt as an Identifier with revision 0 and state
      // IN_DEVELOPMENT. It is collected only when the latest-identifier lookup throws
      // UnknownEntityException.
      IdentifierManager im = getIdentifierManager();
      Collection<Identifier> missingIdentifiers = new ArrayList<>();
      
      for (SystemIdentifier sysIdentifier : SystemIdentifier.getSystemIdentifiers()) {
        Identifier identifier = getModelFactory().createIdentifier(sysIdentifier.id(), sysIdentifier.name(), sysIdentifier.description(), 0L, State.IN_DEVELOPMENT, null, null);
        try {
          // mind: this throws an exception if the Identifier is not present
          im.getLatestIdentifier(initSession,sysIdentifier.id());
        } catch (UnknownEntityException e) {
          missingIdentifiers.add(identifier);
        }
      }

      // A branch is opened only when at least one identifier is missing. For example, if three
      // system identifiers are missing, all three are stored in a single branch, which is then
      // released once.
      if (missingIdentifiers.size() > 0) {
        // Branch for storing the identifiers
        String comment = "[system] adding system identifiers";
        Branch branch = getRevisionManager().createBranch(initSession, comment);

        for (Identifier identifier : missingIdentifiers) {
          im.storeDevelopmentIdentifier(initSession, identifier, branch.getBranch());
        }
        // release branch
        try {
          // A release conflict is logged as SEVERE, and init still finishes normally.
          getRevisionManager().releaseBranch(initSession, branch.getBranch(), null);
        } catch (InheritanceConflictException ex) {
          String msg = "An error occured while checking/creating the identifiers predefined by the system.";
          logger.log(Level.SEVERE, msg, ex);
        } catch (RevisionConflictException ex) {
          String msg = "An error occured while checking/creating the identifiers predefined by the system.";
          logger.log(Level.SEVERE, msg, ex);
        }

      }

    } catch (ADEPT2ServiceException ex) {
        // Any ADEPT2ServiceException raised while checking or storing is logged rather than
        // rethrown, so init does not abort because of it.
        String msg = "An error occured while checking/creating the identifiers predefined by the system.";
        logger.log(Level.SEVERE, msg, ex);
    }
  }


  @Override
  public void start() throws AbortServiceException {
    super.start();

    // The parent session is used for revision and branch calls, and each bundle import gets its
    // own child session of it.
    SessionToken parentSession = createSession();

    Revision latestRev = revisionManager.getLatestRevision(parentSession);
    QualifiedAgent agent = latestRev.getAgent();
    QualifiedAgent serviceAgent = getTopLevelAgent(parentSession);

    // The repository counts as initial only when its latest revision number is 1 and that revision
    // was made by this service's top-level agent. If either condition fails, no import is
    // attempted.
    if (1L == latestRev.getRevision() && agent.equals(serviceAgent)) {
      if (logger.isLoggable(Level.INFO)) {
        String msg = "Found initial repository state. Trying to import ACBs from '%s'.";
        msg = String.format(msg, INITIAL_ACB_IMPORT_DIR);
        logger.info(msg);
      }
      
      // This flag becomes true after the first successful bundle import and decides whether the
      // branch is released or removed.
      boolean imported = false;
      
      File impDir = new File(INITIAL_ACB_IMPORT_DIR);

      // The path must exist, be a directory and be readable. Otherwise only an INFO message is
      // logged and no branch is created.
      if (impDir.exists() && impDir.isDirectory() && impDir.canRead()) {
        Branch branch = revisionManager.createBranch(parentSession, "Importing ACBs initially");

        // Only entries accepted by the ".acb" suffix filter are visited, and all of them are
        // imported into the same branch.
        for (File acb : impDir.listFiles(new FileSuffixFilter(".acb"))) {
          if (logger.isLoggable(Level.FINER)) {
            String msg = "Trying to import ACB '%s' to activity repository to branch %,d.";
            msg = String.format(msg, acb, branch.getBranch());
            logger.finer(msg);
          }
          // Entries that are not regular readable files are skipped, with a FINEST log message
          // only.
          if (acb.isFile() && acb.canRead()) {
            try {
              // BundleFormatException and IOException are logged per file and the loop moves on,
              // so one broken bundle does not stop the others.
              BundleImport.importBundle(createChildSession(parentSession), this, modelFactory, acb, branch.getBranch(), null);
              if (logger.isLoggable(Level.FINE)) {
                String msg = "Successfully imported ACB from '%s' to branch %,d.";
                msg = String.format(msg, acb, branch.getBranch());
                logger.fine(msg);
              }
              imported = true;
            } catch (BundleFormatException bfe) {
              if (logger.isLoggable(Level.INFO)) {
                String msg = "Importing ACB '%s' to branch %,d failed. Continuing with further bundle files.";
                msg = String.format(msg, acb, branch.getBranch());
                logger.log(Level.INFO, msg, bfe);
              }
            } catch (IOException ioe) {
              if (logger.isLoggable(Level.INFO)) {
                String msg = "Importing ACB '%s' to branch %,d failed. Continuing with further bundle files.";
                msg = String.format(msg, acb, branch.getBranch());
                logger.log(Level.INFO, msg, ioe);
              }
            }
          } else {
            if (logger.isLoggable(Level.FINEST)) {
              String msg = "ACB '%s' is not a valid readable file. Skipping it.";
              msg = String.format(msg, acb);
              logger.finest(msg);
            }
          }
        }

        if (imported) {
          try {
            // If the release hits an inheritance or revision conflict, the flag is reset to false
            // so that the branch is removed below.
            revisionManager.releaseBranch(parentSession, branch.getBranch(), "Initial ACB import");
            if (logger.isLoggable(Level.INFO)) {
              String msg = "Successfully imported ACBs from '%s' and released branch %,d.";
              msg = String.format(msg, INITIAL_ACB_IMPORT_DIR, branch.getBranch());
              logger.info(msg);
            }
          } catch (InheritanceConflictException ice) {
            if (logger.isLoggable(Level.INFO)) {
              String msg = "Failed to release branch %,d after importing ACBs from '%s'. Removing branch.";
              msg = String.format(msg, branch.getBranch(), INITIAL_ACB_IMPORT_DIR);
              logger.log(Level.INFO, msg, ice);
            }
            imported = false;
          } catch (RevisionConflictException rce) {
            if (logger.isLoggable(Level.INFO)) {
              String msg = "Failed to release branch %,d after importing ACBs from '%s'. Removing branch.";
              msg = String.format(msg, branch.getBranch(), INITIAL_ACB_IMPORT_DIR);
              logger.log(Level.INFO, msg, rce);
            }
            imported = false;
          }
        }

        // Reached when no bundle was imported or the release failed. For example, if a directory
        // holds two .acb files and both fail with BundleFormatException, the flag stays false and
        // the branch is removed.
        if (!imported) {
          revisionManager.removeBranch(parentSession, branch.getBranch());
          if (logger.isLoggable(Level.FINE)) {
            String msg = "Removed branch %,d after importing ACBs from '%s'. " +
                         "Either no ACB has been imported or releasing the branch failed. See previous log entries for details.";
            msg = String.format(msg, branch.getBranch(), INITIAL_ACB_IMPORT_DIR);
            logger.fine(msg);
          }
        }
      } else {
        if (logger.isLoggable(Level.INFO)) {
          String msg = "Cannot import ACBs from '%s' since this is not a valid readable directory.";
          msg = String.format(msg, INITIAL_ACB_IMPORT_DIR);
          logger.info(msg);
        }
      }
    }
  }


  // The factories, storage and agent lookup below are package-private so that AbstractManager
  // subclasses can call them.
  ActivityModelFactory getModelFactory() {
    return modelFactory;
  }


  LocalisationFactory getLocalisationFactory() {
    return locFactory;
  }


  ActivityRepositoryStorage getStorage() {
    return storage;
  }


  QualifiedAgent getAgentFrom(SessionToken session) {
    try {
      // An integrity failure of the security token is rethrown as ServiceAccessControlException,
      // with the original exception kept as the cause.
      return getSessionFactory().checkAndGetAgent(session);
    } catch (SecurityTokenIntegrityException stie) {
      String msg = "Failed to verify the security token providing the agent." +
                   " The user is not authenticated properly at the corresponding security manager.";
      throw new ServiceAccessControlException(msg, stie);
    }
  }
 
  // The public manager getters return the instances built in init.
  @Override
  public DefaultRevisionManager getRevisionManager() {
    return revisionManager;
  }


  @Override
  public DefaultExecutableComponentDescriptionManager getECDManager() {
    return ecdManager;
  }


  @Override
  public DefaultOperationManager getOperationManager() {
    return operationManager;
  }


  @Override
  public DefaultConfigurationSetManager getCSManager() {
    return csManager;
  }


  @Override
  public DefaultActivityTemplateDefinitionManager getATDManager() {
    return atdManager;
  }


  @Override
  public DefaultIdentifierManager getIdentifierManager() {
    return identifierManager;
  }


  @Override
  public DefaultResourceManager getResourceManager() {
    return resourceManager;
  }


  @Override
  public DefaultIconManager getIconManager() {
    return iconManager;
  }


  @Override
  public ActivityTemplate getLatestActivityTemplate(SessionToken session, String ecName, String operationName, String atdName) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(ecName, "ecName");
    ArgChecks.notNull(operationName, "operationName");
    ArgChecks.notNull(atdName, "atdName");

    // sessionActive is paired with sessionFinished in the outer finally, and the connection
    // reservation is undone in the inner finally. Both therefore run in reverse order even when
    // the lookup throws.
    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // This resolves the newest revision number and delegates to getActivityTemplateRevision,
        // which performs its own session and connection bracketing inside this one.
        Revision revisionObj = getRevisionManager().getLatestRevision(session);
        long revision = revisionObj.getRevision();
        return getActivityTemplateRevision(session, ecName, operationName, atdName, revision);
      } finally {
        getStorage().unreserveConnection(session);
      }
    } finally {
      sessionFinished(session);
    }
  }


  @Override
  public ActivityTemplate getActivityTemplateRevision(SessionToken session, final String ecName, final String operationName,
                                                      final String atdName, final long revision) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(ecName, "ecName");
    ArgChecks.notNull(operationName, "operationName");
    ArgChecks.notNull(atdName, "atdName");

    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // The ECD, operation and ATD are all read at the same revision number.
        StorageExecutableComponentDescription ecd = getStorage().getECDStorage().getECDRevision(session, ecName, revision);
        StorageOperation op = getStorage().getOpStorage().getOperationRevision(session, ecName, operationName, revision);
        StorageActivityTemplateDefinition atd = getStorage().getATDStorage().getATDRevision(session, ecName, operationName, atdName, revision);
        final StorageConfigurationSet cs;
        // A configuration set is loaded only when the ATD names one; otherwise ATBuilder receives
        // null for it.
        if (atd.getConfigurationSetName() == null) {
          cs = null;
        } else {
          cs = getStorage().getCSStorage().getCSRevision(session, atd.getConfigurationSetName(), revision);
        }
        // The callback captures session and revision, which is why they are final. It lets the
        // builder fetch each identifier it needs at the same revision.
        ATBuilder atBuilder = new ATBuilder(getModelFactory(), new ATBuilder.IdentifierRetrievalCallback() {
          @Override
          public Identifier getIdentifier(UUID id) {
            return getStorage().getIdentifierStorage().getIdentifierRevision(session, id, revision);
          }
        } );
        return atBuilder.buildAT(ecd, op, cs, atd, null);
      } finally {
        getStorage().unreserveConnection(session);
      }
    } finally {
      sessionFinished(session);
    }
  }


  @Override
  public ActivityTemplate getDevelopmentActivityTemplate(SessionToken session, final String ecName, final String operationName,
                                                         final String atdName, final long branch) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(ecName, "ecName");
    ArgChecks.notNull(operationName, "operationName");
    ArgChecks.notNull(atdName, "atdName");

    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // This mirrors getActivityTemplateRevision but reads the development copies on the branch,
        // including any configuration set and identifiers.
        StorageExecutableComponentDescription ecd = getStorage().getECDStorage().getDevelopmentECD(session, ecName, branch);
        StorageOperation op = getStorage().getOpStorage().getDevelopmentOperation(session, ecName, operationName, branch);
        StorageActivityTemplateDefinition atd = getStorage().getATDStorage().getDevelopmentATD(session, ecName, operationName, atdName, branch);
        final StorageConfigurationSet cs;
        if (atd.getConfigurationSetName() == null) {
          cs = null;
        } else {
          cs = getStorage().getCSStorage().getDevelopmentCS (session, atd.getConfigurationSetName(), branch);
        }
        ATBuilder atBuilder = new ATBuilder(getModelFactory(), new ATBuilder.IdentifierRetrievalCallback() {
          @Override
          public Identifier getIdentifier(UUID id) {
            return getStorage().getIdentifierStorage().getDevelopmentIdentifier(session, id, branch);
          }
        } );
        ActivityTemplate at = atBuilder.buildAT(ecd, op, cs, atd, null);
        // The result is tagged with the branch number as a string, so branch 42 gives the user
        // attribute "fromDevelopmentBranch" the value "42".
        at.setUserAttributeValue("fromDevelopmentBranch", Long.toString(branch));
        return at;
      } finally {
        getStorage().unreserveConnection(session);
      }
    } finally {
      sessionFinished(session);
    }
  }


  @Override
  public ActivityTemplate getActivityTemplate(SessionToken session, UUID atID) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(atID, "atID");

    sessionActive(session);
    try {
      getStorage().reserveConnection(session, true);
      try {
        // The ATD reference supplies the component, operation and ATD names together with the
        // state that chooses the lookup.
        ATDReference atdRef = getStorage().getATDStorage().getATDReference(session, atID);
        String ecName = atdRef.getExecutableComponentName();
        String opName = atdRef.getOperationName();
        String atdName = atdRef.getName();
        // An IN_DEVELOPMENT reference is read from its branch; any other state is read at the
        // reference's revision.
        if (atdRef.getState() == State.IN_DEVELOPMENT) {
          return getDevelopmentActivityTemplate(session, ecName, opName, atdName, atdRef.getBranch());
        } else {
          return getActivityTemplateRevision(session, ecName, opName, atdName, atdRef.getRevision());
        }
      } finally {
        getStorage().unreserveConnection(session);
      }
    } finally {
      sessionFinished(session);
    }
  }

}
