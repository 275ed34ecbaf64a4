package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.common.changetracking.PropertyTracker;

import java.io.Serializable;

/**
 * The properties of an activity reference whose changes are tracked.
 */
public interface Adept2EbpRefProperties extends PropertyTracker
{
	/** the runtime manager the activity is started at */
	public static final ChangedProperty<Serializable> RUNTIME_MANAGER_URIS = new ChangedProperty<>("RuntimeManagerURIs",
			null);
}
