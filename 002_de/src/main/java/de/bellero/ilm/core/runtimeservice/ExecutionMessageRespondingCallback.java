package de.bellero.ilm.core.runtimeservice;

import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Callback interface of the service <b>providing</b> messages to allow for dealing with {@link ReplyMessage}
 * 
 */
public interface ExecutionMessageRespondingCallback extends ExecutionMessageCallback
{

  /**
   * Called for a given message {@literal msg}, assuming that this message is correctly populated. The return value of
   * the method defines a function result to be computed after all updates of the execution instance have happened.
   * 
   * @param msg
   *          the message to dispatch
   * @return the reply to the message OR {@code null}
   * 
   */
  @Valid
  ReplyMessage<?> dispatch(@NotNull @Valid ExecutionMessage msg);

}
