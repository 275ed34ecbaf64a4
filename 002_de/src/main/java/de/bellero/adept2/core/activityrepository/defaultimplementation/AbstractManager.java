/*
 * Gives the repository's managers shared access to its model factory, localisation factory,
 * storage and agent lookup by forwarding each call to the owning DefaultActivityRepository. It
 * also provides three checks that load the development copy of an ECD, an operation or a
 * configuration set on a branch and test whether that copy is in the IN_DEVELOPMENT state.
 * Subclasses pass the repository to the constructor once and then reach everything through these
 * package-private methods.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ActivityRepositoryStorage;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;

/**
 * Superclass for all managers.
 *
 */
abstract class AbstractManager extends AbstractSubService<DefaultActivityRepository> {

  /**
   * The same repository handed to the superclass; every accessor below reads through it at call
   * time, so values set later in the repository's init are seen here.
   */
  private final DefaultActivityRepository ar;


  protected AbstractManager(DefaultActivityRepository activityRepository) {
    super(activityRepository);
    this.ar = activityRepository;
  }


  ActivityModelFactory getModelFactory() {
    return ar.getModelFactory();
  }


  LocalisationFactory getLocalisationFactory() {
    return ar.getLocalisationFactory();
  }


  ActivityRepositoryStorage getStorage() {
    return ar.getStorage();
  }


  QualifiedAgent getAgentFrom(SessionToken session) {
    return ar.getAgentFrom(session);
  }


  /**
   * True only when the branch's development ECD has state IN_DEVELOPMENT; any other state yields
   * false.
   */
  boolean isECDChanged(SessionToken session, String ecName, long branch) {
    return getStorage().getECDStorage().getDevelopmentECD(session, ecName, branch).getState() == State.IN_DEVELOPMENT;
  }


  /**
   * Same test as isECDChanged, applied to the development copy of the named operation of the given
   * component.
   */
  boolean isOpChanged(SessionToken session, String ecName, String opName, long branch) {
    return getStorage().getOpStorage().getDevelopmentOperation(session, ecName, opName, branch).getState() == State.IN_DEVELOPMENT;
  }

  
  /**
   * Same test applied to the development copy of the named configuration set.
   */
  boolean isCSChanged(SessionToken session, String csName, long branch) {
    return getStorage().getCSStorage().getDevelopmentCS(session, csName, branch).getState() == State.IN_DEVELOPMENT;
  }
  
}
