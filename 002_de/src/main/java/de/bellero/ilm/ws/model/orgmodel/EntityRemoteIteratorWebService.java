/*
 * Pages adept2 org-model entities through a remote iterator and turns each into the ilm model's
 * Entity. Each init call takes an AttributeMetaData value. getTransformator binds that value into
 * a converter, and the parent class wraps the source iterator with that converter. Callers must
 * therefore use the three-argument init that passes this value.
 */
package de.bellero.ilm.ws.model.orgmodel;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData;
import de.bellero.ilm.model.orgmodel.EntityRemoteIteratorData;
import de.bellero.ilm.model.orgmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.AddDataTransformatorRemoteIteratorWebService;

import java.util.function.Function;

/**
 * Web service for {@link Entity}s.
 */
public class EntityRemoteIteratorWebService
    extends AddDataTransformatorRemoteIteratorWebService<Entity, de.bellero.ilm.model.orgmodel.Entity, AttributeMetaData,
        EntityInitialRemoteIteratorData, EntityRemoteIteratorData>
{

  /**
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public EntityRemoteIteratorWebService(AbstractSubResourceWebService<?> parent)
  {
    // The handler built by the parent calls these constructors to create each new initial or next
    // data object.
    super(EntityInitialRemoteIteratorData::new, EntityRemoteIteratorData::new, parent);
  }

  /**
   * The parent's init calls this once per iterator, so every iterator keeps the load depth it was
   * opened with.
   */
  @Override
  protected Function<Entity, de.bellero.ilm.model.orgmodel.Entity> getTransformator(AttributeMetaData loadDepth)
  {
    return e -> Transformation.toIlm(e, loadDepth);
  }

}
