/*
 * Root web service for the resource model manager that builds and holds three child web services:
 * one for exploring, one for expression evaluation and one for change operations. Each child wraps
 * the matching sub-service of the core ResModelManager and receives this instance as its parent.
 * Callers reach the children through the getters.
 */
package de.bellero.ilm.ws.core.resmodelmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.resmodelmanager.ResModelManager;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import javax.validation.constraints.NotNull;

public class ResModelManagerWebService extends AbstractRootResourceWebService<ResModelManager>
{
  private final ResModelExplorerWebService rme;
  private final ResModelExpressionEvaluationWebService rmee;
  private final ResModelChangeOperationsWebService rmco;

  public ResModelManagerWebService(ResModelManager service, ServiceMetaData smd)
  throws ServiceNotKnownException
  {
    super(service, smd);
    this.rme = new ResModelExplorerWebService(this.getService().getResModelExplorer(), this);
    this.rmee = new ResModelExpressionEvaluationWebService(this.getService().getResModelExpressionEvaluation(), this);
    this.rmco = new ResModelChangeOperationsWebService(this.getService().getResModelChangeOperations(), this);
  }

  @Override
  public void shutdown()
  {
    super.shutdown();
    // The children are shut down after the base service, in the reverse order of their creation.
    this.rmco.shutdown();
    this.rmee.shutdown();
    this.rme.shutdown();
  }

  @NotNull
  public ResModelExplorerWebService getResModelExplorer()
  {
    return this.rme;
  }

  @NotNull
  public ResModelExpressionEvaluationWebService getResModelExpressionEvaluation()
  {
    return this.rmee;
  }

  @NotNull
  public ResModelChangeOperationsWebService getResModelChangeOperations()
  {
    return this.rmco;
  }
}
