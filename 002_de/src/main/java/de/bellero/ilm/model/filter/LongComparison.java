package de.bellero.ilm.model.filter;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@link Filter} sub-structure representing the number condition that will be checked.
 */
@XmlType(name = "LongComparison")
public class LongComparison extends NumberComparison<Long> {

  private static final long serialVersionUID = 1L;
  
  /**
   * Declares a non-null Long value; the operator field is inherited from NumberComparison.
   */
  @NotNull
  @XmlElement(required = true)
  public Long value;
  
  @Override
  public Long getValueAbstract() {
    return value;
  }

}
