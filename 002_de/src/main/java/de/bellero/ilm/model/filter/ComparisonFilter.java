package de.bellero.ilm.model.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

import de.bellero.ilm.core.logmanager.logs.StateChangeComparison;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@link Filter} sub-structure representing a single condition, which is composing of an attribute identification,
 * logical operator, and a value.
 *
 * @param <O> Operator type definition.
 * @param <V> Specific data type of the compared value.
 */
@XmlType(name = "ComparisonFilter")
@XmlSeeAlso({
  // Lists the concrete comparison types so that XML binding knows them, and mirrors the JSON
  // subtype list below; a new comparison class must be added to both lists.
  BooleanComparison.class,
  InstantComparison.class,
  NumberComparison.class,
  StringComparison.class,
  UUIDComparison.class,
  StateChangeComparison.class
})
@JsonTypeInfo(use = Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes(value = {
  @Type(BooleanComparison.class),
  @Type(InstantComparison.class),
  @Type(NumberComparison.class),
  @Type(StringComparison.class),
  @Type(UUIDComparison.class),
  @Type(StateChangeComparison.class)
})
public abstract class ComparisonFilter<@Valid O extends Enum<O>, @Valid V extends Serializable> extends Filter {

  // Serialized form version for this abstract comparison node.
  private static final long serialVersionUID = 1L;
  
  /** The sequence of attribute identification details that represents the path to an entity. */
  public List<@NotNull String> attributePath;
  
  // Hidden from XML and JSON because each subclass serializes its own typed "op" field; this
  // accessor only gives generic access to it.
  @XmlTransient
  @JsonIgnore
  public abstract O getOperatorAbstract();
  
  // Hidden like the operator accessor; each subclass serializes its own typed "value" field.
  @XmlTransient
  @JsonIgnore
  public abstract V getValueAbstract();
  
}
