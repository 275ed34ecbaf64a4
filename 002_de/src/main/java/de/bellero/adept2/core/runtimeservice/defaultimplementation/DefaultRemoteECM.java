/*
 * Forwards execution-control requests for a running activity (suspend, close, reset, abort,
 * signal) to the remote execution that runs it, as execution messages. Every sender takes the same
 * path. The activity manager maps session and activity to the execution's session ID, and the
 * runtime environment supplies that execution's message receiver and a new message ID. The
 * protected send methods build the message with a false reply flag and return once it is handed
 * over, while the public methods pass true, wait up to a timeout and return a Boolean result. An
 * unknown execution session becomes an IllegalArgumentException that keeps the original cause, and
 * killActivity waits for termination before reporting a silent execution as failed.
 */
package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.AbstractExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ActivityManager;
import de.bellero.adept2.core.runtimeservice.RemoteExecutionControlManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.CloseMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.KillMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ResetMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.SuspendMessage;
import de.bellero.adept2.util.types.Pair;

import java.util.logging.Level;

public class DefaultRemoteECM extends AbstractExecutionControlManager implements RemoteExecutionControlManager {

  /**
   * Source of message receivers and message IDs for every sender here, and the place where an
   * execution that ignores an abort is reported as failed.
   */
  protected final DefaultRemoteRuntimeEnvironment runtimeEnvironments;
  /**
   * How long killActivity waits for the activity to terminate before failing it; passed unchanged
   * to waitForTermination.
   */
  protected final long                            killTimeout;


  public DefaultRemoteECM(AbstractAuthenticatedService service, ActivityManager activityManager, DefaultRemoteRuntimeEnvironment runtimeEnvironments, long killTimeout) {
    super(service, activityManager);
    this.runtimeEnvironments = runtimeEnvironments;
    this.killTimeout = killTimeout;
  }


  @Override
  protected void sendSuspendMessage(SessionToken session, EBPInstanceReference activity) {
    // The order is fixed: the receiver is looked up by the execution's session ID, which must be
    // resolved from the activity first. The false flag asks for no reply, so nothing waits after
    // sendMessageToExecution.
    try {
      String sessionID = activityManager.getSessionID(session, activity);
      ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
      // A new ID is drawn for every message, even when the same request is sent again.
      long messageID = runtimeEnvironments.getNextMessageID();
      ExecutionMessage message = new SuspendMessage(messageID, sessionID, false);
      receiver.sendMessageToExecution(message);
    } catch (UnknownSessionException use) {
      String msg = "Could not send suspend request to the execution of activity '%s'. Probably the activity is not running (any more).";
      msg = String.format(msg, activity);
      throw new IllegalArgumentException(msg, use);
    }
  }


  @Override
  protected void sendCloseMessage(SessionToken session, EBPInstanceReference activity) {
    try {
      String sessionID = activityManager.getSessionID(session, activity);
      ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
      long messageID = runtimeEnvironments.getNextMessageID();
      // Same steps as sendSuspendMessage, only the message type differs.
      ExecutionMessage message = new CloseMessage(messageID, sessionID, false);
      receiver.sendMessageToExecution(message);
    } catch (UnknownSessionException use) {
      String msg = "Could not send close request to the execution of activity '%s'. Probably the activity is not running (any more).";
      msg = String.format(msg, activity);
      throw new IllegalArgumentException(msg, use);
    }
  }


  @Override
  protected void sendResetMessage(SessionToken session, EBPInstanceReference activity) {
    try {
      String sessionID = activityManager.getSessionID(session, activity);
      ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
      long messageID = runtimeEnvironments.getNextMessageID();
      ExecutionMessage message = new ResetMessage(messageID, sessionID, false);
      receiver.sendMessageToExecution(message);
    } catch (UnknownSessionException use) {
      String msg = "Could not send reset request to the execution of activity '%s'. Probably the activity is not running (any more).";
      msg = String.format(msg, activity);
      throw new IllegalArgumentException(msg, use);
    }
  }


