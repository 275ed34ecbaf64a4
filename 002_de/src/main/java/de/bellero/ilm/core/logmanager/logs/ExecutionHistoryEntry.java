package de.bellero.ilm.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One logged state change of an execution instance; id, timestamp, instLogId and stateChange are
 * required, every other field may be absent. errorData is validated when present, and execMgrUris
 * lists where the instance is currently registered.
 */
@XmlType(name = "ExecutionHistoryEntry")
public class ExecutionHistoryEntry implements Serializable {

  /** For serialization */
  private static final long serialVersionUID = 1L;

  /**
   * The id of this execution history entry. Required property.
   */
  @NotNull
  @XmlElement(required = true)
  public Long id;

  /**
   * The time stamp of the state change. Required property.
   */
  @NotNull
  @XmlElement(required = true)
  public Long timestamp;
  
  /**
   * The id of the execution instance log. Required property.
   */
  @NotNull
  @XmlElement(required = true)
  public UUID instLogId;

  /**
   * The id of the node affected by this execution. May be null.
   */
  public Integer nodeId;

  /**
   * The iteration number of the node affected by this execution. May be null.
   */
  public Integer nodeIteration;

  /**
   * The state change described by this log entry. Required property.
   */
  @NotNull
  @XmlElement(required = true)
  public ExecutionHistory.StateChange stateChange;

  /**
   * The id of the agent. May be null.
   */
  public Long agentId;

  /**
   * The id of the organisational position of the agent. May be null.
   */
  public Long agentOrgPosId;

  /**
   * If available, a delay between a users client and the server (may be null).
   */
  public Long clientDelay;
  
  /**
   * A string with arbitrary data that can be used to query for executions.
   */
  public String arbitraryString;
  
  /**
   * The name of the template of the execution instance.
   */
  public String templateName;
  
  /**
   * The name of the execution instance.
   */
  public String instanceName;
  
  /**
   * The name of the node.
   */
  public String nodeName;

  /**
   * Whether the entry's execution instance supports the View-Only Feature. May be null.
   */
  public Boolean supportsViewOnly;
  
  /**
   * The error data of this entry. May be null.
   */
  @Valid
  public ErrorData errorData;
  
  /**
   * The execution manager URIs where the execution instance is currently registered. May be null.
   */
  public List<URI> execMgrUris;
  
}
