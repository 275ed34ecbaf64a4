package de.bellero.adept2.applications;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.JavaVersion;
import de.bellero.adept2.util.RequiredJavaVersion;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.Version;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.GlobalMessagesLoader;

import org.apache.commons.configuration2.Configuration;

/**
 * Utility class with methods for general and frequently used output onto the console.
 */
public class ConsoleTools {

    private static InputStream stdinSource = null;
    private static Reader stdinReader = null;

    private static synchronized Reader getStdinReader() {
        if (null == stdinReader || stdinSource != System.in) {
            stdinSource = System.in;
            stdinReader = new InputStreamReader(stdinSource, Charset.defaultCharset());
        }
        return stdinReader;
    }

    /**
     * Print basic product information to {@link System#out}, namely a possibly missing company
     * name and the product's build information.
     * 
     * Should be called even before common parameters are read.
     * 
     * @param product the name of the product; if no company name is included, one from the general
     *            product information is added
     * @param bootstrapClass a class from the main/bootstrapping module; used to retrieve build
     *            information easily
     * 
     * @return the company name that is used (can have been added to the given product name)
     */
    public static String printProductInformation(String product, Class<?> bootstrapClass) {
        // The company name is always looked up in the root locale so that the same name is used
        // regardless of the default locale.
        String company = GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName");
        String prodName = product;
        // Only prepend the company when the product name does not already contain it, so a name
        // like "Company Product" is not doubled.
        if (!prodName.contains(company))
            prodName = String.format("%s %s", company, product);
        System.out.println(prodName);
        
        Pair<String, Boolean> version = Version.getVersionInformation(bootstrapClass);
        System.out.println("Release: " + version.getFirst());
        
        System.out.println(JavaVersion.getCurrent());
        // The second element of the version pair flags a pre-release; the warning goes to standard
        // error so it stands out from the normal output.
        if (version.getSecond())
            System.err.println("*****  This is a pre-release.  *****");
        
        System.out.println();
        return company;
    }
    
    /**
     * Check the java version for the given product and terminate if it is not good enough.
     * 
     * @param prodName the name of the product to choose the version; may be null
     */
    public static void checkJavaAndExit(String prodName) {
        Integer check = checkJava(prodName);
        // A null result means the Java version is acceptable, so execution continues; otherwise
        // the JVM terminates with the returned code.
        if (null != check)
            System.exit(check);
    }
    
    /**
     * Check the java version for the given product and return a non-null exit code when the java
     * version is not good enough.
     * 
     * @param prodName the name of the product to choose the version; may be null
     * 
     * @return null when the java version is good enough; an exit code to terminate with otherwise
     */
    public static Integer checkJava(String prodName) {
        Integer ret = null;
        
        Pair<Boolean, String> result = RequiredJavaVersion.checkJavaProduct(prodName);
        Boolean fail = result.getFirst();
        String msg = result.getSecond();
        // A failing check with a message yields exit code -1; a passing check with a message is
        // only a warning printed to standard error. A null message never causes termination.
        if (Boolean.TRUE.equals(fail) && null != msg) {
            System.out.println(msg);
            ret = -1;
        } else if (Boolean.FALSE.equals(fail) && null != msg) {
            System.err.println(msg);
        }
        return ret;
    }
    
