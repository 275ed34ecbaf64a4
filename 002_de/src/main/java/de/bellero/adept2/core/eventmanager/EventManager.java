package de.bellero.adept2.core.eventmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * The event manager watches event sources (folders, mailboxes, database tables) and passes their
 * events to the configured event handlers, e.g. to start process instances.
 */
@ProxyAllow
public interface EventManager extends ADEPT2Service
{
}
