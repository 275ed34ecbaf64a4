/*
 * Exposes a ResModelExplorer service as read-only web-service queries over the resource model and
 * its UDT values. Methods that return many items load the service's whole collection and wrap it
 * in a MemoryBasedCopyingRemoteIterator. They then pass it to one of the two iterator services
 * owned by this object and return that service's initial data. Single-item lookups are converted
 * straight to ILM model objects. Optional Boolean flags default to false, and XPath evaluation
 * errors are rewrapped as the ILM exception type.
 */
package de.bellero.ilm.ws.core.resmodelmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.resmodelmanager.ResModelExplorer;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.resmodelmanager.XPathEvaluationException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.resourcemodel.IdUdtInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResourceInstance;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.resourcemodel.IdUdtRemoteIteratorWebService;
import de.bellero.ilm.ws.model.resourcemodel.ResRemoteIteratorWebService;

import java.util.Collection;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class ResModelExplorerWebService extends AbstractSubResourceWebService<ResModelExplorer> {

   /**
    * rriws serves resource lists and uriws serves UDT lists. Both are created with this object as
    * parent, and both are stopped in shutdown after the parent.
    */
   protected final ResRemoteIteratorWebService rriws = new ResRemoteIteratorWebService(this);

   protected final IdUdtRemoteIteratorWebService uriws = new IdUdtRemoteIteratorWebService(this);

   public ResModelExplorerWebService(final ResModelExplorer service, final AbstractSubResourceWebService< ? > parent) throws ServiceNotKnownException {

      super(service, parent);
   }

   @Override
   public void shutdown() {

         // The own resources are released first, then both iterator services created by this
         // instance.
         super.shutdown();
         this.rriws.shutdown();
         this.uriws.shutdown();
   }


   public ResRemoteIteratorWebService getResRemoteIteratorWebService() {

      return this.rriws;
   }


   public IdUdtRemoteIteratorWebService getUdtRemoteIteratorWebService() {

      return this.uriws;
   }


   @Valid
   public ResInitialRemoteIteratorData getAllResources(@NotNull @Valid final SessionToken session, @Positive final Integer count) throws DataSourceException,
         DataConsistencyException, ParameterException {

      // The full collection comes back from the service before any paging starts, so the whole
      // resource model is held in memory for the iterator.
      final Collection<Resource> ret = getService().getAllResources(Transformation.fromIlm(getSessionFactory(), session));
      return this.rriws.init(new MemoryBasedCopyingRemoteIterator<>(ret), count);
   }


   @Valid
   public IdUdtInitialRemoteIteratorData getAllUdts(@NotNull @Valid final SessionToken session, @Positive final Integer count) throws DataSourceException,
         DataConsistencyException, ParameterException {

      // Works the same way as getAllResources, but over all identified UDT values.
      final Collection<IdentifiedUdtValue> ret = getService().getAllUdts(Transformation.fromIlm(getSessionFactory(), session));
      return this.uriws.init(new MemoryBasedCopyingRemoteIterator<>(ret), count);
   }


   @Valid
   public ResInitialRemoteIteratorData getResources(@NotNull @Valid final SessionToken session, @NotBlank final String xPath, @Default("false") Boolean includeParents,
         @Positive final Integer count) throws DataSourceException, DataConsistencyException, ParameterException, XPathEvaluationException {

      // A null flag becomes false, which matches the @Default annotation, so the service always
      // receives a non-null value.
      if (null == includeParents) {
         includeParents = Boolean.FALSE;
      }
      final Collection<Resource> ret;
      try {
         // The XPath is passed to the service unchanged. An adept2 XPathEvaluationException from
         // it is rewrapped so callers see only the ILM exception type.
         ret = getService().getResources(Transformation.fromIlm(getSessionFactory(), session), xPath, includeParents);
      } catch (final de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xee) {
         throw new XPathEvaluationException(xee);
      }
      return this.rriws.init(new MemoryBasedCopyingRemoteIterator<>(ret), count);
   }


   @Valid
   public de.bellero.ilm.model.resourcemodel.Resource getResourceForId(@NotNull @Valid final SessionToken session, @NotEmpty final String resId,
         @Default("false") Boolean includeParents) throws ParameterException {

      if (null == includeParents) {
         includeParents = Boolean.FALSE;
      }
      // The flag is defaulted as above, and the adept2 resource is converted to the ILM Resource
      // before it is returned.
      return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(getService().getResourceForId(Transformation.fromIlm(getSessionFactory(), session), resId, includeParents));
   }


   @Valid
   public de.bellero.ilm.model.resourcemodel.IdentifiedUdtValue getUdtForId(@NotNull @Valid final SessionToken session, @NotEmpty final String udtId)
         throws ParameterException {

      // A plain lookup by ID; the adept2 value is converted to the ILM IdentifiedUdtValue.
      return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(getService().getUdtForId(Transformation.fromIlm(getSessionFactory(), session), udtId));
   }


   @Valid
   public ResourceInstance getResourceInst(@NotNull @Valid final SessionToken session, @NotEmpty final String xPath,
         @Default("false") Boolean includeChildren) throws ParameterException, XPathEvaluationException {

      // includeChildren defaults to false in the same way as includeParents in the methods above.
      if (null == includeChildren) {
         includeChildren = Boolean.FALSE;
      }
      final de.bellero.adept2.model.resourcemodel.ResourceInstance ret;
      try {
         ret = getService().getResourceInst(Transformation.fromIlm(getSessionFactory(), session), xPath, includeChildren);
      } catch (final de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xee) {
         throw new XPathEvaluationException(xee);
      }
      // The conversion runs after the try block, so only errors from the service call itself are
      // rewrapped as XPathEvaluationException.
      return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(ret);
   }


   @Valid
   public ResourceInstance getResourceInstForId(@NotNull @Valid final SessionToken session, @NotEmpty final String resId,
         @Default("false") Boolean includeChildren) throws ParameterException {

      if (null == includeChildren) {
         includeChildren = Boolean.FALSE;
      }
      // Unlike the other methods, this one passes the flag to the service as a primitive boolean
      // via booleanValue(). That is safe because the null case was replaced with false just above.
      return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(getService().getResourceInstForId(Transformation.fromIlm(getSessionFactory(), session), resId, includeChildren.booleanValue()));
   }
}
