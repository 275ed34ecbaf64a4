/*
 * Base class for numeric comparisons. It fixes the operator type to the six-constant
 * ComparisonOperator.Number enum and stores the operator here. Each subclass adds its own typed
 * value field and getter. In N extends Number the bound is java.lang.Number, so every subclass
 * fits Transformation.fromIlmNu.
 */
package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@link Filter} abstract sub-structure representing the number condition that will be checked.
 */
@XmlType(name = "NumberComparison")
@XmlSeeAlso({
  // Jackson reads subClass, which the Filter constructor sets to the simple class name, to choose
  // between these two subtypes.
  IntegerComparison.class,
  LongComparison.class
})
@JsonTypeInfo(use = Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes(value = {
  @Type(IntegerComparison.class),
  @Type(LongComparison.class)
})
public abstract class NumberComparison<N extends Number> extends ComparisonFilter<ComparisonOperator.Number, N> {

  private static final long serialVersionUID = 1L;
  
  @NotNull
  @XmlElement(required = true)
  public ComparisonOperator.Number op;
  
  @Override
  public ComparisonOperator.Number getOperatorAbstract() {
    return op;
  }

}