  @Override
  protected void sendKillMessage(SessionToken session, EBPInstanceReference activity) {
    try {
      String sessionID = activityManager.getSessionID(session, activity);
      ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
      long messageID = runtimeEnvironments.getNextMessageID();
      // The message type is KillMessage, while the error text below calls it an abort request, the
      // same wording killActivity uses.
      ExecutionMessage message = new KillMessage(messageID, sessionID, false);
      receiver.sendMessageToExecution(message);
    } catch (UnknownSessionException use) {
      String msg = "Could not send abort request to the execution of activity '%s'. Probably the activity is not running (any more).";
      msg = String.format(msg, activity);
      throw new IllegalArgumentException(msg, use);
    }
  }


  @Override
  protected void sendSignalMessage(SessionToken session, EBPInstanceReference activity, int signal) {
    try {
      String sessionID = activityManager.getSessionID(session, activity);
      ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
      long messageID = runtimeEnvironments.getNextMessageID();
      // The signal number is passed through unchanged; no range check is made here.
      ExecutionMessage message = new SignalMessage(signal, messageID, sessionID, false);
      receiver.sendMessageToExecution(message);
    } catch (UnknownSessionException use) {
      String msg = "Could not send signal '%d' to the execution of activity '%s'. Probably the activity is not running (any more).";
      msg = String.format(msg, signal, activity);
      throw new IllegalArgumentException(msg, use);
    }
  }


  /**
   * Sends a suspend request that asks for a reply and blocks for up to timeout inside
   * sendMessageToExecution; an InterruptedException from that wait reaches the caller.
   */
  @Override
  public Boolean suspendActivity(SessionToken session, EBPInstanceReference activity, long timeout)
      throws InterruptedException {
    try {
      String sessionID = activityManager.getSessionID(session, activity);
      ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
      long messageID = runtimeEnvironments.getNextMessageID();
      ReplyMessage<Boolean> message = new SuspendMessage(messageID, sessionID, true);
      // The pair holds the reply message and a Boolean that stands as the result when no usable
      // boolean reply is found.
      Pair<ReplyMessage<?>, Boolean> reply = receiver.sendMessageToExecution(message, timeout);
      ReplyMessage<?> msg = reply.getFirst();
      Boolean ret = reply.getSecond();
      // The instanceof test also rejects a null first element. With a BooleanReplyMessage carrying
      // false and a second element of true, false is returned. A reply carrying null, or a reply
      // of another type, leaves the second element as the result, so (null, true) returns true.
      if (msg instanceof BooleanReplyMessage) {
        Boolean replied = ((BooleanReplyMessage) msg).getReply();
        if (replied != null) {
          ret = replied;
        }
      }
      return ret;
    } catch (UnknownSessionException use) {
      String msg = "Could not send suspend request to the execution of activity '%s'. Probably the activity is not running (any more).";
      msg = String.format(msg, activity);
      throw new IllegalArgumentException(msg, use);
    }
  }


  /**
   * Same request-and-wait pattern and Boolean rule as suspendActivity, with a CloseMessage.
   */
  @Override
  public Boolean finishActivity(SessionToken session, EBPInstanceReference activity, long timeout)
      throws InterruptedException {
    try {
      String sessionID = activityManager.getSessionID(session, activity);
      ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
      long messageID = runtimeEnvironments.getNextMessageID();
      ReplyMessage<Boolean> message = new CloseMessage(messageID, sessionID, true);
      Pair<ReplyMessage<?>, Boolean> reply = receiver.sendMessageToExecution(message, timeout);
      ReplyMessage<?> msg = reply.getFirst();
      Boolean ret = reply.getSecond();
      if (msg instanceof BooleanReplyMessage) {
        Boolean replied = ((BooleanReplyMessage) msg).getReply();
        if (replied != null) {
          ret = replied;
        }
      }
      return ret;
    } catch (UnknownSessionException use) {
      String msg = "Could not send close request to the execution of activity '%s'. Probably the activity is not running (any more).";
      msg = String.format(msg, activity);
      throw new IllegalArgumentException(msg, use);
    }
  }


