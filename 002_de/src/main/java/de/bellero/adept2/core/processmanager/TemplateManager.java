package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateNode;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.locking.AcquireLockException;
import de.bellero.adept2.util.locking.ReleaseLockException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The part of the process manager handling process templates: storing new templates (after checking
 * them), reading them, their status and archiving.
 */
public interface TemplateManager extends ADEPT2Service {

	/**
	 * The kinds of stored templates. Each kind has its own bit, so kinds can be combined to a mask.
	 */
	public static enum TemplateKind {

		/** A template deployed on its own. */
		NORMAL(0x20),

		/** The template of an embedded process, stored with the template embedding it. */
		EMBEDDED(0x01),

		/** An embedded template changed for one instance. */
		EMBEDDED_MODIFIED(0x08),

		/** A template changed for one instance. */
		INSTANCE_SPECIFIC(0x02),

		/** An embedded template created for one instance. */
		EMBEDDED_INSTANCE_SPECIFIC(0x04);

		/** The bit of this kind. */
		private final int mask;

		/**
		 * Every kind must have a bit of its own, unused by the others; a shared bit would make
		 * masks ambiguous.
		 */
		private TemplateKind(int mask) {
			this.mask = mask;
		}

		/**
		 * @return The bit of this kind, to be combined with the bits of other kinds.
		 */
		public int getMask() {
			// Kinds are combined with OR and tested with AND. For example, NORMAL | EMBEDDED =
			// 0x21, and a kind is in the mask when (mask & kind.getMask()) != 0. The bits do not
			// follow the declaration order, so ordinal() cannot stand in for them.
			return this.mask;
		}
	}

	/**
	 * @param session
	 *            The session of the caller.
	 * @param templateID
	 *            The ID of a template.
	 * @return The template.
	 */
	public Template getTemplate(SessionToken session, UUID templateID);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param templateID
	 *            The ID of a template.
	 * @return The reference (ID, name, version, ...) of the template.
	 */
	public TemplateReference getTemplateReference(SessionToken session, UUID templateID);

	/**
	 * @param session
	 *            The session of the caller.
	 * @return The references of all normal templates.
	 */
	public Set<TemplateReference> getAllTemplateReferences(SessionToken session);

	/**
	 * @param session
	 *            The session of the caller.
	 * @return An iterator over the references of all normal templates.
	 */
	public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator(SessionToken session);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param templateID
	 *            The ID of a template.
	 * @return The kind of the template.
	 */
	public TemplateKind getTemplateKind(SessionToken session, UUID templateID);

	/**
	 * @param session
	 *            The session of the caller.
	 * @return The IDs of all normal templates.
	 */
	public Set<UUID> getAllTemplateIDs(SessionToken session);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param kind
	 *            The kind of the templates.
	 * @return The IDs of all templates of the kind.
	 */
	public Set<UUID> getAllTemplateIDs(SessionToken session, TemplateKind kind);

	/**
	 * @param session
	 *            The session of the caller.
	 * @return An iterator over the IDs of all normal templates.
	 */
	public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(SessionToken session);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param kind
	 *            The kind of the templates.
	 * @return An iterator over the IDs of all templates of the kind.
	 */
	public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(SessionToken session, TemplateKind kind);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param templateFilter
	 *            The filter on the templates, may be <code>null</code>.
	 * @param templateStatusFilter
	 *            The filter on the template status, may be <code>null</code>.
	 * @return The references of the templates passing both filters.
	 */
	public Set<TemplateReference> findTemplates(SessionToken session, Filter templateFilter, Filter templateStatusFilter);

	/**
	 * @see #findTemplates(SessionToken, Filter, Filter)
	 * @return An iterator over the references of the templates passing both filters.
	 */
	public RemoteIterator<List<TemplateReference>> findTemplatesIterator(SessionToken session, Filter templateFilter,
			Filter templateStatusFilter);

	/**
	 * Checks and stores a new template.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param template
	 *            The template.
	 * @param templateStatus
	 *            The status of the template.
	 * @param locales
	 *            The locales of the messages of the report.
	 * @return The report of the checks; the template is stored only if it has no errors.
	 */
	public CheckReport storeNewTemplate(SessionToken session, Template template, TemplateStatus templateStatus,
			Locale[] locales);

	/**
	 * Checks and stores new templates, which may refer to each other.
	 * 
	 * @see #storeNewTemplate(SessionToken, Template, TemplateStatus, Locale[])
	 */
	public CheckReport storeNewTemplates(SessionToken session, Template[] templates, TemplateStatus[] templateStatuses,
			Locale[] locales);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param templateID
	 *            The ID of a template.
	 * @return The status of the template.
	 */
	public TemplateStatus getTemplateStatus(SessionToken session, UUID templateID);

	/**
	 * Reads and locks the status of a template for changing it.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param templateID
	 *            The ID of a template.
	 * @return The status of the template.
	 * @throws AcquireLockException
	 *             If the status is locked by another session.
	 */
	public TemplateStatus getAndLockTemplateStatus(SessionToken session, UUID templateID) throws AcquireLockException;

	/**
	 * Stores the changed status of a template and unlocks it.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param templateStatus
	 *            The changed status.
	 * @throws ReleaseLockException
	 *             If the session has not locked the status.
	 * @throws InvalidTemplateStateException
	 *             If the change is not allowed in the state of the template.
	 */
	public void setTemplateStatus(SessionToken session, TemplateStatus templateStatus)
			throws ReleaseLockException, InvalidTemplateStateException;

	/**
	 * Unlocks the status of a template without changing it.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param templateID
	 *            The ID of a template.
	 * @throws ReleaseLockException
	 *             If the session has not locked the status.
	 */
	public void unlockTemplateStatus(SessionToken session, UUID templateID) throws ReleaseLockException;

	/**
	 * @param session
	 *            The session of the caller.
	 * @param procType
	 *            The process type of the templates.
	 * @return The trees of the templates of the process type (templates and the templates derived
	 *         from them) by the IDs of their roots.
	 */
	public Map<UUID, TemplateNode> getTemplateTrees(SessionToken session, String procType);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param root
	 *            The root template.
	 * @return The tree of the templates derived from the root template.
	 */
	public TemplateNode getTemplateTree(SessionToken session, TemplateReference root);

	/**
	 * Archives a template with its embedded templates and their instances.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param templateID
	 *            The ID of the template.
	 * @return The IDs of the archived templates and the IDs of the archived instances (mapped to
	 *         their logical IDs).
	 * @throws InvalidTemplateStateException
	 *             If the template cannot be archived in its state.
	 * @throws InvalidInstanceStateException
	 *             If an instance cannot be archived in its state.
	 * @throws LockException
	 *             If the template or an instance is locked.
	 * @throws DataConsistencyException
	 *             If the data of an instance cannot be archived consistently.
	 */
	public SerialisablePair<Collection<UUID>, Map<UUID, UUID>> archiveTemplate(SessionToken session, UUID templateID)
			throws InvalidTemplateStateException, InvalidInstanceStateException, LockException, DataConsistencyException;
}
