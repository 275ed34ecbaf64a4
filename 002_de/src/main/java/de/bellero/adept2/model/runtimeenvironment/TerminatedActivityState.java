package de.bellero.adept2.model.runtimeenvironment;


/**
 * The state of an activity that ended at its runtime manager: how it ended and, if it failed, the
 * error; if it was suspended, the time after which it is resumed.
 */
public class TerminatedActivityState extends ActivityState
{
	private static final long serialVersionUID = 1L;

	/**
	 * How an activity ended.
	 */
	public enum TerminatedState
	{
		/** finished, output written */
		CLOSED,
		/** suspended */
		SUSPENDED,
		/** reset */
		RESET,
		/** failed */
		FAILED
	}

	private final TerminatedState terminatedState;
	private final Long suspendTimeout;
	private final String errorMessage;
	private final String errorState;
	private final Long errorCode;

	/**
	 * @param terminatedState how the activity ended
	 */
	public TerminatedActivityState(TerminatedState terminatedState)
	{
		// Carries no signal, timeout or error data, so those getters return null.
		this(terminatedState, null, null, null, null, null);
	}

	/**
	 * An activity that failed with the error code.
	 *
	 * @param errorCode the error code
	 */
	public TerminatedActivityState(long errorCode)
	{
		// A FAILED state with only an error code; message and state stay null, so with code 5
		// toString appends " (5: null)".
		this(TerminatedState.FAILED, null, null, null, null, errorCode);
	}

	/**
	 * @param terminatedState how the activity ended
	 * @param lastSignal the last signal sent to it, may be null
	 * @param suspendTimeout for suspended activities the time (ms) after which it is resumed, may be null
	 * @param errorMessage for failed activities the message, may be null
	 * @param errorState for failed activities the state in which it failed, may be null
	 * @param errorCode for failed activities the error code, may be null
	 */
	public TerminatedActivityState(TerminatedState terminatedState, Integer lastSignal, Long suspendTimeout,
			String errorMessage, String errorState, Long errorCode)
	{
		// The base state is always TERMINATED; how the activity ended is kept in terminatedState.
		super(State.TERMINATED, lastSignal);
		this.terminatedState = terminatedState;
		this.suspendTimeout = suspendTimeout;
		this.errorMessage = errorMessage;
		this.errorState = errorState;
		this.errorCode = errorCode;
	}

	public TerminatedState getTerminatedState()
	{
		return terminatedState;
	}

	public Long getSuspendTimeout()
	{
		return suspendTimeout;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getErrorState()
	{
		return errorState;
	}

	public Long getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String toString()
	{
		// The error part is appended only when an error code is set, so a message without a code
		// never shows up here.
		return super.toString() + " " + terminatedState + (null == errorCode ? "" : " (" + errorCode + ": " + errorMessage + ")");
	}
}
