package de.bellero.ilm.core.runtimeservice;

import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Interface for messages with execution relation to other services.
 * 
 */
public interface ExecutionMessageCallback
{

  /**
   * Accepts the {@link ExecutionMessage} {@code msg} to a subordinated, internal demultiplexer.<br>
   * If no reply is expected, the message is discarded.
   * 
   * @param msg
   *          the message to enqueue
   * 
   */
  void notify(@NotNull @Valid ExecutionMessage msg);

}
