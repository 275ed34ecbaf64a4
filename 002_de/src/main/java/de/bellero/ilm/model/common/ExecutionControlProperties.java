package de.bellero.ilm.model.common;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Universal execution properties for entities in the BelleRo engine.
 * 
 */
@XmlType(name = "ExecutionControlProperties")
public class ExecutionControlProperties implements Serializable
{

  /** sid */
  private static final long serialVersionUID = 1L;

  /** Can the suspend-flag in execution messages be set? */
  @NotNull
  @XmlElement(required = true)
  public Boolean            suspensible;

  /** Can the reset-flag in execution messages or management actions be set? */
  @NotNull
  @XmlElement(required = true)
  public Boolean            resettable;

  /** Can the close-flag in execution messages or management actions be set? */
  @NotNull
  @XmlElement(required = true)
  public Boolean            closable;

}
