package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.util.UUID;

/**
 * The activity repository keeps the activity templates: the executable component descriptions, their
 * operations, the activity template definitions, the configuration sets, identifiers, resources and
 * icons, each in revisions on branches (see the {@link RevisionManager}).
 */
@ProxyAllow
public interface ActivityRepository extends ADEPT2Service {

	public RevisionManager getRevisionManager();

	public ExecutableComponentDescriptionManager getECDManager();

	public OperationManager getOperationManager();

	public ConfigurationSetManager getCSManager();

	public ActivityTemplateDefinitionManager getATDManager();

	public IdentifierManager getIdentifierManager();

	public ResourceManager getResourceManager();

	public IconManager getIconManager();

	public ActivityTemplate getLatestActivityTemplate(SessionToken session, String ecName, String operationName, String atdName);

	public ActivityTemplate getActivityTemplateRevision(SessionToken session, String ecName, String operationName, String atdName, long revision);

	public ActivityTemplate getDevelopmentActivityTemplate(SessionToken session, String ecName, String operationName, String atdName, long branch);

	public ActivityTemplate getActivityTemplate(SessionToken session, UUID atID);
}
