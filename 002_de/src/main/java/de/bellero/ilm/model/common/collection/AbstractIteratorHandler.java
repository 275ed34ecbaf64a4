/*
 * Keeps the state shared by iterator handlers: a synchronized map of live iterators keyed by UUID,
 * a named scheduled executor for expiry tasks, suppliers for the response objects, and the
 * alive-time extension in ms. getIterator looks up an entry while holding the map's lock and
 * throws for unknown IDs. shutdown stops the executor and blocks until it ends, so it belongs
 * after the last use of the handler.
 */
package de.bellero.ilm.model.common.collection;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;
import java.util.logging.Logger;

public class AbstractIteratorHandler<T, I, N> {

   protected final Map<UUID, T>             iterators;
   protected final ScheduledExecutorService removerService;
   protected final Supplier<I>              initDataCreator;
   protected final Supplier<N>              dataCreator;
   protected final long                     aliveTimeExtension;




   public AbstractIteratorHandler(Supplier<I> initDataCreator, Supplier<N> dataCreator, long aliveTimeExtension, String name,
      LogService logService) {
      super();
      // Individual map calls are synchronized, but compound sequences must still lock the map
      // itself, as getIterator does.
      this.iterators = Collections.synchronizedMap(new HashMap<>());
      Logger logger = logService.getClassSpecificJulLogger(this.getClass());
      this.removerService = ExecutorTools.createScheduledExecutor(1, name, logger, true);

      this.initDataCreator = initDataCreator;
      this.dataCreator = dataCreator;
      this.aliveTimeExtension = aliveTimeExtension;
   }




   /**
    * Shuts down the remover service and waits for its termination.
    */
   public void shutdown() {

      removerService.shutdown();
      ExecutorTools.awaitTermination(removerService);
   }




   protected T getIterator(UUID iteratorId) {

      T iterator = null;

      // Holding the lock makes containsKey and get one step, so a concurrent removal cannot slip
      // between them and produce a null return.
      synchronized (this.iterators) {
         if (!this.iterators.containsKey(iteratorId)) {
            String msg = "The ILM iterator with the ID %s is not known.";
            throw new IllegalArgumentException(String.format(msg, iteratorId));
         }

         iterator = this.iterators.get(iteratorId);
      }

      return iterator;
   }
}
