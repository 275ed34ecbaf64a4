package de.bellero.ilm.model.common.collection;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UUIDTools;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * The handler for remote iterators.
 *
 * @param <T>
 *          The iterators data type.
 * @param <I>
 *          The iterator initialization data.
 * @param <N>
 *          The iterator data for following requests.
 */
public class RemoteIteratorHandler<T, I extends InitialRemoteIteratorData<T>, N extends RemoteIteratorData<T>>
      extends AbstractIteratorHandler<RemoteIteratorWrapper<T>, I, N> {

   /**
    * The logger is used by the dropper callback, which logs drop failures instead of throwing
    * them.
    */
   protected final Logger logger;




   /**
    * @param initDataCreator
    *           Supplies the instances to initialize the iterator.
    * @param dataCreator
    *           Supplies instances for iterator requests.
    * @param aliveTimeExtension
    *           The amount of ms to extend the iterator's living time on.
    * @param logService
    *           The log service to get a JUL logger from.
    */
   public RemoteIteratorHandler(Supplier<I> initDataCreator, Supplier<N> dataCreator, long aliveTimeExtension,
         LogService logService) {
      // The name is passed on to the remover executor that the base class creates.
      super(initDataCreator, dataCreator, aliveTimeExtension, "IlmRemoteIteratorHandler", logService);

      this.logger = logService.getClassSpecificJulLogger(this.getClass());
   }




   /**
    * Initialize the iterator.
    *
    * @param iterator
    *           The remote iterator.
    * @param count
    *           The number of desired elements.
    * @return The iterator-ID, remaining alive time and desired elements.
    * @throws DataConsistencyException
    *            In case of data inconsistencies.
    * @throws DataSourceException
    *            In case of general data source errors.
    */
   @Valid
   public I init(@NotNull RemoteIterator<List<T>> iterator, @Positive Integer count)
         throws DataSourceException, DataConsistencyException {

      I ret = null;
      UUID iteratorId = UUIDTools.createRandomUUID();
      RemoteIteratorWrapper<T> riw =
            new RemoteIteratorWrapper<>(iteratorId, iterator, this.aliveTimeExtension, r -> this.drop(r), this.iterators,
                  this.removerService, this.logger);

      // A count of Integer.MAX_VALUE means all elements. It is mapped to null so that the inner
      // getNext reads everything via getAll and marks the iterator as dropped.
      if (null != count && Integer.MAX_VALUE == count) {
         count = null;
      }

      N next = this.getNext(iteratorId, riw, count, null);

      // The iterator is finished when the server side dropped it, when no content came back, when
      // everything was fetched, or when the page is short; for example, asking for 10 and getting
      // 7 means the end was reached.
      boolean drop = next.dropped || null == next.getContentAbstract() || null == count || count > next.getContentAbstract().size();

      // A bidirectional iterator is not dropped on a short page, so the code looks one element
      // ahead to find out whether more remain. It then steps back so the next page is not shifted.
      if (!drop && !iterator.isForwardOnly()) {
         drop = null == iterator.getNext(1);

         // Reset the iterator if necessary.
         iterator.getPrevious(1);
      }

      // Null content means there are no elements at all. In that case the method returns null, and
      // the iterator is dropped below.
      if (null != next.getContentAbstract()) {
         ret = this.initDataCreator.get();
         ret.dropped = drop;
         ret.snapshot = iterator.isSnapshot();
         ret.forwardOnly = iterator.isForwardOnly();
         ret.setContentAbstract(next.getContentAbstract());

         if (!drop) {
            ret.iteratorId = next.iteratorId;
            ret.remAliveTime = next.remAliveTime;

            // The iterator is registered and scheduled only when more pages remain, using the
            // remaining alive time just set by the inner getNext.
            this.iterators.put(iteratorId, riw);
            this.removerService.schedule(riw, next.remAliveTime, TimeUnit.MILLISECONDS);
         }
         else {
            // Zero remaining time, with iteratorId left unset, tells the client there is no
            // server-side iterator to use.
            ret.remAliveTime = 0l;
         }
      }

      // The iterator was never registered, so no remover task will ever drop it.
      if (drop) {
         // Nothing will be cached, so we need to explicitly drop the remote iterator.
         iterator.drop();
      }

      return ret;
   }




   /**
    * Get the next page of elements.
    *
    * @param iteratorId
    *           The iterator's ID.
    * @param count
    *           The number of elements.
    * @param start
    *           The according page index.
    * @return The next page.
    * @throws DataConsistencyException
    *            In case of data inconsistencies.
    * @throws DataSourceException
    *            In case of general data source errors.
    */
   @Valid
   public N getNext(@NotNull UUID iteratorId, @Positive Integer count, @PositiveOrZero Integer start)
         throws DataSourceException, DataConsistencyException {

      // A null count from a public caller means an unlimited page, read through getNext, so the
      // iterator is not forced into the getAll path.
      if (null == count) {
         count = Integer.MAX_VALUE;
      }

      N ret = this.getNext(iteratorId, this.getIterator(iteratorId), count, start);

      // Once the page reports the iterator as dropped, the entry is removed and the remote
      // iterator dropped immediately rather than waiting for the remover.
      if (ret.dropped) {
         this.drop(iteratorId);

         // The retrieved null content is the end indication, so we switch it to a null object.
         if (null == ret.getContentAbstract()) {
            ret = null;
         }
      }

      return ret;
   }




   /**
    * Get the next page of elements.
    *
    * @param iteratorId
    *           The iterator's ID.
    * @param iterator
    *           The iterator.
    * @param count
    *           The number of elements.
    * @param start
    *           The according page index.
    * @return The next page.
    * @throws DataConsistencyException
    *            In case of data inconsistencies.
    * @throws DataSourceException
    *            In case of general data source errors.
    */
   protected N getNext(UUID iteratorId, RemoteIteratorWrapper<T> iterator, Integer count, Integer start)
         throws DataSourceException, DataConsistencyException {

      boolean drop = false;
      List<T> content = null;

      // Only init passes a null count; the whole content is read at once and the iterator is
      // always dropped afterwards.
      if (null == count) {
         content = iterator.getIterator().getAll();
         drop = true;
      }
      else if (null != start && 0 < start) {
         content = iterator.getIterator().getNext(count, start);
      }
      else {
         content = iterator.getIterator().getNext(count);
      }

      // Empty content is normalized to null, the end marker that the callers check for.
      if (null != content && content.isEmpty()) {
         content = null;
      }

      // Only forward-only iterators end on a short or empty page; bidirectional ones can still be
      // moved back.
      drop = drop || iterator.getIterator().isForwardOnly() && (null == content || null == count || count > content.size());

      N ret = this.dataCreator.get();

      ret.setContentAbstract(content);
      ret.dropped = drop;

      if (drop) {
         ret.remAliveTime = 0l;
      }
      else {
         ret.iteratorId = iteratorId;
         // Every successful page extends the alive time, so an actively used iterator is not
         // removed.
         ret.remAliveTime = iterator.extendRemainingAliveTime();
      }

      return ret;
   }




   /**
    * Get the previous page of elements.
    *
    * @param iteratorId
    *           The iterator's ID.
    * @param count
    *           The number of elements.
    * @return The previous page.
    * @throws DataConsistencyException
    *            In case of data inconsistencies.
    * @throws DataSourceException
    *            In case of general data source errors.
    */
   @Valid
   public N getPrevious(@NotNull UUID iteratorId, @NotNull @Positive Integer count)
         throws DataSourceException, DataConsistencyException {

      N ret = null;
      RemoteIteratorWrapper<T> riw = this.getIterator(iteratorId);
      RemoteIterator<List<T>> ri = riw.getIterator();
      List<T> content = ri.getPrevious(count);

      // Null content from the remote iterator gives a null result, and the alive time is not
      // extended.
      if (null != content) {
         ret = this.dataCreator.get();
         ret.iteratorId = iteratorId;
         ret.setContentAbstract(content);
         ret.remAliveTime = riw.extendRemainingAliveTime();
         ret.dropped = Boolean.FALSE;
      }

      return ret;
   }




   /**
    * Keep the iterator alive.
    *
    * @param iteratorId
    *           The iterator's ID.
    * @param aliveTime
    *           The alive time for the iterator.
    * @return The result of the remote iterator's keep-alive.
    * @throws DataSourceException
    *            In case of general data source errors.
    */
   public long keepAlive(@NotNull UUID iteratorId, @NotNull Long aliveTime) throws DataSourceException {

      RemoteIteratorWrapper<T> iterator = this.getIterator(iteratorId);

      iterator.setExplicitAliveTime();

      long ret = iterator.getIterator().keepAlive(aliveTime);

      // Run with the new extension time
      iterator.run();

      return ret;
   }




   /**
    * Drop the iterator.
    *
    * @param iteratorId
    *           The iterator's ID.
    * @throws DataSourceException
    *            In case of general data source errors.
    */
   public void drop(@NotNull UUID iteratorId) throws DataSourceException {

      // Lookup and removal happen under one lock. An unknown ID throws IllegalArgumentException,
      // and a failing remote drop leaves the entry in the map.
      synchronized (this.iterators) {
         this.getIterator(iteratorId).getIterator().drop();

         this.iterators.remove(iteratorId);
      }
   }




   /**
    * This is the dropper callback for the remover. Exceptions are logged and not rethrown so that
    * the scheduled task does not fail.
    */
   private void drop(RemoteIterator<?> it) {

      try {
         it.drop();
      } catch (DataSourceException dse) {
         if (this.logger.isLoggable(Level.INFO)) {
            String msg =
                  "A data source exception occurred when dropping a remote iterator by the ILM iterator. "
                        + "The remote iterater may not be dropped yet, but it has its own drop runnable.";
            this.logger.log(Level.INFO, msg, dse);
         }
      } catch (ServiceConnectionException sce) {
         if (this.logger.isLoggable(Level.FINE)) {
            String msg =
                  "A service connection exception occurred when dropping a remote iterator by the ILM iterator. "
                        + "The remote iterater may have already been dropped.";
            this.logger.log(Level.FINE, msg, sce);
         }
      }
   }
}
