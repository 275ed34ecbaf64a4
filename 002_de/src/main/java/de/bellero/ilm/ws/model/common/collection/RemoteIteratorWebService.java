package de.bellero.ilm.ws.model.common.collection;

import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorHandler;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.constraints.Positive;

/**
 * Remote iterator web service with a fixed transformator.
 *
 * @param <WJ>
 *    type used for internal representation
 * @param <WI>
 *    type used for external representation
 * @param <I>
 *    type of initial data
 * @param <N>
 *    type of next data
 */
public abstract class RemoteIteratorWebService<WJ, WI, I extends InitialRemoteIteratorData<WI>, N extends RemoteIteratorData<WI>>
    extends AddDataTransformatorRemoteIteratorWebService<WJ, WI, Object, I, N>
{

  /**
   * One fixed transformator for all iterators of this service, whatever additional data init is
   * given.
   */
  protected final Function<WJ, WI> transformator;

  /**
   * @param initDataCreator
   *    the data creator for the initial data object
   * @param dataCreator
   *    the data creator for the next data object
   * @param transformator
   *    the transformator to ilm model.
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public RemoteIteratorWebService(Supplier<I> initDataCreator, Supplier<N> dataCreator, Function<WJ, WI> transformator, AbstractSubResourceWebService<?> parent)
  {
    super(initDataCreator, dataCreator, parent);
    this.transformator = transformator;
  }

  @Override
  public void shutdown()
  {
    // super.shutdown() already shuts down the handler from getService(), so the next line shuts it
    // down a second time.
    super.shutdown();
    getService().shutdown();
  }

  @Override
  protected Function<WJ, WI> getTransformator(Object dataToLoad)
  {
    // The argument is ignored, so the null passed from the two-argument init never reaches the
    // transformator.
    return transformator;
  }

  /**
   * @param util
   *    the input iterator.
   * @param nextCount
   *    the count passed to the iterator handler.
   * @return the retrieved initial object.
   * @throws DataSourceException
   * @throws DataConsistencyException
   */
  public I init(RemoteIterator<List<WJ>> util, @Positive Integer nextCount) throws DataSourceException, DataConsistencyException
  {
    // Null stands in for the additional data, because getTransformator in this class never reads
    // it.
    return super.init(util, nextCount, null);
  }

}
