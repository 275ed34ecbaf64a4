package de.bellero.ilm.core.resmodelmanager;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Signals that an XML specific error has occured.
 */
@XmlType(name = "XPathEvaluationException")
public class XPathEvaluationException extends IlmException
{

  /** sid */
  private static final long   serialVersionUID = 1L;

  /** the invalid XPath expression */
  @XmlElement(required = true)
  @NotNull
  public String               xPath;


  /**
   * Creates an empty exception
   * 
   */
  public XPathEvaluationException()
  {
  }

  /**
   * Creates a xml exception from an adept one
   * 
   * @param xee
   *          the original exception
   * 
   */
  public XPathEvaluationException(@NotNull de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xee)
  {
    // The adept exception is handed to the superclass first so the base exception data is set
    // before the XPath is copied over.
    super(xee);
    // Only the expression is taken over; it is required in the XML form, so the adept exception
    // should carry one.
    this.xPath = xee.getXPath();
  }
}
