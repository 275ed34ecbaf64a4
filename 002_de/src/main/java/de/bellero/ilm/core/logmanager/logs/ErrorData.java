package de.bellero.ilm.core.logmanager.logs;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Error details of a failed execution; only the code is required, while state and message may be
 * null.
 */
@XmlType(name = "ErrorData")
public class ErrorData implements Serializable {

  /** For serialization. */
  private static final long serialVersionUID = 1L;

  /** The error code (if supported by the implementation) */
  @NotNull
  @XmlElement(required = true)
  public Long errorCode;

  /** The error state (if supported by the implementation) (may be null) */
  public String errorState;

  /** The error message (may be null) */
  public String errorMessage;

}
