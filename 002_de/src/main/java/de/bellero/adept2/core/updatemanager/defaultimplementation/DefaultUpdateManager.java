package de.bellero.adept2.core.updatemanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.updatemanager.UpdateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The update manager of a server. The changes noted by a thread (e.g. the execution of an activity)
 * are collected per thread and sent together when the thread calls {@link #sendPropertyChanges()}.
 * No view registers at a server, so the changes are sent to its log (level <code>FINE</code>).
 */
public class DefaultUpdateManager extends AbstractAuthenticatedService implements UpdateManager {

	/** The changes noted by the current thread and not sent yet, as descriptions. */
	private final ThreadLocal<List<String>> pendingChanges = ThreadLocal.withInitial(ArrayList::new);

	/**
	 * @param configuration
	 *            The configuration.
	 * @param registry
	 *            The registry.
	 * @throws ConfigurationException
	 *             If the configuration is not valid.
	 */
	public DefaultUpdateManager(Configuration configuration, Registry registry) throws ConfigurationException {
		super(configuration, registry, new String[0], new String[0], UpdateManager.class);
	}

	@Override
	public void firePropertyChange(Object element, Object property) {
		// A null property is recorded as "null" by String.valueOf rather than failing.
		note(element, String.valueOf(property));
	}

	@Override
	public void firePropertyChange(Object element, String propertyName, Object newValue) {
		note(element, propertyName + " = " + newValue);
	}

	@Override
	public void sendPropertyChanges() {
		final List<String> changes = this.pendingChanges.get();
		// The list is removed before logging, so a pooled thread starts its next batch empty even
		// if logging throws. The list already fetched is still logged.
		this.pendingChanges.remove();
		// An empty batch logs nothing. FINE is checked again here because the level may have
		// changed since the changes were noted.
		if (!changes.isEmpty() && this.logger.isLoggable(Level.FINE)) {
			this.logger.fine(String.format("%d change(s): %s", changes.size(), String.join("; ", changes)));
		}
	}

	/**
	 * Notes a change of the current thread, unless nobody would get it.
	 *
	 * @param element
	 *            The changed element.
	 * @param change
	 *            The changed property.
	 */
	private void note(Object element, String change) {
		// Below FINE nothing is stored, so the per-thread list stays empty. Changes noted while
		// FINE was off are not sent, even if FINE is switched on before sending.
		if (this.logger.isLoggable(Level.FINE)) {
			this.pendingChanges.get().add(element + ": " + change);
		}
	}
}
