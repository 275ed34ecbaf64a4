/*
 * Adapts the ADEPT core's instance state notifications to an ILM InstanceStateCallback, converting
 * data containers, agents, instance references and URI arrays to their ILM forms before forwarding
 * them. After construction, init must be called with the registration URIs before getUris works or
 * setCallbackAfterResume can return them. Finish, failure and most resumes remove the wrapper from
 * the shared listener map and the local notifier, even when the callback throws.
 */
package de.bellero.ilm.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.InstanceStateNotification;
import de.bellero.adept2.core.executionmanager.LocalInstanceStateNotifier;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.processmodel.Transformation;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps an ILM instance state callback as an instance state notification for the ADEPT core, transforming the AF2
 * data (e.g. data containers) to ILM. This is done by this wrapper.<br>
 *
 */
public class InstanceStateNotificationWrapper implements InstanceStateNotification {

  protected final InstanceStateCallback isc;
  /**
   * Set when the first resume after registration must be skipped; that skipped resume clears it,
   * so later resumes are forwarded.
   */
  protected boolean ignoreResumed;
  /**
   * Id of the callback that should keep listening after the next forwarded resume; null until
   * setCallbackAfterResume is called.
   */
  protected UUID callbackAfterResume;
  protected final SessionToken session;
  /**
   * Map shared with the registering code and keyed by instance id; cleanup removes an entry only
   * if it still maps to this wrapper.
   */
  protected final ConcurrentMap<UUID, InstanceStateNotificationWrapper> listeners;
  protected final LocalInstanceStateNotifier lisn;
  protected final Logger logger;
  /**
   * Registration URIs; they stay null until init runs, so getUris needs init first.
   */
  protected URI regUris[];

  public InstanceStateNotificationWrapper(InstanceStateCallback isc, boolean ignoreResumed, SessionToken session,
                                          ConcurrentMap<UUID, InstanceStateNotificationWrapper> listeners, LocalInstanceStateNotifier lisn,
                                          Logger logger) {
    this.isc = ArgChecks.notNull(isc, "isc");
    this.ignoreResumed = ignoreResumed;
    this.callbackAfterResume = null;
    this.session = ArgChecks.notNull(session, "session");
    this.listeners = ArgChecks.notNull(listeners, "listeners");
    this.lisn = ArgChecks.notNull(lisn, "lisn");
    this.logger = ArgChecks.notNull(logger, "logger");
  }

  public void init(URI[] uris) {
    // ArgChecks.notEmpty checks the array, and the clone keeps later changes by the caller out of
    // the stored URIs.
    this.regUris = ArgChecks.notEmpty(uris, "uris").clone();
  }

  public URI[] getUris() {
    return regUris.clone();
  }

  public UUID getId() {
    return isc.getId();
  }

  /**
   * Records which callback should survive the next resume. It returns this wrapper's URIs only
   * when that id is its own callback's id and returns null for any other id.
   */
  public URI[] setCallbackAfterResume(UUID id) {
    URI[] ret = null;
    this.callbackAfterResume = id;
    if (isc.getId().equals(id)) {
      ret = getUris();
    }
    return ret;
  }

  @Override
  public void instanceFinished(UUID instId, DataContainer dc) {
    try {
      isc.instanceFinished(instId, toIlmDc(instId, dc));
    } finally {
      // A finished instance sends no further events, so the wrapper unregisters even if the
      // callback throws.
      cleanup(instId);
    }
  }

  @Override
  public void instanceSuspended(UUID instId) {
    isc.instanceSuspended(instId);
  }

  @Override
  public void instanceResumed(UUID instId, URI[] newListener) {
    if (!ignoreResumed) {
      try {
        isc.instanceResumed(instId, ObjectTools.transformNullSafe(newListener, Arrays::asList), callbackAfterResume);
      } finally {
        // Unregisters unless callbackAfterResume names this wrapper's own callback; a null
        // callbackAfterResume never equals the id, so that case unregisters too.
        if (!isc.getId().equals(callbackAfterResume)) {
          cleanup(instId);
        }
      }
    } else {
      ignoreResumed = false; // first resume after register was ignored
    }
  }

  @Override
  public void instanceFailed(UUID instId, DataContainer dc, String errorMessage, String state, long errorCode) {
    try {
      isc.instanceFailed(instId, toIlmDc(instId, dc), errorCode, errorMessage, state);
    } finally {
      cleanup(instId);
    }
  }

  @Override
  public void autoStartPending(EBPInstanceReference act, long termTime, QualifiedAgent agent, URI[] rtMgr, boolean rtmResolved) {
    // A null rtMgr array stays null instead of becoming an empty list.
    isc.autoStartPending(Transformation.toIlm(act), termTime, de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(agent),
                         null != rtMgr ? ArrayTools.toList(rtMgr) : null, rtmResolved);
  }

  /**
   * Returns null both for a null container and when the transformation throws
   * InvalidDataContainerException, so the callback then gets a null output. The failure is only
   * logged as a warning.
   */
  protected de.bellero.ilm.model.datamanagement.DataContainer toIlmDc(UUID instId, DataContainer dc) {
    de.bellero.ilm.model.datamanagement.DataContainer ret = null;
    if (null != dc) {
      try {
        ret = de.bellero.ilm.model.datamanagement.Transformation.toIlm(dc);
      } catch (InvalidDataContainerException idce) {
        if (logger.isLoggable(Level.WARNING)) {
          String msg = "Cannot transform the data container to ILM due to the implementation class of the data container of instance '%s'.";
          msg = String.format(msg, instId);
          logger.log(Level.WARNING, msg, idce);
        }
      }
    }
    return ret;
  }

  protected void cleanup(UUID instId) {
    // The two-argument remove leaves the map unchanged if a different wrapper is now registered
    // for the same instance id.
    listeners.remove(instId, this);
    lisn.unregisterInstanceStateListener(session, instId, this);
  }
  
}
