package de.bellero.ilm.core.worklistmanager;

import de.bellero.ilm.model.worklistmodel.WorklistRevision;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Clients are notified about changes of their worklist by means of this method. The update object specifies the list of
 * added, removed and modified work items along with new revision number (see
 * {@link ClientWorklistService#getRevision(String)}) and total size of the user's worklist. Return object exists to
 * inject the current revision for this listener.
 * 
 */
public interface ClientWorklistRevRespectingCallback extends ClientWorklistCallback
{

  /**
   * The revision of this callback
   * 
   * @return the current revision of this callback
   * 
   */
  @NotNull
  @Valid
  WorklistRevision getRevision();
}
