package de.bellero.ilm.model.filter;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@link Filter} sub-structure representing a combination of conditions {@link ComparisonFilter single conditions} 
 * or their {@link CombiningFilter combinations}. The conditions stored in {@link #filters} will be connected with
 * logical AND when the {@link #isConjunction} is <code>true</code>, or with logical OR when the {@link #isConjunction}
 * <code>false</code>.
 */
@XmlType(name = "CombiningFilter")
public class CombiningFilter extends Filter {

  /**
   * Serialized form version for this filter node.
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * A boxed Boolean so that an absent value can be caught by the non-null check instead of
   * silently defaulting to OR.
   */
  @NotNull
  @XmlElement(required = true)
  public Boolean isConjunction;
  
  /** 
   * List of serializable POJO filter elements. After the deserialization, the elements have to be 
   * casted from {@link Filter} to the specific {@link CombiningFilter} or {@link ComparisonFilter}
   * sub-type.
   */
  @Valid
  @Size(min = 2)
  public List<Filter> filters;
  
}
