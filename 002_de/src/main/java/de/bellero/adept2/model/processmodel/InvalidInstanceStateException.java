package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;

import java.util.UUID;

/**
 * Thrown when an operation is not possible in the current execution or migration status of an
 * instance.
 */
public class InvalidInstanceStateException extends Exception {

	private static final long				serialVersionUID	= 1L;

	/** The ID of the instance. */
	private final UUID						instanceID;

	/** The execution status that prevents the operation or <code>null</code>. */
	private final InstanceExecutionStatus	executionStatus;

	/** The migration status that prevents the operation or <code>null</code>. */
	private final InstanceMigrationStatus	migrationStatus;

	/**
	 * @param instanceID the ID of the instance
	 * @param executionStatus the execution status that prevents the operation
	 * @param message the message
	 */
	public InvalidInstanceStateException(UUID instanceID, InstanceExecutionStatus executionStatus, String message) {
		super(message);
		this.instanceID = instanceID;
		this.executionStatus = executionStatus;
		// Each constructor sets exactly one status; the null one tells callers which kind of
		// status prevented the operation.
		this.migrationStatus = null;
	}

	/**
	 * @param instanceID the ID of the instance
	 * @param migrationStatus the migration status that prevents the operation
	 * @param message the message
	 */
	public InvalidInstanceStateException(UUID instanceID, InstanceMigrationStatus migrationStatus, String message) {
		super(message);
		this.instanceID = instanceID;
		this.executionStatus = null;
		// The migration variant leaves the execution status null.
		this.migrationStatus = migrationStatus;
	}

	/**
	 * @return the ID of the instance
	 */
	public UUID getInstanceID() {
		return this.instanceID;
	}

	/**
	 * @return the execution status that prevents the operation or <code>null</code> if the
	 *         migration status prevents it
	 */
	public InstanceExecutionStatus getInstanceExecutionStatus() {
		return this.executionStatus;
	}

	/**
	 * @return the migration status that prevents the operation or <code>null</code> if the
	 *         execution status prevents it
	 */
	public InstanceMigrationStatus getInstanceMigrationStatus() {
		return this.migrationStatus;
	}

	/**
	 * @return the name of the status that prevents the operation
	 */
	public String getPreventingState() {
		// The execution status wins when it is set; the constructors never set both.
		if (this.executionStatus != null) {
			return this.executionStatus.name();
		}
		// Null only if a constructor was given a null status.
		return this.migrationStatus == null ? null : this.migrationStatus.name();
	}
}
