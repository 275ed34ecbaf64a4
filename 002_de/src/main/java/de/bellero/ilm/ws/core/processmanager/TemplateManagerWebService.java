/*
 * Exposes template lookups and template-status locking from a TemplateManager service as
 * web-service operations. Each operation converts the ILM session token with
 * Transformation.fromIlm and calls the wrapped service. List results are turned into a
 * RemoteIterator and passed to one of the five iterator web services held as fields. The caller
 * receives the initial iterator data that the iterator service's init returns. Status objects and
 * exceptions are translated between the adept2 and ILM model types in both directions.
 */
package de.bellero.ilm.ws.core.processmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.TemplateManager.TemplateKind;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.processmanager.TemplKindInitialRemoteIteratorData;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplStatusInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.LockException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.processmodel.TemplIdRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.TemplRefRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.TemplRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.TemplStatusRemoteIteratorWebService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.Size;

public class TemplateManagerWebService extends AbstractSubResourceWebService<TemplateManager> {

   /**
    * Each of the five iterator services is built with this object as its parent and is tied to one
    * result type (IDs, references, templates, kinds, statuses). They are exposed through the
    * getters below and stopped in shutdown.
    */
   protected final TemplIdRemoteIteratorWebService              tiriws = new TemplIdRemoteIteratorWebService(this);

   protected final TemplRefRemoteIteratorWebService             trriws = new TemplRefRemoteIteratorWebService(this);

   protected final TemplRemoteIteratorWebService                triws  = new TemplRemoteIteratorWebService(this);

   protected final TemplKindRemoteIteratorWebService            tkriws = new TemplKindRemoteIteratorWebService(this);

   protected final TemplStatusRemoteIteratorWebService          tsriws = new TemplStatusRemoteIteratorWebService(this);

   /**
    * Only getTemplateRefs uses ff, to build ID filters. Only setTemplateStatus uses pmf, to turn
    * an ILM status back into an adept2 one.
    */
   protected final de.bellero.adept2.model.filter.FilterFactory ff;

   protected final ProcessModelFactory                          pmf;


   public TemplateManagerWebService(final TemplateManager service, final AbstractSubResourceWebService< ? > parent) throws ServiceNotKnownException {

      super(service, parent);
      // Both factories are looked up by name through the parent's service access, not this
      // instance's, so the parent must already be fully set up when a child is constructed.
      final ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
      this.ff = serviceAccess.getModelFactory("FilterFactory", FilterFactory.class);
      this.pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
   }


   @Override
   public void shutdown() {

      // The own resources are released first, then each iterator service created in the field
      // initialisers. A new iterator field would need its own shutdown call here.
      super.shutdown();
      this.tiriws.shutdown();
      this.trriws.shutdown();
      this.triws.shutdown();
      this.tkriws.shutdown();
      this.tsriws.shutdown();
   }


   public TemplIdRemoteIteratorWebService getTemplIdRemoteIteratorWebService() {

      return this.tiriws;
   }


   public TemplRefRemoteIteratorWebService getTemplRefRemoteIteratorWebService() {

      return this.trriws;
   }


   public TemplRemoteIteratorWebService getTemplRemoteIteratorWebService() {

      return this.triws;
   }


   public TemplKindRemoteIteratorWebService getTemplKindRemoteIteratorWebService() {

      return this.tkriws;
   }


   public TemplStatusRemoteIteratorWebService getTemplStatusRemoteIteratorWebService() {

      return this.tsriws;
   }


   /**
    * Returns the IDs of all templates of the given kinds. A single kind uses the service's own
    * iterator; several kinds are gathered into one in-memory list first.
    */
   @Valid
   public TemplIdInitialRemoteIteratorData getAllTemplateIds(@NotNull @Valid final SessionToken session,
         @Size(min = 1) @Default("[NORMAL]") List<TemplateKind> templKinds, @Positive final Integer count)
         throws ParameterException, DataSourceException, DataConsistencyException {

      final RemoteIterator<List<UUID>> ri;
      // A null list is replaced with NORMAL, the same value the @Default annotation names, so
      // callers that skip the parameter get the same result either way.
      if (null == templKinds) {
         templKinds = Collections.singletonList(TemplateKind.NORMAL);
      }
      // The single-kind path streams straight from the service's iterator without loading every ID
      // here.
      if (1 == templKinds.size()) {
         ri = getService().getAllTemplateIDsIterator(Transformation.fromIlm(getSessionFactory(), session), templKinds.get(0));
      } else {
         // several kinds: collect all IDs in memory
         final List<UUID> ids = new ArrayList<UUID>();
         // The session is converted once and reused for every kind in the loop.
         final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
         for (final TemplateKind templKind: templKinds) {
            // IDs are appended kind by kind in the order the kinds were given, and nothing is
            // de-duplicated. For kinds [NORMAL, X], all NORMAL IDs come first, then all X IDs. An
            // empty list reaches this branch and yields an empty iterator.
            ids.addAll(getService().getAllTemplateIDs(st, templKind));
         }
         ri = new MemoryBasedCopyingRemoteIterator<>(ids);
      }
      // Both branches end here, so callers cannot tell whether the IDs were streamed or collected
      // in memory.
      return this.tiriws.init(ri, count);
   }