  @Override
  public Boolean resetActivity(SessionToken session, EBPInstanceReference activity, long timeout)
      throws InterruptedException {
    try {
      String sessionID = activityManager.getSessionID(session, activity);
      ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
      long messageID = runtimeEnvironments.getNextMessageID();
      // Same as suspendActivity apart from the ResetMessage.
      ReplyMessage<Boolean> message = new ResetMessage(messageID, sessionID, true);
      Pair<ReplyMessage<?>, Boolean> reply = receiver.sendMessageToExecution(message, timeout);
      ReplyMessage<?> msg = reply.getFirst();
      Boolean ret = reply.getSecond();
      if (msg instanceof BooleanReplyMessage) {
        Boolean replied = ((BooleanReplyMessage) msg).getReply();
        if (replied != null) {
          ret = replied;
        }
      }
      return ret;
    } catch (UnknownSessionException use) {
      String msg = "Could not send reset request to the execution of activity '%s'. Probably the activity is not running (any more).";
      msg = String.format(msg, activity);
      throw new IllegalArgumentException(msg, use);
    }
  }


  @Override
  public Boolean sendSignalToActivity(SessionToken session, EBPInstanceReference activity, int signal, long timeout)
      throws InterruptedException {
    try {
      String sessionID = activityManager.getSessionID(session, activity);
      ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
      long messageID = runtimeEnvironments.getNextMessageID();
      // The signal is the first constructor argument, ahead of the message ID, unlike the other
      // message types.
      ReplyMessage<Boolean> message = new SignalMessage(signal, messageID, sessionID, true);
      Pair<ReplyMessage<?>, Boolean> reply = receiver.sendMessageToExecution(message, timeout);
      ReplyMessage<?> msg = reply.getFirst();
      Boolean ret = reply.getSecond();
      if (msg instanceof BooleanReplyMessage) {
        Boolean replied = ((BooleanReplyMessage) msg).getReply();
        if (replied != null) {
          ret = replied;
        }
      }
      return ret;
    } catch (UnknownSessionException use) {
      String msg = "Could not send signal '%d' to the execution of activity '%s'. Probably the activity is not running (any more).";
      msg = String.format(msg, signal, activity);
      throw new IllegalArgumentException(msg, use);
    }
  }


  /**
   * Waits up to killTimeout for the activity to terminate and, if it does not, reports its
   * execution as failed through the runtime environment.
   */
  @Override
  protected void killActivity(SessionToken parentSession, EBPInstanceReference activity) {
    // Starts false so that an interrupted wait falls through to the failure branch below.
    boolean terminated = false;
    try {
      ActivityState state = activityManager.waitForTermination(parentSession, activity, killTimeout);
      // Only TERMINATED counts as done, so an execution still shutting down after the timeout is
      // failed here.
      terminated = (state == null) || (state.getState() == ActivityState.State.TERMINATED);
    } catch (InterruptedException ie) {
      String msg = String.format("Interrupted while waiting for activity '%s'. Abortingthe activity immediately without waiting", activity);
      logger.info(msg);
      // Restores the interrupt flag that catching InterruptedException cleared, so code further up
      // the call stack still sees the interruption.
      Thread.currentThread().interrupt();
    }
    // A null state from the wait is taken as terminated as well, so no failure is reported in that
    // case.
    if (!terminated) {
      String sessionID = activityManager.getSessionID(parentSession, activity);
      // Without a session ID there is no execution to fail, so nothing more is done.
      if (sessionID != null) {
        // The failure is reported under the child session obtained from the parent session, not
        // under the parent session itself.
        SessionToken session = getChildSession(parentSession);
        String msg = String.format("The execution of activity '%s' did not respond to an abort. The activity will be set to failed."
            , activity);

        logger.info(msg);
        try {
          // The log text is reused as the failure message, along with a fixed error code string, a
          // fixed number and null as the last argument.
          runtimeEnvironments.uncheckedApplicationFailed(session, sessionID, msg,
              "ADEPT2:RuntimeManager:ComponentStopped", 666666l, null);
        } catch (UnknownSessionException use) {
          msg = String.format(
              "The session ID '%s' of activity '%s' did not exist any more when trying to fail it after it did not respond to an abort request. Obviously it has terminated finally."
              , sessionID, activity);
          logger.log(Level.INFO, msg, use);
        }
      }
    }
  }
}
