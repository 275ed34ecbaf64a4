package de.bellero.ilm.core.runtimemanager;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Receiver for notifications regarding the state of activities
 * 
 */
public interface ActivityStateCallback
{

  /**
   * The implementaion MUST return an independent instance of {@link UUID} here. Client SHOULD make sure, that the
   * {@link #hashCode()} and {@link #equals(Object)} methods of the implementation of this interface correspond to this
   * uuid!
   * 
   * @return id of this callback to distinguish individual instances receiving a subset of state changes
   * 
   */
  @NotNull
  UUID getId();

  /**
   * The activity identified by {@code activity} has been CLOSED
   * 
   * @param activity
   *          the activity that was CLOSED
   * @param sessionId
   *          the session the activity belongs to
   * 
   */
  void activityClosed(@NotNull @Valid EbpInstanceReference activity, @NotNull String sessionId);

  /**
   * The activity identified by {@code activity} has been SUSPENDED
   * 
   * @param activity
   *          the activity that was SUSPENDED
   * @param sessionId
   *          the sessionId the activity belongs to
   * 
   */
  void activitySuspended(@NotNull @Valid EbpInstanceReference activity, @NotNull String sessionId);

  /**
   * The activity identified by {@code activity} has been SUSPENDED with the given {@code timeout}
   * 
   * @param activity
   *          the activity that was SUSPENDED
   * @param sessionId
   *          the sessionId the activity belongs to
   * @param timeout
   *          the time the activity will stay suspended
   * 
   */
  void activitySuspended(@NotNull @Valid EbpInstanceReference activity, @NotNull String sessionId, @NotNull long timeout);

  /**
   * The activity identified by {@code activity} has been RESUMED
   * 
   * @param activity
   *          the activity that was RESUMED
   * @param sessionId
   *          the session the activity belongs to
   * @param newListener
   *          the new URIs listener will be registered under after resume (optional)
   * @param callbackAfterResume
   *          uuid of the asc that the new listener URIs will belong to after resume (optional)
   * 
   */
  void activityResumed(@NotNull @Valid EbpInstanceReference activity, @NotNull String sessionId, List<URI> newListener,
      UUID callbackAfterResume);

  /**
   * The activity identified by {@code activity} has been RESET
   * 
   * @param activity
   *          the activity that was RESET
   * @param sessionId
   *          the session the activity belongs to
   * 
   */
  void activityReset(@NotNull @Valid EbpInstanceReference activity, @NotNull String sessionId);

  /**
   * The activity identified by {@code activity} has been SIGNALED
   * 
   * @param activity
   *          the activity that was SIGNALED
   * @param sessionId
   *          the session the activity belongs to
   * @param signal
   *          the signal the activity received
   * 
   */
  void activitySignalled(@NotNull @Valid EbpInstanceReference activity, @NotNull String sessionId, @NotNull int signal);

  /**
   * The activity identified by {@code activity} has been FAILED
   * 
   * @param activity
   *          the activity that was FAILED
   * @param sessionId
   *          the session the activity belongs to
   * @param errorCode
   *          the errorCode of the occurred failure
   * @param errorMessage
   *          the errorMessage of the occurred failure, may be {@code null}
   * @param state
   *          the state in which the activity failed, may be {@code null}
   */
  void activityFailed(@NotNull @Valid EbpInstanceReference activity, @NotNull String sessionId, @NotNull Long errorCode,
      String errorMessage, String state);

}
