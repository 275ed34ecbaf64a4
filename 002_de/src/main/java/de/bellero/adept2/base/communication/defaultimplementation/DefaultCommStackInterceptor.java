/*
 * Pass-through interceptor that hands each invocation unchanged to the given communication stack
 * and returns its reply. It keeps no state, ignores its constructor arguments and has nothing to
 * release on shutdown.
 */
package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.service.Registry;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

public class DefaultCommStackInterceptor implements
    CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> {
    
  /**
   * Creates the interceptor; the configuration, communication service and registry
   * are not used.
   */
  public DefaultCommStackInterceptor(Configuration config, CommunicationService<?,?,?,?> commService, Registry registry){
    
  }

  @Override
  public void shutdown() {
    // currently nothing to do...
  }
  
  @Override
  public InvocationReplyMessage process(URI remoteIdentifier, InvocationMessage input,
      CommunicationStack<InvocationMessage, InvocationReplyMessage> commStack)
          throws CommunicationStackException {
    
    // No pre- or post-processing, so the reply and any CommunicationStackException come straight
    // from the stack.
    return commStack.process(remoteIdentifier, input);
  }
}
