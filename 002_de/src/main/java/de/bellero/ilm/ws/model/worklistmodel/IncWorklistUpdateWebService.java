/*
 * Web-facing front for paging through an IncrementalWorklistUpdate: init hands the update to an
 * IncWorklistUpdateHandler and returns the first page data, after which getNext and getPrevious
 * fetch pages by the returned id until drop releases it. Each method only delegates to the
 * handler.
 */
package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.ilm.model.worklistmodel.IncWorklistUpdateData;
import de.bellero.ilm.model.worklistmodel.IncWorklistUpdateHandler;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistUpdateData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

public class IncWorklistUpdateWebService extends AbstractSubResourceWebService<IncWorklistUpdateHandler> {
   
   public IncWorklistUpdateWebService(AbstractSubResourceWebService<?> parent) {
      // The handler takes the parent's iterator alive-time extension and log service, so it shares
      // the parent's timing and logging settings.
      super(new IncWorklistUpdateHandler(parent.getServiceMetaData().getIteratorAliveTimeExtension(),
            parent.getLogService()), parent);
   }
   
   @Valid
   public InitialIncWorklistUpdateData init(@Valid IncrementalWorklistUpdate incWorklistUpdate,
         @Positive Integer count) {
      return this.getService().init(incWorklistUpdate, count);
   }
   
   @Valid
   public IncWorklistUpdateData getNext(@NotNull UUID id, @Positive Integer count, @PositiveOrZero Integer start) {
      return this.getService().getNext(id, count, start);
   }
   
   @Valid
   public IncWorklistUpdateData getPrevious(@NotNull UUID id, @NotNull @Positive Integer count) {
      return this.getService().getPrevious(id, count);
   }
   
   public void drop(@NotNull UUID id) {
      this.getService().drop(id);
   }
}
