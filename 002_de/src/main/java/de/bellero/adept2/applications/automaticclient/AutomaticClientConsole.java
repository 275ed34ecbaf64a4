/*
 * Starts a platform instance, optionally configured from command-line arguments, and authenticates
 * its administration service if no agent is authenticated yet. It then prints licence information
 * and reads console commands until shutdown or reboot. Recognised argument names take the next
 * argument as their value and fill a map configuration with the registry service URI, the protocol
 * and a no-logical-host flag. Each pass of the outer loop builds a fresh platform, and the finally
 * block terminates it, so a reboot repeats the whole sequence. Authentication, data-source and
 * password errors end the loop once the platform has been terminated.
 */
package de.bellero.adept2.applications.automaticclient;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Class for starting a console application. It serves as an example implementation for simple applications directly
 * interacting with bellero.
 */
public class AutomaticClientConsole {

	/**
	 * The main program.
	 */
	public static void main(String[] args) throws AbortServiceException, ConfigurationException {
		/* read non-default host and port from command line if necessary */
		boolean noLogicalHost = false;
		// Both flags live outside the loop, so a flag set in one pass stays set in later passes;
		// the arguments are parsed again on each pass anyway.
		boolean echoInput = false;
		boolean reboot;

		do {
			// Cleared on each pass; only a "reboot" or "restart" command sets it again, and that
			// keeps the do-while running.
			reboot = false;

			String productInfo = ConsoleTools.printProductInformation("Automatic Client",
					AutomaticClientConsole.class);
			ConsoleTools.checkJavaAndExit("Automatic Client");

			// Passed to printStartInformation as the reference point for the reported startup
			// time.
			long start = System.nanoTime();
			BelleRoPlatform platform;

			if (args.length > 0) {
				/* read configuration arguments */
				System.out.print("The following configuration arguments will be used: ");
				System.out.println(Arrays.toString(args));

				Configuration conf = ConfigurationTools.newMapConfiguration(null);
				String protocolString = null;
				// These defaults apply when no host or port argument is given.
				String host = "127.0.0.1";
				String port = "47999";

				for (int i = 0; i < args.length; i++) {
					if (args[i].equals("arflow.conf.MainCommunicationService")) {
						// The protocol value is stored under the key
						// "ConfigurationManager.confVar.MainCommunicationService".
						String key = String.format("%s.%s.MainCommunicationService",
								"ConfigurationManager", "confVar");
						protocolString = args[i + 1];
						conf.addProperty(key, protocolString);
					} else if (args[i].equals("arflow.conf.Host")) {
						host = args[i + 1];
					} else if (args[i].equals("arflow.conf.Port")) {
						port = args[i + 1];
					} else if (args[i].equals("arflow.conf.NoLogicalHost")) {
						noLogicalHost = true;
					} else if (args[i].equals("arflow.console.echoInputStream")) {
						echoInput = true;
					}
				}

				String serviceUri = String.format("${%1$s:%2$s.MainCommunicationService}://%3$s:%4$s/%5$s/%5$s",
						"arflow", "confVar", host, port, "GlobalRegistry");
				String key = String.format("%s.%s", "GlobalRegistry", "ServiceURI");
				conf.addProperty(key, serviceUri);

				if (noLogicalHost) {
					// With no protocol argument, the flag is set for the scheme of
					// COMM_NETTY_ONE_CONN_ONLY, under the key "<scheme>.NoLogicalHost".
					ConfigurationConstants.CommunicationProtocol protocol = protocolString != null
							? ConfigurationConstants.CommunicationProtocol.fromString(protocolString)
							: ConfigurationConstants.CommunicationProtocol.COMM_NETTY_ONE_CONN_ONLY;

					key = String.format("%s.NoLogicalHost", protocol.getScheme());
					conf.addProperty(key, "true");
				}

				platform = new BelleRoPlatform(conf);
			} else {
				// With no arguments at all, the platform uses its default configuration.
				platform = new BelleRoPlatform();
			}

			try {
				/* retrieve the administration service */
				AdministrationService service = (AdministrationService) platform.getClientService();

				try {
					// The credentials come from the root configuration; parsePassword can throw
					// GeneralSecurityException, which is handled by the last catch below.
					if (service.getAuthenticatedAgents().length <= 0) {
						Configuration configuration = platform.getRootConfiguration();
						ClientSessionFactory sessionFactory = service.getAuthentication().authenticate(
								configuration.getString("ServiceAuthUserName"),
								configuration.getLong("ServiceAuthOrgPosID"),
								ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword"));
						service.setAuthenticatedAgents(sessionFactory);
					}

					/* get licence information */
					LicenceInformation licInf;
					// If the no-argument call fails with UndeclaredThrowableException, the request
					// is retried with the service's session token.
					try {
						licInf = service.getLicenceManager().getLicenceInformation();
					} catch (UndeclaredThrowableException ute) {
						/* Fall-back for licence managers using the old licence model which requires a session token. */
						String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
						System.out.println(msg);
						SessionToken session = service.getSessionToken();
						licInf = service.getLicenceManager().getLicenceInformation(session);
					}

					ConsoleTools.printLicenceInformation(licInf);
					
					BufferedReader blockingReader;
					// On Windows a blocking reader on System.in is used; elsewhere null selects
					// nonBlockingReadLine, which is also given the stop flag.
					if (GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows")) {
						blockingReader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
					} else {
						blockingReader = null;
					}

					AtomicBoolean stopRunning = new AtomicBoolean();

					ConsoleTools.printStartInformation(platform.getRegistry(), productInfo, "Automatic Client", start);
					// The no-echo hint depends on whether the non-blocking reader is in use.
					ConsoleTools.printNoEchoHint(null == blockingReader);
					while (!stopRunning.get()) {
						try {
							System.out.print("automaticClient> ");
							String readLine;
							if (null != blockingReader) {
								readLine = blockingReader.readLine();
							} else {
								readLine = ConsoleTools.nonBlockingReadLine(stopRunning);
							}

							/* echo the input if requested */
							if (echoInput) {
								System.out.println(readLine);
							}
							// A null line means the input has ended; it is treated like "shutdown"
							// so the loop does not keep reading a closed stream.
							if (null == readLine || readLine.equals("shutdown") || readLine.equals("exit")) {
								stopRunning.set(true);
							} else if (readLine.equals("reboot") || readLine.equals("restart")) {
								reboot = true;
								stopRunning.set(true);
							} else {
								System.out.println("type 'shutdown' for exit or 'reboot' for restarting.");
							}
						} catch (IOException ioe) {
							// The error does not stop the loop, so the prompt is shown again.
							String msg = "IOException when reading from console. If this persists, you will have to abort the JVM process (Ctrl + C).";
							System.out.println(msg);
							ioe.printStackTrace();
						}
					}
				} catch (AuthenticationException e) {
					System.out.println("Exception while trying to set the session factory for the automatic client.");
					e.printStackTrace();
					// The break leaves the do-while after the finally block has run; reboot is
					// still false here, so the farewell message is printed.
					break;
				} catch (DataSourceException e) {
					System.out.println("Exception while trying to set the session factory for the automatic client.");
					e.printStackTrace();
					break;
				} catch (GeneralSecurityException gse) {
					System.out.println("The password could not be parsed! Maybe it is not set.");
					gse.printStackTrace();
					break;
				}
			} finally {
				// This runs on every exit path, including runtime exceptions, so the old platform
				// is terminated before a reboot creates a new one.
				platform.terminate();

				if (reboot) {
					System.out.println("The automatic client is being rebooted.\n\n");
				} else {
					System.out.println("Have a nice day.");
				}
			}
		} while (reboot);
	}
}
