package de.bellero.adept2.xml1.core.processmanager;

import de.bellero.adept2.core.processmanager.TemplateManager;

import org.w3c.dom.Node;

/**
 * Transforms XML data into instances of data model classes regarding the ProcessMgr service configuration.
 */
public class PMgrUnmarshaller {
  /**
   * Creates a template kind from XML input data (which is a string).
   *
   * @param node points to the XML node containing the input data & must not be null
   * @return newly created data model object
   */
  public static TemplateManager.TemplateKind unmarshalTemplateKind(Node node) {
    // The text content must match an enum constant name exactly, including case and surrounding
    // whitespace. Otherwise valueOf throws IllegalArgumentException.
    return TemplateManager.TemplateKind.valueOf(node.getTextContent());
  }
}
