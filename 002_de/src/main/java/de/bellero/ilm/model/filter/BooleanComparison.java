/*
 * Holds one equality or inequality test on a boolean attribute. The two getters return the
 * required op and value, so generic code such as Transformation.fromIlmEq can convert any
 * Equality-based comparison to an operator and value pair.
 */
package de.bellero.ilm.model.filter;

import de.bellero.ilm.model.filter.ComparisonOperator.Equality;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@link Filter} sub-structure representing the boolean condition that will be checked.
 */
@XmlType(name = "BooleanComparison")
public class BooleanComparison extends ComparisonFilter<Equality, Boolean> {

  private static final long serialVersionUID = 1L;
  
  @NotNull
  @XmlElement(required = true)
  public Equality op;
  
  @NotNull
  @XmlElement(required = true)
  public Boolean value;
  
  @Override
  public Equality getOperatorAbstract() {
    return op;
  }
  
  @Override
  public Boolean getValueAbstract() {
    return value;
  }

}