    /**
     * Retrieve the licence information from the given platform, print it to standard out and return
     * it.
     * 
     * @param plfm the platform with the needed services
     * 
     * @return the licence information
     */
    public static LicenceInformation retrieveAndPrintLicenceInformation(BelleRoPlatform plfm) {
        // Stays null when the services cannot be acquired or the retrieval fails; callers must
        // handle a null result.
        LicenceInformation ret = null;
        try {
            ret = retrieveAndPrintLicenceInformation(
                    plfm.getClientService(), 
                    plfm.getRootConfiguration());
        } catch (AbortServiceException ex) {
            System.out.println("Could not acquire needed services to retrieve licence information.");
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Retrieve the licence information, print it to standard out and return it.
     * 
     * @param clientService the client service with the licence management
     * @param configuration the configuration to authenticate with 
     * 
     * @return the licence information
     */
    public static LicenceInformation retrieveAndPrintLicenceInformation(ClientService clientService, 
            Configuration configuration) {
        LicenceInformation ret = null;
        boolean authenticated = false;
        try {
            SessionToken session;
            RichAgent[] agents = clientService.getAuthenticatedAgents();
            // Only when no agent is logged in yet is the configured service user used; an existing
            // session is reused and left untouched.
            if (null == agents || 0 >= agents.length) {
                // use the service user to get the licence info
                String sName = configuration.getString("ServiceAuthUserName");
                long sPos = configuration.getLong("ServiceAuthOrgPosID");
                String sPasswd = ConfigurationTools
                        .parsePassword(configuration, "ServiceAuthPassword");
                ClientSessionFactory session1 = clientService.getAuthentication()
                        .authenticate(sName, sPos, sPasswd);
                clientService.setAuthenticatedAgents(session1);
                // Marks that this method created the session, so the finally block logs off only
                // sessions it opened itself.
                authenticated = true;
            }
            try {
                ret = clientService.getLicenceManager().getLicenceInformation();
            } catch (UndeclaredThrowableException ute) {
                String msg = "Your licence manager uses the old licence model. " + 
                        "Please update the server and the licence.";
                System.out.println(msg);
                session = clientService.getSessionToken();
                ret = clientService.getLicenceManager().getLicenceInformation(session);
            } 
            // Only reached when retrieval succeeded, so the licence information passed on is not
            // null here.
            printLicenceInformation(ret);
        } catch (AbortServiceException ex) {
            System.out.println("Could not acquire needed services to retrieve licence information.");
            ex.printStackTrace();
        } catch (AuthenticationException ex) {
            System.out.println("Could not authenticate to retrieve licence information.");
            ex.printStackTrace();
        } catch (DataSourceException ex) {
            System.out.println("Could not authenticate to retrieve licence information.");
            ex.printStackTrace();
        } catch (GeneralSecurityException ex) {
            System.out.println("Could not authenticate to retrieve licence information: "
                    + "The password could not be parsed; maybe it is not set.");
            ex.printStackTrace();
        } finally {
            // Logging off happens even when retrieval fails, but never for agents that were
            // authenticated before this call.
            if (authenticated) {
                clientService.logoff();
            }
        }
        return ret;
    }
    
    /**
     * Print the licence information to {@link System#out}
     * 
     * @param licInfo the licence information to print; must not be null
     */
    public static void printLicenceInformation(LicenceInformation licInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringTools.repeat("=", 79)).append('\n');
        sb.append(" Licence Information:").append('\n');
        sb.append("  - licensed to:    ").append(licInfo.getLicensee());
        sb.append(" (").append(licInfo.getCustomerID()).append(")\n");
        sb.append("  - distributed by: ").append(licInfo.getDistributorID()).append("\n");
        sb.append("  - licence ID:     ").append(licInfo.getLicenceID()).append('\n');
        sb.append("  - licensed for:   ").append(licInfo.getRelaseName());
        sb.append(" (").append(licInfo.getEdition()).append(')').append('\n');
        sb.append("  - licence type:   ").append(licInfo.getLicenceType()).append('\n');
        // The validity line is printed only for time-limited licences; SimpleDateFormat is created
        // locally because it is not thread-safe.
        if (null != licInfo.getTimeLimitEnd()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sb.append("  - valid until:    ");
            sb.append(sdf.format(licInfo.getTimeLimitEnd())).append('\n');
        }
        sb.append(StringTools.repeat("=", 79));
        System.out.println(sb.toString());
    }

    /**
     * Print start information to {@link System#out}.<br>
     * 
     * Prints start time information and some basic information about the BelleRo instance needed
     * for identification, especially the cluster and instance names, which are extracted from the
     * given registry.
     * 
     * @param registry the registry offering cluster and instance names
     * @param company the name of the company that produces the software, must not be null (consider
     *            {@link GlobalMessagesLoader#forLocale(Locale)} with {@link Locale#ROOT})
     * @param product the name of the product that just started
     * @param startTime the start time of the application to print
     * 
     * @see #printStartInformation(String, String, String, String, long)
     */
    public static void printStartInformation(Registry registry, String company, String product,
            long startTime) {
        String clust = registry.getClusterName();
        String inst = registry.getInstanceName();
        // strip a leading slash from the instance name
        if (inst.startsWith("/"))
            inst = inst.substring(1);
        printStartInformation(company, product, clust, inst, startTime);
    }
    
    /**
     * Print start information to {@link System#out}.<br>
     * 
     * Prints start time information and some basic information about the BelleRo instance needed
     * for identification, especially the cluster and instance names.
     * 
     * @param company the name of the company that produces the software, must not be null (consider
     *            {@link GlobalMessagesLoader#forLocale(Locale)} with {@link Locale#ROOT})
     * @param product the name of the product that just started
     * @param cluster the cluster name to print
     * @param instance the instance name to print
     * @param startTime the start time of the application to print
     * 
     * @see #printStartInformation(String, String, long)
     * @see #printStartInformation(Registry, String, String, long)
     */
    public static void printStartInformation(String company, String product, String cluster,
            String instance, long startTime) {
        printStartInformation(company, product, cluster, instance, null, startTime);
    }
    
    /**
     * Print start information to {@link System#out}.<br>
     * 
     * Prints start time information and some basic information about the BelleRo instance needed
     * for identification, especially the cluster and instance names.
     * 
     * @param company the name of the company that produces the software, must not be null (consider
     *            {@link GlobalMessagesLoader#forLocale(Locale)} with {@link Locale#ROOT})
     * @param product the name of the product that just started
     * @param cluster the cluster name to print
     * @param instance the instance name to print
     * @param isServer whether to print the server role or the client role; may be null to not
     *            print a role
     * @param startTime the start time of the application to print
     * 
     * @see #printStartInformation(String, String, long)
     * @see #printStartInformation(Registry, String, String, long)
     */
    public static void printStartInformation(String company, String product, String cluster,
            String instance, Boolean isServer, long startTime) {
        // The runtime name is commonly "pid@host"; taking the part before '@' yields the PID, and
        // an empty part leaves it out.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        StringBuilder addData = new StringBuilder();
        if (StringTools.hasValue(pid))
            addData.append("(PID: ").append(pid);
        if (null != isServer) {
            // The opening parenthesis is added only once: either by the PID or by the role,
            // whichever comes first.
            if (0 < addData.length())
                addData.append(", ");
            else
                addData.append('(');
            if (isServer)
                addData.append("Server Role");
            else
                addData.append("Client Role");
        }
        // Closes the parenthesis and adds a trailing space only when something was written, e.g.
        // "(PID: 1234, Server Role) ".
        if (0 < addData.length())
            addData.append(") ");
        
        String msg = "%s %s '/%s/%s' %sstarted in %,.3f seconds.";
        msg = String.format(msg, company, product, cluster, instance, addData.toString(),
                (System.nanoTime() - startTime) / 1000000000f);
        System.out.println(msg);
    }
    
    /**
     * Print start information to {@link System#out}.<br>
     * 
     * Prints start time information.
     * 
     * @param company the name of the company that produces the software, must not be null (consider
     *            {@link GlobalMessagesLoader#forLocale(Locale)} with {@link Locale#ROOT})
     * @param product the name of the product that just started
     * @param startTime the start time of the application to print
     * 
     * @see #printStartInformation(String, String, String, String, long)
     */
    public static void printStartInformation(String company, String product, long startTime) {
        String msg = "%s %s started in %,.3f seconds.";
        msg = String.format(msg, company, product,
                (System.nanoTime() - startTime) / 1000000000f);
        System.out.println(msg);
    }
    
    /**
     * Read a line from the current {@link System#in} until "enter" is pressed or the given flag
     * <code>stop</code> is set.<br>
     * The {@link AtomicBoolean} stop indicates whether the JVM is about to stop.
     * 
     * @param stop as long as this flag is false the user can input data via {@link System#in};
     *            otherwise the reading stops and null is returned
     * 
     * @return the line that was read if the enter key was pressed and <code>stop</code> was false;
     *         otherwise null
     * 
     * @throws IOException when problems with reading input occur
     */
    public static String nonBlockingReadLine(AtomicBoolean stop) throws IOException {
        String ret = null;
        
        StringBuilder sb = new StringBuilder();
        Reader reader = getStdinReader();
        String eolChar = System.lineSeparator();
        boolean eolReached = false;
        boolean partialEol = false;
        // Polls instead of blocking so the loop can end when the stop flag is set or the thread is
        // interrupted.
        while (!stop.get() && !eolReached && !Thread.interrupted()) {
            if (reader.ready()) {
                int read = reader.read();
                if (-1 != read) {
                    // Handles line separators of one or two characters; with "\r\n" the first
                    // character sets partialEol and the second completes the line.
                    if ((partialEol || read == eolChar.charAt(0))
                            && (!partialEol || read == eolChar.charAt(1))) {
                        // additional end of line check
                        if (1 < eolChar.length()
                                && (!partialEol || read != eolChar.charAt(1))) {
                            // The first separator character is kept provisionally, since a
                            // following character other than the second one makes it ordinary
                            // content.
                            partialEol = true;
                            sb.append((char)read);
                        } else {
                            // eol reached!
                            eolReached = true;
                            if (partialEol)
                                sb.deleteCharAt(sb.length() - 1);
                            ret = sb.toString();
                        }
                    } else {
                        sb.append((char)read);
                        partialEol = false;
                    }
                } else
                    eolReached = true;
            } else {
                try {
                    // no input available yet
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so the loop condition sees it and stops on the
                    // next check.
                    Thread.currentThread().interrupt();
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Print out a hint for the user, that he or she cannot see their input on a Windows console.
     * 
     * @param nonBlockingInput whether the {@link #nonBlockingReadLine(AtomicBoolean)} way to read
     *            is used or another way
     */
    public static void printNoEchoHint(boolean nonBlockingInput) {
        if (nonBlockingInput
                && GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows")) {
            String msg = "Note that input characters will not be shown before a complete line has been entered.";
            System.out.println();
            System.out.println(msg);
        }
    }
    
}
