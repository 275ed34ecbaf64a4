package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The report of an ad-hoc change of an instance: the results of the checks of the changed
 * template and, if the change was stored, the ID and the state of the changed instance.
 */
public class ChangeReport extends LocalisedCheckReport {

	/**
	 * Serial form version; keep it at 1 while the serialised fields stay compatible.
	 */
	private static final long	serialVersionUID	= 1L;

	/** The ID of the instance before the change. */
	public final UUID			oldInstanceID;

	/** The ID of the changed instance or <code>null</code> if the change was not stored. */
	public UUID					newInstanceID;

	/** The changed instance or <code>null</code> if the change was not stored. */
	private Instance			newInstance;

	/**
	 * Creates a report with messages in {@link Locale#ROOT}.
	 * @param base the base URI of the affected elements
	 * @param oldInstanceID the ID of the instance before the change
	 */
	public ChangeReport(URI base, UUID oldInstanceID) {
		// A null localisation factory and an empty locale list yield messages in Locale.ROOT only.
		this(base, oldInstanceID, null, Collections.<Locale> emptyList());
	}

	/**
	 * Creates a report with messages in the given locales.
	 * @param base the base URI of the affected elements
	 * @param oldInstanceID the ID of the instance before the change
	 * @param localisationFactory creates localised views of the model elements inserted into
	 *        messages, may be <code>null</code>
	 * @param preferredLocales the preferred locales, the most preferred first
	 */
	protected ChangeReport(URI base, UUID oldInstanceID, LocalisationFactory localisationFactory,
			List<Locale> preferredLocales) {
		super(base, localisationFactory, preferredLocales);
		// Fixed at construction; the ID and instance of the changed version are set later, and
		// only once the change is stored.
		this.oldInstanceID = oldInstanceID;
	}

	/**
	 * @param newInstanceID the ID of the changed instance
	 */
	public void setNewInstanceID(UUID newInstanceID) {
		// The ID and the instance are set by separate calls, so either can still be null.
		this.newInstanceID = newInstanceID;
	}

	/**
	 * @return the changed instance or <code>null</code> if the change was not stored
	 */
	public Instance getNewInstance() {
		return this.newInstance;
	}

	/**
	 * @param newInstance the changed instance
	 */
	public void setNewInstance(Instance newInstance) {
		this.newInstance = newInstance;
	}
}
