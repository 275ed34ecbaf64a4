/*
 * Holds a list of ExecutionHistoryEntry records as the content of a RemoteIteratorData, bound to
 * the XML type name ExecHistEntryRemoteIteratorData. Through the @Valid element type, bean
 * validation checks each entry's required id, timestamp, instLogId and stateChange, and its nested
 * error data.
 */
package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ExecHistEntryRemoteIteratorData")
public class ExecHistEntryRemoteIteratorData extends RemoteIteratorData<ExecutionHistoryEntry> {

  /** For serialization. */
  private static final long serialVersionUID = 1L;

  /** (Partial) result of the execution history entry retrieval. */
  public List<@Valid ExecutionHistoryEntry> entries;

  /*
   * (non-Javadoc)
   * @see de.bellero.ilm.model.common.collection.RemoteIteratorData#getContentAbstract()
   */
  @Override
  public List<ExecutionHistoryEntry> getContentAbstract() {
    return entries;
  }

  /*
   * (non-Javadoc)
   * @see de.bellero.ilm.model.common.collection.RemoteIteratorData#setContentAbstract(java.util.List)
   */
  @Override
  public void setContentAbstract(List<ExecutionHistoryEntry> content) {
    // Stores the given list by reference, so getContentAbstract returns that same list.
    entries = content;
  }

}
