package de.bellero.ilm.model.common;

import javax.xml.bind.annotation.XmlType;

/**
 * Interface model representation for {@link de.bellero.adept2.model.common.ParameterValue}
 * 
 */
@XmlType(name = "ParameterValue")
public class ParameterValue extends SimpleParameter
{

  /** sid */
  private static final long serialVersionUID = 1L;

  /** value of the parameter */
  public String             value;

  /**
   * Default c'tor (for JaxB instantiation)
   * 
   */
  public ParameterValue()
  {
    // JAXB needs this no-argument constructor; the subClass field is still set from the runtime
    // class.
    super();
  }

}
