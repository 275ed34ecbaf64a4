package de.bellero.adept2.core.processrepository;

import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.TemplateProxy;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The process repository keeps the process types and the process templates developed for them
 * (buildtime), before they are deployed to a process manager.
 */
@ProxyAllow
public interface ProcessRepository extends ADEPT2Service {

	/**
	 * @param session
	 *            The session of the caller.
	 * @return All process types of the repository.
	 */
	public Set<ProcessType> getAllProcessTypes(SessionToken session);

	/**
	 * @see #getAllProcessTypes(SessionToken)
	 * @return An iterator over all process types of the repository.
	 */
	public RemoteIterator<List<ProcessType>> getAllProcessTypesIterator(SessionToken session);

	/**
	 * Creates a process type with an empty root template.
	 * 
	 * @param session
	 *            The session of the caller.
	 * @param newProcessType
	 *            The name of the new process type.
	 * @return The new process type.
	 * @throws InvalidLicenceException
	 *             If the licence does not support the process type.
	 */
	public ProcessType createProcessType(SessionToken session, String newProcessType) throws InvalidLicenceException;

	/**
	 * @param session
	 *            The session of the caller.
	 * @param activityTemplateVersionID
	 *            The version ID of an activity template.
	 * @return The templates containing an activity of the activity template.
	 */
	public Set<TemplateProxy> findUsageOfActivityTemplate(SessionToken session, UUID activityTemplateVersionID);

	/**
	 * @see #findUsageOfActivityTemplate(SessionToken, UUID)
	 */
	public RemoteIterator<List<TemplateProxy>> findUsageOfActivityTemplateIterator(SessionToken session,
			UUID activityTemplateVersionID);

	/**
	 * @param session
	 *            The session of the caller.
	 * @param processTemplateID
	 *            The ID of a process template.
	 * @return The templates calling the template as sub-process.
	 */
	public Set<TemplateProxy> findUsageOfProcessTemplate(SessionToken session, UUID processTemplateID);

	/**
	 * @see #findUsageOfProcessTemplate(SessionToken, UUID)
	 */
	public RemoteIterator<List<TemplateProxy>> findUsageOfProcessTemplateIterator(SessionToken session,
			UUID processTemplateID);

	/**
	 * @return The unique name of the repository.
	 */
	public String getUniqueRepositoryName();

	/**
	 * @return The part of the repository handling the process templates.
	 */
	public ProcessTemplateManager getTemplateManager();

	/**
	 * @return The part of the repository handling the data types.
	 */
	public DataTypeManager getDataTypeManager();
}
