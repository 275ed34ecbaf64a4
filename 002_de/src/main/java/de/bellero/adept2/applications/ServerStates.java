package de.bellero.adept2.applications;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.core.client.ClientService;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listener class to observe server states and react on state changes.
 */
public class ServerStates implements ClientService.ServiceStateListener {
    
    /**
     * Atomic flags because the listener callbacks may run on other threads than the one polling
     * the getters.
     */
    protected final AtomicBoolean serverDown;
    protected final AtomicBoolean rebooted;
    
    /**
     * Create a new server state listener that returns its gathered knowledge via 
     * {@link #getAndResetServerDown()} and {@link #getAndResetRebooted()}.
     */
    public ServerStates() {
        this.serverDown = new AtomicBoolean();
        this.rebooted = new AtomicBoolean();
    }
    
    /**
     * Check if the server is/was down.
     * 
     * @return true if the server was down
     */
    public boolean getAndResetServerDown() {
        // Reading resets the flag, so each down event is reported only once to the poller.
        return this.serverDown.getAndSet(false);
    }
    
    /**
     * Check if a service was reported to be available again.
     * 
     * @return true if a service has been reported to be available again
     */
    public boolean getAndResetRebooted() {
        return this.rebooted.getAndSet(false);
    }
    
    @Override
    public void isAvailable(Class<? extends ADEPT2Service> service, URI[] serviceURI,
            ADEPT2Service serviceInstance, long connectionTime) {
        // Any service becoming available sets the flag, regardless of which service it is.
        this.rebooted.set(true);
    }
    
    @Override
    public void isUnavailable(Class<? extends ADEPT2Service> service, URI[] serviceURI,
            ADEPT2Service serviceInstance, long lastSuccessfulConnectionTime) {
        this.serverDown.set(true);
    }
    
}
