/*
 * Extends the generic incremental worklist service for client worklist items so that each page
 * handed out also names its client worklist. init records, per incremental worklist UUID, the
 * client worklist id in a concurrent map, and getNext and getPrevious read that map to stamp their
 * results. Entries leave the map through drop logic registered with the handler in the
 * constructor, so drop here only delegates to the handler.
 */
package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.ilm.model.worklistmodel.IncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.IncWorklistHandler;
import de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

public class IncClientWorklistsWebService<I extends InitialIncClientWorklistData, N extends IncClientWorklistData>
      extends IncWorklistsWebService<ClientWorklistItem, de.bellero.ilm.model.worklistmodel.ClientWorklistItem, I, N> {
   
   protected final FilterFactory ff;
   /**
    * Keyed by incremental worklist UUID, valued by the client worklist id recorded in init.
    */
   protected final ConcurrentMap<UUID, Long> cwIds;
   
   public IncClientWorklistsWebService(Function<ClientWorklistItem, de.bellero.ilm.model.worklistmodel.ClientWorklistItem> transformation,
         FilterFactory ff, Supplier<I> initDataCreator, Supplier<N> dataCreator, AbstractSubResourceWebService<?> parent) {
      super(transformation, initDataCreator, dataCreator, parent);
      this.ff = ff;
      this.cwIds = new ConcurrentHashMap<>();
      // removing cwId when dropping the incremental ClientWorklist is handled with addDropLogic.
      ((IncWorklistHandler) this.getService()).addDropLogic((BiConsumer<UUID, IncrementalWorklist>) (u, i) -> {
         Long l = this.cwIds.remove(u);
      });
   }
   
   @Valid
   public I init(@NotNull IncrementalWorklist<@Valid ? extends ClientWorklistItem> incWorklist,
         @NotNull ClientWorklist cw, @Positive Integer count) {
      I ret = this.getService().init(incWorklist, count);
      // A null result from the handler leaves the map untouched; a result without incWlId still
      // gets the client data filled in but no map entry, so later pages for it carry a null
      // clientWorklistId.
      if (null != ret) {
         ret.clientWorklistId = cw.getClientWorklistId();
         ret.wuConf = Transformation.toIlm(this.ff, cw.getWorklistUpdateConfiguration());
         if (null != ret.incWlId) {
            this.cwIds.put(ret.incWlId, cw.getClientWorklistId());
         }
      }
      return ret;
   }
   
   @Override
   @Valid
   public N getNext(@NotNull UUID incWorklistId, @Positive Integer count, @PositiveOrZero Integer start) {
      // Read before the handler call, so the id is still returned even if that call runs the
      // registered drop logic and removes the entry.
      Long cwId = this.cwIds.get(incWorklistId);
      N ret = this.getService().getNext(incWorklistId, count, start);
      if (null != ret) {
         ret.clientWorklistId = cwId;
      }
      return ret;
   }
   
   @Override
   @Valid
   public N getPrevious(@NotNull UUID incWorklistId, @NotNull @Positive Integer count) {
      N ret = this.getService().getPrevious(incWorklistId, count);
      ret.clientWorklistId = this.cwIds.get(incWorklistId);
      return ret;
   }
   
   @Override
   public void drop(@NotNull UUID incWorklistId) {
      this.getService().drop(incWorklistId);
   }
}
