package de.bellero.ilm.core.worklistmanager;

import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Interface for triggering work list updates.
 * 
 */
public interface ClientWorklistCallback
{

  /**
   * Clients are notified about changes of their worklist by means of this method. The update object specifies the list
   * of added, removed and modified work items along with new revision number (see
   * {@link ClientWorklistService#getRevision(String)}) and total size of the user's worklist.
   * 
   * @param update
   *          update object to deliver.
   */
  void updateWorklist(@NotNull @Valid WorklistUpdate update);

  /**
   * Clients are notified about changes of their worklist by means of this method. The update object specifies the list
   * of added, removed and modified work items along with new revision number (see
   * {@link ClientWorklistService#getRevision(String)}) and total size of the user's worklist.<br>
   * The Revision of the List is not respected.
   * 
   * @param update
   *          update object to deliver.
   * 
   */
  void updateAvailable(@NotNull @Valid WorklistUpdateNotification update);
}
