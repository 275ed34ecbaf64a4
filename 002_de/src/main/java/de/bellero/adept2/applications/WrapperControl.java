package de.bellero.adept2.applications;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.core.client.ClientService;

import java.io.PrintStream;
import java.net.URI;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Service state listener that restarts the application via the wrapper when the listened service
 * becomes available again and informs the user when it goes down.
 */
public class WrapperControl implements ClientService.ServiceStateListener {
    
    protected final PrintStream outStream;
    protected final String listened;
    protected final String listener;
    
    /**
     * @param outStream stream to print status messages to
     * @param listened service whose availability is observed
     * @param listener service that should be restarted when the other service is available
     *        again
     */
    public WrapperControl(PrintStream outStream, String listened, String listener) {
        this.outStream = outStream;
        this.listened = listened;
        this.listener = listener;
    }

    @Override
    public void isAvailable(Class<? extends ADEPT2Service> service, URI[] serviceURI,
            ADEPT2Service serviceInstance, long connectionTime) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(this.listened).append(" available again. Restarting ");
            sb.append(this.listener).append(", please wait.");
            this.outStream.println(sb.toString());
            // restart the JVM via the wrapper
            WrapperManager.restartAndReturn();
        } catch (RuntimeException re) {
            String msg = "An unexpected runtime exception occurred when restarting '%1$s' due to " + 
                    "'%2$s' being available again. %1$s is not running any more!";
            this.outStream.println(String.format(msg, this.listener, this.listened));
        } catch (Error err) {
            String msg = "An unexpected error occurred when restarting '%1$s' due to to " + 
                    "'%2$s' being available again. %1$s is not running any more!";
            this.outStream.println(String.format(msg, this.listener, this.listened));
        }
    }

    @Override
    public void isUnavailable(Class<? extends ADEPT2Service> service, URI[] serviceURI,
            ADEPT2Service serviceInstance, long lastSuccessfulConnectionTime) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.listened).append(" down. Please wait for automatic restart ");
        sb.append("or terminate ").append(this.listener).append(" manually.");
        this.outStream.println(sb.toString());
    }
    
}
