/*
 * Renders a template or instance passed by value without any session token. Both methods convert
 * the ILM model object with the process model factory and the options with the graphical model
 * factory, have the wrapped SimpleProcessImageRenderer draw them, and convert the image data back.
 * The constructor fetches both factories once, and every call shares them.
 */
package de.bellero.ilm.ws.core.processimagerenderer;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processimagerenderer.SimpleProcessImageRenderer;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.ilm.model.graphical.ProcessImageData;
import de.bellero.ilm.model.graphical.RenderOptions;
import de.bellero.ilm.model.processmodel.Instance;
import de.bellero.ilm.model.processmodel.Template;
import de.bellero.ilm.model.processmodel.Transformation;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import javax.validation.Valid;

public class SimpleProcessImageRendererWebService
       extends AbstractRootResourceWebService<SimpleProcessImageRenderer> {

  /**
   * Converts ILM render options for both methods; set once in the constructor.
   */
  protected final GraphicalModelFactory gmf;
  /**
   * Converts the ILM template or instance for both methods.
   */
  protected final ProcessModelFactory   pmf;

  public SimpleProcessImageRendererWebService(SimpleProcessImageRenderer service, ServiceMetaData smd)
       throws ServiceNotKnownException {
    super(service, smd);
    ServiceAccess sa = smd.getServiceAccess();
    this.gmf = sa.getModelFactory("GraphicalModelFactory", GraphicalModelFactory.class);
    this.pmf = sa.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
  }

  @Valid
  public ProcessImageData renderTemplate(@Valid Template templ,
                                         @Valid RenderOptions options) {
    // The bare Transformation here is the imported process model one, while graphical conversions
    // are fully qualified. No checked exception is declared, so conversion failures can only
    // surface as unchecked ones.
    return de.bellero.ilm.model.graphical.Transformation.toIlm(
            getService().renderTemplate(
                    Transformation.fromIlm(pmf, templ),
                    de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)));
  }


  @Valid
  public ProcessImageData renderInstance(@Valid Instance inst,
                                         @Valid RenderOptions options) {
    return de.bellero.ilm.model.graphical.Transformation.toIlm(
            getService().renderInstance(
                    Transformation.fromIlm(pmf, inst),
                    de.bellero.ilm.model.graphical.Transformation.fromIlm(gmf, options)));
  }
}
