package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper class for the instance's status. 
 */
@XmlType(name = "InstanceStatus")
public class InstanceStatus implements Serializable {

	/**
	 * The dates below are boxed Long values, so null is possible until validation; code reading
	 * them must not unbox without the NotNull check having run.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The UUID should match the UUID of the {@link Instance} this status refers to.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID instId;

	/**
	 * This variable indicates the migration status of an {@link Instance}.
	 * The migration status must be consistent with the execution status of an instance.
	 * The migration status has the highest priority and therefore overwrites any execution status conflicts.
	 * For example, it is not possible to migrate an instance which is currently running, running migration will lead to the migration of the instance until
	 * a migration point is reached or the execution was completed (depends on the selected migration modes).
	 * An instance migration status can be one of <br>
	 * 1. {@link ProcessConstants.InstanceMigrationStatus#MS_INITIAL}, <br>
	 * 2. {@link ProcessConstants.InstanceMigrationStatus#MS_IN_PROGRESS}, <br>
	 * 3. {@link ProcessConstants.InstanceMigrationStatus#MS_MIGR_PREPARED}, <br>
	 * 4. {@link ProcessConstants.InstanceMigrationStatus#MS_MIGR_ACTIVE}, <br>
	 * 5. {@link ProcessConstants.InstanceMigrationStatus#MS_ERROR}.
	 */
	@NotNull
	@XmlElement(required = true)
	public ProcessConstants.InstanceMigrationStatus migrationStatus;

	/**
	 * Point in time when the instance got into its respective migration status.
	 */
	@NotNull
	@XmlElement(required = true)
	public Long migrationStatusDate;

	/**
	 * Verbal explanation or additional information w.r.t. the migration status (especially if its value is MS_ERROR).
	 */
	public String migrationStatusComment;

	/**
	 * This variable indicates the execution status of an {@link Instance}.
	 * According to the state machine of an {@link Instance} execution status can be one of:
	 * 1. ES_INITIAL,
	 * 2. ES_ACTIVATED,
	 * 3. ES_RUNNING,
	 * 4. ES_FINISHED,
	 * 5.ES_COMPLETING,
	 * 6. ES_DELETED,
	 * 7. ES_FAILED.
	 * <p>
	 * Certain transitions between these states can not be forced via APIs. Instead, they are automatically triggered when an instance is run (by one or
	 * multiple worklist handlers).
	 */
	@NotNull
	@XmlElement(required = true)
	public ProcessConstants.InstanceExecutionStatus executionStatus;

	/**
	 * Point in time when the instance got into its respective execution status.
	 */
	@NotNull
	@XmlElement(required = true)
	public Long executionStatusDate;

	/**
	 * Verbal explanation or additional information w.r.t. the execution status (especially if its value is ES_FAILED).
	 */
	public String executionStatusComment;
}
