/*
 * Runs the server under the Tanuki Java Service Wrapper instead of an interactive console. main
 * hands a new listener to WrapperManager.start, which calls start to build the platform and print
 * licence and start information, and later calls stop to terminate it. Under the WrapperListener
 * contract, start returning null means the service keeps running. Both lifecycle methods are
 * synchronized on the shared platform field, and controlEvent turns Ctrl+C, close and shutdown
 * events into a stop only when no native wrapper controls the JVM.
 */
package de.bellero.adept2.applications.server;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class ADEPT2ServerService implements WrapperListener
{

    private BelleRoPlatform platform;

    private ADEPT2ServerService()
    {
    }

    public static void main(String[] args)
    {
        WrapperManager.start(new ADEPT2ServerService(), args);
    }

    public synchronized Integer start(String[] args)
    {
        String cn = ConsoleTools.printProductInformation("Server", ADEPT2ServerService.class);
        // A non-null result from checkJava skips platform creation and is returned as the exit
        // code. Construction errors map to -2 and -4, and termination errors in stop map to -3.
        Integer ret = ConsoleTools.checkJava("Server");

        try {
            if (null == ret) {
                long start = System.nanoTime();
                platform =
                        new BelleRoPlatform(new SystemPropertyProvider(true, true));
                ConsoleTools.retrieveAndPrintLicenceInformation(platform);
                ConsoleTools.printStartInformation(cn, "Server", start);
            }
        }
        catch (RuntimeException re) {
            ret = -2;
            re.printStackTrace();
        }
        catch (AbortServiceException ase) {
            ret = -4;
            ase.printStackTrace();
        }

        return ret;
    }

    public synchronized int stop(int exitCode)
    {
        int ret = exitCode;
        // A null platform, from a failed start or an earlier stop, leaves the given exit code
        // unchanged.
        if (platform != null) {
            try {

                System.out.println("Shutting down...");

                platform.terminate();
                platform = null;

                System.out.println("Have a nice day.");
            }
            catch (RuntimeException re) {
                ret = -3;
                re.printStackTrace();
            }
        }
        return ret;
    }

    public void controlEvent(int event)
    {
        if (!WrapperManager.isControlledByNativeWrapper()) {
            if (event == WrapperManager.WRAPPER_CTRL_C_EVENT
                    || event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT
                    || event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT) {
                WrapperManager.stop(0);
            }
        }
    }
}
