/*
 * Holds one equality or inequality test against a UUID attribute. The required op and value are
 * exposed through the two getters, so Transformation.fromIlmEq can turn this comparison into a
 * backend operator and value pair.
 */
package de.bellero.ilm.model.filter;

import de.bellero.ilm.model.filter.ComparisonOperator.Equality;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@link Filter} sub-structure representing the UUID condition that will be checked.
 */
@XmlType(name = "UUIDComparison")
public class UUIDComparison extends ComparisonFilter<Equality, UUID> {

  private static final long serialVersionUID = 1L;
  
  @NotNull
  @XmlElement(required = true)
  public Equality op;
  
  @NotNull
  @XmlElement(required = true)
  public UUID value;
  
  @Override
  public Equality getOperatorAbstract() {
    return op;
  }
  
  @Override
  public UUID getValueAbstract() {
    return value;
  }

}
