/*
 * Declares the ILM-side listener for lifecycle events of an execution instance: finish,
 * suspension, resumption, failure and a pending automatic start. Every event method except
 * autoStartPending takes the instance id, and getId identifies the listener itself.
 */
package de.bellero.ilm.core.executionmanager;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public interface InstanceStateCallback {

  @NotNull
  public UUID getId();

  public void instanceFinished(@NotNull UUID instId, @Valid DataContainer output);

  public void instanceSuspended(@NotNull UUID instId);

  /**
   * callbackAfterResume is the id last passed to the wrapper's setCallbackAfterResume, or null if
   * none was set; the wrapper stays registered after this call only when it equals getId.
   */
  public void instanceResumed(@NotNull UUID instId, List<URI> newListener, UUID callbackAfterResume);

  public void instanceFailed(@NotNull UUID instId, @Valid DataContainer output, @NotNull Long errorCode,
                             String errorMessage, String errorState);

  public void autoStartPending(@NotNull @Valid EbpInstanceReference act,
                               @NotNull Long termTime,
                               @NotNull @Valid QualifiedAgent qa,
                               List<URI> rtMgr, @NotNull Boolean rtmResolved);

}
