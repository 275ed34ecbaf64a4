package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.filter.BooleanComparison;
import de.bellero.ilm.model.filter.IntegerComparison;
import de.bellero.ilm.model.filter.LongComparison;
import de.bellero.ilm.model.filter.StringComparison;
import de.bellero.ilm.model.filter.UUIDComparison;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * Filter for execution history queries; each field restricts one property of ExecutionHistoryEntry
 * or ErrorData, and a null field applies no restriction on that property. The comparisons within
 * one list are logically connected. The state change and view-only filters are single comparisons
 * instead of lists. Error filters refer to the ErrorData attached to an entry, which may itself be
 * null.
 */
@XmlType(name = "ExecLogFilter")
public class ExecLogFilter implements Serializable {

  /** For serialization */
  private static final long serialVersionUID = 1L;

  /**
   * {@link ExecutionHistoryEntry#timestamp} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid LongComparison> timestampFilter;
  
  /**
   * {@link ExecutionHistoryEntry#instLogId} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid UUIDComparison> instLogIdFilter;

  /**
   * {@link ExecutionHistoryEntry#nodeId} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid IntegerComparison> nodeIdFilter;

  /**
   * {@link ExecutionHistoryEntry#nodeIteration} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid IntegerComparison> nodeIterationFilter;

  /**
   * {@link ExecutionHistoryEntry#stateChange} filter.
   */
  @Valid
  public StateChangeComparison stateChangeFilter;

  /**
   * {@link ExecutionHistoryEntry#agentId} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid LongComparison> agentIdFilter;

  /**
   * {@link ExecutionHistoryEntry#agentOrgPosId} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid LongComparison> orgPosIdFilter;

  /**
   * {@link ExecutionHistoryEntry#clientDelay} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid LongComparison> clientDelayFilter;

  /**
   * {@link ExecutionHistoryEntry#arbitraryString} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid StringComparison> arbitraryStringFilter;

  /**
   * {@link ExecutionHistoryEntry#nodeName} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid StringComparison> nodeNameFilter;

  /**
   * {@link ExecutionHistoryEntry#instanceName} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid StringComparison> instanceNameFilter;

  /**
   * {@link ExecutionHistoryEntry#templateName} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid StringComparison> templateNameFilter;

  /**
   * {@link ExecutionHistoryEntry#supportsViewOnly} filter. May be null.
   */
  @Valid
  public BooleanComparison supportsViewOnlyFilter;
  
  /**
   * {@link ErrorData#errorMessage} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid StringComparison> errorMessageFilter;
  
  /**
   * {@link ErrorData#errorState} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid StringComparison> errorStateFilter;
  
  /**
   * {@link ErrorData#errorCode} comparisons, all comparisons are logically connected. May be null.
   */
  public List<@Valid LongComparison> errorCodeFilter;
  
}
