/*
 * Holds one text comparison on an attribute. The imported String is the operator enum, so the
 * value field spells out java.lang.String. Transformation.fromIlmStr accepts only EQ, NE, REG_EXP
 * and LIKE.
 */
package de.bellero.ilm.model.filter;

import de.bellero.ilm.model.filter.ComparisonOperator.String;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@link Filter} sub-structure representing the string condition that will be checked.
 */
@XmlType(name = "StringComparison")
public class StringComparison extends ComparisonFilter<String, java.lang.String> {

  private static final long serialVersionUID = 1L;
  
  @NotNull
  @XmlElement(required = true)
  public String op;
  
  @NotNull
  @XmlElement(required = true)
  public java.lang.String value;
  
  @Override
  public String getOperatorAbstract() {
    return op;
  }
  
  @Override
  public java.lang.String getValueAbstract() {
    return value;
  }

}
