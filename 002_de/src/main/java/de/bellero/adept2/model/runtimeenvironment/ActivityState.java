package de.bellero.adept2.model.runtimeenvironment;

import java.io.Serializable;

/**
 * The state of an activity at its runtime manager, with the last signal sent to it.
 */
public class ActivityState implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The states of an activity at a runtime manager.
	 */
	public enum State
	{
		/** the component is loaded and initialised */
		INITIALISING,
		/** the component runs */
		RUNNING,
		/** the component was asked to terminate (suspend, close, reset or kill) */
		TERMINATING,
		/** the component ended */
		TERMINATED
	}

	private final State state;
	/**
	 * An Integer, so that null can mean that no signal was sent.
	 */
	private final Integer lastSignal;

	public ActivityState(State state, Integer lastSignal)
	{
		// Neither argument is checked, so the state may also be null.
		this.state = state;
		this.lastSignal = lastSignal;
	}

	public State getState()
	{
		return state;
	}

	/** @return the last signal sent to the activity, null if none */
	public Integer getLastSignal()
	{
		return lastSignal;
	}

	@Override
	public String toString()
	{
		// For example, "RUNNING (signal 15)" with a signal, and "RUNNING" without one.
		return state + (null == lastSignal ? "" : " (signal " + lastSignal + ")");
	}
}
