/*
 * Prepares activities for execution: it copies an activity with configured attribute overrides,
 * merges its configuration from global, local and test sources in a fixed order, and instantiates
 * its implementation class through a classloader chosen by the activity's classloader usage. The
 * constructor reads every setting up front, including the test environment attributes, so errors
 * there surface when the registry is built. start() then resolves the global configuration
 * provider and the test activity configuration, which getConfiguredActivityInstance and
 * getTestActivityInstance depend on. Loggers are reference-counted, so getLogger and
 * unregisterLogger must be called in pairs, and termination methods of shared component classes
 * are collected and invoked on shutdown.
 */
package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.configuration.IllegalConfigurationDescriptionException;
import de.bellero.adept2.base.configuration.LoggerManager;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.registry.CSVFormatter;
import de.bellero.adept2.base.registry.ConfMgrRegistry;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.GlobalConfiguration;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.MergingConfiguration;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.DecisionActivityInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.SharingComponentClassLoader;
import de.bellero.adept2.model.runtimeenvironment.UnloadingClassEvent;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConversionException;

/**
 * Registry for executable components. It provides the loggers for executable components, overrides activity
 * attributes and activity configurations as configured and manages the classloaders used for loading the
 * implementation classes of executable components.
 * <p>
 * Activity attributes may be overridden by entries with the prefix "ActivityOverride" (normal and test execution) or
 * "ActivityTestOverride" (test execution only). Activity configurations may be overridden by entries with the prefix
 * "ActivityConfiguration" (normal and test execution) or "ActivityTestConfiguration" (test execution only).
 */
