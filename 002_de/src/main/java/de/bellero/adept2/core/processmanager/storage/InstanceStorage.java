package de.bellero.adept2.core.processmanager.storage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The interface which defines all methods for storing instance data in the underlying data storage.
 */
public interface InstanceStorage {
  
  /**
   * Gets the identifiers of all instances, which are attached to a template.
   *
   * @param idOfTemplate The identifier of the template.
   * @param includeSubInstances Indicates whether the instance identifiers for the dependent subprocess instances should be
   *          included as well.
   * @return The Instance identifiers for the given template holding the Set of instance identifiers.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public Set<UUID> getInstanceIdsForTemplate(UUID idOfTemplate, boolean includeSubInstances) throws DataSourceException;
  
  
  /**
   * Returns a set of instance identifiers for each template specified.
   *
   * @param templateIDs The ids of the templates for which the instances should be delivered.
   * @param includeSubInstances Indicates whether the instance identifiers for the dependent subprocess instances should be
   *          included as well.
   * @return The map of instance id sets and template id keys.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public Map<UUID, Set<UUID>> getInstanceIdsForTemplates(UUID[] templateIDs, boolean includeSubInstances) throws DataSourceException;
  
  
  /**
   * Gets the identifiers of all instances for the given templates. Iterator version.
   *
   * @param templateIDs The ids of the templates for which the instances should be delivered. Must not be null.
   * @param includeSubInstances Indicates whether the instance identifiers for the dependent subprocess instances should be
   *          included as well.
   * @return The instance identifier iterator for the given template identifiers. The key for each row is the template id.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator(
      UUID[] templateIDs, boolean includeSubInstances) throws DataSourceException;
  
  
  /**
   * Gets the identifiers of all instances, which belong to the given set of templates, are satisfying the instance filter and
   * the template filter. If any given filter is <tt>null</tt>, the filter is ignored.
   *
   * @param templateIDs The ids of the templates for which the instances should be delivered. Must not be null.
   * @param includeSubInstances Indicates whether the instance identifiers for the dependent subprocess instances should be
   *          included as well.
   * @param instFilter The filter which the instances have to satisfy. Subproperties which have to be satisfied are:
   *          {@link Helper#PROP_NAME PROP_NAME}
   *          {@link Helper#PROP_DUETIME PROP_DUETIME}
   *          {@link Helper#PROP_CREATOR_LABEL PROP_CREATOR_LABEL}
   * @param tempFilter The filter which the templates have to satisfy. Subproperty which has to be satisfied is:
   *          {@link Helper#PROP_LABEL PROP_LABEL}
   * @return A map of sets containing instance identifiers grouped by template id.
   * @throws FilterNotSupportedException Thrown when the filter does not comply to the specification OR the storage implementation
   *           does not support filtering.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public Map<UUID, Set<UUID>> getInstanceIdsForTemplates(UUID[] templateIDs, boolean includeSubInstances, Filter instFilter,
      Filter tempFilter) throws FilterNotSupportedException, DataSourceException;
  
  
  /**
   * Gets the identifiers of all instances, which belong to the given set of templates, are satisfying the instance filter and
   * the template filter. The actual instances are queried using a remote iterator, which must be iterated until all data is
   * returned. If any given filter is <tt>null</tt>, the filter is ignored.
   * 
   * @param templateIDs The ids of the templates for which the instances should be delivered.
   * @param includeSubInstances Indicates whether the instance identifiers for the dependent subprocess instances should be
   *          included as well.
   * @param instFilter The filter which the instances have to satisfy. Subproperties which have to be satisfied are:
   *          {@link Helper#PROP_NAME PROP_NAME}
   *          {@link Helper#PROP_DUETIME PROP_DUETIME}
   *          {@link Helper#PROP_CREATOR_LABEL PROP_CREATOR_LABEL}
   * @param tempFilter The filter which the templates have to satisfy. Subproperty which has to be satisfied is:
   *          {@link Helper#PROP_LABEL PROP_LABEL}
   * @return The id rows of instances grouped by template id.
   * @throws FilterNotSupportedException Thrown when the filter does not comply to the specification OR the storage implementation
   *           does not support filtering.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getInstanceIdsForTemplatesIterator(UUID[] templateIDs,
      boolean includeSubInstances, Filter instFilter, Filter tempFilter) throws FilterNotSupportedException, DataSourceException;
  
  
  /**
   * Gets all Instance references for the given templates.
   *
   * @param templateIDs The ids of the templates for which the instances should be delivered. Must not be null.
   * @param includeSubInstances Indicates whether the instance identifiers for the dependent subprocess instances should be
   *          included as well.
   * @param tempStatusProv A temporary status provider as far as all statuses should be handled with the same provider. This
   *          implementation-internal decision is delivered via interface parameter from caller to avoid double DB access. For
   *          an example implementation, see TemplateStatusProvider#getTemplateStatuses(Map). Must not be null.
   * @return The map of sets of instance references for given template identifiers.
   *  Each set holds the InstanceReferences for one template.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates(UUID[] templateIDs, boolean includeSubInstances,
      TemplateStatusProvider tempStatusProv) throws DataSourceException;
  
  
  /**
   * Gets all Instance references for the given templates.
   *
   * @param templateIDs The ids of the templates for which the instances should be delivered. Must not be null.
   * @param includeSubInstances Indicates whether the instance identifiers for the dependent subprocess instances should be
   *          included as well.
   * @param tempStatusProv A temporary status provider as far as all statuses should be handled with the same provider. This
   *          implementation-internal decision is delivered via interface parameter from caller to avoid double DB access. For
   *          an example implementation, see TemplateStatusProvider#getTemplateStatuses(Map),
   * @return The iterator of instance references for given template identifiers.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator(UUID[] templateIDs,
      boolean includeSubInstances, TemplateStatusProvider tempStatusProv) throws DataSourceException;
  
  
  /**
   * Gets all instance references for the given templates and refines the result with the given filter.
   *
   * @param templateIDs The ids of the templates for which the instances should be delivered. Must not be null.
   * @param includeSubInstances Indicates whether the instance identifiers for the dependent subprocess instances should be
   *          included as well.
   * @param tempStatusProv A temporary status provider as far as all statuses should be handled with the same provider. This
   *          implementation-internal decision is delivered via interface parameter from caller to avoid double DB access. For
   *          an example implementation, see TemplateStatusProvider#getTemplateStatuses(Map). Must not be null.
   * @param instFilter The filter which the instances have to satisfy. Subproperties which have to be satisfied are:
   *          {@link Helper#PROP_NAME PROP_NAME}
   *          {@link Helper#PROP_DUETIME PROP_DUETIME}
   *          {@link Helper#PROP_CREATOR_LABEL PROP_CREATOR_LABEL}
   * @param tempFilter The filter which the templates have to satisfy. Subproperty which has to be satisfied is:
   *          {@link Helper#PROP_LABEL PROP_LABEL}
   * @return A map of sets containing instance references grouped by template id.
   * @throws FilterNotSupportedException Thrown when the filter does not comply to the specification OR the storage implementation
   *           does not support filtering.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public Map<UUID, Set<InstanceReference>> getInstanceRefsForTemplates(UUID[] templateIDs, boolean includeSubInstances, TemplateStatusProvider tempStatusProv,
      Filter instFilter, Filter tempFilter) throws FilterNotSupportedException, DataSourceException;
  
  
  /**
   * Gets all instance references for the given templates and refines the result with the given filter. The actual instances are
   * queried using a remote iterator, which must be iterated until all data is returned.
   * 
   * @param templateIDs The ids of the templates for which the instances should be delivered.
   * @param includeSubInstances Indicates whether the instance identifiers for the dependent subprocess instances should be
   *          included as well.
   * @param tempStatusProv The status provider for the referenced templates. Must not be <tt>null</tt> as far as the object
   *          knows, when the optional template statuses are already loaded. Caching must be handled by client.
   * @param instFilter The filter which the instances have to satisfy. Subproperties which have to be satisfied are:
   *          {@link Helper#PROP_NAME PROP_NAME}
   *          {@link Helper#PROP_DUETIME PROP_DUETIME}
   *          {@link Helper#PROP_CREATOR_LABEL PROP_CREATOR_LABEL}
   * @param tempFilter The filter which the templates have to satisfy. Subproperty which has to be satisfied is:
   *          {@link Helper#PROP_LABEL PROP_LABEL}
   * @return a remote iterator containing instance references grouped by template id.
   * @throws FilterNotSupportedException Thrown when the filter does not comply to the specification OR the storage implementation
   *           does not support filtering.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public RemoteIterator<List<InstanceReference>> getInstanceRefsForTemplatesIterator(UUID[] templateIDs,
      boolean includeSubInstances, TemplateStatusProvider tempStatusProv, Filter instFilter, Filter tempFilter) throws FilterNotSupportedException, DataSourceException;
  
  
  /**
   * Returns the id of the ultimate top level parent for the given random dependent instance id.
   * Not depending on the context of the current method call.
   *
   * @param dependentInstanceID The instance id of a random dependent instance, which parents should be browsed.
   * @return The ultimate top level root parent id. If no parent was found, then the given dependent instance id is returned.
   */
  public UUID getLogicalInstanceID(UUID dependentInstanceID);
  
  
  /**
   * Gets the executable process instance for the given instance identifier.
   *
   * @param idOfPI The identifier of the  requested process instance.
   * @param withData Set true if all attached DataContainer with DataElementContainer with values should be loaded (then the automatical dereferencing of data object references of the instance data is also done). Then the automatical dereferencing from object references to their data object holding the data is done automatically for the whole instance (activity input and output, data edges, data container). If this path is followed, then it is highly recommended to reuse the one filled instance for all data requests only, which was returned by this method.
   * @return The executable process instance holding the basic information about the process instance. Null is returned if no instance was found.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @see ExecutableInstance#getExecutableTemplate()
   * @see ExecutableInstance#getInputContainer()
   * @see ExecutableInstance#getOutputContainer()
   */
  public ExecutableInstance getInstance(UUID idOfPI, boolean withData) throws DataSourceException;
  
  
  /**
   * Gets the instance reference of an instance object for the given instance identifier.
   *
   * @param idOfPI The identifier of the requested process instance.
   * @param tempStatusProv The status provider for the referenced template. You can set the template status manually using {@link InstanceReference#setStatus(TemplateStatus) setStatus} to avoid an additional
   *          access to the storage layer. But make sure that your loaded status data is still up 2 date.
   * @return The instance reference of the instance or null if no instance was found.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public InstanceReference getInstanceReference(UUID idOfPI, TemplateStatusProvider tempStatusProv) throws DataSourceException;
  
  
  /**
   * Gets the changeable (old-fashioned) process instance for the given instance identifier for change purposes from current state
   * to the final template state. The instance is inside a JAXB class structure, which represents the content only. The complete
   * change data is NOT cached/stored in this object, but in the DB (the data of this object is always loaded, if needed).
   * <p>
   * <b>ATTENTION:</b> Especially in the case of correction change operations like move, it must be decided by client, if this
   * instance was already migrated to the new template, or not! So the migration status should be checked first via
   * {@link TemplateStatus#isMigrated(UUID) TemplateStatus#isMigrated(UUID)} when TemplateStatus fits the TemplateVersion
   * of the ChangeableInstance read.
   *
   * @param idOfPI The identifier of the requested process instance.
   * @return The changeable process instance for change purposes to its final template state or null if no such instance was found.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public ChangeableInstance getInstanceChangeable(UUID idOfPI) throws DataSourceException;
  
  
  /**
   * Creates a new process instance template with the given arguments. It is recommended to add the instance to a
   * {@link ExecutableInstance#getInputContainer input container} (a simple
   * {@link ExecutableInstance#getInputContainer() empty DataContainer}, which <i>can</i> be used, but only data
   * containers having the creatorPath will be assigned automatically to the instance by the process manager
   * on creation automatically.
   * <p>
   * <b>ATTENTION:</b> If a creator label is set for the instance, only the COPY OF THE INSTANCE will get the label inside the
   * engine. The provided instance object, which was returned by that method WON'T be touched in any way! It will always have this
   * label set to <tt>null</tt>.
   * 
   * @param idOfTemplate The identifier of the used template the created instance must be attached to.
   * @param name The display name of the instance (used for the information inside the instance, like due time name and so on - not
   *          an instance identifier).
   * @param creator The qualified name of the process instance creator. May be <tt>null</tt>, if the qualified agent object and
   *          therewith all its information of the engine user, who triggers instance creation, is used internally.
   * @param owner The qualified name of the agent that is the owner (operator) of the process. May or may not be the creator of
   *          the process instance. If <tt>null</tt> is transferred as owner, the process instance will be owned by the login user.
   * @param ebpInstRef The reference to an external business instance, which is the motivation for this instance creation. May be not null
   *          when only {@link ExecutableInstance#getFilter() filters} (externally not visible in the model) should be applied to
   *          the template and its instances. Must be null (and maps to the template directly) if there is no such context of an
   *          external instance for a end user view.
   * @param creationTime The creation time of the instance.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @return The new fresh created instance.
   */
  public ExecutableInstance createInstance(UUID idOfTemplate, String name, QualifiedAgent creator,
      QualifiedAgent owner, EBPInstanceReference ebpInstRef, long creationTime) throws DataSourceException;
  
  
  /**
   * Updates the instance data and saves it for the given changeable instance.
   *
   * @param instance The process instance to update (which must have been aquired without data for update or filled by client's data
   *          object reference resolver!). ATTENTION: The not <tt>null</tt> default filter change same exception handling as for the
   *          ProcessManager#setTemplateFilter(ProcessTemplate, Filter).
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public void updateInstance(ExecutableInstance instance) throws DataSourceException;
  
  
  /**
   * Stores information about the given changeable instance to the storage, adds the differences to the change log, but does NOT
   * apply these changes, which must be done internally also as part of the same db transaction one internal db connection supports
   * at last!
   *
   * @param instance The changeable process instance, which must be stored.
   * @param template The changeable template of the instance, which is in a consistent state to the current template state, which
   *          was checked and validated before for the last template ancestor of the instance (if now a new template version
   *          exists).
   * @return The created change unit identifier, which is equal to the log table foreign key.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @throws ClassCastException Thrown when the given instance/template are no implementations from the Edit model.
   */
  public UUID updateChangeableInstance(ChangeableInstance instance, Template template) throws DataSourceException;
  
  
  /**
   * Gets the instance status object for the instance identifier.
   *
   * @param idOfPI The identifier of the requested process instance.
   * @param forUpdate Set this to true, if you want to update/delete the row.
   * @return The instance status object or null for the instance identifier.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @see #updateInstanceStatus(InstanceStatus)
   */
  public InstanceStatus getInstanceStatus(UUID idOfPI, boolean forUpdate) throws DataSourceException;
  
  
  /**
   * Updates the instance status for the given instance.
   *
   * @param status The instance status to update.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public void updateInstanceStatus(InstanceStatus status) throws DataSourceException;
  
  
  /**
   * Locks an instance for updates.
   * 
   * @param idOfPI The identifier of the instance.
   * @param lockingAgent The agent, who wants to lock an instance for updates (<tt>null</tt> includes the SuperAgent).
   * @return 1, if operation succeeded. 0, if the instance was already locked by the given agent. -1, if the instance was locked by
   *         another agent (or was no template at all). Other values indicate unspecified states (let just no locks be created by
   *         the storage).
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @see #unlockInstanceForChanging(UUID)
   */
  public int lockInstanceForChanging(UUID idOfPI, QualifiedAgent lockingAgent) throws DataSourceException;
  
  
  /**
   * Unlocks an instance for updates.
   * 
   * @param idOfPI The identifier of the instance.
   * @return 1, if operation succeeded. 0, if the instance was already unlocked. Other values indicates unspecified states (let
   *         just no locks be left by the storage).
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @see #lockInstanceForChanging(UUID, QualifiedAgent)
   */
  public int unlockInstanceForChanging(UUID idOfPI) throws DataSourceException;
  
  
  /**
   * Gets all instance identities, for which changing is locked, with the locking agent.
   *
   * @return All logically locked instance identities, which are assigned in a map to the locking agent.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   */
  public Map<UUID, QualifiedAgent> getChangeLocks() throws DataSourceException;
  
  
  /**
   * Removes the data of an instance, the version entries of the given process instance (version information), its status
   * information (InstanceStatus object), but does not remove its one time changed instance objects or those derived objects for
   * subprocess instances created. It is just used when the template was deleted, which was the reason always for a process
   * instance/or process engine instance removal!
   * <p>
   * ATTENTION: If the existence of a process instance is removed permanently, then an entry should be stored to the process
   * engine log.
   * <p>
   * ATTENTION: It could really happen, that this instance was already partially removed by an other thread! Inform the user about
   * this in such cases.
   *
   * @param instance The instance that must be deleted.
   * @param remAgent The authorised agent which wants to delete the instance.
   * @throws DataSourceException Thrown in case of technical problems with the underlying data source/storage.
   * @throws DataConsistencyException Thrown if the user is not the creator of the instance and the instance is running or not aborted.
   */
  public void removeInstanceData(Instance instance, QualifiedAgent remAgent) throws DataSourceException, DataConsistencyException;
}
