package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * Marks a registry that is created with a configuration manager: a registry declared in another
 * registry gets the configuration manager of its parent as first constructor parameter, followed
 * by its configuration and the registry wrapper.
 */
public interface ConfMgrRegistry extends ADEPT2Service
{
}
