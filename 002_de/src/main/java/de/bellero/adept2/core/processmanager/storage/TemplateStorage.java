package de.bellero.adept2.core.processmanager.storage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The interface which defines all methods for storing template data in the underlying data storage.
 */
public interface TemplateStorage {
  
  /**
   * Gets the identifiers of all templates, sorted by type.
   *
   * @param templateType The type for which identifiers should be returned. See {@link ExecutableTemplate#NORMAL_TEMPLATE NORMAL_TEMPLATE}
   *          to {@link ExecutableTemplate#MACRO_TEMPLATE MACRO_TEMPLATE}. Value <tt>0</tt> means return all.
   * @return The UUID identifiers of all {@link ExecutableTemplate executable templates} of parameter kind.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @see #getAllTemplateIDsIterator(int)
   */
  public Set<UUID> getAllTemplateIDs(int templateType) throws DataSourceException;
  
  
  /**
   * Gets the identifiers of all templates, with special respect to template type.
   *
   * @param templateType A constant that determines which type of templates is to be used. See {@link ExecutableTemplate#NORMAL_TEMPLATE NORMAL_TEMPLATE}
   *          to {@link ExecutableTemplate#MACRO_TEMPLATE MACRO_TEMPLATE}.  Value <tt>0</tt> means return all.
   * @return The template identifier iterator.
   *
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   *
   * @see #getAllTemplateIDs(int)
   */
  public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(int templateType) throws DataSourceException;
  
  
  /**
   * Returns the TemplateReference object for the given template identifier.
   *
   * @param idOfTemplate The identifier of the template for which the reference should be delivered.
   * @param tempStatProv The status provider for the referenced template. You can set the template status manually using {@link TemplateReference#setStatus(TemplateStatus) setStatus} to avoid an additional
   *          access to the storage layer. But make sure that your loaded status data is still up 2 date.
   * @return The TemplateReference or null if no template was found.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @see #getAllTemplateReferencesIterator(TemplateStatusProvider)
   */
  public TemplateReference getTemplateReference(UUID idOfTemplate, TemplateStatusProvider tempStatProv) throws DataSourceException;
  
  
  /**
   * Gets all TemplateReference objects from the storage.
   *
   * @param tempStatProv A temporary status provider as far as the statuses of all templates should be handled with the same
   *          provider. This decision is implementation specific and delivered via interface parameter to avoid double DB access.
   *          For such an example implementation, see
   *          {@link TemplateStatusProvider#getTemplateReferences(Set, TemplateStorage) getTemplateReferences(Set, TemplateStorage)}
   *          Must not be null.
   * @return A non-<tt>null</tt> set of all saved template references. The set is defined to be modifiable for the caller.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @see #getAllTemplateReferencesIterator(TemplateStatusProvider)
   */
  public Set<TemplateReference> getAllTemplateReferences(TemplateStatusProvider tempStatProv) throws DataSourceException;
  
  
  /**
   * Gets all TemplateReference objects from the storage.
   *
   * @param tempStatProv A temporary status provider as far as the statuses of all templates should be handled with the same
   *          provider. This decision is implementation specific and delivered via interface parameter to avoid double DB access.
   *          For such an example implementation, see
   *          {@link TemplateStatusProvider#getTemplateReferences(Set, TemplateStorage) getTemplateReferences(Set, TemplateStorage)}
   *          Must not be null.
   * @return The template references iterator.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @see #getAllTemplateReferences(TemplateStatusProvider)
   */
  public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator(TemplateStatusProvider tempStatProv) throws DataSourceException;
  
  
  /**
   * Loads the template with the given identifier. The complete template including all attachments, attributes, associated data and
   * other method disabled (hidden) settings for the parts will be returned. Additionally the data objects referenced as automatic
   * can be automatically dereferenced.<br>
   *
   * @param idOfTemplate The identifier of requested process template.
   * @return The on-the-fly generated ExecutableTemplate described by the database rows or null if no such template exists.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @see de.bellero.adept2.model.processmodel.TechnicalElement#isHidden()
   */
  public Template getTemplate(UUID idOfTemplate) throws DataSourceException;
  
  
  /**
   * Adds the template object to the storage.
   *
   * @param template The template to store.
   * @param status The template status for the given template. With this status, the given TemplateVersion will be completely filled without any additional access to the TemplateVersionStorage necessary.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public void createTemplate(Template template, TemplateStatus status) throws DataSourceException;
  
  
  /**
   * Gets the template status object for the template identifier.
   *
   * @param idOfTemplate The identifier of requested process template.
   * @param forUpdate Set this to true, if you want to update/delete the row.
   * @return The template status object or null for the template identifier.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @see #updateTemplateStatus(TemplateStatus)
   */
  public TemplateStatus getTemplateStatus(UUID idOfTemplate, boolean forUpdate) throws DataSourceException;
  
  
  /**
   * Updates a template status.
   *
   * @param ts The template status to update.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public void updateTemplateStatus(TemplateStatus ts) throws DataSourceException;
  
  
  /**
   * Updates the reference of the embedded template id of a macro activities.
   * <p>
   * ATTENTION: No other changes in the template are allowed! It must be ensured that the data content to store (particularly an
   * user-executed data migration next to that model change operation in the same change) must be written to the DB by separate
   * writes!
   *
   * @param versionId The id of the template with the macro activity to change the embedded template id for.
   * @param ptId The embedded template id to set for the macro activity reference. May be <tt>null</tt> for setting the reference to
   *          <tt>null</tt> again (marking it as <i>not finally mapped</i>).
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @throws DataConsistencyException Thrown as far as the given template id was not found or was no template id for a macro
   *          activity.
   */
  public void updateEmbeddedTemplateIDs(UUID versionId, UUID ptId) throws DataSourceException;
  
  
  /**
   * Returns the id of the parent template for the given id of one of its templates.
   *
   * @param idOfTemplate The identifier of the embedded template.
   * @return The id of the parent template or null if the requested template does not exist or was not an embedded template.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public UUID getParentTemplateID(UUID idOfTemplate) throws DataSourceException;
  
  
  /**
   * Gets the identifier of the globally initial model template for a template.
   * 
   * @param idOfTemplate
   *          The identifier of the requested template.
   * @return The identifier of the requested template. Null is returned if no template was found.
   * @throws DataSourceException
   *           Thrown in case of technical problems with the underlying data source/storage.
   */
  public UUID getBaseTemplateID(UUID idOfTemplate) throws DataSourceException;
  
  
  /**
   * Locks/unlocks template versions for updates.
   * 
   * @param idOfTemplate The identifier of the template.
   * @param lockingAgent The agent, who wants to lock a template. *or null to lock for the SuperAgent.
   * @return 1, if operation succeeded. 0, if the template (version) was already locked by the given agent. -1, if the template (version) was locked by another agent (or was no template at all). Other values indicate unspecified states (let just no locks be created by the storage).
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @see #unlockTemplateForUpdates(UUID)
   */
  public int lockTemplateForUpdates(UUID idOfTemplate, QualifiedAgent lockingAgent) throws DataSourceException;
  
  
  /**
   * Unlocks a template for updates.
   * 
   * @param idOfTemplate
   *          The identifier of the template.
   * @return 1, if operation succeeded. 0, if the template was already unlocked. Other values indicates unspecified states (let
   *         just no locks be left by the storage).
   * @throws DataSourceException
   *           Thrown in case of technical problems with the underlying data source/storage.
   * @see #lockTemplateForUpdates(UUID, QualifiedAgent)
   */
  public int unlockTemplateForUpdates(UUID idOfTemplate) throws DataSourceException;
  
  
  /**
   * Gets all template version identities, for which changing is locked, with the locking agent.
   * 
   * @return All logically locked template versions identities, which are assigned in a map to the locking agent.
   * @throws DataSourceException
   *           Thrown in case of technical problems with the underlying data source/storage.
   */
  public Map<UUID, QualifiedAgent> getUpdateLocks() throws DataSourceException;
  
  
  /**
   * Removes the data of a template (copy), the version entries of the template, its version information, but optionally also all
   * its instances, notifies instance storages about these actions in particular needed correct order and optionally removes all
   * invalidated instance data changes from log if existing.
   * <p>
   * ATTENTION: If the existence of a process template or instance is removed permanently, then an entry should be stored to the
   * process engine log.
   *
   * @param version The template whose data is to be removed.
   * @param remAgent The agent which removes the process template instance or process template itself. Must be creator of the
   *          template with the version information.
   * @param removeInstances Indicates whether the instances of the template version must be removed too.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @throws DataConsistencyException Thrown if the process template is not a macro template.
   */
  public void removeTemplateData(Template version, QualifiedAgent remAgent, boolean removeInstances) throws DataSourceException, DataConsistencyException;
}
