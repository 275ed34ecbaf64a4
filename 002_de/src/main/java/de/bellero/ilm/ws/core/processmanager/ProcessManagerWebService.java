/*
 * Root web service for a ProcessManager. It builds template manager and instance manager
 * sub-services from the delegate's own managers, with itself as parent, and cascades shutdown to
 * both. It also converts the session to fetch the execution log manager locations as a list of
 * URIs.
 */
package de.bellero.ilm.ws.core.processmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class ProcessManagerWebService
       extends AbstractRootResourceWebService<ProcessManager> {

  /**
   * Field initializers run after super(delegate, smd) returns, so getService() already yields the
   * delegate here. Both sub-services exist before the constructor body runs.
   */
  private final TemplateManagerWebService tm = new TemplateManagerWebService(getService().getTemplateManager(), this);
  private final InstanceManagerWebService im = new InstanceManagerWebService(getService().getInstanceManager(), this);

  public ProcessManagerWebService(ProcessManager delegate, ServiceMetaData smd) throws ServiceNotKnownException {
    super(delegate, smd);
  }

  @Override
  public void shutdown() {
    // Shuts itself down first, then the template manager, then the instance manager.
    super.shutdown();
    this.tm.shutdown();
    this.im.shutdown();
  }

  @NotNull
  public TemplateManagerWebService getTemplateManager() {
    return tm;
  }

  @NotNull
  public InstanceManagerWebService getInstanceManager() {
    return im;
  }

  @NotNull
  public List<URI> getExecutionLogManager(@NotNull @Valid SessionToken session) throws ParameterException {
    // The service returns an array, which ArrayTools turns into the list sent to the caller.
    return ArrayTools.toList(getService().getExecutionLogManager(Transformation.fromIlm(getSessionFactory(), session)));
  }
}
