package de.bellero.ilm.ws.model.common.collection;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Remote iterator web service without data transformation.
 *
 * @param <WI>
 *    internal and external representation
 * @param <I>
 *    type of initial data
 * @param <N>
 *    type of next data
 */
public class NonTransformingRemoteIteratorWebService<WI, I extends InitialRemoteIteratorData<WI>, N extends RemoteIteratorData<WI>>
    extends RemoteIteratorWebService<WI, WI, I, N>
{

  /**
   * @param initDataCreator
   *    the data creator for the initial data object
   * @param dataCreator
   *    the data creator for the next data object
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public NonTransformingRemoteIteratorWebService(Supplier<I> initDataCreator, Supplier<N> dataCreator, AbstractSubResourceWebService<?> parent)
  {
    // Function.identity() passes each element through unchanged, which is why the internal and
    // external type are both WI.
    super(initDataCreator, dataCreator, Function.identity(), parent);
  }
}
