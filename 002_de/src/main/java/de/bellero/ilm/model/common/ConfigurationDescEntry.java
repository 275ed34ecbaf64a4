package de.bellero.ilm.model.common;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains semantic description and type information of a set of configuration- or process context variable.
 * 
 */
@XmlType(name = "ConfigurationDescEntry")
public class ConfigurationDescEntry implements Serializable
{

  /** For Java/JaXB serialization */
  private static final long                                   serialVersionUID = 1L;

  /** A unique name of the configuration element (e.g. "engineUser"). */
  @XmlElement(required = true)
  @NotNull
  public String                                               name;

  /** A human-readable description text. */
  @XmlElement(required = true)
  @NotNull
  public String                                               desc;

  /**
   * List with pairs of names and localized human-readable description texts for the configuration element.
   */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotBlank String>              locDesc;

  /** The data type of the element. */
  @XmlElement(required = true)
  @NotNull
  public ProcessConstants.AdeptDataType                       type;

  /** Whether the configuration element is optional. */
  @XmlElement(required = true)
  @NotNull
  public Boolean                                              optional;

  /**
   * Type-specific restrictions of the configuration element.
   */
  public List<String>                                         restrictions;

  /** User-defined attributes of the configuration element. */
  @XmlElementWrapper(nillable = true)
  public Map<@NotBlank String, @NotBlank String>              userAttributes;
}
