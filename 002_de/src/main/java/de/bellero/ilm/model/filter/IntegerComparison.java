package de.bellero.ilm.model.filter;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The data model representing the number condition that will be checked.
 */
@XmlType(name = "IntegerComparison")
public class IntegerComparison extends NumberComparison<Integer> {

  private static final long serialVersionUID = 1L;
  
  /**
   * Declares a non-null Integer value; the operator field is inherited from NumberComparison.
   */
  @NotNull
  @XmlElement(required = true)
  public Integer value;
  
  @Override
  public Integer getValueAbstract() {
    return value;
  }

}
