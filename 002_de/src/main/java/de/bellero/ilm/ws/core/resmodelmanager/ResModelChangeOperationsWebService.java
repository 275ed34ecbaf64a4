/*
 * Exposes a ResModelChangeOperations service as web-service operations that change the resource
 * model inside a change transaction. A caller first gets a transaction UUID from
 * startChangeTransaction and then passes it to each add, update, move or remove call. It finishes
 * with commitChangeTransaction or rollbackChangeTransaction. Every operation converts the ILM
 * session token to the adept2 one. Resources and UDT values are translated into adept2 objects
 * through the resource-model factory, and results are translated back to ILM objects.
 */
package de.bellero.ilm.ws.core.resmodelmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.resmodelmanager.ResModelChangeOperations;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.ilm.base.service.AbortTransactionException;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.datamanagement.UdtValue;
import de.bellero.ilm.model.resourcemodel.Resource;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class ResModelChangeOperationsWebService extends AbstractSubResourceWebService<ResModelChangeOperations> {

   /**
    * Used only to convert incoming ILM Resource and UdtValue objects into their adept2
    * counterparts. It is looked up through the parent's service access when the object is
    * constructed.
    */
   protected final ResourceModelFactory rmf;


   public ResModelChangeOperationsWebService(final ResModelChangeOperations service, final AbstractSubResourceWebService< ? > parent)
         throws ServiceNotKnownException {

      super(service, parent);
      final ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
      this.rmf = serviceAccess.getModelFactory("ResourceModelFactory", ResourceModelFactory.class);
   }


   @NotNull
   public UUID startChangeTransaction(@NotNull @Valid final SessionToken session) throws ParameterException {

      // The returned UUID is the handle every change method in this class takes as its transaction
      // argument.
      return getService().startChangeTransaction(Transformation.fromIlm(getSessionFactory(), session));
   }


   public void commitChangeTransaction(@NotNull @Valid final SessionToken session, @NotNull final UUID transaction)
         throws ParameterException, AbortTransactionException {

      try {
         // An adept2 AbortTransactionException from the commit is rewrapped as the ILM exception
         // of the same name. Every other outcome passes through unchanged.
         getService().commitChangeTransaction(Transformation.fromIlm(getSessionFactory(), session), transaction);
      } catch (final de.bellero.adept2.base.service.AbortTransactionException ate) {
         throw new AbortTransactionException(ate);
      }
   }


   public void rollbackChangeTransaction(@NotNull @Valid final SessionToken session, @NotNull final UUID transaction)
         throws ParameterException {

      // Any exception from the rollback passes straight through without translation.
      getService().rollbackChangeTransaction(Transformation.fromIlm(getSessionFactory(), session), transaction);
   }


   @Valid
   public Resource addResourceTo(@NotNull @Valid final SessionToken session, @NotNull final UUID transaction,
         @NotNull @Valid final Resource res, final String parentId) throws ParameterException {

      // parentId has no @NotNull and is forwarded as given, null included. The service's result is
      // converted back to an ILM Resource.
      return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(getService().addResourceTo(Transformation.fromIlm(getSessionFactory(), session),
            transaction, de.bellero.ilm.model.resourcemodel.Transformation.fromIlm(this.rmf, res), parentId));
   }


   @Valid
   public Resource updateResourceAttributes(@NotNull @Valid final SessionToken session, @NotNull final UUID transaction,
         @NotNull @Valid final Resource res) throws ParameterException {

      // The incoming resource is converted with rmf, and the updated resource the service returns
      // is converted back to ILM.
      return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(getService().updateResourceAttributes(Transformation.fromIlm(getSessionFactory(), session),
            transaction, de.bellero.ilm.model.resourcemodel.Transformation.fromIlm(this.rmf, res)));
   }


   @Valid
   public Resource moveResource(@NotNull @Valid final SessionToken session, @NotNull final UUID transaction, @NotNull @Valid final String resId,
         final String newParentId) throws ParameterException {

      // Only resId and newParentId go to the service; no resource object is converted on the way
      // in. newParentId, like parentId above, may be null.
      return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(getService().moveResource(Transformation.fromIlm(getSessionFactory(), session), transaction,
            resId, newParentId));
   }


   @Valid
   public Resource removeResource(@NotNull @Valid final SessionToken session, @NotNull final UUID transaction, @NotNull @Valid final String resId)
         throws ParameterException {

      return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(getService().removeResource(Transformation.fromIlm(getSessionFactory(), session), transaction, resId));
   }


   @NotNull
   public Boolean addOrUpdateUdt(@NotNull @Valid final SessionToken session, @NotNull final UUID transaction, @NotNull @Valid final UdtValue value)
         throws ParameterException {

      // The UDT value is converted with rmf. The service's Boolean result is returned unchanged.
      return getService().addOrUpdateUdt(Transformation.fromIlm(getSessionFactory(), session), transaction,
            de.bellero.ilm.model.resourcemodel.Transformation.fromIlm(this.rmf, value));
   }


   @NotNull
   public Boolean removeUdt(@NotNull @Valid final SessionToken session, @NotNull final UUID transaction, @NotNull @Valid final String udtId)
         throws ParameterException {

      // The UDT is named only by its ID string, so no conversion is needed before the call.
      return getService().removeUdt(Transformation.fromIlm(getSessionFactory(), session), transaction, udtId);
   }
}
