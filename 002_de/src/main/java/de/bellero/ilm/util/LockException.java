package de.bellero.ilm.util;

import de.bellero.adept2.util.ObjectTools;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Will be thrown by the LockManager during various operations. There are
 * different types which should be checked if it makes sense.
 */
@XmlType(name = "LockException")
public class LockException extends IlmException {

	/**
	 * Serialized form version.
	 */
	private static final long serialVersionUID = 1L;

	/** locked resource object, must not be changed */
	@NotNull
	@XmlElement(required = true)
	public String lockedObject;
	/** the conflicting lock, if there is any */
	public String lockOwner;
	/** type of lock resulting in this exception */
	@NotEmpty
	@XmlElement(required = true)
	public String lockType;

	/**
	 * No-argument constructor for unmarshalling; the required fields stay null until filled.
	 */
	public LockException() {
	}

	/**
	 * Throws NullPointerException if le or its locked object is null.
	 */
	public LockException(@NotNull de.bellero.adept2.util.LockException le) {
		// The lock details are copied as strings so the client needs no lock manager types.
		super(le);
		this.lockedObject = le.getLockedObject().toString();
		// lockOwner stays null when there is no conflicting lock.
		this.lockOwner = ObjectTools.transformNullSafe(le.getLockOwner(), o -> o.toString());
		this.lockType = le.getLockType();
	}

}
