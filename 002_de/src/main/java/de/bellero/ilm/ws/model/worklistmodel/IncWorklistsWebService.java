package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.ilm.model.worklistmodel.IncWorklistData;
import de.bellero.ilm.model.worklistmodel.IncWorklistHandler;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

public class IncWorklistsWebService<WJ extends WorklistItem, WI extends de.bellero.ilm.model.worklistmodel.WorklistItem, I extends InitialIncWorklistData<WI>, N extends IncWorklistData<WI>>
      extends AbstractSubResourceWebService<IncWorklistHandler<WJ, WI, I, N>> {
   
   public IncWorklistsWebService(Function<WJ, WI> transformation, Supplier<I> initDataCreator,
         Supplier<N> dataCreator, AbstractSubResourceWebService<?> parent) {
      super(new IncWorklistHandler<>(transformation, initDataCreator, dataCreator,
            parent.getServiceMetaData().getIteratorAliveTimeExtension(), parent.getLogService()), parent);
   }
   
   @Valid
   public I init(@NotNull IncrementalWorklist<@Valid ? extends WJ> incWorklist, @Positive Integer count) {
      return this.getService().init(incWorklist, count);
   }
   
   /**
    * start may be zero while count must be positive; getPrevious takes no start and, unlike
    * getNext, also requires count to be non-null.
    */
   @Valid
   public N getNext(@NotNull UUID incWorklistId, @Positive Integer count, @PositiveOrZero Integer start) {
      return this.getService().getNext(incWorklistId, count, start);
   }
   
   @Valid
   public N getPrevious(@NotNull UUID incWorklistId, @NotNull @Positive Integer count) {
      return this.getService().getPrevious(incWorklistId, count);
   }
   
   public void drop(@NotNull UUID incWorklistId) {
      this.getService().drop(incWorklistId);
   }
}