   /**
    * Finds template references, optionally narrowed to a set of template IDs by an OR of equality
    * filters.
    */
   @Valid
   public TemplRefInitialRemoteIteratorData getTemplateRefs(@NotNull @Valid final SessionToken session, @Size(min = 1) final List<UUID> templIds,
         @Positive final Integer count) throws ParameterException, DataSourceException, DataConsistencyException {

      // When templIds is null, the filter stays null and is passed to findTemplatesIterator
      // unchanged.
      Filter tFilter = null;
      if (null != templIds) {
         final Collection<Filter> fIds = new ArrayList<Filter>(templIds.size());
         // The getID attribute is selected once and shared by every comparison. For IDs a and b
         // the result is OR(getID EQUALS a, getID EQUALS b).
         final Attribute attr = this.ff.createAttributeFactory(Template.class).selectAttribute("getID");
         for (final UUID templId: templIds) {
            fIds.add(this.ff.createComparisonFilter(attr, ComparisonOperator.EQUALS, templId));
         }
         tFilter = this.ff.createOrFilter(ArrayTools.toArray(fIds, Filter.class));
      }

      // The third argument of findTemplatesIterator is always null here.
      final RemoteIterator<List<TemplateReference>> ri = getService().findTemplatesIterator(Transformation.fromIlm(getSessionFactory(), session), tFilter,
            null);
      return this.trriws.init(ri, count);
   }


   @Valid
   public TemplInitialRemoteIteratorData getTemplates(@NotNull @Valid final SessionToken session, @NotEmpty final List<UUID> templIds, @Positive final Integer count)
         throws ParameterException, DataSourceException, DataConsistencyException {

      // Loads each template with its own service call and keeps them in the order of templIds,
      // duplicates included. templIds must not be null, because size() is called on it directly.
      final List<Template> templs = new ArrayList<Template>(templIds.size());
      final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
      for (final UUID templId: templIds) {
         templs.add(getService().getTemplate(st, templId));
      }
      final RemoteIterator<List<Template>> ri = new MemoryBasedCopyingRemoteIterator<>(templs);
      return this.triws.init(ri, count);
   }


   /**
    * Works like getTemplates but collects each template's kind. Position i of the result belongs
    * to templIds[i].
    */
   @Valid
   public TemplKindInitialRemoteIteratorData getTemplateKinds(@NotNull @Valid final SessionToken session, @NotEmpty final List<UUID> templIds,
         @Positive final Integer count) throws ParameterException, DataSourceException, DataConsistencyException {

      final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
      final List<TemplateKind> kinds = new ArrayList<TemplateKind>(templIds.size());
      for (final UUID templId: templIds) {
         kinds.add(getService().getTemplateKind(st, templId));
      }

      final RemoteIterator<List<TemplateKind>> ri = new MemoryBasedCopyingRemoteIterator<>(kinds);
      return this.tkriws.init(ri, count);
   }


   @Valid
   public TemplStatusInitialRemoteIteratorData getTemplateStatuses(@NotNull @Valid final SessionToken session, @NotEmpty final List<UUID> templIds,
         @Positive final Integer count) throws ParameterException, DataSourceException, DataConsistencyException {

      // Works like getTemplates but collects each template's status, one service call per ID, in
      // request order.
      final List<TemplateStatus> statuses = new ArrayList<TemplateStatus>(templIds.size());
      final de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
      for (final UUID templId: templIds) {
         statuses.add(getService().getTemplateStatus(st, templId));
      }
      final RemoteIterator<List<TemplateStatus>> ri = new MemoryBasedCopyingRemoteIterator<>(statuses);
      return this.tsriws.init(ri, count);
   }


   @NotNull
   @Valid
   public de.bellero.ilm.model.processmodel.TemplateStatus getAndLockTemplateStatus(@NotNull @Valid final SessionToken session, @NotNull final UUID templId)
         throws ParameterException, LockException {

      try {
         // The service locks the status and returns it. It is converted to the ILM model on the
         // way out, and an adept2 LockException is rewrapped as the ILM LockException declared by
         // this method.
         return de.bellero.ilm.model.processmodel.Transformation.toIlm(getService().getAndLockTemplateStatus(Transformation.fromIlm(getSessionFactory(), session), templId));
      } catch (final de.bellero.adept2.util.LockException le) {
         throw new LockException(le);
      }
   }


   public void setTemplateStatus(@NotNull @Valid final SessionToken session,
         @NotNull @Valid final de.bellero.ilm.model.processmodel.TemplateStatus templStatus)
         throws ParameterException, LockException, InvalidTemplateStateException {

      try {
         // The incoming ILM status is converted with pmf before the call. The service's lock and
         // invalid-state exceptions are each rewrapped into the ILM exception of the same name.
         getService().setTemplateStatus(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, templStatus));
      } catch (final de.bellero.adept2.util.LockException le) {
         throw new LockException(le);
      } catch (final de.bellero.adept2.model.processmodel.InvalidTemplateStateException itse) {
         throw new InvalidTemplateStateException(itse);
      }
   }


   public void unlockTemplateStatus(@NotNull @Valid final SessionToken session, @NotNull final UUID templId)
         throws ParameterException, LockException {

      try {
         // Forwards the unlock to the service, and a failure there comes back as the ILM
         // LockException.
         getService().unlockTemplateStatus(Transformation.fromIlm(getSessionFactory(), session), templId);
      } catch (final de.bellero.adept2.util.LockException le) {
         throw new LockException(le);
      }
   }
}
