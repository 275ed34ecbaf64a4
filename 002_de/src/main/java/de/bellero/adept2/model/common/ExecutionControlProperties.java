package de.bellero.adept2.model.common;

import java.io.Serializable;

/**
 * The execution control properties of an activity: whether a running activity may be suspended,
 * reset or closed.
 */
public class ExecutionControlProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	/** whether the activity may be suspended */
	private final boolean suspensible;

	/** whether the activity may be reset */
	private final boolean resettable;

	/** whether the activity may be closed */
	private final boolean closable;

	/**
	 * @param suspensible whether the activity may be suspended
	 * @param resettable whether the activity may be reset
	 * @param closable whether the activity may be closed
	 */
	public ExecutionControlProperties(boolean suspensible, boolean resettable, boolean closable) {
		this.suspensible = suspensible;
		this.resettable = resettable;
		this.closable = closable;
	}

	/**
	 * @return whether the activity may be suspended
	 */
	public boolean isSuspensible() {
		return suspensible;
	}

	/**
	 * @return whether the activity may be reset
	 */
	public boolean isResettable() {
		return resettable;
	}

	/**
	 * @return whether the activity may be closed
	 */
	public boolean isClosable() {
		return closable;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null, so equals(null) returns false without a separate check.
		if (!(obj instanceof ExecutionControlProperties)) {
			return false;
		}
		ExecutionControlProperties other = (ExecutionControlProperties) obj;
		return suspensible == other.suspensible && resettable == other.resettable && closable == other.closable;
	}

	@Override
	public int hashCode() {
		// Each flag has its own bit, so all eight combinations hash to distinct values 0 to 7,
		// e.g. suspensible and closable give 4 + 1 = 5.
		return (suspensible ? 4 : 0) + (resettable ? 2 : 0) + (closable ? 1 : 0);
	}

	@Override
	public String toString() {
		return "suspensible=" + suspensible + ", resettable=" + resettable + ", closable=" + closable;
	}
}
