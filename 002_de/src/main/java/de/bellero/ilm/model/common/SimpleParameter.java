package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.processmodel.ProcessModelParameter;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Interface model representation for de.bellero.adept2.model.common.SimpleParameter
 * 
 */
@XmlType(name = "SimpleParameter")
@XmlSeeAlso(
  { ParameterValue.class, ProcessModelParameter.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes(value =
{ @JsonSubTypes.Type(ParameterValue.class), @JsonSubTypes.Type(ProcessModelParameter.class), })
public class SimpleParameter implements Serializable
{

  /** sid */
  private static final long      serialVersionUID = 1L;

  /**
   * The subclass name used for jaxb-deserialization
   */
  @XmlElement(required = true)
  @NotBlank
  public String                  subClass         = getClass().getSimpleName();

  /** name of the parameter */
  @NotEmpty
  @XmlElement(required = true)
  public String                  name;

  /** type of the parameter */
  @NotNull
  @XmlElement(required = true)
  public ProcessConstants.AdeptDataType type;

  /** optional user defined datatype name */
  public String                  udtName;

}
