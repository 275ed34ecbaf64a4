package de.bellero.ilm.ws.model.common.collection;

import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.collection.TransformingRemoteIterator;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;
import de.bellero.ilm.model.common.collection.RemoteIteratorHandler;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * Remote iterator web service whose transformator depends on additional data.
 *
 * @param <WJ>
 *    type used for internal representation
 * @param <WI>
 *    type used for external representation
 * @param <A>
 *    type of additional data
 * @param <I>
 *    type of initial data
 * @param <N>
 *    type of next data
 */
public abstract class AddDataTransformatorRemoteIteratorWebService<WJ, WI, A, I extends InitialRemoteIteratorData<WI>, N extends RemoteIteratorData<WI>>
    extends AbstractSubResourceWebService<RemoteIteratorHandler<WI, I, N>>
{

  /**
   * @param initDataCreator
   *    the data creator for the initial data object
   * @param dataCreator
   *    the data creator for the next data object
   * @param parent
   *    the parent providing the iterator alive time extension and the log service.
   */
  public AddDataTransformatorRemoteIteratorWebService(Supplier<I> initDataCreator, Supplier<N> dataCreator, AbstractSubResourceWebService<?> parent)
  {
    // The handler is built from the parent's iterator alive time extension and log service, so the
    // parent must already be able to provide both while this constructor runs.
    super(new RemoteIteratorHandler<>(initDataCreator, dataCreator, parent.getServiceMetaData().getIteratorAliveTimeExtension(), parent.getLogService()), parent);
  }

  @Override
  public void shutdown()
  {
    // The superclass shuts down first; only after that is the iterator handler from getService()
    // shut down.
    super.shutdown();
    getService().shutdown();
  }

  /**
   * @param dataToLoad
   *    additional data for ilm model transformation.
   * @return the transformator to ilm model.
   */
  protected abstract Function<WJ, WI> getTransformator(A dataToLoad);

  /**
   * @param util
   *    the input iterator.
   * @param nextCount
   *    the count passed to the iterator handler.
   * @param dataToLoad
   *    additional data for ilm model transformation.
   * @return the retrieved initial object.
   * @throws DataSourceException
   * @throws DataConsistencyException
   */
  public I init(RemoteIterator<List<WJ>> util, @Positive Integer nextCount, A dataToLoad) throws DataSourceException, DataConsistencyException
  {
    try {
      // The transformator is chosen per call from dataToLoad, so iterators opened through
      // different init calls can each convert their elements with different additional data.
      Function<WJ, WI> trafo = getTransformator(dataToLoad);
      // Elements are converted only through the wrapping iterator; the handler itself never sees
      // the internal type WJ.
      return getService().init(new TransformingRemoteIterator<>(util, trafo), nextCount);
    }
    catch (de.bellero.adept2.util.DataSourceException dse) {
      // Wraps the core DataSourceException in the ilm type of the same name, so callers only deal
      // with ilm exceptions.
      throw new DataSourceException(dse);
    }
    catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
      // Wraps the core DataConsistencyException in the ilm type of the same name, the same way
      // init handles DataSourceException.
      throw new DataConsistencyException(dce);
    }
  }

  /**
   * @param handle
   *    the handle of iterator to use.
   * @param defaultMaxSize
   *    the number of elements to retrieve.
   * @param maxSize
   *    the start position.
   * @return an object
   * @throws DataSourceException
   * @throws DataConsistencyException
   */
  public N getNext(@NotNull UUID handle, @Positive Integer defaultMaxSize, @PositiveOrZero Integer maxSize) throws DataSourceException, DataConsistencyException
  {
    try {
      // Validation allows maxSize to be zero while defaultMaxSize must be positive; both go to the
      // handler unchanged.
      return getService().getNext(handle, defaultMaxSize, maxSize);
    }
    catch (de.bellero.adept2.util.DataSourceException dse) {
      throw new DataSourceException(dse);
    }
    catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
      throw new DataConsistencyException(dce);
    }
  }

  /**
   * @param handle
   *       the handle of iterator to use.
   * @param defaultMaxSize
   *       the number of elements to retrieve.
   * @return an object
   * @throws DataSourceException
   * @throws DataConsistencyException
   */
  public N getPrevious(@NotNull UUID handle, @NotNull @Positive Integer defaultMaxSize) throws DataSourceException, DataConsistencyException
  {
    try {
      // Unlike getNext, this passes only defaultMaxSize, which must be non-null and positive.
      return getService().getPrevious(handle, defaultMaxSize);
    }
    catch (de.bellero.adept2.util.DataSourceException dse) {
      throw new DataSourceException(dse);
    }
    catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
      throw new DataConsistencyException(dce);
    }
  }

  /**
   * Keeps the resource alive.
   *
   * @param handle
   *    the handle of iterator to use.
   * @param defaultTTL
   *    the requested alive time.
   * @return the actual TTL
   * @throws DataSourceException
   */
  public @NotNull Long keepAlive(@NotNull UUID handle, @NotNull Long defaultTTL) throws DataSourceException
  {
    try {
      // The returned TTL is whatever the handler grants and may differ from the requested
      // defaultTTL.
      return getService().keepAlive(handle, defaultTTL);
    }
    catch (de.bellero.adept2.util.DataSourceException dse) {
      throw new DataSourceException(dse);
    }
  }

  /**
   * Removes the resource.
   *
   * @param handle
   *    the handle of iterator to use.
   * @throws DataSourceException
   */
  public void drop(@NotNull UUID handle) throws DataSourceException
  {
    try {
      // Only data source failures are wrapped here; drop declares no consistency exception.
      getService().drop(handle);
    }
    catch (de.bellero.adept2.util.DataSourceException dse) {
      throw new DataSourceException(dse);
    }
  }
}
