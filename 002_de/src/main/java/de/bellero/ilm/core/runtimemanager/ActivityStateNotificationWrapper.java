package de.bellero.ilm.core.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ActivityStateNotification;
import de.bellero.adept2.core.runtimemanager.LocalActivityStateNotifier;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.processmodel.Transformation;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

/**
 * Wraps activity state notifications by transforming adept objects to interface model and cleaning up afterwards in
 * case of permanent state changes
 * 
 */
public class ActivityStateNotificationWrapper implements ActivityStateNotification
{

  /** the callback receiving the events */
  protected final ActivityStateCallback                         asc;

  /** should the next resume notification be ignored? */
  protected boolean                                             ignoreResumed;

  /** uuid of the asc that the new listener URIs will belong to after resume (optional) */
  protected UUID                                                callbackAfterResume;

  /** the session the current activity belongs to */
  protected final SessionToken                                  session;

  /** the activity the asc follows */
  protected final EBPInstanceReference                          jActivity;

  /** map with all current registered activity state listeners */
  protected final ConcurrentMap<EBPInstanceReference, ActivityStateNotificationWrapper> listeners;

  /** entity to register at on (un)registiration */
  protected final LocalActivityStateNotifier                    lasn;

  /** list of uris the asc was registered at */
  protected URI[]                                               regUris;

  /**
   * Create a new wrapper to follow an activity state
   *
   * @param asc
   *          the callback to notify of events
   * @param ignoreResumed
   *          should the next resume event be ignores? (can be the case if supplied on a suspend action)
   * @param session
   *          the session the current activity belongs to
   * @param jActivity
   *          the activity we follow changes on
   * @param listeners
   *          map with all activity state listeners
   * @param lasn
   *          entity to (un)register on
   */
  public ActivityStateNotificationWrapper(ActivityStateCallback asc, boolean ignoreResumed, SessionToken session,
      EBPInstanceReference jActivity, ConcurrentMap<EBPInstanceReference, ActivityStateNotificationWrapper> listeners,
      LocalActivityStateNotifier lasn)
  {
    // The callback is mandatory because every notification and every id comparison goes through
    // it.
    this.asc = ArgChecks.notNull(asc, "asc");
    this.ignoreResumed = ignoreResumed;
    // No redelivery target at creation, so the first resume that is not ignored cleans up unless
    // setCallbackAfterResume was called before.
    this.callbackAfterResume = null;
    this.session = ArgChecks.notNull(session, "session");
    this.jActivity = ArgChecks.notNull(jActivity, "jActivity");
    this.listeners = ArgChecks.notNull(listeners, "listeners");
    this.lasn = ArgChecks.notNull(lasn, "lasn");
  }

  /**
   * Saves the tracked uris
   * 
   * @param uris
   *          the uris to follow
   */
  public void init(URI[] uris)
  {
    // The array is cloned so later changes by the caller do not alter the registered URIs; an
    // empty or null array is rejected.
    this.regUris = ArgChecks.notEmpty(uris, "uris").clone();
  }

  /**
   * Getter for the uris we monitor. Returns a copy of the array
   * 
   * @return the uris of this listener
   * 
   */
  public URI[] getUris()
  {
    // A copy is returned so callers cannot change the registered URIs; this fails if init was
    // never called.
    return regUris.clone();
  }

  /**
   * The id of the asc, that carries this wrapper
   * 
   * @return the id
   */
  public UUID getId()
  {
    return asc.getId();
  }

  /**
   * Set the id the recipient on the wrapped asc the <b>NEXT</b> (and only the next!) resumed event should be
   * redelivered to. Does nothing, if redelivered is not possible.
   * 
   * @param id
   *          id of the asc the resumed event shall be redelivered to
   * @return optionally the new URIs of the wrapped ASC
   * 
   */
  public URI[] setCallbackAfterResume(UUID id)
  {
    URI[] ret = null;

    // The id is stored even when it names another callback, so the next resume reports it and then
    // cleans up this wrapper.
    this.callbackAfterResume = id;

    // URIs are returned only when the resume stays with this callback, because only then does this
    // wrapper keep listening.
    if (asc.getId().equals(id))
      ret = getUris();

    return ret;
  }

  @Override
  public void activityClosed(EBPInstanceReference activity, String sessionId)
  {
    // Closed is final, so cleanup runs in finally even if the callback throws.
    try
    {
      // transform and notify
      this.asc.activityClosed(Transformation.toIlm(activity), sessionId);
    }
    finally
    {
      // in all cases: cleanup
      cleanup();
    }
  }

  @Override
  public void activitySuspended(EBPInstanceReference activity, String sessionId)
  {
    // transform and notify, but do not cleanup
    this.asc.activitySuspended(Transformation.toIlm(activity), sessionId);
  }

  @Override
  public void activitySuspended(EBPInstanceReference activity, String sessionId, long timeout)
  {
    // transform and notify, but do not cleanup
    this.asc.activitySuspended(Transformation.toIlm(activity), sessionId, timeout);
  }

  @Override
  public void activityResumed(EBPInstanceReference activity, String sessionId, URI[] newListener)
  {
    // A single resume is swallowed when the wrapper was created on a suspend action; that resume
    // neither notifies nor cleans up.
    if (!ignoreResumed)
    {
      try
      {
        // transform and notify, but do not cleanup
        this.asc.activityResumed(Transformation.toIlm(activity), sessionId,
            ObjectTools.transformNullSafe(newListener, Arrays::asList), this.callbackAfterResume);
      }
      finally
      {
        // in all cases
        // do not cleanup - if the asc is meant to continue listening:
        // keep the activity state listener (this one!) until it is closed
        // or failed (final stati); otherwise call the cleanup
        if (!this.asc.getId().equals(callbackAfterResume))
          cleanup();
      }
    }
    else
    {
      // ignore one resume (only)
      this.ignoreResumed = false;
    }
  }

  @Override
  public void activityReset(EBPInstanceReference activity, String sessionId)
  {
    // Reset ends this listener as well; cleanup runs even if the callback throws.
    try
    {
      // transform and notify
      this.asc.activityReset(Transformation.toIlm(activity), sessionId);
    }
    finally
    {
      // in all cases: cleanup
      cleanup();
    }
  }

  @Override
  public void activitySignalled(EBPInstanceReference activity, String sessionId, int signal)
  {
    // transform and notify, but do not cleanup
    this.asc.activitySignalled(Transformation.toIlm(activity), sessionId, signal);
  }

  @Override
  public void activityFailed(EBPInstanceReference activity, String sessionId, String errorMessage, String state,
      long errorCode)
  {
    // Failed is final; cleanup runs even if the callback throws.
    try
    {
      // transform and notify
      this.asc.activityFailed(Transformation.toIlm(activity), sessionId, errorCode, errorMessage, state);
    }
    finally
    {
      // in all cases: cleanup
      cleanup();
    }

  }

  /**
   * Removes the current listener from the internal administration
   * 
   */
  protected void cleanup()
  {
    // remove it from this class internal map
    this.listeners.remove(this.jActivity, this);
    // deregister from NotificationManager
    lasn.unregisterActivityStateListener(session, jActivity, this);
  }
}
