/*
 * Runs the server as an interactive console program, with an outer loop that starts the platform
 * once per pass and an inner loop that reads and runs commands. Each pass builds a BelleRoPlatform
 * from system properties, plus an optional map configuration built from name/value command-line
 * arguments. It then authenticates the client service if no agents are authenticated yet, prints
 * licence and start information, and reads commands until a shutdown, an end of input or a remote
 * shutdown sets a shared stop flag. A reboot command sets the same flag and also makes the outer
 * loop start a fresh platform after the old one is terminated. printServiceDetails formats a
 * service found by the locateUri command.
 */
package de.bellero.adept2.applications.server;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.servercontrol.RemoteShutdown;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * A server console for ADEPT2.
 */
public class ADEPT2ServerConsole
{

    /**
     * Arguments are scanned as keys, and keys that carry a value take it from the following array
     * slot, e.g. "arflow.conf.Host h1 arflow.conf.Port 4711". NoLogicalHost and echoInputStream
     * are bare flags. The three settings declared before the loop keep their values across reboot
     * passes.
     */
    public static void main(String[] args) throws ConfigurationException
    {

        // reboot hint
        boolean reboot;
        // indicates if the user wants to start the server as logical/physical host
        boolean noLogicalHost = false;
        // should any console input on System.in be echoed to System.out
        boolean echoInput = false;
        // key given from outside
        String shutodwnKey = null;

        // Each pass resets reboot, so the loop repeats only when a reboot or restart command was
        // read during that pass. An AbortServiceException or any ending without that command
        // leaves reboot false and ends the program.
        do {
            reboot = false;

            // print product info
            String cn = ConsoleTools.printProductInformation("Server", ADEPT2ServerConsole.class);

            // check the java version
            ConsoleTools.checkJavaAndExit("Server");

            // Taken before the platform is built and later handed to printStartInformation, so the
            // platform setup falls inside the span it is given.
            long start = System.nanoTime();

            // Catches AbortServiceException from platform construction or use. Only its stack
            // trace is printed, and because reboot is still false at that point unless a reboot
            // was requested, the do-while then ends.
            try {

                // create config provider
                ConfigurationPropertyProvider provider = new SystemPropertyProvider(true, true);

                // arguments given?
                BelleRoPlatform platform;
                // With arguments, a map configuration built from them is passed to the platform
                // alongside the property provider. Without arguments, the provider alone
                // configures it.
                if (0 < args.length) {
                    System.out.print("The following configuration arguments will be used: ");
                    System.out.println(Arrays.toString(args));

                    // parse arguments
                    Configuration conf = ConfigurationTools.newMapConfiguration(null);
                    // The default protocol, used to choose the key prefix for Host, Port and
                    // NoLogicalHost when no MainCommunicationService argument is given.
                    String protocolString = "nettyc";
                    String host = null;
                    String port = null;

                    // Every position is compared against the keys, including the positions that
                    // hold values already consumed by a preceding key.
                    for (int i = 0; i < args.length; i++) {

                        // The protocol value is stored under
                        // "ConfigurationManager.confVar.MainCommunicationService" and is also kept
                        // for choosing the scheme prefix below.
                        if (args[i].equals("arflow.conf.MainCommunicationService")) {
                            // create the key for it
                            String key =
                                    String.format(
                                            "%s.%s.MainCommunicationService",
                                            "ConfigurationManager",
                                            "confVar");
                            protocolString = args[i + 1];
                            conf.addProperty(key, protocolString);
                        }
                        else
                        if (args[i].equals("arflow.conf.Host")) {
                            // Host and port are only remembered here and are written after the
                            // loop, because their keys depend on the protocol, which may appear
                            // later in the arguments.
                            host = args[i + 1];
                        }
                        else
                        if (args[i].equals("arflow.conf.Port")) {
                            port = args[i + 1];
                        }
                        else
                        if (args[i].equals("arflow.conf.NoLogicalHost")) {
                            noLogicalHost = true;
                        }
                        else
                        if (args[i].equals("arflow.console.echoInputStream")) {
                            echoInput = true;
                        }
                        else
                        if (args[i].equals("arflow.servercontrol.shutdownkey")) {
                            // A key that is empty or only whitespace after trimming counts as
                            // none, so no remote shutdown is set up for it.
                            shutodwnKey = args[i + 1];
                            if (null != shutodwnKey && 0 >= shutodwnKey.trim().length()) {
                                shutodwnKey = null;
                            }
                        }
                    }

                    // first parse the protocol string to infer the prefix
                    ConfigurationConstants.CommunicationProtocol protocol =
                            ConfigurationConstants.CommunicationProtocol.fromString(protocolString);

                    // check stored host and port
                    if (null != host) {
                        // Keys are prefixed with the protocol's scheme. With scheme S, the host
                        // goes to "S.Host", the port to "S.Port" and the flag to "S.NoLogicalHost"
                        // with value "true".
                        conf.addProperty(String.format("%s.Host", protocol.getScheme()), host);
                    }
                    if (null != port) {
                        conf.addProperty(String.format("%s.Port", protocol.getScheme()), port);
                    }
                    if (noLogicalHost) {
                        String key = String.format("%s.NoLogicalHost", protocol.getScheme());
                        conf.addProperty(key, "true");
                    }

                    // create a platform
                    platform = new BelleRoPlatform(conf, provider);
                }
                else {
                    // create a platform
                    platform = new BelleRoPlatform(provider);
                }

                AdministrationService service;

                try {
                    // The cast requires the platform's client service to be an
                    // AdministrationService; the handlers below do not cover a ClassCastException.
                    service = (AdministrationService) platform.getClientService();

                    // Authentication runs only when the service has no authenticated agents.
                    // Credentials come from the root configuration keys ServiceAuthUserName,
                    // ServiceAuthOrgPosID and ServiceAuthPassword. A GeneralSecurityException from
                    // this block is reported below as an unparsable password.
                    if (service.getAuthenticatedAgents().length <= 0) {
                        // set the session factories
                        Configuration configuration = platform.getRootConfiguration();
                        ClientSessionFactory sessionFactory =
                                service.getAuthentication().authenticate(
                                        configuration.getString("ServiceAuthUserName"),
                                        configuration.getLong("ServiceAuthOrgPosID"),
                                        ConfigurationTools.parsePassword(configuration,
                                                "ServiceAuthPassword"));
                        service.setAuthenticatedAgents(sessionFactory);
                    }

                    // retrieve a session token
                    SessionToken session = service.getSessionToken();

                    // retrieve licence information
                    LicenceInformation licInf;
                    try {
                        // Tries the licence call without a session first. An
                        // UndeclaredThrowableException, which a dynamic proxy raises when the
                        // target throws a checked exception the interface does not declare,
                        // triggers a fallback to the overload that takes the session token.
                        licInf = service.getLicenceManager().getLicenceInformation();
                    }
                    catch (UndeclaredThrowableException ute) {
                        String msg = "Your licence manager uses the old licence model. " +
                                "Please update the server and the licence.";
                        System.out.println(msg);
                        licInf = service.getLicenceManager().getLicenceInformation(session);
                    }

                    // print licence information
                    ConsoleTools.printLicenceInformation(licInf);

                    // create a blocking console reader
                    BufferedReader blockingReader = null;

                    // check if blocking IO should be used
                    boolean useBlockingReader = GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH)
                            .contains("windows");

                    // create flag to indicate shutdown
                    AtomicBoolean stopRunning = new AtomicBoolean();

                    // check for remote shutdown
                    if (null != shutodwnKey) {
                        // Registers a callback that only sets the stop flag and prints a notice.
                        // Blocking reads are then turned off, because a blocked readLine would not
                        // notice the flag, whereas the non-blocking reader receives it. If the
                        // service is not known, remote shutdown stays off and the reading method
                        // chosen above is kept.
                        try {
                            RemoteShutdown rs = ((ServiceAccess) service)
                                    .getServiceOfType(session, "RemoteShutdown", RemoteShutdown.class);
                            rs.setViolationShutdown(session, shutodwnKey, (shutdownKey) -> {
                                stopRunning.set(true);
                                System.out.println("Remote shutdown requested.");
                            });

                            // we install a callback --> no blocking reader needed
                            useBlockingReader = false;
                        }
                        catch (ServiceNotKnownException snke) {
                            String msg = "Cannot retrieve remote shutdown service. " +
                                    "Is it configured properly? " +
                                    "Remote shutdown will be disabled.";
                            System.out.println(msg);
                            snke.printStackTrace();
                        }
                    }

                    // choose a reading method
                    if (useBlockingReader) {
                        // Console input is decoded with the platform default charset.
                        blockingReader = new BufferedReader(
                                new InputStreamReader(System.in, Charset.defaultCharset()));
                    }

                    // get instance and template manager
                    TemplateManager templateManager = service.getProcessManager().getTemplateManager();
                    InstanceManager instanceManager = service.getProcessManager().getInstanceManager();

                    // print start information
                    ConsoleTools.printStartInformation(platform.getRegistry(), cn, "Server", start);

                    // print a hint on echoing depending on the reading method
                    ConsoleTools.printNoEchoHint(null == blockingReader);

                    // enter read loop
                    while (!stopRunning.get()) {
                        try {
                            System.out.print("arflow> ");

                            // retrieve the next command
                            String readLine;
                            if (null != blockingReader) {
                                readLine = blockingReader.readLine();
                            }
                            else {
                                // use non-blocking read
                                readLine = ConsoleTools.nonBlockingReadLine(stopRunning);
                            }
                            // A null line, such as the end of standard input, is handled as
                            // shutdown in the first branch below.
                            String cmd = readLine;

                            // echo input if wanted
                            if (echoInput) {
                                System.out.println(cmd);
                            }

                            // refresh session token
                            session = service.getSessionToken();

                            // The null test comes first, so the equals and startsWith calls in the
                            // later branches never run on null.
                            if (null == cmd || cmd.equals("shutdown") || cmd.equals("exit")) {
                                stopRunning.set(true);
                            }
                            else if (cmd.equals("reboot") || cmd.equals("restart")) {
                                // Ends the inner loop like shutdown does; the finally block
                                // terminates the platform, and the outer do-while then builds a
                                // new one.
                                reboot = true;
                                stopRunning.set(true);
                            }
                            else if (cmd.equals("state") || cmd.equals("status")) {
                                // print all templates and instances
                                System.out.println("  ==================================================");
                                System.out.println("  |                Known  templates                |");
                                System.out.println("  ==================================================");
                                // For each template, prints its name and then every instance ID
                                // returned for it, followed by a separator line; templates without
                                // instances get just the header line and the separator.
                                for (UUID templateID : templateManager.getAllTemplateIDs(session)) {
                                    String tName = templateManager.getTemplate(session, templateID).getName();
                                    System.out.println("  Template (" + templateID + "): " + tName);
                                    Set<UUID> allInstanceIDs = instanceManager.getAllInstanceIDsOf(session, templateID, true);
                                    if (0 < allInstanceIDs.size()) {
                                        for (UUID instanceID : allInstanceIDs) {
                                            String iName = instanceManager.getInstance(session, instanceID).getName();
                                            System.out.println("   - Instance (" + instanceID + "): " + iName);
                                        }
                                    }
                                    System.out.println("  --------------------------------------------------");
                                }
                            }
                            else if (cmd.startsWith("locateUri")) {
                                try {
                                    String unparsedUri = cmd.substring("locateUri".length()).trim();
                                    try {
                                        // try to parse the URI
                                        URI serviceUri = URI.create(unparsedUri);
                                        try {
                                            // try to locate the service
                                            ADEPT2Service retrService = ((ServiceAccess) service).getService(session,
                                                    new URI[] { serviceUri }, ADEPT2Service.class);

                                            // print details
                                            printServiceDetails(retrService);
                                        }
                                        catch (ServiceNotKnownException snke) {
                                            String msg = "The service with URI '%s' is not known.";
                                            msg = String.format(msg, unparsedUri);
                                            System.out.println(msg);
                                            snke.printStackTrace();
                                        }
                                        catch (RuntimeException re) {
                                            String msg = "There was an unexpected exception when trying " +
                                                    "to parse the URI '%s' to locate a service.";
                                            msg = String.format(msg, unparsedUri);
                                            System.out.println(msg);
                                            re.printStackTrace();
                                        }
                                    }
                                    catch (RuntimeException re) {
                                        String msg = "There was an unexpected exception when trying " +
                                                "to parse the URI '%s' to locate a service.";
                                        msg = String.format(msg, unparsedUri);
                                        System.out.println(msg);
                                        re.printStackTrace();
                                    }
                                }
                                catch (RuntimeException re) {
                                    String msg = "There was an unexpected exception when parsing " +
                                            "the input for the locate command: %s";
                                    msg = String.format(msg, cmd);
                                    System.out.println(msg);
                                    re.printStackTrace();
                                }
                            }
                            else if (cmd.startsWith("instantiate")) {
                                try {
                                    // get UUID argument
                                    String unparsedID = cmd.substring("instantiate".length()).trim();
                                    try {
                                        // try to parse the UUID
                                        UUID templateID = UUID.fromString(unparsedID);
                                        try {
                                            // try to instantiate the template
                                            ExecutionManager execMgr = service.getExecutionManager();
                                            execMgr.getInstanceControl().createAndStartInstance(session, templateID, null);
                                        }
                                        catch (InvalidTemplateStateException itse) {
                                            String msg = "The status of template '%s' does not allow to instantiate it.";
                                            msg = String.format(msg, templateID);
                                            System.out.println(msg);
                                            itse.printStackTrace();
                                        }
                                        catch (InvalidDataContainerException idce) {
                                            // The same instance creation is reached with no input
                                            // data, so templates that need mandatory input
                                            // parameters are reported here instead of started.
                                            String msg = "Template '%s' has mandatory input parameters and "
                                                    + "therefore cannot be started from command line.";
                                            msg = String.format(msg, templateID);
                                            System.out.println(msg);
                                            idce.printStackTrace();
                                        }
                                        catch (RuntimeException re) {
                                            String msg = "There was an unexpected exception when trying " +
                                                    "to start an instance of template '%s'.";
                                            msg = String.format(msg, templateID);
                                            System.out.println(msg);
                                            re.printStackTrace();
                                        }
                                    }
                                    catch (RuntimeException re) {
                                        String msg = "There was an unexpected exception when trying " +
                                                "to parse the UUID '%s' to instante a template.";
                                        msg = String.format(msg, unparsedID);
                                        System.out.println(msg);
                                        re.printStackTrace();
                                    }
                                }
                                catch (RuntimeException re) {
                                    String msg = "There was an unexpected exception when parsing " +
                                            "the input for the instantiation command: %s";
                                    msg = String.format(msg, cmd);
                                    System.out.println(msg);
                                    re.printStackTrace();
                                }
                            }
                            // archive templates
                            else if (cmd.startsWith("archive")) {
                                // get UUID argument
                                String unparsedID = cmd.substring("archive".length()).trim();

                                // A single try covers both parsing and archiving. The
                                // IllegalArgumentException catch must come before the
                                // RuntimeException catch because Java rejects a subclass handler
                                // after its superclass; it also receives any
                                // IllegalArgumentException thrown by archiveTemplate, which is
                                // then reported as an invalid UUID.
                                try {
                                    UUID templateID = UUID.fromString(unparsedID);
                                    ExecutionManager execMgr = service.getExecutionManager();
                                    execMgr.archiveTemplate(session, templateID);

                                }
                                catch (IllegalArgumentException iae) {
                                    System.out.println("Invalid UUID specified. Please enter a valid UUID.");
                                    iae.printStackTrace();
                                }
                                catch (DataConsistencyException dce) {
                                    System.out.println("Cannot archive template since deleting the template would "
                                            + "lead to inconsistencies.");
                                    dce.printStackTrace();
                                }
                                catch (InvalidInstanceStateException iise) {
                                    System.out.println("Cannot archive template since not all of its child instances "
                                            + "are completed or aborted.");
                                    iise.printStackTrace();
                                }
                                catch (InvalidTemplateStateException itse) {
                                    System.out.println("Cannot archive template since not all of its child templates "
                                            + "are instantiable or not outdated yet.");
                                    itse.printStackTrace();
                                }
                                catch (RuntimeException re) {
                                    String msg = "There was an unexpected exception when trying " +
                                            "archive template '%s'.";
                                    msg = String.format(msg, unparsedID);
                                    System.out.println(msg);
                                    re.printStackTrace();
                                }

                            }
                            else {
                                // Any other input, including an empty line, prints this help text
                                // and leaves the loop running.
                                String msg = "type\n" +
                                        "'shutdown' for exit\n" +
                                        "'reboot' for restarting\n" +
                                        "'state' for a list of known " +
                                        "templates and running instances\n" +
                                        "'instantiate <UUID>' to create and start an instance of the " +
                                        "designated template (which must not have mandatory input parameters)\n" +
                                        "'archive <UUID>' to archive the template with the designated ID.";
                                System.out.println(msg);
                            }
                        }
                        catch (IOException ioe) {
                            // Only the message and trace are printed; the loop continues, so a
                            // persistent read failure repeats every iteration.
                            String msg =
                                    "IOException when reading from console. " +
                                            "If this persists, you will have to abort the JVM process (Ctrl + C).";
                            System.out.println(msg);
                            ioe.printStackTrace();
                        }
                    }
                }
                catch (AuthenticationException e) {
                    // AuthenticationException and DataSourceException print the same message. All
                    // three handlers leave the read loop and fall through to the finally block.
                    System.out
                            .println("Exception while trying to set the session factory for the ADEPT2ServerConsole.");
                    e.printStackTrace();
                }
                catch (DataSourceException e) {
                    System.out
                            .println("Exception while trying to set the session factory for the ADEPT2ServerConsole.");
                    e.printStackTrace();
                }
                catch (GeneralSecurityException gse) {
                    System.out.println("The password could not be parsed! Maybe it is not set.");
                    gse.printStackTrace();
                }
                finally {
                    // Runs on every exit from the inner try, whether normal or by exception, so
                    // the platform is terminated before the outer loop decides whether to reboot.
                    platform.terminate();
                    if (reboot) {
                        System.out.println("The server is being rebooted.\n\n");
                    }
                    else {
                        System.out.println("Have a nice day.");
                    }
                }
            }
            catch (AbortServiceException ase) {
                ase.printStackTrace();
            }

        } while (reboot);
    }

    /**
     * Prints the details of the given {@link ADEPT2Service}.
     * 
     * @param service
     *            The service whose details shall be printed.
     */
    protected static void printServiceDetails(ADEPT2Service service)
    {
        // retrieve and print information
        Triple<String, String, String> servName = service.getServiceInstanceName();
        // From the message layout, the triple is read as first cluster, second node and third
        // service name. For ("c1", "n2", "svc") the text begins "Found service 'svc' running in
        // cluster 'c1' on node 'n2'. ".
        Pair<String, String> release = service.getRelease();
        StringBuilder sb = new StringBuilder();
        sb.append("Found service '").append(servName.getThird());
        sb.append("' running in cluster '").append(servName.getFirst());
        sb.append("' on node '").append(servName.getSecond()).append("'. ");
        // The release's first element is printed plainly and its second in parentheses, e.g.
        // ("5.1", "b7") gives "It is release '5.1' ('b7')."
        sb.append("It is release '").append(release.getFirst()).append("' ");
        sb.append("('").append(release.getSecond()).append("').\n");
        sb.append("It is reachable via: ").append(Arrays.toString(service.getURIs()))
                .append('\n');
        // Remote URIs and local URIs are both rendered with Arrays.toString, one per line.
        sb.append("This maps to the local URIs: ").append(Arrays.toString(service.getLocalUris()));
        sb.append('\n');
        System.out.println(sb.toString());
    }
}
