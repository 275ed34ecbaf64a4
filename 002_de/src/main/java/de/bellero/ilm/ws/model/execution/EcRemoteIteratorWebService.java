package de.bellero.ilm.ws.model.execution;

import de.bellero.ilm.model.execution.EcInitialRemoteIteratorData;
import de.bellero.ilm.model.execution.EcRemoteIteratorData;
import de.bellero.ilm.model.execution.ExecutionContextResponse;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.common.collection.NonTransformingRemoteIteratorWebService;

/**
 * Web service for {@link ExecutionContextResponse}s.
 */
public class EcRemoteIteratorWebService
    extends NonTransformingRemoteIteratorWebService<ExecutionContextResponse, EcInitialRemoteIteratorData, EcRemoteIteratorData>
{

  /**
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public EcRemoteIteratorWebService(AbstractSubResourceWebService<?> parent)
  {
    // Each supplier creates a new data object for the initial and the next responses; execution
    // context responses pass through without conversion.
    super(EcInitialRemoteIteratorData::new, EcRemoteIteratorData::new, parent);
  }

}
