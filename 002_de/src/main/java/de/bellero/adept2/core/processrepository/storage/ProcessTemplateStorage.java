package de.bellero.adept2.core.processrepository.storage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * Reads return null for unknown templates instead of throwing; storage failures surface as
 * DataSourceException. The lock and unlock methods return result codes rather than throwing for an
 * existing lock or wrong owner.
 */
public interface ProcessTemplateStorage
{

  /**
   * Return a {@link Template} for the given id.
   * 
   * @param templateId
   *          a unique id of a template
   * @return a template or null, if no such template was found
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public Template getTemplate(UUID templateId) throws DataSourceException;

  /**
   * Get a {@link ChangeableTemplate} for the given parameters.
   * 
   * @param templateID
   *          the id of the template
   * @param unlockID
   *          whether the template is unlocked for editing
   * @return a {@link ChangeableTemplate}
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public ChangeableTemplate getChangeableTemplate(UUID templateID, boolean unlockID) throws DataSourceException;

  /**
   * @param templateID
   * @return a template proxy of the base template
   * @throws DataSourceException
   */
  public TemplateProxy getTemplateProxy(UUID templateID) throws DataSourceException;

  /**
   * Create the given template using the given status and creator information.
   * 
   * @param template
   *          a raw template
   * @param status
   *          configured status of this template
   * @param templateurID
   *          a {@link UUID}
   * @param templateurName
   *          a non-empty {@link String}
   * @param templateurVersion
   *          a non-empty {@link String}
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public void createTemplate(Template template, TemplateStatus status, UUID templateurID, String templateurName,
      String templateurVersion) throws DataSourceException;

  /**
   * Create an embedded sub-template for the given raw template.
   * 
   * @param subTemplate
   *          the raw sub-template
   * @param parentID
   *          the {@link UUID id} of the parent
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public void createEmbeddedTemplate(Template subTemplate, UUID parentID) throws DataSourceException;

  /**
   * Update the template or delta with the given new raw template
   * 
   * @param updatedTemplate
   *          the updated template
   * @param xmlRepresentation
   *          the XML representation of the updated template
   * @param deltaLayer
   *          the delta layer of the update
   * @param buildtimeState
   *          the buildtime state of the updated template
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public void updateTemplate(Template updatedTemplate, Document xmlRepresentation, TemplateDeltaLayer deltaLayer,
      ProcessConstants.TemplateBuildtimeState buildtimeState) throws DataSourceException;

  /**
   * Delete all embedded templates of the parent except the kept templates.
   * 
   * @param parentID
   *          the {@link UUID id} of the parent
   * @param keptIDs
   *          never null set of kept template ids
   * @return the set of deleted embedded templates, do not modify
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public Collection<UUID> deleteEmbeddedTemplatesOfExcept(UUID parentID, Collection<UUID> keptIDs)
      throws DataSourceException;

  /**
   * @param templateID
   *          the ID of the template as parent or the template itself
   * @param topLevel
   *          whether the template is used top-level
   * @return the status of the given template
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public TemplateStatus getTemplateStatus(UUID templateID, boolean topLevel) throws DataSourceException;

  /**
   * Update the status of the template.
   * 
   * @param status
   *          the new status including the id
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public void updateTemplateStatus(TemplateStatus status) throws DataSourceException;

  /**
   * Get all the process manager for the given template except its deltas.
   * 
   * @param templateID
   *          the ID of the template as parent or the template itself
   * @return the URIs of the deployed process managers, or an empty set
   *         if none were found
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public Set<URI[]> getDeploymentProcessManagerURIs(UUID templateID) throws DataSourceException;

  /**
   * Set the deployed process manager for the given template.
   * 
   * @param templateID
   *          the ID of the template as parent or the template itself
   * @param processManagerURIs
   *          a set of URI arrays which identify process manager
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public void setDeploymentProcessManagerURIs(UUID templateID, Set<URI[]> processManagerURIs) throws DataSourceException;

  /**
   * Locks the given template for the given {@link QualifiedAgent qualified Agent}.
   *
   * @param templateID
   *          the {@link Template}'s unique identifier,
   *          must be a valid template identifier
   * @param qa
   *          the {@link QualifiedAgent} who asks for the lock
   * @return an integer representing the result of the locking operation,
   *         LOCK_SUCCESS
   *         LOCK_NONEXISTENT
   *         LOCK_ALREADYLOCKED
   * @throws DataSourceException
   */
  public int lockTemplate(UUID templateID, QualifiedAgent qa) throws DataSourceException;

  /**
   * Unlocks the given template from the currently active {@link QualifiedAgent}.
   * 
   * @param templateID
   *          the {@link Template}'s unique identifier,
   *          must be a valid template identifier
   * @return an integer representing the result of the locking operation,
   *         UNLOCK_NOTLOCKED
   *         UNLOCK_SUCCESS
   *         UNLOCK_WRONGOWNER
   *         UNLOCK_NONEXISTENT
   * @throws DataSourceException
   */
  public int unlockTemplate(UUID templateID) throws DataSourceException;

  /**
   * @return a map of all currently locked templates with a reference to the
   *         locking agent
   */
  public Map<UUID, QualifiedAgent> getTemplateLocks() throws DataSourceException;

}
