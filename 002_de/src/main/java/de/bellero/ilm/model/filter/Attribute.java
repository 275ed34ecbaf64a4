package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * This POJO is a dynamic add-on in contrast to the DTO-JSON abstract representation model.
 * The field {@link #path} consists of one or more attribute identifiers.
 * The specific {@link #getTypeAbstract()} is representing the value type. 
 *
 * @param <T> Specific attribute's data type saved in the database.
 */ 
@XmlType(name = "Attribute")
public abstract class Attribute<@Valid T> implements Serializable {

  /**
   * Serialized form version; change it when fields change incompatibly, or older streams fail to
   * deserialize.
   */
  private static final long serialVersionUID = 1L;

  /** The sequence of attribute identification details that represents the path to an entity. */
  @NotEmpty
  @XmlElement(required = true)
  public List<@NotNull String> path;

  /**
   * Marked transient for XML and ignored by JSON, so only the path and the fields of subclasses
   * travel; the value type is only known at runtime through this method.
   */
  @XmlTransient
  @JsonIgnore
  public abstract T getTypeAbstract();
  
}
