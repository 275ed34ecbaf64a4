package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.processmodel.InstanceStatus;

import java.util.UUID;

/**
 * Default implementation of {@link InstanceStatus}.
 */
public class DefaultInstanceStatus implements InstanceStatus {

	private static final long		serialVersionUID	= 1L;

	/**
	 * The instance ID is final, so a status always belongs to the same instance.
	 */
	private final UUID				instanceID;

	private InstanceMigrationStatus	migrationStatus;

	/**
	 * Dates set by this class are milliseconds since the epoch. The explicit constructor accepts
	 * any long.
	 */
	private long					migrationStatusDate;

	private String					migrationStatusComment;

	private InstanceExecutionStatus	executionStatus;

	private long					executionStatusDate;

	private String					executionStatusComment;

	/**
	 * Creates an instance status set at the current time.
	 * @param instanceID the ID of the instance
	 * @param migrationStatus the migration status
	 * @param migrationStatusComment the comment of the migration status
	 * @param executionStatus the execution status
	 * @param executionStatusComment the comment of the execution status
	 */
	public DefaultInstanceStatus(UUID instanceID, InstanceMigrationStatus migrationStatus,
			String migrationStatusComment, InstanceExecutionStatus executionStatus, String executionStatusComment) {
		// currentTimeMillis is read twice, so the two dates can differ if the clock ticks between
		// the calls.
		this(instanceID, migrationStatus, System.currentTimeMillis(), migrationStatusComment, executionStatus,
				System.currentTimeMillis(), executionStatusComment);
	}

	/**
	 * Creates an instance status.
	 * @param instanceID the ID of the instance
	 * @param migrationStatus the migration status
	 * @param migrationStatusDate the time the migration status was set
	 * @param migrationStatusComment the comment of the migration status
	 * @param executionStatus the execution status
	 * @param executionStatusDate the time the execution status was set
	 * @param executionStatusComment the comment of the execution status
	 */
	public DefaultInstanceStatus(UUID instanceID, InstanceMigrationStatus migrationStatus, long migrationStatusDate,
			String migrationStatusComment, InstanceExecutionStatus executionStatus, long executionStatusDate,
			String executionStatusComment) {
		this.instanceID = instanceID;
		this.migrationStatus = migrationStatus;
		this.migrationStatusDate = migrationStatusDate;
		this.migrationStatusComment = migrationStatusComment;
		this.executionStatus = executionStatus;
		this.executionStatusDate = executionStatusDate;
		this.executionStatusComment = executionStatusComment;
	}

	@Override
	public UUID getInstanceID() {
		return this.instanceID;
	}

	@Override
	public InstanceExecutionStatus getExecutionStatus() {
		return this.executionStatus;
	}

	@Override
	public long getExecutionStatusDate() {
		return this.executionStatusDate;
	}

	@Override
	public String getExecutionStatusComment() {
		return this.executionStatusComment;
	}

	@Override
	public void setExecutionStatus(InstanceExecutionStatus executionStatus, String comment) {
		this.executionStatus = executionStatus;
		this.executionStatusComment = comment;
		// Every execution status change stamps the current time. The migration fields are only
		// ever set by the constructor in this class.
		this.executionStatusDate = System.currentTimeMillis();
	}

	@Override
	public InstanceMigrationStatus getMigrationStatus() {
		return this.migrationStatus;
	}

	@Override
	public long getMigrationStatusDate() {
		return this.migrationStatusDate;
	}

	@Override
	public String getMigrationStatusComment() {
		return this.migrationStatusComment;
	}

	@Override
	public String toString() {
		return "status of " + this.instanceID + ": " + this.executionStatus + ", " + this.migrationStatus;
	}
}
