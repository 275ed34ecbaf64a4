package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The top-most container of filter sub-structure. This POJO is a dynamic add-on in contrast 
 * to the DTO-JSON abstract representation model.
 * The field {@link #subClass} stores a particular sub-type, which will be deserialized at the backend.
 */
@XmlType(name = "Filter")
@XmlSeeAlso({
  // Lets XML binding reach the subtypes; JSON resolves the same subtypes through "subClass", which
  // is an existing property kept visible after deserialization.
  CombiningFilter.class,
  ComparisonFilter.class,
})
@JsonTypeInfo(use = Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes(value = {
  @Type(CombiningFilter.class),
  @Type(ComparisonFilter.class),
})
public class Filter implements Serializable {

  // Serialized form version for the root filter type.
  private static final long serialVersionUID = 1L;

  /** This field identifies the particular subclass type. */
  @NotBlank
  @XmlElement(required = true)
  public String subClass;

  /** Constructor that initializes the {@link #subClass} by its type. */
  public Filter() {
    // The simple class name becomes the type tag, and JSON subtypes are resolved from it by name,
    // so renaming a subclass breaks existing serialized filters. For example, a new
    // CombiningFilter gets "CombiningFilter".
    subClass = getClass().getSimpleName();
  }

}