@ConfigurationDescription(properties = {
    @Property(name = RuntimeRegistry.CONF_LOG_ACTIVITY_CONFIGURATIONS, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether to log the overriding activity configurations (default: false). They will be logged with FINE."),
    @Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + ".ImplementationClass", isRequired = true, description = "The implementation class for the test execution environment."),
    @Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + ".ClassPath", isRequired = true, description = "The (complete) classpath of the test execution environment as List<String>."),
    @Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + ".ClassLoaderUsage", type = Property.Type.STRING, defaultValue = "NON_SHARED", description = "The classloader usage of the test execution environment (default: NON_SHARED)."),
    @Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + ".SystemComponent", defaultNull = true, description = "The system component signature of the test execution environment (default:\"\")."),
    @Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + ".GUIContextID", description = "The ID of the GUI context for the test execution environment (default:\"\")."),
    @Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + ".ExecutionControlProperties", defaultValue = "false, false, false", description = "The execution control properties for the test execution environment (default: false, false, false)."),
    @Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + ".SupportsViewOnly", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether the test execution environment supports the view only mode (default: false)."),
    @Property(name = RuntimeRegistry.TEST_ENVIRONMENT_PREFIX + ".IconID", description = "The icon for the test execution environment (default:\"\")."),
    @Property(name = RuntimeRegistry.CONF_LIB_DIRECTORY, defaultValue = "${arflow:arflow.libdir}", description = "The directory providing the libraries for the executable components that are added to the classpath provided by the corresponding activity instance. Note that the libraries per executable component need to be in a subdirectory having the corresponding EC-name. If this property is not set, GlobalProperties.getLibDir() will be used. This will be injected into all activity configurations."),
    @Property(name = RuntimeRegistry.CONF_DATA_DIRECTORY, defaultValue = "${arflow:arflow.datadir}", description = "The (global) directory in which to store data. This will be injected into all activity configurations."),
    @Property(name = RuntimeRegistry.CONF_LOG_DIRECTORY, defaultValue = "${arflow:arflow.logdir}/execComp", description = "The log directory in which to store the log files of executable components. Note that the logs will be in subdirectories having the EC-name. Additionally, the log directory will be injected into all activity configurations."),
    @Property(name = RuntimeRegistry.CONF_LOG_FILE_SIZE, type = Property.Type.INT, defaultValue = "2097152", description = "The maximum size for one log file of all executable components of the same EC-name."),
    @Property(name = RuntimeRegistry.CONF_LOG_FILE_COUNT, type = Property.Type.INT, defaultValue = "2", description = "The amount of log files per executable component."),
    @Property(name = RuntimeRegistry.CONF_LOG_LEVEL, defaultValue = "WARNING", restrictions = "oneof: OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL", description = "The level for the logs in the executable component logs."),
    @Property(name = RuntimeRegistry.CONF_LOG_CSV, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Specifies if the extensive CSV logging for debug purpose is to be used for all executable component logs. Since this has a serious performance impact, it should not be used in production environments."),
    @Property(name = RuntimeRegistry.CONF_SHARED_PACKAGES, defaultNull = true, description = "The names of the packages that need to be shared (including ther sub-packages) between an execution environment and the BelleRo system. Such packages are loaded by the BelleRo classloader. The names need to be separated by comma (List<String>)."),
    @Property(name = RuntimeRegistry.CONF_FORBIDDEN_CLASSES, defaultNull = true, description = "The names of the classes that must not be shared (loaded by the BelleRo classloader) although their package is shared. The names need to be separated by comma (List<String>)."),
    @Property(name = RuntimeRegistry.CONF_SHARED_CLASSES, defaultNull = true, description = "The names of the classes that need to be shared between an execution environment and the BelleRo system. Such classes are loaded by the BelleRo classloader. The names need to be separated by comma (List<String>)."),
    @Property(name = RuntimeRegistry.CONF_SHARED_NAT_PACKAGES, defaultNull = true, description = "The names of the packages that need to be shared since the classes in the packages (and their sub-packages) access native libraries. The names need to be separated by comma (List<String>)."),
    @Property(name = RuntimeRegistry.CONF_SHARED_NAT_CLASSES, defaultNull = true, description = "The names of the classes, that need to be shared since they access native libraries. These complement the shared packages. The class names need to be separated by comma (List<String>)."),
    @Property(name = RuntimeRegistry.CONF_OPEN_CLASSSLOADER, type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether to use the open classloader which is sharing most of its classes. It just tries to load classes from its own classpath before delegating to the parent classloader."),
    @Property(name = "Activity[Test]Override.<ECName>" + "$"
        + "<OpName>"
        + "$"
        + "<AName>#.ImplementationClass", defaultNull = true, documentationOnly = true, description = "Overrides the implementation class of a specific activity. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
    @Property(name = "Activity[Test]Override.<ECName>" + "$"
        + "<OpName>"
        + "$"
        + "<AName>#.ClassPath", defaultNull = true, documentationOnly = true, description = "Overrides the classpath of a specific activity. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution.\n"
        + "Example:\n"
        + "ActivityOverride.EC\\ Name" + "$"
        + "Op\\ Name"
        + "$"
        + "Act\\ Name#.ClassPath = ${arflow:arflow.libdir}/../../myClassPath1/classes;${arflow:arflow.libdir}/../../myClassPath2/myJarFile.jar"),
    @Property(name = "Activity[Test]Override.<ECName>" + "$"
        + "<OpName>"
        + "$"
        + "<AName>#.ClassLoaderUsage", defaultNull = true, documentationOnly = true, restrictions = "oneof: PLATFORM, SHARE_RUNTIME_MANAGER, SHARE_ACTIVITY_INSTANCES, NON_SHARED, SHARE_EXECUTABLE_COMPONENT, SHARE_IMPLEMENTATION_CLASS", description = "Overrides the classloader usage of a specific activity. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
    @Property(name = "Activity[Test]Override.<ECName>" + "$"
        + "<OpName>"
        + "$"
        + "<AName>#.SystemComponent", defaultNull = true, documentationOnly = true, description = "Overrides the system component attribute of a specific activity. Since the attribute is a signature, the overriding configuration value is a list of bytes, e. g. \"92, 124, 57, -120, 20, 74, 1, -127, 22, 87, 37, 38, 75\". Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
    @Property(name = "Activity[Test]Override.<ECName>" + "$"
        + "<OpName>"
        + "$"
        + "<AName>#.GUIContextID", defaultNull = true, documentationOnly = true, description = "Overrides the GUI context ID of a specific activity. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
    @Property(name = "Activity[Test]Override.<ECName>" + "$"
        + "<OpName>"
        + "$"
        + "<AName>#.ExecutionControlProperties", defaultNull = true, documentationOnly = true, description = "Overrides the execution control properties of a specific activity. This is a list of 3 boolean values, e. g. \"true, false, false\". The first is"
        + "for suspensible, the second for resettable and the third for closable. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
    @Property(name = "Activity[Test]Override.<ECName>" + "$"
        + "<OpName>"
        + "$"
        + "<AName>#.SupportsViewOnly", type = Property.Type.BOOLEAN, defaultNull = true, documentationOnly = true, description = "Overrides whether a specific activity supports view only mode. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
    @Property(name = "Activity[Test]Override.<ECName>" + "$"
        + "<OpName>"
        + "$"
        + "<AName>#.IconID", defaultNull = true, documentationOnly = true, description = "Overrides the icon ID of a specific activity. This has to be a valid UUID. Depending on the prefix (\"ActivityOverride\" or \"ActivityTestOverride\") this applies to normal or test execution."),
    @Property(name = "Activity[Test]Configuration."
        + "$"
        + "<ECName>{"
        + "$"
        + "<OpName>{"
        + "$"
        + "<AName>}}#.<ConfEntryName>", defaultNull = true, documentationOnly = true, description = "Each configuration entry of the activity can be overridden by entries in the configuration of the runtime registry. Overriding may "
            + "take place for normal and test (\"ActivityConfiguration...\") or the test configuration only (\"ActivityTestConfiguration...\"). "
            + "The overriding configuration entry may apply to all activities of a specific EC, all activities of a specific operation or a specific "
            + "activity. This depends on the qualification of the configuration entry, e. g. \"...ECName#...\", \"...ECName"
            + "$"
            + "OpName#...\" or "
            + "\"...ECName"
            + "$"
            + "OpName"
            + "$"
            + "AName#...\". "
            + "You need to escape spaces (\"\\ \") in the EC, operation, activity and configuration entry names.\n"
            + "\n"
            + "Configurations of this pattern only apply to activities without a configuration name!\n"
            + "\n"
            + "Examples:\n"
            + "ActivityConfiguration."
            + "$"
            + "de.bellero.mail.SendMail#.MailFrom = me@testmail.com\n"
            + "sets the sending address of all activities of the EC \"de.bellero.mail.SendMail\" without configuration name to \"me@testmail.com\".\n"
            + "\n"
            + "ActivityConfiguration."
            + "$"
            + "de.bellero.mail.SendMail"
            + "$"
            + "Send\\ Mail"
            + "$"
            + "Send\\ Mail#.MailFrom = me@testmail.com\n"
            + "sets the sending address only of the activities with the name \"Send Mail\" of the operation \"Send Mail\" of the EC"
            + " \"de.bellero.mail.SendMail\" to \"me@testmail.com\".\n"
            + "\n"
            + "ActivityTestConfiguration."
            + "$"
            + "de.bellero.mail.SendMail#.MailFrom = test@testmail.com\n"
            + "sets the sending address of all activities of the EC \"de.bellero.mail.SendMail\" without configuration name"
            + " for the test execution to \"test@testmail.com\"."),
    @Property(name = "Activity[Test]Configuration.<ConfName>"
        + "{"
        + "$"
        + "<ECName>{"
        + "$"
        + "<OpName>{"
        + "$"
        + "<AName>}}}#.<ConfKey>", defaultNull = true, documentationOnly = true, description = "Each configuration entry of the activity can be overridden by entries in the configuration of the runtime registry. Overriding may "
            + "take place for normal and test (\"ActivityConfiguration...\") or the test configuration only (\"ActivityTestConfiguration...\"). "
            + "The overriding configuration entry may apply to all activities of with a specific configuration name, a specific EC, all activities of a "
            + "specific operation or a specific activity. This depends on the qualification of the configuration entry, e. g. \"...ConfName#...\","
            + "\"...ConfName"
            + "$"
            + "ECName#...\", \"...ConfName"
            + "$"
            + "ECName"
            + "$"
            + "OpName#...\" or "
            + "\"...ConfName"
            + "$"
            + "ECName"
            + "$"
            + "OpName"
            + "$"
            + "AName#...\". "
            + "You need to escape spaces (\"\\ \") in configuration, EC, operation, activity and configuration entry names.\n"
            + "\n"
            + "Configurations of this pattern only apply to activities with the designated configuration name!\n"
            + "\n"
            + "Examples:\n"
            + "ActivityConfiguration.Mail#.MailFrom = me@testmail.com\n"
            + "sets the sending address of all activities with configuration name \"Mail\" to \"me@testmail.com\".\n"
            + "\n"
            + "ActivityConfiguration..Mail"
            + "$"
            + "de.bellero.mail.SendMail"
            + "$"
            + "Send\\ Mail"
            + "$"
            + "Send\\ Mail#.MailFrom = me@testmail.com\n"
            + "sets the sending address only of the activities with the name \"Send Mail\" of the operation \"Send Mail\" of the EC"
            + " \"de.bellero.mail.SendMail\" and the configuration name \"Mail\" to \"me@testmail.com\".\n"
            + "\n"
            + "ActivityTestConfiguration.Mail#.MailFrom = me@testmail.com\n"
            + "sets the sending address of all activities with configuration name \"Mail\" for the test execution to \"test@testmail.com\".")
})
public class RuntimeRegistry extends AbstractAuthenticatedService implements ConfMgrRegistry {

  // Prefix of the test environment entries. The constructor takes the subset under this prefix, so
  // an entry such as TestEnv.ClassPath is read there simply as ClassPath.
  protected static final String TEST_ENVIRONMENT_PREFIX = "TestEnv";
  // Sub-prefix inside the test environment subset. Its entries become the activity configuration
  // of every test activity instance: they are taken as a further subset at the end of the
  // constructor and wrapped into an activity configuration in start().
  private static final String TEST_ENVIRONMENT_CONFIGURATION = "Configuration";

  // Key of the flag that enables the FINE dumps written by both logConfiguration overloads.
  protected static final String CONF_LOG_ACTIVITY_CONFIGURATIONS = "LogActivityConfigurations";

  // Attribute override entries are read from a child configuration of this name. The test variant
  // below is consulted only when test is true, and for the same prefix it is checked before this
  // one.
  private static final String LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE = "ActivityOverride";
  private static final String LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE = "ActivityTestOverride";

  // Local configuration overrides are read from a child configuration of this name. The test
  // variant is merged only for test execution, and always right after the normal one of the same
  // level.
  private static final String LOCAL_ACTIVITY_CONFIGURATION = "ActivityConfiguration";
  private static final String LOCAL_ACTIVITY_TEST_CONFIGURATION = "ActivityTestConfiguration";

  // Attribute keys. overrideActivityInstanceAttributes appends each to a qualified prefix as
  // "<prefix>.<key>", and the constructor reads them unqualified from the test environment subset.
  protected static final String ACTIVITY_ATTRIBUTE_IMPLEMENTATION_CLASS = "ImplementationClass";
  protected static final String ACTIVITY_ATTRIBUTE_CLASSPATH = "ClassPath";
  protected static final String ACTIVITY_ATTRIBUTE_CLASS_LOADER_USAGE = "ClassLoaderUsage";
  protected static final String ACTIVITY_ATTRIBUTE_SYSTEM_COMPONENT = "SystemComponent";
  protected static final String ACTIVITY_ATTRIBUTE_GUI_CONTEXT_ID = "GUIContextID";
  protected static final String ACTIVITY_ATTRIBUTE_EXECUTION_CONTROL_PROPERTIES = "ExecutionControlProperties";
  protected static final String ACTIVITY_ATTRIBUTE_SUPPORTS_VIEW_ONLY = "SupportsViewOnly";
  protected static final String ACTIVITY_ATTRIBUTE_ICON_ID = "IconID";

  // Fixed ID given to every instance built by getTestActivityInstance, so all test instances share
  // it whatever the ID of the wrapped activity.
  private final UUID testID = new UUID(0x0123456789ABCDEFL, 0L);

  private final String testImplementationClass;
  // Class path per entity type for test instances. Only ATD holds the configured entries; every
  // other type maps to an immutable empty list.
  private final Map<ActivityModelEntityType, List<String>> testClassPath;
  // Classloader usage for test instances, parsed from the test environment.
  // overrideActivityInstanceAttributes declares a local variable of the same name and works on
  // that one instead.
  private ClassLoaderUsage classLoaderUsage;
  // Signature bytes of the test environment, parsed element by element from the configured list; a
  // list of n strings gives an array of n bytes.
  private final byte[] testSystemComponent;
  private final String testGuiContextID;
  // Combined with the wrapped activity's properties by logical AND in getTestActivityInstance, so
  // the test values can only switch capabilities off, never on.
  private final ExecutionControlProperties testEcp;
  // Also ANDed with the wrapped activity's flag, so view-only support needs both to be true.
  private final boolean testSupportsViewOnly;
  // Null when the icon entry is missing or empty; otherwise a UUID that was parsed successfully.
  private final UUID testIconID;

  // Test configuration subset kept in raw form. It can only be turned into an activity
  // configuration in start(), once the execution factory is used there.
  private final Configuration testEnvCommonsConfiguration;
  // Set in start(); test activity instances built before start() would receive null here.
  private ActivityConfiguration testEnvConfiguration;

  // *********************************************************************************************
  // ** Configuration

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_LIB_DIRECTORY = "LibDirectory";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_DATA_DIRECTORY = "DataDirectory";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_LOG_DIRECTORY = "LogDirectory";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_LOG_FILE_SIZE = "LogFileSize";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_LOG_FILE_COUNT = "LogFileCount";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_LOG_LEVEL = "LogLevel";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_LOG_CSV = "LogCSV";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_SHARED_PACKAGES = "SharedPackages";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_FORBIDDEN_CLASSES = "ForbiddenClasses";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_SHARED_CLASSES = "SharedClasses";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_SHARED_NAT_PACKAGES = "SharedNativePackages";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_SHARED_NAT_CLASSES = "SharedNativeClasses";

  /**
   * Constant: {@value}
   *
   * @see RuntimeRegistry
   */
  public static final String CONF_OPEN_CLASSSLOADER = "UseOpenClassloader";

  // Base directory for the per-component library subdirectories and the "shared" subdirectory read
  // by the constructor.
  private final File LIB_DIRECTORY;
  // Kept as a string and resolved to a directory again on every getLogger call.
  private final String LOG_DIRECTORY;
  // Byte limit per log file and the number of rotating files, passed unchanged to each
  // FileHandler; with the defaults that is 2097152 bytes and 2 files.
  private final int LOG_FILE_SIZE;
  private final int LOG_FILE_COUNT;
  private final Level LOG_LEVEL;
  protected final boolean LOG_ACTIVITY_CONFIGURATIONS;

  // Reference count per logger, guarded by synchronizing on the map itself. getLogger adds one per
  // call and unregisterLogger removes one; the handlers are closed when the count reaches zero.
  private final Map<Logger, Integer> usedLoggers;
  // One formatter instance shared by every handler created here. Whether it is the CSV formatter
  // also decides the CSV flag handed to each ExecCompLogger.
  private final Formatter logFormatter;

  // Child configuration manager of this registry; it supplies the override and local
  // configurations and replaces variables in class path entries.
  private final ConfigurationManager confMgr;
  // Holds LibDir, DataDir and LogDir. It is added to every merged configuration before any other
  // layer, and each later layer is placed in front of it with addFirst.
  private final de.bellero.adept2.model.common.Configuration globalDirConfiguration;
  private final Configuration activityConfigurations;
  private final Configuration testConfigurations;
  private final Configuration activityOverrides;
  private final Configuration activityTestOverrides;

  // Set in start(). getConfiguredActivityInstance reads from it, so that method needs the registry
  // to be started first.
  private GlobalConfiguration gcProvider;

  // Method and argument array of the termination notification, one per shared class. The entry is
  // registered once by getOrRegisterTerminationNotification and invoked by notifyTermination on
  // shutdown.
  private final Map<Class<? extends ExecutableComponent>, Pair<Method, Object[]>> terminationNotifications;

  // Classloader caches for the three sharing usages. Each key pairs a name with the
  // system-environment flag, so the same name gets separate loaders for system and non-system
  // environments.
  private final Map<Pair<ActivityName, Boolean>, ClassLoader> activitySharedCl;
  private final Map<Pair<String, Boolean>, ClassLoader> execCompSharedCl;
  private final Map<Pair<String, Boolean>, ClassLoader> implClassSharedCl;

  // Library-sharing loader built from the native package and class lists. It is the parent of
  // loaders created outside open mode.
  private final NatLibSharingLoader sharingLibraryLoader;
  private final String[] addSharedPackages;
  private final String[] addForbiddenClasses;
  private final String[] addSharedClasses;
  // Loader over the entries of LIB_DIRECTORY/shared. SHARE_RUNTIME_MANAGER uses it directly, and
  // in open mode it is the parent of every component loader.
  private final ClassLoader sharedLoader;

  // URL strings already visible through the JVM class path, the system loader, this class's loader
  // chain and the shared directory. In open mode getClassLoader drops any component class path
  // entry found in one of these sets.
  private final Set<String> jvmCp;
  private final Set<String> systemClCp;
  private final Set<String> parentClCp;
  private final Set<String> sharedCp;

  private final boolean openCl;

  /**
   * Logs the designated configuration with level FINE if logging of activity configurations is enabled.
   *
   * @param prefix     prefix of the message
   * @param confToLog  the configuration to log
   */
  protected void logConfiguration(final String prefix, final Configuration confToLog) {
    // Checked first so that the configuration dump is built only when the flag is set.
    if (LOG_ACTIVITY_CONFIGURATIONS) {
      final StringBuilder log = new StringBuilder("Configuration ");
      log.append(prefix);
      log.append(":\n");
      log.append(ConfigurationTools.getConfigurationDump(confToLog));
      logger.fine(log.toString());
    }
  }

  /**
   * Logs the designated configuration with level FINE if logging of activity configurations is enabled.
   *
   * @param prefix     prefix of the message
   * @param confToLog  the configuration to log
   */
  protected void logConfiguration(final String prefix, final de.bellero.adept2.model.common.Configuration confToLog) {
    if (LOG_ACTIVITY_CONFIGURATIONS) {
      final StringBuilder log = new StringBuilder("Configuration ");
      log.append(prefix);
      log.append(":\n");
      // An empty configuration gets a short notice instead of an empty dump.
      if (confToLog.getAllEntries().size() < 1) {
        log.append("The configuration is empty.");
      } else {
        // Writes one "key = value" line per entry, in the order getAllEntries returns them.
        for (final String key : confToLog.getAllEntries()) {
          log.append(key);
          log.append(" = ");
          log.append(confToLog.getString(key));
          log.append('\n');
        }
      }
      logger.fine(log.toString());
    }
  }

  /**
   * Safely add the (sub-) configuration designated by {@code confPrfx} to targetConf.
   */
  @SuppressWarnings("deprecation")
  private void addConfiguration(final Configuration baseConf, final String confPrfx, final String confName,
      final MergingConfiguration targetConf, final ExecutionFactory factory) {
    // Takes only the entries under the qualified prefix, with the prefix removed from their keys,
    // then sets the expression engine on this subset as is done for every subset taken in this
    // class.
    Configuration configuration = baseConf.subset(confPrfx);
    configuration = BelleRoExpressionEngine.setExpressionEngine(configuration);
    // An empty subset adds no layer, yet it is still logged, so the dump shows each level that was
    // checked.
    if (!configuration.isEmpty()) {
      final Configuration bcf = configuration;
      de.bellero.adept2.model.common.Configuration entityConfiguration = factory.createConfigurationWrapper(bcf, confName);
      // addFirst places this layer before every layer added so far; as callers go from general to
      // specific, the most specific layer ends up first.
      targetConf.addFirst(entityConfiguration);
    }
    logConfiguration(confName, configuration);
  }

  /**
   * Constructs a new instance of this class using the supplied <code>Configuration</code> and <code>Registry</code>.
   * Errors in the configuration of the test execution environment will already be detected here.
   *
   * @param confMgr
   *                      the configuration manager to create the child configuration manager of this registry from
   * @param configuration
   *                      the config for this registry
   * @param registry
   *                      the registry this registry works for
   * @throws AbortServiceException
   *                               if the initialization fails
   */
  public RuntimeRegistry(final ConfigurationManager confMgr, final Configuration configuration, final Registry registry)
      throws AbortServiceException {
    // The second array names GlobalProvider as a required service; start() looks it up.
    super(configuration, registry, new String[0], new String[] { "GlobalProvider" }, RuntimeRegistry.class);

    // The child configuration manager is named after this registry's instance names, with the
    // pair's second and first parts passed in that order.
    final Pair<String, String> namePair = registry.getNames(registry.getInstanceName());
    this.confMgr = confMgr.createChild(namePair.getSecond(), namePair.getFirst());

    // Must be read before the four configurations below, as each logConfiguration call checks this
    // flag.
    LOG_ACTIVITY_CONFIGURATIONS = configuration.getBoolean(CONF_LOG_ACTIVITY_CONFIGURATIONS);
    activityConfigurations = this.confMgr.getConfiguration(LOCAL_ACTIVITY_CONFIGURATION, LOCAL_ACTIVITY_CONFIGURATION);
    logConfiguration(LOCAL_ACTIVITY_CONFIGURATION, activityConfigurations);

    testConfigurations = this.confMgr.getConfiguration(LOCAL_ACTIVITY_TEST_CONFIGURATION, LOCAL_ACTIVITY_TEST_CONFIGURATION);
    logConfiguration(LOCAL_ACTIVITY_TEST_CONFIGURATION, testConfigurations);

    activityOverrides = this.confMgr.getConfiguration(LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE, LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE);
    logConfiguration(LOCAL_ACTIVITY_ATTRIBUTE_OVERRIDE, activityOverrides);

    activityTestOverrides = this.confMgr.getConfiguration(LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE,
        LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE);
    logConfiguration(LOCAL_ACTIVITY_ATTRIBUTE_TEST_OVERRIDE, activityTestOverrides);

    // Capacity 3 for the three directory entries LibDir, DataDir and LogDir.
    final Map<String, String> globDirMap = new HashMap<>(3);
    String dir = configuration.getString(CONF_LIB_DIRECTORY);
    // The raw string is kept in the map while the resolved directory is kept as LIB_DIRECTORY.
    LIB_DIRECTORY = FileTools.getDir(dir, false);
    globDirMap.put("LibDir", dir);

    globDirMap.put("DataDir", configuration.getString(CONF_DATA_DIRECTORY));

    dir = configuration.getString(CONF_LOG_DIRECTORY);
    LOG_DIRECTORY = dir;
    globDirMap.put("LogDir", LOG_DIRECTORY);

    LOG_FILE_SIZE = configuration.getInt(CONF_LOG_FILE_SIZE);
    LOG_FILE_COUNT = configuration.getInt(CONF_LOG_FILE_COUNT);
    // Level.parse accepts the level names of the restriction list and throws
    // IllegalArgumentException for an unknown name.
    LOG_LEVEL = Level.parse(configuration.getString(CONF_LOG_LEVEL));

    usedLoggers = new HashMap<>();
    // CSV formatting needs the key to be present and true; otherwise the plain simple formatter is
    // used.
    if (configuration.containsKey(CONF_LOG_CSV) && configuration.getBoolean(CONF_LOG_CSV)) {
      logFormatter = new CSVFormatter();
    } else {
      logFormatter = new SimpleFormatter();
    }

    CommonModelFactory factory = registry.getModelFactory("ProcessModelFactory", CommonModelFactory.class);
    // The key set of the map doubles as the list of entries the configuration exposes.
    globalDirConfiguration = factory.createConfiguration(globDirMap, globDirMap.keySet());

    activitySharedCl = new HashMap<>();
    execCompSharedCl = new HashMap<>();
    implClassSharedCl = new HashMap<>();

    // getStringArray yields an empty array for a missing key, so every list here is non-null even
    // though these properties default to null.
    final String[] sharedNatPackages = configuration.getStringArray(CONF_SHARED_NAT_PACKAGES);
    final String[] sharedNatClasses = configuration.getStringArray(CONF_SHARED_NAT_CLASSES);
    sharingLibraryLoader = DoPrivileged.getNatLibSharingLoader(sharedNatPackages, sharedNatClasses);
    addSharedPackages = configuration.getStringArray(CONF_SHARED_PACKAGES);
    addForbiddenClasses = configuration.getStringArray(CONF_FORBIDDEN_CLASSES);
    addSharedClasses = configuration.getStringArray(CONF_SHARED_CLASSES);

    // Switches getClassLoader and loadComponent between open loaders and the sharing-aware
    // component loaders.
    openCl = configuration.getBoolean(CONF_OPEN_CLASSSLOADER);

    // initialize classpaths to omit redundancies

    // class path of the JVM
    String cp = System.getProperty("java.class.path");
    // The JVM class path is split, converted to URLs and then to strings, so it compares in the
    // same form as the component entries in getClassLoader.
    if (cp != null) {
      final String[] cps = cp.split(File.pathSeparator);
      final URL[] cpUrl = FileTools.pathPropertyToURLs(Arrays.asList(cps), logger);
      jvmCp = toStringSet(cpUrl);
    } else {
      jvmCp = Collections.emptySet();
    }

    // JVM's system cl
    ClassLoader current = ClassLoader.getSystemClassLoader();
    // Only a URLClassLoader exposes its URLs; any other system loader contributes an empty set.
    if ((current != null) && (current instanceof java.net.URLClassLoader)) {
      systemClCp = toStringSet(((java.net.URLClassLoader) current).getURLs());
    } else {
      systemClCp = Collections.emptySet();
    }

    // parent classloaders besides system
    current = DoPrivileged.getClassLoader(this.getClass());
    parentClCp = new HashSet<>();
    // Walks the whole parent chain of the loader that loaded this class and collects the URLs of
    // every URLClassLoader on it.
    while (current != null) {
      if (current instanceof java.net.URLClassLoader) {
        parentClCp.addAll(toStringSet(((java.net.URLClassLoader) current).getURLs()));
      }
      current = current.getParent();
    }

    // shared dir
    final URL[] cpUrl = FileTools.getAllEntriesForClassPath(new File(LIB_DIRECTORY, "shared").toPath(), logger);
    sharedCp = toStringSet(cpUrl);
    sharedLoader = DoPrivileged.getOwnResFirstClassLoader(cpUrl, this.getClass(), "sharing");

    // Synchronized because termination notifications may be registered from concurrent component
    // creation.
    terminationNotifications = Collections.synchronizedMap(new HashMap<>());

    // All test environment attributes below are read from this subset, with keys relative to
    // TestEnv.
    final Configuration testEnvConf = BelleRoExpressionEngine
        .setExpressionEngine(configuration.subset(TEST_ENVIRONMENT_PREFIX));

    // test implementation class
    try {
      // Each attribute is read in its own try block, so a ConversionException names the exact
      // failing test attribute in the ConfigurationException it becomes.
      testImplementationClass = testEnvConf.getString(ACTIVITY_ATTRIBUTE_IMPLEMENTATION_CLASS);
    } catch (final ConversionException ce) {
      final String msg = "Could not parse the value for the implementation class of the test activity. Please verify the type (String).";
      throw new ConfigurationException(msg, ce);
    }

    // test class path
    try {
      final List<String> classPath = ConfigurationTools.getList(testEnvConf, ACTIVITY_ATTRIBUTE_CLASSPATH);
      // splitClasspath is applied to the list in place; its return value is not used.
      StringTools.splitClasspath(classPath);
      testClassPath = new HashMap<>(3);
      // Every entity type first gets an empty list, then ATD is given the configured path, so
      // lookups for ECD or OPERATION never return null.
      for (final ActivityModelEntityType type : ActivityModelEntityType.values()) {
        final List<String> emptyList = Collections.emptyList();
        testClassPath.put(type, emptyList);
      }
      testClassPath.put(ActivityModelEntityType.ATD, classPath);
    } catch (final ConversionException ce) {
      final String msg = "Could not parse the value for the class path of the test activity. Please verify the type (List<String>).";
      throw new ConfigurationException(msg, ce);
    }

    // test classloader usage
    try {
      // valueOf needs the exact constant name, such as NON_SHARED, the default.
      classLoaderUsage = ClassLoaderUsage.valueOf(testEnvConf.getString(ACTIVITY_ATTRIBUTE_CLASS_LOADER_USAGE));
    } catch (final ConversionException ce) {
      final String msg = "Could not parse the value for the classloader usage of the test activity. Please verify the type (ClassLoaderUsage).";
      throw new ConfigurationException(msg, ce);
    }

    // test system component
    try {
      final List<String> ovSystemComponent = ConfigurationTools.getList(testEnvConf, ACTIVITY_ATTRIBUTE_SYSTEM_COMPONENT);
      // Example: the list "1, -2" gives the array {1, -2}. Each element must be a number from -128
      // to 127 for Byte.parseByte.
      testSystemComponent = new byte[ovSystemComponent.size()];
      for (int i = 0; i < testSystemComponent.length; i++) {
        testSystemComponent[i] = Byte.parseByte(ovSystemComponent.get(i));
      }
    } catch (final ConversionException ce) {
      final String msg = "Could not parse the (list) value for the system component attribute of the test activity. Please verify the type (List<Byte>).";
      throw new ConfigurationException(msg, ce);
    }

    // test GUI context id
    try {
      testGuiContextID = testEnvConf.getString(ACTIVITY_ATTRIBUTE_GUI_CONTEXT_ID);
    } catch (final ConversionException ce) {
      final String msg = "Could not parse the value for the GUI context ID of the test activity. Please verify the type (String).";
      throw new ConfigurationException(msg, ce);
    }

    // test execution control properties
    try {
      final List<String> ovECP = ConfigurationTools.getList(testEnvConf, ACTIVITY_ATTRIBUTE_EXECUTION_CONTROL_PROPERTIES);
      // Needs at least three elements, in the order suspensible, resettable, closable.
      // parseBoolean makes anything but "true" (any case) false, so "yes, true, 1" gives false,
      // true, false.
      testEcp = new ExecutionControlProperties(Boolean.parseBoolean(ovECP.get(0)), Boolean.parseBoolean(ovECP.get(1)),
          Boolean.parseBoolean(ovECP.get(2)));
    } catch (final ConversionException ce) {
      final String msg = "Could not parse the value for the execution control properties of the test activity. Please verify the type (List<Boolean>), size 3.";
      throw new ConfigurationException(msg, ce);
    }

    // whether the test environment supports the view only mode
    try {
      testSupportsViewOnly = testEnvConf.getBoolean(ACTIVITY_ATTRIBUTE_SUPPORTS_VIEW_ONLY);
    } catch (final ConversionException ce) {
      final String msg = "Could not parse the value for the supports view only flag of the test activity. Please verify the type (boolean).";
      throw new ConfigurationException(msg, ce);
    }

    // id of the icon
    try {
      final String iconID = testEnvConf.getString(ACTIVITY_ATTRIBUTE_ICON_ID);
      // A missing or empty entry leaves the test icon null instead of failing.
      if (iconID != null && iconID.length() > 0) {
        testIconID = UUID.fromString(iconID);
      } else {
        testIconID = null;
      }
    } catch (final ConversionException ce) {
      final String msg = "Could not parse the value for the icon ID of the test activity. Please verify the type (UUID as String).";
      throw new ConfigurationException(msg, ce);
    } catch (final IllegalArgumentException iae) {
      final String msg = "Could not parse the (UUID) value for the icon ID of the test activity. Please verify that the string is a valid UUID.";
      throw new ConfigurationException(msg, iae);
    }

    // This subset lies under TestEnv.Configuration, as testEnvConf is itself the TestEnv subset.
    testEnvCommonsConfiguration = BelleRoExpressionEngine
        .setExpressionEngine(testEnvConf.subset(TEST_ENVIRONMENT_CONFIGURATION));
  }

  @Override
  public void init(final URI[] localExportedUris, final URI[] globalExportedUris) throws AbortServiceException {
    super.init(localExportedUris, globalExportedUris);
  }

  @Override
  public void start() throws AbortServiceException {
    // The session is needed to look up the global provider; its global configuration is kept for
    // merging.
    final SessionToken session = createSession();
    gcProvider = registry.getServiceOfType(session, "GlobalProvider", GlobalProvider.class)
        .getGlobalConfiguration();

    final ExecutionFactory factory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);

    final de.bellero.adept2.model.common.Configuration configuration = factory
        .createConfigurationWrapper(testEnvCommonsConfiguration, "Local Configuration for TEST-Environment");
    // The test activity configuration is built here and not in the constructor, as this uses the
    // execution factory.
    testEnvConfiguration = factory.createActivityConfiguration(configuration);

    // Called last, so the service starts only after gcProvider and testEnvConfiguration are set.
    super.start();
  }

  @Override
  public void shutdown(final boolean emergency) {
    // Shared classes are told of the unload before the superclass shuts the service down.
    notifyTermination();
    super.shutdown(emergency);
  }

  /**
   * Generate an activity instance which is specific for the runtime environment and contains all relevant information,
   * that is the overridden attributes and the merged configuration.
   * <p>
   * Whether the activity instance should be used for test-execution will be specified by <code>test</code>. If the
   * method is called for test-execution, <code>test</code> must be true.
   *
   * @param session
   *                   the session for the current request
   * @param activity
   *                   the activity instance the runtime environment shall be prepared for
   * @param test
   *                   whether the activity is used for test execution
   * @return the directly usable, specific activity instance
   */
  public ActivityInstance getOverridenActivityInstance(final SessionToken session, final ActivityInstance activity,
      final boolean test) {
    // The work is bracketed by sessionActive and sessionFinished; the finally block ends the
    // session even if building the instance throws.
    super.sessionActive(session);
    try {
      return getConfiguredActivityInstance(session, activity, test);
    } finally {
      super.sessionFinished(session);
    }
  }

  /**
   * Return the logger for the activity specified by <code>activity</code>, creating it if necessary
   * <p>
   * The logger must be closed using method {@link #unregisterLogger} to ensure that all used file handlers are closed
   * since only a limited amount of open file handlers is allowed in most environments.
   *
   * @param session
   *                    the session for the current request
   * @param activity    the activity to get the logger for
   * @param ebpInstance reference to the underlying EBP instance
   *
   * @return The logger used for that activity, never null
   * @throws ConfigurationException
   *                                if an I/O-error occurs when setting up the logger
   */
  public Logger getLogger(final SessionToken session, final ActivityInstance activity, final EBPInstanceReference ebpInstance)
      throws ConfigurationException {

    super.sessionActive(session);
    final ExecCompLogger logger;
    try {
      // Resolved on each call; a missing or unwritable directory leads to console logging instead
      // of failing.
      File logDir = FileTools.getDir(LOG_DIRECTORY, true);

      try {
        if ((null != logDir) && (logDir.canWrite())) {
          // The per-component path is used as the FileHandler pattern. With no %g in it and a
          // count above one, FileHandler appends the generation, so component "X" writes X.0 and
          // X.1 with the default count of 2.
          logDir = new File(logDir, String.format("%s%s", File.separator, activity.getExecutableComponentName()));
        } else {
          logDir = null;
        }
      } catch (final SecurityException se) {
        logDir = null;
      }

      try {
        // The logger name depends only on the component name, so all activities of one component
        // share a logger and its handler.
        final String loggerName = String.format("ExecutableComponent::%s", activity.getExecutableComponentName());
        final Logger ret = Logger.getLogger(loggerName);

        // The handler check, the handler setup and the count change run under one lock, so two
        // callers cannot both attach a handler to a fresh logger.
        synchronized (usedLoggers) {
          // A handler is attached only while the logger has none. After unregisterLogger has
          // removed them all, the next call attaches a new one.
          if (ret.getHandlers().length <= 0) {
            // Set handler, level and formatter
            final Handler handler;
            if (logDir == null) {
              handler = new ConsoleHandler();
            } else {
              // Opened in append mode, so restarts keep writing to the existing files.
              handler = new FileHandler(logDir.getPath(), LOG_FILE_SIZE, LOG_FILE_COUNT, true);
            }
            handler.setFormatter(logFormatter);

            // Tell the handler to log at the specified level or higher
            handler.setLevel(LOG_LEVEL);

            // The logger's own level is aligned with the handler level, or records below it might
            // never reach the handler.
            LoggerManager.adjustLogLevel(LOG_LEVEL, ret);

            // Add our handler to the specific logger
            ret.addHandler(handler);
          }

          // Counts how many callers hold the logger: the first call stores 1 and each further call
          // adds one.
          int amount;
          if (usedLoggers.containsKey(ret)) {
            amount = usedLoggers.get(ret).intValue();
            amount++;
          } else {
            amount = 1;
          }
          usedLoggers.put(ret, Integer.valueOf(amount));
        }

        // The fallback is reported both in the component's log and in this registry's log.
        if (logDir == null) {
          String msg = "Could not create log directory '%s' for activity '%s'. Using console handler instead! Please check access rights.";
          msg = String.format(msg, LOG_DIRECTORY, activity.getActivityName());
          ret.warning(msg);
          this.logger.warning(msg);
        }

        // The wrapper links the component logger to its process instance and tells it whether CSV
        // output is active.
        logger = new ExecCompLogger(ret, ebpInstance, (logFormatter instanceof CSVFormatter));

      } catch (final IOException ioe) {
        throw new ConfigurationException(ioe);
      }
    } finally {
      super.sessionFinished(session);
    }
    return logger;
  }

  /**
   * See {@link #getLogger}, closes the handlers of the underlying logger if necessary.
   *
   * @param session
   *                       the session for the current request
   * @param activityLogger
   *                       the logger used for the activity
   */
  public void unregisterLogger(final SessionToken session, final Logger activityLogger) {
    // Shares the lock with getLogger, so a decrement cannot close handlers while another caller is
    // attaching them.
    synchronized (usedLoggers) {
      int amount = 0;
      // A logger missing from the map counts as 0, so its handlers are closed at once.
      if (usedLoggers.containsKey(activityLogger)) {
        amount = usedLoggers.get(activityLogger).intValue();
        amount--;
      }
      // Example: with a count of 2 the count drops to 1 and the handlers stay; with a count of 1
      // the logger is removed and every handler is detached and closed, releasing its files.
      if (amount > 0) {
        usedLoggers.put(activityLogger, Integer.valueOf(amount));
      } else {
        usedLoggers.remove(activityLogger);
        for (final Handler handler : activityLogger.getHandlers()) {
          activityLogger.removeHandler(handler);
          handler.close();
        }
      }
    }
  }

  /**
   * Create the appropriate executable component for the activity specified by <code>activity</code>.
   *
   * @param session
   *                    session for the current request
   * @param activity    the activity to create the executable component for
   * @param creator     the creator to use for creating the component
   *
   * @return An instance of the appropriate executable component
   * @throws ConfigurationException if there is a problem with the configuration of the component
   * @throws InterruptedException   if the thread is interrupted
   */
  public ExecutableComponent getComponent(final SessionToken session, final ActivityInstance activity, ComponentCreator creator)
      throws ConfigurationException, InterruptedException {
    super.sessionActive(session);
    try {
      return loadComponent(activity, creator);
    } finally {
      super.sessionFinished(session);
    }
  }

  /**
   * Create the test executable component for the activity specified by <code>activity</code>. The test component either
   * replaces the actual component or wraps it.
   *
   * @param session
   *                    session for the current request
   * @param activity    the activity to create the test executable component for
   *
   * @param replace     whether the actual EC instance should be replaced by the test EC
   * @param creator     the creator to use for creating the components
   *
   * @return An instance of the test executable component
   * @throws ConfigurationException if there is a problem with the configuration of the components
   * @throws InterruptedException   if the thread is interrupted
   */
  public ExecutableComponent getTestComponent(final SessionToken session, final ActivityInstance activity, final boolean replace,
      final ComponentCreator creator) throws ConfigurationException, InterruptedException {
    super.sessionActive(session);
    try {
      final ExecutableComponent ret;
      // Replacement loads only the test instance, so the test implementation runs in place of the
      // real one.
      if (replace) { // replace real by test
        ret = loadComponent(getTestActivityInstance(activity), creator);
      } else {
        // the test EC wraps the actual EC
        ret = loadWrappingComponent(new ActivityInstance[] { activity, getTestActivityInstance(activity) }, creator);
      }
      return ret;
    } finally {
      super.sessionFinished(session);
    }
  }

  /**
   * Get a termination notification triple to notify a specific class about unloading.
   * <p>
   * In case of a non-shared classloader/implementation, the triple is returned for direct usage.
   * <p>
   * For all sharing classloaders/implementations, the termination notification is registered and called by
   * {@link #notifyTermination()}; null is returned in this case.
   *
   * @param activity      the name of the activity the class is used for
   * @param execCompClass class to look for the termination notification, may not be null
   * @param isShared      whether the execution component depends on the shared classloader
   * @return the triple to notify a specific class or null
   */
  public Triple<String, Method, Object[]> getOrRegisterTerminationNotification(final ActivityName activity,
      final Class<? extends ExecutableComponent> execCompClass, final boolean isShared) {
    Triple<String, Method, Object[]> ret = null;

    // Only a public unloadingClass(UnloadingClassEvent) whose declaring class is a component type
    // counts; otherwise nothing is registered or returned.
    final Method termNot = getTerminationNotification(execCompClass);

    if (termNot != null) {
      final Object[] termNotValues = new Object[1];
      // The event carries the sharing flag, so the class can tell a shutdown unload from the
      // unload of a private copy.
      termNotValues[0] = new UnloadingClassEvent(isShared);

      if (isShared) {
        // register to notify the class when the registry terminates
        if (!terminationNotifications.containsKey(execCompClass)) {
          final Pair<Method, Object[]> termNotPair = new Pair<>(termNot, termNotValues);
          terminationNotifications.put(execCompClass, termNotPair);
        }
      } else {
        // returned so the calling method can directly notify non-shared classes to unload
        ret = new Triple<>(activity.toString(), termNot, termNotValues);
      }
    }

    return ret;
  }

  /**
   * Obtain a copy of the specified activity and return it after overriding attributes and configuration values as
   * configured. Note that the provided activity instance will not be changed.
   *
   * @param session
   *                   session for the current request
   * @param ovActivity the activity instance concerning which a copy shall be generated
   * @param test
   *                   whether the activity is used for test execution
   * @return the generated activity instance, being a copy of the provided activity instance and its configuration
   */
  private ActivityInstance getConfiguredActivityInstance(final SessionToken session, final ActivityInstance ovActivity,
      final boolean test) {
    final ExecutionFactory factory;
    try {
      // The factory lookup failure is logged and gives null, not an exception, so callers receive
      // null as the instance.
      factory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
    } catch (final ServiceNotKnownException snke) {
      logger.log(Level.SEVERE, "Could not retrieve the execution factory. This is a severe problem since it could be retrieved before.",
          snke);
      return null;
    }

    // include the attribute overrides
    final ActivityInstance activity = overrideActivityInstanceAttributes(ovActivity, test);

    final ActivityName names = new ActivityName(activity);

    // The activity's own configuration is the base; every layer added below with addFirst lies in
    // front of it.
    final MergingConfiguration mergingConfiguration = factory.createMergingConfiguration(activity.getConfiguration());

    // global directory configuration
    mergingConfiguration.addFirst(globalDirConfiguration);

    // configuration name level

    de.bellero.adept2.model.common.Configuration entityConfiguration;
    // Each level adds, in this order, the global configuration, the global test configuration, the
    // local subset and the local test subset. The first two are used only when the activity has a
    // configuration name, and test layers only when test is true.
    if (names.confName != null) {
      entityConfiguration = gcProvider.getConfiguration(session, names.confName);
      if (entityConfiguration != null) {
        mergingConfiguration.addFirst(entityConfiguration);
        logConfiguration("namespace global", entityConfiguration);
      }
      if (test) {
        entityConfiguration = gcProvider.getTestConfiguration(session, names.confName);
        if (entityConfiguration != null) {
          mergingConfiguration.addFirst(entityConfiguration);
        }
      }

      // The namespace level has no local layer without a configuration name, while the component,
      // operation and activity levels below always add their local subsets under their own
      // prefixes.
      addConfiguration(activityConfigurations, names.confNamePrfx, "Namespace of LocalConfiguration", mergingConfiguration,
          factory);
      if (test) {
        addConfiguration(testConfigurations, names.confNamePrfx, "Test of Namespace of LocalConfiguration",
            mergingConfiguration, factory);
      }
    }

    // executable component level

    if (names.confName != null) {
      entityConfiguration = gcProvider.getConfiguration(session, names.confName, names.ecName);
      if (entityConfiguration != null) {
        mergingConfiguration.addFirst(entityConfiguration);
        logConfiguration("ecd global", entityConfiguration);
      }
      if (test) {
        entityConfiguration = gcProvider.getTestConfiguration(session, names.confName, names.ecName);
        if (entityConfiguration != null) {
          mergingConfiguration.addFirst(entityConfiguration);
        }
      }
    }

    // Not guarded by confName, so activities without a configuration name still get their local
    // component-level entries.
    addConfiguration(activityConfigurations, names.confECPrfx, "ExecutableComponentDescription of Namespace of LocalConfiguration",
        mergingConfiguration, factory);
    if (test) {
      addConfiguration(testConfigurations, names.confECPrfx,
          "Test of ExecutableComponentDescription of Namespace of LocalConfiguration", mergingConfiguration, factory);
    }

    if (names.confName != null) {
      entityConfiguration = gcProvider.getConfiguration(session, names.confName, names.ecName, names.operationName);
      if (entityConfiguration != null) {
        mergingConfiguration.addFirst(entityConfiguration);
        logConfiguration("operation global", entityConfiguration);
      }
      if (test) {
        entityConfiguration = gcProvider.getTestConfiguration(session, names.confName, names.ecName, names.operationName);
        if (entityConfiguration != null) {
          mergingConfiguration.addFirst(entityConfiguration);
        }
      }
    }

    // Operation level: same order as above, applied after the component level, so its layers lie
    // in front of those.
    addConfiguration(activityConfigurations, names.confOpPrfx, "Operation of Namespace of LocalConfiguration",
        mergingConfiguration, factory);
    if (test) {
      addConfiguration(testConfigurations, names.confOpPrfx, "Test of Operation of Namespace of LocalConfiguration",
          mergingConfiguration, factory);
    }

    if (names.confName != null) {
      entityConfiguration = gcProvider.getConfiguration(session, names.confName, names.ecName, names.operationName,
          names.activityName);
      if (entityConfiguration != null) {
        mergingConfiguration.addFirst(entityConfiguration);
        logConfiguration("activity global", entityConfiguration);
      }
      if (test) {
        entityConfiguration = gcProvider.getTestConfiguration(session, names.confName, names.ecName, names.operationName,
            names.activityName);
        if (entityConfiguration != null) {
          mergingConfiguration.addFirst(entityConfiguration);
        }
      }
    }

    // Activity level, added last, so its local test subset is the first layer of the merged
    // configuration.
    addConfiguration(activityConfigurations, names.confActPrfx, "Activity of Namespace of LocalConfiguration",
        mergingConfiguration, factory);
    if (test) {
      addConfiguration(testConfigurations, names.confActPrfx, "Test of Activity of Namespace of LocalConfiguration",
          mergingConfiguration, factory);
    }

    // The merged result is dumped once in full, after the individual layers.
    logConfiguration("MergedConfiguration", mergingConfiguration.getMergedConfiguration());

    // The copy takes every attribute from the overridden activity and the merged configuration in
    // place of the original one; the overridden instance is passed as the source.
    ActivityInstance ret = factory.createActivityInstance(activity.getID(), activity.getProcessType(),
        activity.getProcessTemplateVersion(), activity.getProcessTemplateName(), activity.getProcessInstanceName(),
        names.ecName, names.operationName, names.confName, names.activityName, activity.getName(), activity.getDescription(),
        activity.getImplementationClass(), activity.getSeparatedClassPaths(), activity.getClassLoaderUsage(),
        activity.getSystemComponent(), activity.getGUIContextID(), activity.getExecutionControlProperties(),
        activity.supportsViewOnly(), activity.getIconID(), activity.getAttributeOrigins(),
        factory.createActivityConfiguration(mergingConfiguration.getMergedConfiguration()),
        activity.getParameters(AccessType.READ), activity.getParameters(AccessType.WRITE), activity.getAttachedDataContext(),
        activity.getGroupName(), activity.getGroupExecutionContext(), activity, activity.getUserAttributes());

    // The class is checked on the original argument, since the override step always builds a plain
    // instance; decision data is then wrapped around the result.
    if (ovActivity instanceof DecisionActivityInstance) {
      final DecisionActivityInstance dai = (DecisionActivityInstance) ovActivity;
      ret = factory.createDecisionActivityInstance(ret, dai.getDecisionParameter(), dai.getDecisionStatements().values());
    }

    return ret;
  }

  @SuppressWarnings("deprecation")
  private ActivityInstance overrideActivityInstanceAttributes(final ActivityInstance activity, final boolean test) {
    final ExecutionFactory factory;
    try {
      factory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
    } catch (final ServiceNotKnownException snke) {
      logger.log(Level.SEVERE, "Could not retrieve the execution factory. This is a severe problem since it could be retrieved before.",
          snke);
      return null;
    }

    final ActivityName names = new ActivityName(activity);

    // prepare the corrected values
    final Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins = //
        new HashMap<>(activity.getAttributeOrigins());

    String implementationClass = activity.getImplementationClass();
    // Class path entries are prepended to the lists of this map, and new lists are put into it
    // when a list was empty.
    Map<ActivityModelEntityType, List<String>> classPath = activity.getSeparatedClassPaths();
    ClassLoaderUsage classLoaderUsage = activity.getClassLoaderUsage();
    byte[] systemComponent = activity.getSystemComponent();
    String guiContextID = activity.getGUIContextID();
    ExecutionControlProperties ecp = activity.getExecutionControlProperties();
    boolean supportsViewOnly = activity.supportsViewOnly();
    UUID iconID = activity.getIconID();

    // determine the characteristics
    String key;
    String[] overridePrfxs; // for current attribute type
    String prefixedKey;
    List<String> newClassPath;
    byte[] newSystemComponent;
    String newGuiContextID;
    boolean newSupportsViewOnly;
    UUID newIconID;
    List<String> ovSystemComponent;
    List<String> ovECP;
    ExecutionControlProperties newECP;

    // implementation class
    key = ACTIVITY_ATTRIBUTE_IMPLEMENTATION_CLASS;
    // The attribute's origin picks the prefixes to try for the level that defined it; any other
    // origin gives an empty array, so no override applies.
    switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS)) {
      case ECD:
        overridePrfxs = names.ovrdECPrfxs;
        break;
      case OPERATION:
        overridePrfxs = names.ovrdOpPrfxs;
        break;
      case ATD:
        overridePrfxs = names.ovrdActPrfxs;
        break;
      default:
        overridePrfxs = new String[0];
        break;
    }
    // Prefixes are tried in array order and the first value that converts wins via break. A
    // conversion failure is logged and the loop goes on to the next prefix.
    for (final String prefix : overridePrfxs) {
      prefixedKey = String.format("%1$s.%2$s", prefix, key);
      // For one prefix the test override takes precedence. Because of the else, when a test key
      // exists but fails to convert, the normal key of the same prefix is not tried.
      if (test && activityTestOverrides.containsKey(prefixedKey)) {
        try {
          implementationClass = activityTestOverrides.getString(prefixedKey);
          // Records the entity type of the prefix that matched as the new origin of the attribute.
          attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, names.getOverridingType(prefix));
          break;
        } catch (final ConversionException ce) {
          final String msg = "Could not parse the value for test overriding the implementation class of activity '%s' although "
              + "the corresponding key '%s' exists in the configuration. Please verify the type (String). Overriding does not apply on this "
              + "level, that is either a higher level entity (possibly non-test) override or the normal value '%s' will be used.";
          logger.log(Level.WARNING, String.format(msg, names, prefixedKey, implementationClass), ce);
        }

      } else
        if (activityOverrides.containsKey(prefixedKey)) {
          try {
            implementationClass = activityOverrides.getString(prefixedKey);
            attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, names.getOverridingType(prefix));
            break;
          } catch (final ConversionException ce) { // value does not fit restrictions (e.g. no class name)
            final String msg = "Could not parse the value for overriding the implementation class of activity '%s' although "
                + "the corresponding key '%s' exists in the configuration. Please verify the type (String). Overriding does not apply "
                + "on this level, that is either a higher level entity override or the normal value '%s' will be used.";
            logger.log(Level.WARNING, String.format(msg, names, prefixedKey, implementationClass), ce);
          }
        }
    }

    // class path (prepends the overriding entries)
    key = ACTIVITY_ATTRIBUTE_CLASSPATH;
    ActivityModelEntityType currentType;
    List<String> oldClassPath;

    // class path ECD specific
    currentType = ActivityModelEntityType.ECD;
    // Class paths are handled per entity type, each with its single prefix; the normal override
    // and the test override can both apply.
    oldClassPath = classPath.get(currentType);

    // Variables in the existing entries are replaced in place before anything is prepended.
    confMgr.replaceVariables(oldClassPath);

    final String cpPrefixedKey = String.format("%1$s.%2$s", names.ovrdECPrfx, key);
    if (activityOverrides.containsKey(cpPrefixedKey)) {
      try {
        newClassPath = ConfigurationTools.getList(activityOverrides, cpPrefixedKey);
        StringTools.splitClasspath(newClassPath);
        // replace an empty class path by a new list
        if ((oldClassPath.size() == 0) && (newClassPath.size() > 0)) {
          oldClassPath = new ArrayList<>(newClassPath.size());
          classPath.put(currentType, oldClassPath);
        }
        // Inserting at index 0 from the last new entry backwards keeps their order. Example: old
        // [a], new [b, c] gives [c, a], then [b, c, a].
        int i = newClassPath.size();
        while (i > 0) {
          i--;
          oldClassPath.add(0, newClassPath.get(i));
        }
      } catch (final ConversionException ce) {
        // use old one
        final String msg = "Could not parse the (list) value for overriding the class path of activity '%s' (%s-level) although "
            + "the corresponding key '%s'exists in the configuration. Please verify the type (List<String>). Overriding does not apply"
            + " on this level, that is either the test override will apply yet or the normal value '%s' will be used for this level.";
        logger.log(Level.WARNING, String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
      }
    }

    // Runs after the normal override, so test entries end up in front. Example: [b, c, a] with
    // test [t] becomes [t, b, c, a].
    if (test && activityTestOverrides.containsKey(cpPrefixedKey)) {
      try {
        newClassPath = ConfigurationTools.getList(activityTestOverrides, cpPrefixedKey);
        StringTools.splitClasspath(newClassPath);
        // replace an empty class path by a new list
        if ((oldClassPath.size() == 0) && (newClassPath.size() > 0)) {
          oldClassPath = new ArrayList<>(newClassPath.size());
          classPath.put(currentType, oldClassPath);
        }
        int i = newClassPath.size();
        while (i > 0) {
          i--;
          oldClassPath.add(0, newClassPath.get(i));
        }
      } catch (final ConversionException ce) {
        // use old one
        final String msg = "Could not parse the (list) value for test overriding the class path of activity '%s' (%s-level) although "
            + "the corresponding key '%s' exists in the configuration. Please verify the type (List<String>). Overriding does not apply"
            + " on this level, that is the normal value '%s' will be used.";
        logger.log(Level.WARNING, String.format(msg, names, currentType, cpPrefixedKey, oldClassPath), ce);
      }
    }

    // class path operation specific
    currentType = ActivityModelEntityType.OPERATION;
    // Operation-level class path, handled exactly as the component level above, with the operation
    // prefix.
    oldClassPath = classPath.get(currentType);

    confMgr.replaceVariables(oldClassPath);

    final String opPrefixedKey = String.format("%1$s.%2$s", names.ovrdOpPrfx, key);
    if (activityOverrides.containsKey(opPrefixedKey)) {
      try {
        newClassPath = ConfigurationTools.getList(activityOverrides, opPrefixedKey);
        StringTools.splitClasspath(newClassPath);
        // replace an empty class path by a new list
        if ((oldClassPath.size() == 0) && (newClassPath.size() > 0)) {
          oldClassPath = new ArrayList<>(newClassPath.size());
          classPath.put(currentType, oldClassPath);
        }
        int i = newClassPath.size();
        while (i > 0) {
          i--;
          oldClassPath.add(0, newClassPath.get(i));
        }
      } catch (final ConversionException ce) {
        // use old one
        final String msg = "Could not parse the (list) value for overriding the class path of activity '%s' (%s-level) although "
            + "the corresponding key '%s'exists in the configuration. Please verify the type (List<String>). Overriding does not apply"
            + " on this level, that is either the test override will apply yet or the normal value '%s' will be used for this level.";
        logger.log(Level.WARNING, String.format(msg, names, currentType, opPrefixedKey, oldClassPath), ce);
      }
    }

    if (test && activityTestOverrides.containsKey(opPrefixedKey)) {
      try {
        newClassPath = ConfigurationTools.getList(activityTestOverrides, opPrefixedKey);
        StringTools.splitClasspath(newClassPath);
        // replace an empty class path by a new list
        if ((oldClassPath.size() == 0) && (newClassPath.size() > 0)) {
          oldClassPath = new ArrayList<>(newClassPath.size());
          classPath.put(currentType, oldClassPath);
        }
        int i = newClassPath.size();
        while (i > 0) {
          i--;
          oldClassPath.add(0, newClassPath.get(i));
        }
      } catch (final ConversionException ce) {
        // use old one
        final String msg = "Could not parse the (list) value for test overriding the class path of activity '%s' (%s-level) although "
            + "the corresponding key '%s' exists in the configuration. Please verify the type (List<String>). Overriding does not apply"
            + " on this level, that is the normal value '%s' will be used.";
        logger.log(Level.WARNING, String.format(msg, names, currentType, opPrefixedKey, oldClassPath), ce);
      }
    }

    // class path ATD-specific
    currentType = ActivityModelEntityType.ATD;
    // Activity-level class path, again the same steps with the activity prefix.
    oldClassPath = classPath.get(currentType);

    confMgr.replaceVariables(oldClassPath);

    final String actPrefixedKey = String.format("%1$s.%2$s", names.ovrdActPrfx, key);
    if (activityOverrides.containsKey(actPrefixedKey)) {
      try {
        newClassPath = ConfigurationTools.getList(activityOverrides, actPrefixedKey);
        StringTools.splitClasspath(newClassPath);
        // replace an empty class path by a new list
        if ((oldClassPath.size() == 0) && (newClassPath.size() > 0)) {
          oldClassPath = new ArrayList<>(newClassPath.size());
          classPath.put(currentType, oldClassPath);
        }
        int i = newClassPath.size();
        while (i > 0) {
          i--;
          oldClassPath.add(0, newClassPath.get(i));
        }
      } catch (final ConversionException ce) {
        // use old one
        final String msg = "Could not parse the (list) value for overriding the class path of activity '%s' (%s-level) although "
            + "the corresponding key '%s'exists in the configuration. Please verify the type (List<String>). Overriding does not apply"
            + " on this level, that is either the test override will apply yet or the normal value '%s' will be used for this level.";
        logger.log(Level.WARNING, String.format(msg, names, currentType, actPrefixedKey, oldClassPath), ce);
      }
    }

    if (test && activityTestOverrides.containsKey(actPrefixedKey)) {
      try {
        newClassPath = ConfigurationTools.getList(activityTestOverrides, actPrefixedKey);
        StringTools.splitClasspath(newClassPath);
        // replace an empty class path by a new list
        if ((oldClassPath.size() == 0) && (newClassPath.size() > 0)) {
          oldClassPath = new ArrayList<>(newClassPath.size());
          classPath.put(currentType, oldClassPath);
        }
        int i = newClassPath.size();
        while (i > 0) {
          i--;
          oldClassPath.add(0, newClassPath.get(i));
        }
      } catch (final ConversionException ce) {
        // use old one
        final String msg = "Could not parse the (list) value for test overriding the class path of activity '%s' (%s-level) although "
            + "the corresponding key '%s' exists in the configuration. Please verify the type (List<String>). Overriding does not apply"
            + " on this level, that is the normal value '%s' will be used.";
        logger.log(Level.WARNING, String.format(msg, names, currentType, actPrefixedKey, oldClassPath), ce);
      }
    }

    // classloader usage
    boolean cluOverridden = false;
    key = ACTIVITY_ATTRIBUTE_CLASS_LOADER_USAGE;
    switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE)) {
      case ECD:
        overridePrfxs = names.ovrdECPrfxs;
        break;
      case OPERATION:
        overridePrfxs = names.ovrdOpPrfxs;
        break;
      case ATD:
        overridePrfxs = names.ovrdActPrfxs;
        break;
      default:
        overridePrfxs = new String[0];
        break;
    }
    // Same selection as for the implementation class; a value that is not a constant name makes
    // valueOf fail instead of setting the usage.
    for (final String prefix : overridePrfxs) {
      prefixedKey = String.format("%1$s.%2$s", prefix, key);
      if (test && activityTestOverrides.containsKey(prefixedKey)) {
        try {
          classLoaderUsage = ClassLoaderUsage.valueOf(activityTestOverrides.getString(prefixedKey));
          attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, names.getOverridingType(prefix));
          cluOverridden = true;
          break;
        } catch (final ConversionException ce) { // value does not fit restrictions (e.g. no valid usage)
          final String msg = "Could not parse the value for test overriding the classloader usage "
              + " of activity '%s' although the corresponding key '%s' exists in the configuration. Please verify the type (ClassLoaderUsage). "
              + "Overriding does not apply on this level, that is either a higher level entity (possibly non-test override or the normal value '%s' will be used.";
          logger.log(Level.WARNING, String.format(msg, names, prefixedKey, classLoaderUsage), ce);
        }

      } else
        if (activityOverrides.containsKey(prefixedKey)) {
          try {
            classLoaderUsage = ClassLoaderUsage.valueOf(activityOverrides.getString(prefixedKey));
            attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, names.getOverridingType(prefix));
            cluOverridden = true;
            break;
          } catch (final ConversionException ce) { // value does not fit restrictions (e.g. no valid usage)
            final String msg = "Could not parse the value for overriding the classloader usage of activity '%s' although "
                + "the corresponding key '%s' exists in the configuration. Please verify the type (ClassLoaderUsage). Overriding does not "
                + "apply on this level, that is either a higher level entity override or the normal value '%s' will be used.";
            logger.log(Level.WARNING, String.format(msg, names, prefixedKey, classLoaderUsage), ce);
          }
        }
    }

    // system component
    key = ACTIVITY_ATTRIBUTE_SYSTEM_COMPONENT;
    switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT)) {
      case ECD:
        overridePrfxs = names.ovrdECPrfxs;
        break;
      case OPERATION:
        overridePrfxs = names.ovrdOpPrfxs;
        break;
      case ATD:
        overridePrfxs = names.ovrdActPrfxs;
        break;
      default:
        overridePrfxs = new String[0];
        break;
    }
    // A new array is built per attempt and assigned only after all elements parsed, so a bad
    // element leaves the previous value in place.
    for (final String prefix : overridePrfxs) {
      prefixedKey = String.format("%1$s.%2$s", prefix, key);
      if (test && activityTestOverrides.containsKey(prefixedKey)) {
        try {
          ovSystemComponent = ConfigurationTools.getList(activityTestOverrides, prefixedKey);
          newSystemComponent = new byte[ovSystemComponent.size()];
          for (int i = 0; i < newSystemComponent.length; i++) {
            newSystemComponent[i] = Byte.parseByte(ovSystemComponent.get(i));
          }
          systemComponent = newSystemComponent;
          attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, names.getOverridingType(prefix));
          break;
        } catch (final ConversionException ce) {
          final String msg = "Could not parse the (list) value for test overriding the system component attribute of activity '%s' "
              + "although the corresponding key '%s' exists in the configuration. Please verify the type (List<Byte>). "
              + "Overriding does not apply on this level, that is either a higher level entity (possibly non-test) override or "
              + "the normal value '%s' will be used.";
          logger.log(Level.WARNING, String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)), ce);
        } catch (final NumberFormatException nfe) {
          final String msg = "Could not parse the (byte) value for test overriding the system component attribute of activity '%s' "
              + "although the corresponding key '%s' exists in the configuration. Please verify the type (List<Byte>). "
              + "Overriding does not apply on this level, that is either a higher level entity (possibly non-test) override or "
              + "the normal value '%s' will be used.";
          logger.log(Level.WARNING, String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)), nfe);
        }

      } else
        if (activityOverrides.containsKey(prefixedKey)) {
          try {
            ovSystemComponent = ConfigurationTools.getList(activityOverrides, prefixedKey);
            newSystemComponent = new byte[ovSystemComponent.size()];
            for (int i = 0; i < newSystemComponent.length; i++) {
              newSystemComponent[i] = Byte.parseByte(ovSystemComponent.get(i));
            }
            systemComponent = newSystemComponent;
            attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, names.getOverridingType(prefix));
            break;
          } catch (final ConversionException ce) { // value does not fit restrictions
            final String msg = "Could not parse the (list) value for overriding the system component attribute of activity '%s' "
                + "although the corresponding key '%s' exists in the configuration. Please verify the type (List<Byte>). "
                + "Overriding does not apply on this level, that is either a higher level entity override or "
                + "the normal value '%s' will be used.";
            logger.log(Level.WARNING, String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)), ce);
          } catch (final NumberFormatException nfe) {
            final String msg = "Could not parse the (byte) value for overriding the system component attribute of activity '%s' "
                + "although the corresponding key '%s' exists in the configuration. Please verify the type (List<Byte>). "
                + "Overriding does not apply on this level, that is either a higher level entity override or "
                + "the normal value '%s' will be used.";
            logger.log(Level.WARNING, String.format(msg, names, prefixedKey, Arrays.toString(systemComponent)), nfe);
          }
        }
    }

    // gui context id
    key = ACTIVITY_ATTRIBUTE_GUI_CONTEXT_ID;
    switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID)) {
      case ECD:
        overridePrfxs = names.ovrdECPrfxs;
        break;
      case OPERATION:
        overridePrfxs = names.ovrdOpPrfxs;
        break;
      case ATD:
        overridePrfxs = names.ovrdActPrfxs;
        break;
      default:
        overridePrfxs = new String[0];
        break;
    }
    for (final String prefix : overridePrfxs) {
      prefixedKey = String.format("%1$s.%2$s", prefix, key);
      // The new value is first read into a temporary and assigned only on success, as for the
      // other attributes.
      if (test && activityTestOverrides.containsKey(prefixedKey)) {
        try {
          newGuiContextID = activityTestOverrides.getString(prefixedKey);
          guiContextID = newGuiContextID;
          attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, names.getOverridingType(prefix));
          break;
        } catch (final ConversionException ce) {
          final String msg = "Could not parse the value for test overriding the GUI context ID of activity '%s' although "
              + "the corresponding key '%s' exists in the configuration. Please verify the type (String). Overriding does not apply "
              + "on this level, that is either a higher level entity (possibly non-test) override or the normal value '%s' will be used.";
          logger.log(Level.WARNING, String.format(msg, names, prefixedKey, guiContextID), ce);
        }

      } else
        if (activityOverrides.containsKey(prefixedKey)) {
          try {
            newGuiContextID = activityOverrides.getString(prefixedKey);
            guiContextID = newGuiContextID;
            attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, names.getOverridingType(prefix));
            break;
          } catch (final ConversionException ce) { // value does not fit restrictions
            final String msg = "Could not parse the value for overriding the GUI context ID of activity '%s' "
                + "although the corresponding key '%s' exists in the configuration. Please verify the type (String). "
                + "Overriding does not apply on this level, that is either a higher level entity override "
                + "or the normal value '%s' will be used.";
            logger.log(Level.WARNING, String.format(msg, names, prefixedKey, guiContextID), ce);
          }
        }
    }

    // execution control properties
    key = ACTIVITY_ATTRIBUTE_EXECUTION_CONTROL_PROPERTIES;
    switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES)) {
      case ECD:
        overridePrfxs = names.ovrdECPrfxs;
        break;
      case OPERATION:
        overridePrfxs = names.ovrdOpPrfxs;
        break;
      case ATD:
        overridePrfxs = names.ovrdActPrfxs;
        break;
      default:
        overridePrfxs = new String[0];
        break;
    }
    for (final String prefix : overridePrfxs) {
      prefixedKey = String.format("%1$s.%2$s", prefix, key);
      // The three list elements map to suspensible, resettable and closable in that order.
      if (test && activityTestOverrides.containsKey(prefixedKey)) {
        try {
          ovECP = ConfigurationTools.getList(activityTestOverrides, prefixedKey);
          newECP = new ExecutionControlProperties(Boolean.parseBoolean(ovECP.get(0)), Boolean.parseBoolean(ovECP.get(1)),
              Boolean.parseBoolean(ovECP.get(2)));
          ecp = newECP;
          attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, names.getOverridingType(prefix));
          break;
        } catch (final ConversionException ce) {
          final String msg = "Could not parse the value for test overriding the execution control properties of activity '%s' "
              + "although the corresponding key '%s' exists in the configuration. Please verify the type "
              + "(List<Boolean>), size 3. Overriding does not apply on this level, that is either a higher level entity (possibly non-test) override "
              + "or the normal value '%s' will be used.";
          logger.log(Level.WARNING, String.format(msg, names, prefixedKey, ecp), ce);
        }

      } else
        if (activityOverrides.containsKey(prefixedKey)) {
          try {
            ovECP = ConfigurationTools.getList(activityOverrides, prefixedKey);
            newECP = new ExecutionControlProperties(Boolean.parseBoolean(ovECP.get(0)), Boolean.parseBoolean(ovECP.get(1)),
                Boolean.parseBoolean(ovECP.get(2)));
            ecp = newECP;
            attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES,
                names.getOverridingType(prefix));
            break;
          } catch (final ConversionException ce) { // value does not fit restrictions
            final String msg = "Could not parse the value for overriding the execution control properties of activity '%s' "
                + "although the corresponding key '%s' exists in the configuration. Please verify the type "
                + "(List<Boolean>), size 3. Overriding does not apply on this level, that is either a higher level entity override "
                + "or the normal value '%s' will be used.";
            logger.log(Level.WARNING, String.format(msg, names, prefixedKey, ecp), ce);
          }
        }
    }

    // supports view only
    key = ACTIVITY_ATTRIBUTE_SUPPORTS_VIEW_ONLY;
    switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY)) {
      case ECD:
        overridePrfxs = names.ovrdECPrfxs;
        break;
      case OPERATION:
        overridePrfxs = names.ovrdOpPrfxs;
        break;
      case ATD:
        overridePrfxs = names.ovrdActPrfxs;
        break;
      default:
        overridePrfxs = new String[0];
        break;
    }
    for (final String prefix : overridePrfxs) {
      prefixedKey = String.format("%1$s.%2$s", prefix, key);
      // getBoolean converts the entry itself; an unconvertible value raises ConversionException
      // and leaves the flag unchanged.
      if (test && activityTestOverrides.containsKey(prefixedKey)) {
        try {
          newSupportsViewOnly = activityTestOverrides.getBoolean(prefixedKey);
          supportsViewOnly = newSupportsViewOnly;
          attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, names.getOverridingType(prefix));
          break;
        } catch (final ConversionException ce) {
          final String msg = "Could not parse the value for test overriding the supports view only flag of activity '%s' although "
              + "the corresponding key '%s' exists in the configuration. Please verify the type (boolean). Overriding does not apply "
              + "on this level, that is either a higher level entity (possibly non-test) override "
              + "or the normal value '%s' will be used.";
          logger.log(Level.WARNING, String.format(msg, names, prefixedKey, supportsViewOnly), ce);
        }

      } else
        if (activityOverrides.containsKey(prefixedKey)) {
          try {
            newSupportsViewOnly = activityOverrides.getBoolean(prefixedKey);
            supportsViewOnly = newSupportsViewOnly;
            attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, names.getOverridingType(prefix));
            break;
          } catch (final ConversionException ce) { // value does not fit restrictions
            final String msg = "Could not parse the value for overriding the supports view only flag of activity '%s' "
                + "although the corresponding key '%s' exists in the configuration. Please verify the type "
                + "(boolean). Overriding does not apply on this level, that is either a higher level entity override "
                + "or the normal value '%s' will be used.";
            logger.log(Level.WARNING, String.format(msg, names, prefixedKey, supportsViewOnly), ce);
          }
        }
    }

    // icon id
    key = ACTIVITY_ATTRIBUTE_ICON_ID;
    switch (attributeOrigins.get(LocallyOverrideableActivityAttribute.ICON_ID)) {
      case ECD:
        overridePrfxs = names.ovrdECPrfxs;
        break;
      case OPERATION:
        overridePrfxs = names.ovrdOpPrfxs;
        break;
      case ATD:
        overridePrfxs = names.ovrdActPrfxs;
        break;
      default:
        overridePrfxs = new String[0];
        break;
    }
    for (final String prefix : overridePrfxs) {
      prefixedKey = String.format("%1$s.%2$s", prefix, key);
      if (test && activityTestOverrides.containsKey(prefixedKey)) {
        try {
          // unchecked conversion - uuid exceptions are catched explicitly
          newIconID = UUID.fromString(activityTestOverrides.getString(prefixedKey));
          iconID = newIconID;
          attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, names.getOverridingType(prefix));
          break;
        } catch (final ConversionException ce) {
          final String msg = "Could not parse the value for test overriding the icon ID of activity '%s' although "
              + "the corresponding key '%s' exists in the configuration. Please verify the type (UUID as String). "
              + "Overriding does not apply on this level, that is either a higher level entity (possibly non-test) override "
              + "or the normal value '%s' will be used.";
          logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), ce);
        } catch (final IllegalArgumentException iae) {
          final String msg = "Could not parse the (UUID) value for test overriding the icon ID of activity '%s' "
              + "although the corresponding key '%s' exists in the configuration. Please verify that the string is a valid UUID. "
              + "Overriding does not apply, that is the normal value '%s' will be used.";
          logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), iae);
        }

      } else
        if (activityOverrides.containsKey(prefixedKey)) {
          try {
            // unchecked conversion - uuid exceptions are catched explicitly
            newIconID = UUID.fromString(activityOverrides.getString(prefixedKey));
            iconID = newIconID;
            attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, names.getOverridingType(prefix));
            break;
          } catch (final ConversionException ce) { // value does not fit restrictions
            final String msg = "Could not parse the value for overriding the icon ID of activity '%s' "
                + "although the corresponding key '%s' exists in the configuration. Please verify the type (UUID as String)."
                + " Overriding does not apply on this level, that is either a higher level entity override "
                + "or the normal value '%s' will be used.";
            logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), ce);
          } catch (final IllegalArgumentException iae) {
            final String msg = "Could not parse the (UUID) value for overriding the icon ID of activity '%s' " +
                "although the corresponding key '%s' exists in the configuration. Please verify that the string is a valid UUID. "
                + "Overriding does not apply, that is the normal value '%s' will be used.";
            logger.log(Level.WARNING, String.format(msg, names, prefixedKey, iconID), iae);
          }
        }
    }

    ActivityInstance ret = null;
    // The copy carries the overridden attributes and the updated origins, but still the original
    // configuration; merging is left to getConfiguredActivityInstance.
    ret = factory.createActivityInstance(
        activity.getID(), activity.getProcessType(),
        activity.getProcessTemplateVersion(), activity.getProcessTemplateName(),
        activity.getProcessInstanceName(), names.ecName, names.operationName,
        names.confName, names.activityName, activity.getName(), activity.getDescription(),
        implementationClass, classPath, classLoaderUsage, systemComponent, guiContextID,
        ecp, supportsViewOnly, iconID, attributeOrigins,
        activity.getConfiguration(), activity.getParameters(AccessType.READ), activity.getParameters(AccessType.WRITE),
        activity.getAttachedDataContext(), activity.getGroupName(), activity.getGroupExecutionContext(),
        activity, activity.getUserAttributes());

    return ret;
  }

  /**
   * Returns a copy of the specified activity instance using the configured test activity instance attributes
   *
   * @param wrapped the corresponding activity instance
   * @return the test activity instance
   */
  private ActivityInstance getTestActivityInstance(final ActivityInstance wrapped) {
    final ExecutionFactory factory;
    try {
      factory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
    } catch (final ServiceNotKnownException snke) {
      logger.log(Level.SEVERE, "Could not retrieve the execution factory. This is a severe problem since it could be retrieved before.",
          snke);
      return null;
    }

    // Name and description get a visible marker, e.g. "Send Mail" becomes "TEST: Send Mail".
    final String name = String.format("TEST: %s", wrapped.getName());
    final String desc = String.format("TEST: %s", wrapped.getDescription());

    final ExecutionControlProperties waECP = wrapped.getExecutionControlProperties();
    // Per flag AND: wrapped (true, true, false) with test (true, false, true) gives (true, false,
    // false).
    final ExecutionControlProperties ecp = new ExecutionControlProperties(waECP.isSuspensible() && testEcp.isSuspensible(),
        waECP.isResettable() && testEcp.isResettable(), waECP.isClosable() && testEcp.isClosable());
    final boolean supportsViewOnly = wrapped.supportsViewOnly() && testSupportsViewOnly;
    // The configured test GUI context wins when it has a value; otherwise the wrapped activity's
    // context is kept.
    final String guiContextId = StringTools.hasValue(testGuiContextID) ? testGuiContextID : wrapped.getGUIContextID();
    // Implementation, class path, usage, signature and icon come from the test environment; names,
    // parameters, data context and group come from the wrapped activity, which is also passed as
    // the source. Attribute origins are null.
    return factory.createActivityInstance(
        testID, wrapped.getProcessType(), wrapped.getProcessTemplateVersion(),
        wrapped.getProcessTemplateName(), wrapped.getProcessInstanceName(),
        wrapped.getExecutableComponentName(), wrapped.getOperationName(), wrapped.getConfigurationName(),
        wrapped.getActivityName(), name, desc,
        testImplementationClass, testClassPath, classLoaderUsage, testSystemComponent,
        guiContextId, ecp, supportsViewOnly, testIconID, null,
        testEnvConfiguration, wrapped.getParameters(AccessType.READ), wrapped.getParameters(AccessType.WRITE),
        wrapped.getAttachedDataContext(), wrapped.getGroupName(), wrapped.getGroupExecutionContext(),
        wrapped, wrapped.getUserAttributes());
  }

  /**
   * Returns a new instance of the executable component designated by <code>activity</code>.
   *
   * @param activity
   *                      the activity a component instance shall be created for
   * @param creator
   *                      the creator to use for creating the component
   * @return the generated executable component
   * @throws ConfigurationException
   *                                if there is any problem with the component
   * @throws InterruptedException
   *                                if the thread is interrupted
   */
  private ExecutableComponent loadComponent(final ActivityInstance activity, final ComponentCreator creator)
      throws ConfigurationException, InterruptedException {
    // The system-environment decision comes from the two-argument check, which looks only at the
    // system component attribute, so no class is loaded for it.
    return loadComponent(activity, creator, null, isSystemEnvironment(activity, null));
  }

  /**
   * Loads a wrapping component (the last created one) and its wrapped components.
   *
   * @param activities
   *                      the list of activities describing the components
   * @param creator
   *                      the creator to use for creating the components
   * @return the main/wrapping component
   * @throws ConfigurationException
   *                                if there is any problem with the components
   * @throws InterruptedException
   *                                if the thread is interrupted
   */
  private ExecutableComponent loadWrappingComponent(final ActivityInstance[] activities, final ComponentCreator creator)
      throws ConfigurationException, InterruptedException {
    final ExecutableComponent[] wrappeds = new ExecutableComponent[activities.length];
    // One flag for all activities: if any is a system environment, every component is built with
    // the system constructor signature.
    final boolean systemEnvironment = containsSystemEnvironment(activities);
    for (int i = 0; i < activities.length; i++) {
      if (i == 0) {
        // Only the first component is built without wrapped components. Later ones get the array
        // that is still being filled, so their own slot and later ones are null during
        // construction; with two activities the second sees {first, null}.
        wrappeds[i] = loadComponent(activities[i], creator, null, systemEnvironment);
      } else {
        wrappeds[i] = loadComponent(activities[i], creator, wrappeds, systemEnvironment);
      }
    }
    // The last component created wraps the others and is returned.
    return wrappeds[wrappeds.length - 1];
  }

  /**
   * Returns a new instance of the executable component designated by <code>activity</code>.
   *
   * @param activity
   *                          the activity a component instance shall be created for
   * @param creator
   *                          the creator to use for creating the component
   * @param wrappedComponents
   *                          an array of wrapped components, may be null
   * @param systemEnvironment
   *                          whether the component is created for a system environment
   * @return the generated executable component
   * @throws ConfigurationException
   *                                if there is any problem with the component
   * @throws InterruptedException
   *                                if the thread is interrupted
   */
  private ExecutableComponent loadComponent(final ActivityInstance activity, final ComponentCreator creator,
      ExecutableComponent[] wrappedComponents, final boolean systemEnvironment) throws ConfigurationException, InterruptedException {

    ClassLoader classLoader = null;

    final ActivityName name = new ActivityName(activity);

    final ClassLoaderUsage clu = activity.getClassLoaderUsage();
    // Every usage except NON_SHARED counts as shared; in open mode this may be revised once the
    // class is loaded.
    boolean isShared = ClassLoaderUsage.NON_SHARED != clu;

    final String implClassName = activity.getImplementationClass();
    // Without an implementation class no component can be built here.
    if (!StringTools.hasValue(implClassName)) {
      final String msg = String.format("Activity '%s' has no implementation class. Probably it is intended to be executed "
          + "by a runtime service and not by a runtime manager.", name);
      throw new ConfigurationException(msg);
    }

    // Choose the classloader: wrapping components use the classloader of the first wrapped component,
    // otherwise it depends on the classloader usage and the system environment.
    if (wrappedComponents != null) {
      @SuppressWarnings("unchecked")
      final Class<? extends ExecutableComponent> cls = (Class<? extends ExecutableComponent>) wrappedComponents[0].getClass();
      classLoader = DoPrivileged.getClassLoader(cls);
      // If that loader is this package's URLClassLoader type, the wrapping activity's class path
      // is added to it so its classes can be found.
      if (classLoader instanceof URLClassLoader) {
        // add the class path of this activity to the classloader of the wrapped component
        final URL[] pathURLs = FileTools.pathPropertyToURLs(activity.getClassPath(), logger);
        ((URLClassLoader) classLoader).addURLs(pathURLs);
      }
    } else if (ClassLoaderUsage.SHARE_IMPLEMENTATION_CLASS == clu) {
      // Under SHARE_IMPLEMENTATION_CLASS, one loader per implementation class name and environment
      // flag is created on first use and reused afterwards. Lookup and insertion hold the map's
      // lock, so only one loader is created per key.
      final Pair<String, Boolean> pair = Pair.pair(implClassName, systemEnvironment);
      synchronized (implClassSharedCl) {
        if (implClassSharedCl.containsKey(pair)) {
          classLoader = implClassSharedCl.get(pair);
        } else {
          classLoader = getClassLoader(name, activity.getClassPath(), systemEnvironment, true);
          implClassSharedCl.put(pair, classLoader);
        }
      }
    } else if (ClassLoaderUsage.SHARE_EXECUTABLE_COMPONENT == clu) {
      // Same caching pattern, keyed by the executable component name.
      final Pair<String, Boolean> pair = Pair.pair(name.ecName, systemEnvironment);
      synchronized (execCompSharedCl) {
        if (execCompSharedCl.containsKey(pair)) {
          classLoader = execCompSharedCl.get(pair);
        } else {
          classLoader = getClassLoader(name, activity.getClassPath(), systemEnvironment, true);
          execCompSharedCl.put(pair, classLoader);
        }
      }
    } else if (ClassLoaderUsage.SHARE_ACTIVITY_INSTANCES == clu) {
      // Same caching pattern, keyed by the activity's name object.
      final Pair<ActivityName, Boolean> pair = Pair.pair(name, systemEnvironment);
      synchronized (activitySharedCl) {
        if (activitySharedCl.containsKey(pair)) {
          classLoader = activitySharedCl.get(pair);
        } else {
          classLoader = getClassLoader(name, activity.getClassPath(), systemEnvironment, true);
          activitySharedCl.put(pair, classLoader);
        }
      }
    } else if (ClassLoaderUsage.SHARE_RUNTIME_MANAGER == clu) {
      classLoader = sharedLoader;
    } else if (ClassLoaderUsage.PLATFORM == clu) {
      classLoader = this.getClass().getClassLoader();
    } else { // NON_SHARED
      // NON_SHARED gets a new, uncached loader on every call.
      classLoader = getClassLoader(name, activity.getClassPath(), systemEnvironment, false);
    }

    final Class<? extends ExecutableComponent> implementationClass;
    String msg;
    try {
      msg = "Trying to load the implementation class '%s' for activity '%s'.";
      logger.finest(String.format(msg, implClassName, activity.getActivityName()));
      implementationClass = (Class<? extends ExecutableComponent>) classLoader.loadClass(implClassName);
      msg = "Loaded implementation class '%s' for activity '%s'.";
      logger.finest(String.format(msg, implClassName, activity.getActivityName()));
    } catch (final ClassNotFoundException cnfe) {
      msg = String.format("Could not retrieve implementation class '%s' for activity '%s'. Please check the classpath: '%s'.",
          implClassName, name, activity.getClassPath());
      throw new ConfigurationException(msg, cnfe);
    }

    // A class found through a parent loader, e.g. the sharing loader, is not defined by the
    // component loader, so it is treated as shared.
    if (openCl && !isShared) {
      // the class may have been loaded by a parent (shared) classloader
      isShared = !classLoader.equals(implementationClass.getClassLoader());
    }

    // Prepare parameters
    final Class<?>[] parameterTypes;
    final Object[] parameterValues;
    // Constructor signatures: system environments need (ActivityInstance, Registry) and non-system
    // ones (ActivityInstance); with wrapped components an ExecutableComponent[] is appended as the
    // last parameter.
    if (systemEnvironment) {
      if (wrappedComponents != null) {
        parameterTypes = new Class[3];
        parameterValues = new Object[3];
        parameterTypes[2] = ExecutableComponent[].class;
        parameterValues[2] = wrappedComponents;
      } else {
        parameterTypes = new Class[2];
        parameterValues = new Object[2];
      }
      parameterTypes[1] = Registry.class;
      parameterValues[1] = registry;
    } else {
      if (wrappedComponents != null) {
        parameterTypes = new Class[2];
        parameterValues = new Object[2];
        parameterTypes[1] = ExecutableComponent[].class;
        parameterValues[1] = wrappedComponents;
      } else {
        parameterTypes = new Class[1];
        parameterValues = new Object[1];
      }
    }
    parameterTypes[0] = ActivityInstance.class;
    parameterValues[0] = activity;
    logger.finest(String.format(msg, activity.getImplementationClass(), activity.getActivityName()));
    final ExecutableComponent ret = createInstanceOfComponent(name, creator, isShared, implementationClass, parameterTypes,
        parameterValues);
    msg = "Created instance of implementation class '%s' for activity '%s'.";
    logger.finest(String.format(msg, activity.getImplementationClass(), activity.getActivityName()));
    return ret;
  }

  private boolean containsSystemEnvironment(final ActivityInstance[] activities) throws ConfigurationException {
    boolean ret = false;

    for (final ActivityInstance activity : activities) {
      // Stops at the first activity that is a system environment.
      ret |= isSystemEnvironment(activity);
      if (ret) {
        break;
      }
    }
    return ret;
  }

  private boolean isSystemEnvironment(final ActivityInstance activity) throws ConfigurationException {
    boolean ret = false;

    ClassLoader classLoader = null;

    final ActivityName name = new ActivityName(activity);

    final ClassLoaderUsage clu = activity.getClassLoaderUsage();

    final String implClassName = activity.getImplementationClass();
    if (!StringTools.hasValue(implClassName)) {
      final String msg = String.format("Activity '%s' has no implementation class. Probably it is intended to be executed "
          + "by a runtime service and not by a runtime manager.", name);
      throw new ConfigurationException(msg);
    }

    // look for an already existing classloader, regardless of the system environment
    if (ClassLoaderUsage.SHARE_IMPLEMENTATION_CLASS == clu) {
      final Pair<String, Boolean> pair = Pair.pair(implClassName, Boolean.FALSE);
      final Pair<String, Boolean> pairSe = Pair.pair(implClassName, Boolean.TRUE);
      synchronized (implClassSharedCl) {
        if (implClassSharedCl.containsKey(pair)) {
          classLoader = implClassSharedCl.get(pair);
        } else
          if (implClassSharedCl.containsKey(pairSe)) {
            classLoader = implClassSharedCl.get(pairSe);
          }
      }
    } else if (ClassLoaderUsage.SHARE_EXECUTABLE_COMPONENT == clu) {
      final Pair<String, Boolean> pair = Pair.pair(name.ecName, Boolean.FALSE);
      final Pair<String, Boolean> pairSe = Pair.pair(name.ecName, Boolean.TRUE);
      synchronized (execCompSharedCl) {
        if (execCompSharedCl.containsKey(pair)) {
          classLoader = execCompSharedCl.get(pair);
        } else
          if (execCompSharedCl.containsKey(pairSe)) {
            classLoader = execCompSharedCl.get(pairSe);
          }
      }
    } else if (ClassLoaderUsage.SHARE_ACTIVITY_INSTANCES == clu) {
      final Pair<ActivityName, Boolean> pair = Pair.pair(name, Boolean.FALSE);
      final Pair<ActivityName, Boolean> pairSe = Pair.pair(name, Boolean.TRUE);
      synchronized (activitySharedCl) {
        if (activitySharedCl.containsKey(pair)) {
          classLoader = activitySharedCl.get(pair);
        } else
          if (activitySharedCl.containsKey(pairSe)) {
            classLoader = activitySharedCl.get(pairSe);
          }
      }
    } else if (ClassLoaderUsage.SHARE_RUNTIME_MANAGER == clu) {
      classLoader = sharedLoader;
    } else if (ClassLoaderUsage.PLATFORM == clu) {
      classLoader = this.getClass().getClassLoader();
    }

    // no existing classloader, create a new one
    if (null == classLoader) {
      classLoader = getClassLoader(new ActivityName(activity), activity.getClassPath(), true, false);
    }

    final String className = activity.getImplementationClass();
    try {

      final Class<? extends ExecutableComponent> implementationClass;
      if (null != className) {
        // Loading the class makes a missing class or dependency surface as a
        // ConfigurationException, while the result itself is decided from the activity's system
        // component.
        implementationClass = (Class<? extends ExecutableComponent>) classLoader.loadClass(className);
        ret = isSystemEnvironment(activity, implementationClass);
      }
    } catch (final ClassNotFoundException cnfe) {
      String msg = "Could not retrieve implementation class '%s' for activity '%s'. Please check the classpath: '%s'.";
      msg = String.format(msg, activity.getImplementationClass(), new ActivityName(activity), activity.getClassPath());
      throw new ConfigurationException(msg, cnfe);
    } catch (final NoClassDefFoundError ncdfe) {
      String msg = "Could not retrieve implementation class '%s' or one of its members for activity '%s'. Please check the classpath: '%s'.";
      msg = String.format(msg, activity.getImplementationClass(), new ActivityName(activity), activity.getClassPath());
      throw new ConfigurationException(msg, ncdfe);
    }

    return ret;
  }

  private boolean isSystemEnvironment(final ActivityInstance activity,
      final Class<? extends ExecutableComponent> implementationClass) {
    // A system environment is one whose activity has a system component signature.
    return activity.getSystemComponent() != null;
  }

  protected ClassLoader getClassLoader(final ActivityName activity, final List<String> classpaths,
      final boolean systemEnvironment, final boolean isShared) {
    // Works on a copy, so the activity's class path list is left as it is.
    List<String> classpathsCopy = new ArrayList<>(classpaths);
    final File ecLibDir = new File(LIB_DIRECTORY, activity.ecName);
    boolean found = false;
    try {
      if (ecLibDir.exists()) {
        // The component's lib directory is added with a trailing separator, the form a URL class
        // path uses for a directory, and then its entries are added as well.
        classpathsCopy.add(ecLibDir.getAbsolutePath() + File.separatorChar);
        found = true;
        if (ecLibDir.isDirectory()) {
          classpathsCopy = FileTools.addAllEntriesForClassPath(ecLibDir.toPath(), classpathsCopy, logger);
        }
      }
    } catch (final SecurityException se) {
      found = false;
    }
    // A missing or inaccessible lib directory is only logged; the loader is built from the
    // remaining entries.
    if (!found) {
      String msg = "The components private lib dir '%s' was not found, is not a directory or cannot be accessed, ignoring.";
      logger.info(String.format(msg, ecLibDir));
    }
    // The entries are put in the order defined by ClasspathComparator before conversion to URLs.
    classpathsCopy.sort(new ClasspathComparator());

    URL[] urlClassPaths = FileTools.pathPropertyToURLs(classpathsCopy, logger);
    final ClassLoader ret;

    if (openCl) {
      // remove the entries already provided by another classloader
      classpathsCopy = this.toStringList(urlClassPaths);
      final Iterator<String> iterator = classpathsCopy.iterator();
      String cp;
      while (iterator.hasNext()) {
        String msg = null;
        cp = iterator.next();

        // The checks run in order only to choose the message; a match in any set removes the entry
        // and logs a warning.
        if (jvmCp.contains(cp)) {
          msg = "The classpath of the JVM already contains '%s'. Ignoring it for the specific "
              + "classloader of activity '%s'.";

        } else if (systemClCp.contains(cp)) {
          msg = "The classpath of the system classloader already contains '%s'. Ignoring it for the specific "
              + "classloader of activity '%s'.";

        } else if (parentClCp.contains(cp)) {
          msg = "A classpath of a parent classloader already contains '%s'. Ignoring it for the specific "
              + "classloader of activity '%s'.";

        } else if (sharedCp.contains(cp)) {
          msg = "The classpath of the sharing classloader already contains '%s'. Ignoring it for the specific "
              + "classloader of activity '%s'.";
        }
        if (null != msg) {
          iterator.remove();
          logger.warning(String.format(msg, cp, activity));
        }
      }
      urlClassPaths = FileTools.pathPropertyToURLs(classpathsCopy, logger);
      logger
          .info(String.format("Created classloader for activity '%s' with classpaths '%s'", activity, Arrays.toString(urlClassPaths)));

      // Open mode: the loader looks in its own entries first and has the sharing loader as parent.
      ret = DoPrivileged.getOwnResFirstClassLoader(urlClassPaths, sharedLoader, "component", systemEnvironment);
    } else if (systemEnvironment) {
      logger.info(String.format("Created system classloader for activity '%s' with classpaths '%s'", activity,
          Arrays.toString(urlClassPaths)));
      // A system environment outside open mode gets a plain URL loader over the native-library
      // sharing loader.
      ret = DoPrivileged.getURLClassloader(urlClassPaths, sharingLibraryLoader);
    } else {
      // Otherwise the component loader receives the shared package and class lists, the forbidden
      // classes and the sharing flag.
      ret = DoPrivileged.getComponentClassloader(urlClassPaths, sharingLibraryLoader, addSharedPackages, addForbiddenClasses,
          addSharedClasses, isShared);
      logger.info(String.format("Created classloader for activity '%s' with classpaths '%s'.", activity,
          Arrays.toString(urlClassPaths)));
    }

    return ret;

  }

  /**
   * Creates an instance of the designated implementation class using the designated creator and registers or provides
   * the termination notification of the class depending on whether it is shared.
   *
   * @param name
   *                            the name of the activity the component is created for
   * @param creator
   *                            the creator to use for creating the component
   * @param isShared
   *                            whether the implementation class is shared
   * @param implementationClass the implementation class to create an instance for
   * @param parameterTypes
   *                            the parameter types of the constructor to look for and call
   * @param parameterValues
   *                            the corresponding values to call the constructor with
   * @return an instance of the class provided by <code>implementationClass</code>
   * @throws ConfigurationException
   *                                if the relection stuff or the instantiation fails
   * @throws InterruptedException
   *                                if the thread is interrupted
   */
  private ExecutableComponent createInstanceOfComponent(final ActivityName name, final ComponentCreator creator,
      boolean isShared, final Class<? extends ExecutableComponent> implementationClass, final Class<?>[] parameterTypes,
      final Object[] parameterValues) throws ConfigurationException, InterruptedException {
    // Checked only when assertions are enabled; both arrays come from loadComponent, which builds
    // them with the same length.
    assert (parameterTypes.length == parameterValues.length);

    final String messageTemplate = String.format(" while trying to get the required constructor '%s' for '%s'.",
        registry.getFormattedSignature(parameterTypes), implementationClass.getName());
    Constructor<?> constructor;
    try {
      // getConstructor finds only public constructors, so a non-public one ends in the not-found
      // error below.
      constructor = implementationClass.getConstructor(parameterTypes);
    } catch (final SecurityException se) {
      logger.log(Level.SEVERE, "SecurityException" + messageTemplate, se);
      throw new ConfigurationException("SecurityException" + messageTemplate, se);
    } catch (final NoSuchMethodException nsme) {
      final String message = String.format("Public constructor '%1$s%2$s' not found.", implementationClass.getName(),
          registry.getFormattedSignature(parameterTypes));
      logger.severe(message);
      throw new ConfigurationException(message);
    }

    // Outside open mode, a sharing component loader decides whether the loaded class is shared,
    // overriding the value passed in.
    if (!openCl) {
      // the sharing classloader knows whether the class is shared
      final ClassLoader cl = implementationClass.getClassLoader();
      if (cl instanceof SharingComponentClassLoader) {
        isShared = ((SharingComponentClassLoader) cl).isSharedClass(implementationClass);
      }
    }

    // Shared classes are registered for shutdown and give null, so only non-shared classes get a
    // notifier passed to the creator.
    final Triple<String, Method, Object[]> termNot = getOrRegisterTerminationNotification(name, implementationClass, isShared);
    Runnable terminationNotifier = null;
    if (termNot != null) {
      terminationNotifier = new ExecCompTerminationNotifier(termNot.getFirst(), termNot.getSecond(), termNot.getThird(), logger);
    }
    final Object instance;
    try {
      instance = creator.createComponent(implementationClass, constructor, parameterValues, terminationNotifier);
    } catch (final IllegalAccessException iae) {
      final String message = String
          .format("An IllegalAccessException occurred while trying to instantiate implementation '%1$s'!\n "
              + "The constructor '%1$s%2$s' needs public access.", implementationClass.getName(),
              registry.getFormattedSignature(parameterTypes));
      logger.log(Level.SEVERE, message, iae);
      throw new ConfigurationException(message, iae);
    } catch (final IllegalArgumentException iae) {
      final String message = String.format("An IllegalArgumentException occurred while calling the constructor '%1$s%2$s'!\n"
          + "Please refer to http://java.sun.com/j2se/1.5.0/docs/api/java/lang/reflect/Constructor.html"
          + "#newInstance(java.lang.Object...) for further information.", implementationClass.getName(),
          registry.getFormattedSignature(parameterTypes));
      logger.log(Level.SEVERE, message, iae);
      throw new ConfigurationException(message, iae);
    } catch (final InstantiationException ie) {
      final String message = String
          .format("InstantiationException while trying to instantiate implementation '%1$s'!"
              + " Is it an interface or an abstract class? Does it contain compile errors? Is the constructor usable?",
              implementationClass.getName());
      logger.log(Level.SEVERE, message, ie);
      throw new ConfigurationException(message, ie);
    } catch (final InvocationTargetException ite) {
      // Configuration errors thrown by the component's constructor are rethrown unwrapped; any
      // other cause is logged and wrapped.
      final Throwable wrappedException = ite.getCause();
      if (wrappedException instanceof ConfigurationException) {
        throw (ConfigurationException) wrappedException;
      } else if (wrappedException instanceof IllegalConfigurationDescriptionException) {
        throw (IllegalConfigurationDescriptionException) wrappedException;
      }
      final String message = String.format("An exception occurred while calling the constructor '%1$s%2$s'.",
          implementationClass.getName(), registry.getFormattedSignature(parameterTypes));
      logger.log(Level.SEVERE, message, wrappedException);
      throw new ConfigurationException(message, wrappedException);
    }
    // The cast fails with ClassCastException if the created object is not an executable component.
    return ExecutableComponent.class.cast(instance);
  }

  /**
   * Look for the public termination notification method <code>unloadingClass(UnloadingClassEvent)</code> declared by
   * an executable component class.
   *
   * @param execCompClass
   *                      the class to look for the notification
   * @return the method to call to unload a class or null
   */
  protected Method getTerminationNotification(final Class<?> execCompClass) {
    Method ret = null;

    try {
      // getMethod also finds inherited public methods; the declaring-class check rejects one
      // declared by a type that is not a component.
      final Method termNotMethod = execCompClass.getMethod("unloadingClass", UnloadingClassEvent.class);
      if ((termNotMethod != null) && ExecutableComponent.class.isAssignableFrom(termNotMethod.getDeclaringClass())) {
        ret = termNotMethod;
      }
    } catch (final NoSuchMethodException nsme) {
      // no termination notification
    }

    return ret;
  }

  /**
   * Notify by calling a static termination method of the relevant shared classes.
   */
  protected void notifyTermination() {
    // Iterating a synchronized map requires holding its lock, which also keeps registrations out
    // while notifying.
    synchronized (terminationNotifications) {
      for (final Map.Entry<Class<? extends ExecutableComponent>, Pair<Method, Object[]>> tns : terminationNotifications.entrySet()) {
        final Pair<Method, Object[]> termNotPair = tns.getValue();
        final Method termNot = termNotPair.getFirst();
        try {
          // The method is invoked with a null receiver, which suits static methods. For an
          // instance method, invoke throws NullPointerException, which is caught and logged like
          // the other failures.
          termNot.invoke(null, termNotPair.getSecond());
        } catch (final IllegalArgumentException iae) {
          String msg = "Could not call termination notification method for class '%s' (called class: '%s') when terminating runtime registry.";
          msg = String.format(msg, tns.getKey(), termNot.getClass().getName());
          logger.log(Level.WARNING, msg, iae);
        } catch (final IllegalAccessException iae) {
          String msg = "Could not call termination notification method for class '%s' (called class: '%s') when terminating runtime registry.";
          msg = String.format(msg, tns.getKey(), termNot.getClass().getName());
          logger.log(Level.WARNING, msg, iae);
        } catch (final InvocationTargetException | NullPointerException ite) {
          String msg = "Could not call termination notification method for class '%s' (called class: '%s') when terminating runtime registry.";
          msg = String.format(msg, tns.getKey(), termNot.getClass().getName());
          logger.log(Level.WARNING, msg, ite);
        }
      }
    }
  }

  protected List<String> toStringList(final URL[] urls) {
    List<String> ret;
    // Null or empty input gives an immutable empty list. Its iterator has no elements, so the
    // removal loop in getClassLoader is skipped.
    if ((null != urls) && (0 < urls.length)) {
      ret = new ArrayList<>(urls.length);
      for (final URL url : urls) {
        ret.add(url.toString());
      }
    } else {
      ret = Collections.emptyList();
    }
    return ret;
  }

  protected Set<String> toStringSet(final URL[] urls) {
    Set<String> ret;
    // Null or empty input gives an immutable empty set; otherwise each URL is stored as its string
    // form.
    if ((null != urls) && (0 < urls.length)) {
      ret = new HashSet<>(urls.length);
      for (final URL url : urls) {
        ret.add(url.toString());
      }
    } else {
      ret = Collections.emptySet();
    }
    return ret;
  }
}
