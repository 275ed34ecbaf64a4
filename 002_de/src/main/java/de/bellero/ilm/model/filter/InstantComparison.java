/*
 * Holds one ordered comparison of an attribute against a point in time. Number here is the
 * imported operator enum, not java.lang.Number, so fromIlmNu cannot accept this type and it needs
 * its own conversion.
 */
package de.bellero.ilm.model.filter;

import de.bellero.ilm.model.filter.ComparisonOperator.Number;

import java.time.Instant;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@link Filter} sub-structure representing the instant condition that will be checked.
 */
@XmlType(name = "InstantComparison")
public class InstantComparison extends ComparisonFilter<Number, Instant> {

  private static final long serialVersionUID = 1L;
  
  @NotNull
  @XmlElement(required = true)
  public Number op;
  
  @NotNull
  @XmlElement(required = true)
  public Instant value;
  
  @Override
  public Number getOperatorAbstract() {
    return op;
  }
  
  @Override
  public Instant getValueAbstract() {
    return value;
  }

}
