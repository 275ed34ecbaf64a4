/*
 * Exposes the PolicyResolution operations as a web-service sub-resource. Methods that take a
 * session convert the ILM token with this resource's getSessionFactory() and then delegate to the
 * wrapped service. The adept2 PolicyResolutionException and DataSourceException are rethrown as
 * their ILM counterparts, built from the original. Nullable Boolean flags marked @Default("false")
 * are set to FALSE before delegation. resolvePolicyIterator hands the service's iterator to an
 * owned QaRemoteIteratorWebService, which is created in the constructor and shut down with this
 * resource. Handler registration wraps each supplied ILM handler in a new
 * OrgPolicyScriptHandlerWebServiceStub.
 */
package de.bellero.ilm.ws.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.orgmodel.OrgPolicyReport;
import de.bellero.ilm.model.orgmodel.Transformation;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;

import java.util.List;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class PolicyResolutionWebService extends AbstractSubResourceWebService<PolicyResolution> {

   /**
    * The iterator service that receives the iterators from resolvePolicyIterator; it is built with
    * this object as its parent and closed in shutdown().
    */
   protected final QaRemoteIteratorWebService qriws;

   public PolicyResolutionWebService(PolicyResolution service, AbstractSubResourceWebService<?> parent) {
      super(service, parent);
      qriws = new QaRemoteIteratorWebService(this);
   }

   @Override
   public void shutdown() {
      super.shutdown();
      qriws.shutdown();
   }

   public QaRemoteIteratorWebService getQaRemoteIteratorWebService() {
      return qriws;
   }

   @NotNull
   @Valid
   public OrgPolicyReport checkSyntax(@NotNull String orgPolicy, @Default("false") Boolean createFullReport,
         @Default("false") Boolean rejectParameterReferences) {
      // handle defaults
      if (null == createFullReport) {
         // A null flag is treated as the declared default, false, so the delegate never receives
         // null for it.
         createFullReport = Boolean.FALSE;
      }
      if (null == rejectParameterReferences) {
         rejectParameterReferences = Boolean.FALSE;
      }
      // convert and call
      return Transformation.toIlm(getService().checkSyntax(orgPolicy,
            createFullReport, rejectParameterReferences));
   }

   @NotNull
   @Valid
   public OrgPolicyReport checkResolvability(@NotNull @Valid SessionToken session, @NotNull String orgPolicy,
         @Default("false") Boolean createFullReport, @Default("false") Boolean rejectParameterReferences)
         throws DataSourceException, ParameterException {
      // handle defaults
      if (null == createFullReport) {
         createFullReport = Boolean.FALSE;
      }
      if (null == rejectParameterReferences) {
         rejectParameterReferences = Boolean.FALSE;
      }
      // convert and call
      try {
         // The adept2 report is converted to an ILM OrgPolicyReport. A ParameterException from the
         // session conversion propagates unchanged; only the adept2 DataSourceException is
         // rewrapped.
         return Transformation.toIlm(getService().checkResolvability(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
               orgPolicy, createFullReport, rejectParameterReferences));
      } catch (de.bellero.adept2.util.DataSourceException dse) {
         throw new DataSourceException(dse);
      }
   }

   @NotNull
   public Set<@Valid QualifiedAgent> resolvePolicy(@NotNull @Valid SessionToken session, @NotNull String orgPolicy)
         throws PolicyResolutionException, DataSourceException, ParameterException {
      // The service returns adept2 agents, and transformColl applies toIlm to each one. For
      // example, a policy that resolves to three agents comes back as a set built from three
      // converted agents.
      try {
         // convert and call
         Set<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> ret = getService().resolvePolicy(
               de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
               orgPolicy);
         // convert and collect results
         return CollectionTools.transformColl(ret, de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
      } catch (de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
         // The same exception mapping is repeated in every method below that calls the service.
         throw new PolicyResolutionException(pre);
      } catch (de.bellero.adept2.util.DataSourceException dse) {
         throw new DataSourceException(dse);
      }
   }

   @Valid
   public QaInitialRemoteIteratorData resolvePolicyIterator(@NotNull @Valid SessionToken session,
         @NotNull String orgPolicy, @Positive Integer count) throws PolicyResolutionException, DataSourceException,
         DataConsistencyException, ParameterException {
      try {
         // Unlike resolvePolicy, this method does not convert the agents itself. The raw iterator
         // over agent lists and count go to qriws.init, and its result is returned as the initial
         // data.
         RemoteIterator<List<de.bellero.adept2.base.sessionmanagement.QualifiedAgent>> ri = getService()
               .resolvePolicyIterator(
                     de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
                     orgPolicy);
         // count is only validated as @Positive, which accepts null, so qriws.init may receive a
         // null count.
         return qriws.init(ri, count);
      } catch (de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
         throw new PolicyResolutionException(pre);
      } catch (de.bellero.adept2.util.DataSourceException dse) {
         throw new DataSourceException(dse);
      }
   }

   @NotNull
   public Boolean isMember(@NotNull @Valid SessionToken session, @NotNull Long orgPosId, @NotNull String orgPolicy)
         throws PolicyResolutionException, DataSourceException, ParameterException {
      try {
         // orgPosId is unboxed with longValue(); @NotNull on the parameter is what stands between
         // a null id and a NullPointerException here.
         return getService().isMember(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(
               getSessionFactory(), session), orgPosId.longValue(), orgPolicy);
      } catch (de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
         throw new PolicyResolutionException(pre);
      } catch (de.bellero.adept2.util.DataSourceException dse) {
         throw new DataSourceException(dse);
      }
   }

   /**
    * This overload also passes an agent name, so membership is checked for that agent at the given
    * position.
    */
   @NotNull
   public Boolean isMember(@NotNull @Valid SessionToken session, @NotNull Long orgPosId, @NotBlank String agentName,
         @NotNull String orgPolicy) throws PolicyResolutionException, DataSourceException, ParameterException {
      try {
         return getService().isMember(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(
               getSessionFactory(), session), orgPosId.longValue(), agentName, orgPolicy);
      } catch (de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
         throw new PolicyResolutionException(pre);
      } catch (de.bellero.adept2.util.DataSourceException dse) {
         throw new DataSourceException(dse);
      }
   }

   /**
    * This overload checks by agent name alone, without a position id.
    */
   @NotNull
   public Boolean isMember(@NotNull @Valid SessionToken session, @NotBlank String agentName,
         @NotNull String orgPolicy) throws PolicyResolutionException, DataSourceException, ParameterException {
      try {
         return getService().isMember(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(
               getSessionFactory(), session), agentName, orgPolicy);
      } catch (de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
         throw new PolicyResolutionException(pre);
      } catch (de.bellero.adept2.util.DataSourceException dse) {
         throw new DataSourceException(dse);
      }
   }

   @NotNull
   public Boolean registerOrgPolicyHandler(@NotNull @Valid SessionToken session,
         @NotBlank String scriptType, @NotNull OrgPolicyScriptHandler handler,
         @Default("false") Boolean replace) throws ParameterException {
      // An omitted replace flag means an existing handler for scriptType is not replaced.
      if (null == replace) {
         replace = Boolean.FALSE;
      }
      // The ILM handler is wrapped in a new stub with this resource's log service, so the service
      // can call it through the adept2 interface.
      OrgPolicyScriptHandlerWebServiceStub stub = new OrgPolicyScriptHandlerWebServiceStub(handler, getLogService());
      return getService().registerOrgPolicyHandler(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(
            getSessionFactory(), session), scriptType, stub, replace);
   }

   @NotNull
   public Boolean unregisterOrgPolicyHandler(@NotNull @Valid SessionToken session,
         @NotBlank String scriptType, @NotNull OrgPolicyScriptHandler handler) throws ParameterException {
      // A new stub is built here too, separate from the one passed at registration; the service
      // receives only this new wrapper, never the original handler.
      OrgPolicyScriptHandlerWebServiceStub stub = new OrgPolicyScriptHandlerWebServiceStub(handler, getLogService());
      return getService().unregisterOrgPolicyHandler(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(
            getSessionFactory(), session), scriptType, stub);
   }
}
