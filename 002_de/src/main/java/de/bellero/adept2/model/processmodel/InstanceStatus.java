package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;

import java.io.Serializable;
import java.util.UUID;

/**
 * The execution and migration status of an instance, each with the time it was set and a
 * comment.
 */
public interface InstanceStatus extends Serializable {

	/**
	 * @return the ID of the instance
	 */
	UUID getInstanceID();

	/**
	 * @return the execution status
	 */
	InstanceExecutionStatus getExecutionStatus();

	/**
	 * @return the time the execution status was set, in milliseconds
	 */
	long getExecutionStatusDate();

	/**
	 * @return the comment of the execution status
	 */
	String getExecutionStatusComment();

	/**
	 * Sets the execution status with the current time.
	 * @param executionStatus the new execution status
	 * @param comment the comment
	 */
	void setExecutionStatus(InstanceExecutionStatus executionStatus, String comment);

	/**
	 * @return the migration status
	 */
	InstanceMigrationStatus getMigrationStatus();

	/**
	 * @return the time the migration status was set, in milliseconds
	 */
	long getMigrationStatusDate();

	/**
	 * @return the comment of the migration status
	 */
	String getMigrationStatusComment();
}
