/*
 * Exposes a process image renderer to web callers by converting each call's ILM arguments into
 * adept2 objects, passing them to the wrapped ProcessImageRenderer, and converting the returned
 * image data back with toIlm. The constructor looks up a graphical and a process model factory
 * once, and every later call shares them. The getTemplate and getInstance methods have the service
 * render a stored template or instance picked by UUID. The renderTemplate and renderInstance
 * methods send the whole model object to be drawn.
 */
package de.bellero.ilm.ws.core.processimagerenderer;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.graphical.ProcessImageData;
import de.bellero.ilm.model.graphical.RenderOptions;
import de.bellero.ilm.model.processmodel.Instance;
import de.bellero.ilm.model.processmodel.Template;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class ProcessImageRendererWebService extends AbstractRootResourceWebService<ProcessImageRenderer> {

  /**
   * Builds adept2 render options from ILM ones. All four methods use it, so it must be set in the
   * constructor before any call.
   */
  protected final GraphicalModelFactory gmf;
  /**
   * Builds adept2 templates and instances from ILM ones. Only renderTemplate and renderInstance
   * need it, because the get methods pass only an id.
   */
  protected final ProcessModelFactory   pmf;

  /**
   * The declared ServiceNotKnownException can come from the super constructor or from either
   * factory lookup. If a lookup fails, the object is never created, so no instance exists with a
   * missing factory.
   */
  public ProcessImageRendererWebService(ProcessImageRenderer service, ServiceMetaData smd) throws ServiceNotKnownException {
    super(service, smd);
    ServiceAccess sa = smd.getServiceAccess();
    // The string key and the expected class together pick the factory from the service access.
    this.gmf = sa.getModelFactory("GraphicalModelFactory", GraphicalModelFactory.class);
    this.pmf = sa.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
  }

  @Valid
  public ProcessImageData getTemplate(@NotNull @Valid SessionToken session,
                                      @NotNull UUID templId,
                                      @Valid RenderOptions options) throws ParameterException {
    // Java evaluates the arguments left to right. The session token is converted with the base
    // class's session factory, then the options with gmf, then the service renders, and toIlm
    // turns its result into ILM image data.
    return de.bellero.ilm.model.graphical.Transformation.toIlm(
            getService().getTemplate(
                    Transformation.fromIlm(getSessionFactory(), session),
                    templId,
                    de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)));
  }

  @Valid
  public ProcessImageData getInstance(@Valid SessionToken session,
                                      UUID instId,
                                      @Valid RenderOptions options) throws ParameterException {
    // Follows the same conversion path as getTemplate. Here the session and instance id carry no
    // @NotNull constraint, only @Valid on the session.
    return de.bellero.ilm.model.graphical.Transformation.toIlm(
            getService().getInstance(
                    Transformation.fromIlm(getSessionFactory(), session),
                    instId,
                    de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)));
  }

  @Valid
  public ProcessImageData renderTemplate(SessionToken session,
                                         @Valid Template templ,
                                         @Valid RenderOptions options) throws ParameterException {
    // The template arrives by value and is converted with pmf rather than looked up by id. The
    // session is still converted first and passed along.
    return de.bellero.ilm.model.graphical.Transformation.toIlm(
            getService().renderTemplate(
                    Transformation.fromIlm(getSessionFactory(), session),
                    de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, templ), de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)));
  }

  @Valid
  public ProcessImageData renderInstance(SessionToken session,
                                         @Valid Instance inst,
                                         @Valid RenderOptions options) throws ParameterException {
    // Mirrors renderTemplate for an instance, converting it with pmf before the service draws it.
    return de.bellero.ilm.model.graphical.Transformation.toIlm(
            getService().renderInstance(
                    Transformation.fromIlm(getSessionFactory(), session),
                    de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, inst), de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)));
  }

}
