package de.bellero.ilm.model.common.collection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Runs on the remover service. Each run either reschedules itself for exactly the remaining time
 * or removes and drops the iterator. This is why extending the drop time never needs a new
 * schedule call.
 */
public class IteratorWrapper<T> implements Runnable {

   protected final UUID                     iteratorId;
   protected final T                        iterator;
   /**
    * The amount of ms to extend the iterator's remaining alive time by.
    */
   protected final long                     remAliveTimeExtension;
   /**
    * Gives the time when the iterator expires.
    */
   protected long                           dropTime;
   /**
    * Invoked to drop the iterator.
    */
   protected final Consumer<T>              dropper;
   /**
    * The handler's collection of iterators.
    */
   protected final Map<UUID, ?>             iterators;
   /**
    * The remover service to schedule the drop on.
    */
   protected final ScheduledExecutorService removerService;




   /**
    * @param iteratorId
    *           The iterators ID.
    * @param iterator
    *           The remote iterator.
    * @param remAliveTimeExtension
    *           The amount of ms to extend the iterator's living time on.
    * @param dropper
    *           Invoked to drop the iterator.
    * @param iterators
    *           The handler's collection of iterators.
    * @param removerService
    *           The remover service to schedule the drop on.
    */
   public IteratorWrapper(UUID iteratorId, T iterator, long remAliveTimeExtension, Consumer<T> dropper, Map<UUID, ?> iterators,
      ScheduledExecutorService removerService) {
      super();
      this.iteratorId = iteratorId;
      this.iterator = iterator;
      this.remAliveTimeExtension = remAliveTimeExtension;
      this.dropper = dropper;
      // The alive time starts at construction; for example, at now = 1000 with an extension of
      // 30000 the drop time is 31000.
      this.dropTime = System.currentTimeMillis() + remAliveTimeExtension;
      this.iterators = iterators;
      this.removerService = removerService;
   }




   /**
    * @return The remaining time for the iterator to live.
    */
   protected long getRemainingAliveTime() {

      return this.dropTime - System.currentTimeMillis();
   }




   /**
    * Extend the remaining alive time of the iterator.
    *
    * @return The new remaining time for the iterator to live.
    */
   public long extendRemainingAliveTime() {

      // The drop time is reset from now rather than added to the old drop time, so repeated calls
      // never stack beyond one extension.
      this.dropTime = System.currentTimeMillis() + remAliveTimeExtension;
      return remAliveTimeExtension;
   }




   /**
    * @return The iterator.
    */
   public T getIterator() {

      return this.iterator;
   }




   @Override
   public void run() {

      // Check, if the removal time is out.
      long remTime = this.getRemainingAliveTime();
      // A positive remainder means the time was extended after this run was scheduled, so the run
      // waits exactly that remainder again.
      if (remTime > 0) {
         // Re-schedule.
         this.removerService.schedule(this, remTime, TimeUnit.MILLISECONDS);
      }
      else {
         // If the iterator is still present, drop it.
         if (null != this.iterators.remove(this.iteratorId)) {
            // The dropper runs only when this run actually removed the entry. An iterator already
            // removed by another path is not dropped a second time here.
            if (null != this.dropper) {
               this.dropper.accept(this.iterator);
            }
         }
      }
   }
}
