/*
 * Exposes XPath evaluation over the resource model as web-service operations that delegate to a
 * wrapped ResModelExpressionEvaluation. Each operation converts the caller's SessionToken through
 * the session factory. When a ProcessNodeContext is given, it is converted through the execution
 * and process model factories. The operation then calls the matching core method and rewraps the
 * core XPathEvaluationException in the ilm exception of the same name. Scalar results are returned
 * directly. Resource and resource instance collections are wrapped in in-memory remote iterators
 * and handed, with the requested count, to one of two child iterator web services.
 */
package de.bellero.ilm.ws.core.resmodelmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.resmodelmanager.ResModelExpressionEvaluation;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.resmodelmanager.XPathEvaluationException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.ProcessNodeContext;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.resourcemodel.ResInstRemoteIteratorWebService;
import de.bellero.ilm.ws.model.resourcemodel.ResRemoteIteratorWebService;

import java.util.Collection;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class ResModelExpressionEvaluationWebService extends AbstractSubResourceWebService<ResModelExpressionEvaluation>
{
  /**
   * Child iterator service that receives the resource collections produced by evaluateResources;
   * it is created with this instance as its parent.
   */
  protected final ResRemoteIteratorWebService rriws;
  /**
   * Counterpart of rriws for the resource instance collections produced by evaluateResourceInsts.
   */
  protected final ResInstRemoteIteratorWebService ririws;

  /**
   * Within this class, ef and pmf serve only to turn an ilm ProcessNodeContext into its core form;
   * every evaluate method shares the pair looked up once in the constructor.
   */
  protected final ExecutionFactory ef;
  protected final ProcessModelFactory pmf;

  public ResModelExpressionEvaluationWebService(
      ResModelExpressionEvaluation service,
      AbstractSubResourceWebService<?> parent)
  throws ServiceNotKnownException
  {
    super(service, parent);
    this.rriws = new ResRemoteIteratorWebService(this);
    this.ririws = new ResInstRemoteIteratorWebService(this);

    // Both factories are looked up by name from the parent's service access, not from this
    // service's own metadata.
    ServiceAccess serviceAccess = parent.getServiceMetaData()
        .getServiceAccess();
    this.ef = serviceAccess.getModelFactory("ExecutionFactory", ExecutionFactory.class);
    this.pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
  }

  @Override
  public void shutdown()
  {
    // The base service is shut down first, then the two iterator services in the reverse order of
    // their creation.
    super.shutdown();
    this.ririws.shutdown();
    this.rriws.shutdown();
  }

  public ResRemoteIteratorWebService getResRemoteIteratorWebService()
  {
    return this.rriws;
  }

  public ResInstRemoteIteratorWebService getResInstRemoteIteratorWebService()
  {
    return this.ririws;
  }

  @Valid
  public ResInitialRemoteIteratorData evaluateResources(@NotNull @Valid SessionToken session,
      @NotBlank String xPath, @Valid ProcessNodeContext pnc, @Default("false") Boolean includeParents,
      @Positive Integer count)
  throws DataSourceException, DataConsistencyException, ParameterException, XPathEvaluationException
  {
    // A null flag is treated as false, the same value @Default declares, so omitting the parameter
    // gives the same result as passing false.
    if (null == includeParents)
    {
      includeParents = false;
    }

    Collection<Resource> ret;
    try
    {
      // pnc carries @Valid but no @NotNull, so it may be absent; it goes through transformNullSafe
      // with a lambda that converts it using ef and pmf.
      ret = this.getService().evaluateResources(
          Transformation.fromIlm(this.getSessionFactory(), session), xPath,
          ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(this.ef, this.pmf, p)),
          includeParents);
    }
    catch (de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
    {
      // The core exception is wrapped rather than propagated, so the throws clause of this method
      // names only the ilm XPathEvaluationException.
      throw new XPathEvaluationException(xpee);
    }

    // The core collection is wrapped in a MemoryBasedCopyingRemoteIterator and passed to
    // rriws.init; count may be null but must be positive when given, and it is passed on
    // unchanged.
    return this.rriws.init(new MemoryBasedCopyingRemoteIterator(ret), count);
  }

  @Valid
  public ResInstInitialRemoteIteratorData evaluateResourceInsts(
      @NotNull @Valid SessionToken session, @NotBlank String xPath,
      @Valid ProcessNodeContext pnc, @Default("false") Boolean includeChildren,
      @Positive Integer count)
          throws DataSourceException, DataConsistencyException, ParameterException, XPathEvaluationException
          {
    // As in evaluateResources, a missing flag falls back to false before the core call.
    if (null == includeChildren)
    {
      includeChildren = false;
    }

    Collection<ResourceInstance> ret;
    try
    {
      ret = this.getService().evaluateResourceInsts(
          Transformation.fromIlm(this.getSessionFactory(), session), xPath,
          ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(this.ef, this.pmf, p)),
          includeChildren);
    }
    catch (de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
    {
      throw new XPathEvaluationException(xpee);
    }

    // Instance results go to ririws rather than rriws, so each iterator service handles a single
    // element type.
    return this.ririws.init(new MemoryBasedCopyingRemoteIterator(ret), count);
          }

  @NotNull
  public Boolean evaluateBoolean(@NotNull @Valid SessionToken session,
      @NotBlank String xPath, @Valid ProcessNodeContext pnc)
  throws ParameterException, XPathEvaluationException
  {
    try
    {
      // The scalar evaluators from here on follow the same conversion pattern without an iterator;
      // the core value is returned as is, and the @NotNull on the Boolean, Long and Double return
      // types declares that it must not be null.
      return this.getService().evaluateBoolean(
          Transformation.fromIlm(this.getSessionFactory(), session), xPath,
          ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(this.ef, this.pmf, p)));
    }
    catch (de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
    {
      throw new XPathEvaluationException(xpee);
    }
  }

  @NotNull
  public Long evaluateInteger(@NotNull @Valid SessionToken session,
      @NotBlank String xPath, @Valid ProcessNodeContext pnc)
  throws ParameterException, XPathEvaluationException
  {
    try
    {
      return this.getService().evaluateInteger(
          Transformation.fromIlm(this.getSessionFactory(), session), xPath,
          ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(this.ef, this.pmf, p)));
    }
    catch (de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
    {
      throw new XPathEvaluationException(xpee);
    }
  }

  @NotNull
  public Double evaluateFloat(@NotNull @Valid SessionToken session,
      @NotBlank String xPath, @Valid ProcessNodeContext pnc)
  throws ParameterException, XPathEvaluationException
  {
    try
    {
      return this.getService().evaluateFloat(
          Transformation.fromIlm(this.getSessionFactory(), session), xPath,
          ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(this.ef, this.pmf, p)));
    }
    catch (de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
    {
      throw new XPathEvaluationException(xpee);
    }
  }

  public String evaluateString(@NotNull @Valid SessionToken session,
      @NotBlank String xPath, @Valid ProcessNodeContext pnc)
  throws ParameterException, XPathEvaluationException
  {
    try
    {
      // evaluateString and evaluateXml have no @NotNull on their return value, so the constraints
      // allow a null from the core service to reach the client.
      return this.getService().evaluateString(
          Transformation.fromIlm(this.getSessionFactory(), session), xPath,
          ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(this.ef, this.pmf, p)));
    }
    catch (de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
    {
      throw new XPathEvaluationException(xpee);
    }
  }

  public String evaluateXml(@NotNull @Valid SessionToken session,
      @NotBlank String xPath, @Valid ProcessNodeContext pnc)
  throws ParameterException, XPathEvaluationException
  {
    try
    {
      return this.getService().evaluateXml(
          Transformation.fromIlm(this.getSessionFactory(), session), xPath,
          ObjectTools.transformNullSafe(pnc, p -> de.bellero.ilm.model.execution.Transformation.fromIlm(this.ef, this.pmf, p)));
    }
    catch (de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xpee)
    {
      throw new XPathEvaluationException(xpee);
    }
  }
}
