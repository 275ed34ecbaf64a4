package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * For key/value maps, that also carry source origins and definitive values.
 * 
 */
@XmlType(name = "AfConfiguration")
@XmlSeeAlso({ ActivityConfiguration.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes(value =
{ @JsonSubTypes.Type(ActivityConfiguration.class) })
public class AfConfiguration implements Serializable
{

  /** sid */
  private static final long    serialVersionUID = 1L;

  /**
   * The subclass name used for jaxb-deserialization
   */
  @XmlElement(required = true)
  @NotBlank
  public String                subClass         = getClass().getSimpleName();

  /** the content */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, String> values;

  /** the keys, deny representation of target relation */
  public List<@NotBlank String>        fixed;

  /** the origins of the values */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotBlank String> sourceOrigins;

}
