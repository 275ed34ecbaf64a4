package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.util.IlmException;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Thrown if an incompatible instance state would be needed for executing a method.
 */
@XmlType(name = "InvalidInstanceStateException")
public class InvalidInstanceStateException extends IlmException {

	/**
	 * Carries the instance id plus whichever of the two status kinds blocked the call; either
	 * status field may be null, while preventingStatus is required.
	 */
	private static final long serialVersionUID = 1L;

	
	/*
	 * Attributes
	 */

	/**
	 * The instanceId is used for identifying the process instance for which the action is prevented.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID instanceId;

	/**
	 * This is the execution state of the instance that causes the exception.
	 * Depending on the preventing state, the value of this variable may or may not be specified.
	 */
	public ProcessConstants.InstanceExecutionStatus executionState;

	/**
	 * This property indicates the migration status of an instance that prevents the execution of the requested action.
	 */
	public ProcessConstants.InstanceMigrationStatus migrationState;

	/**
	 * This preventing state can be either an execution state of an instance or a
	 * migration state, whose value must be a <code>String</code> describing the two states defined in
	 * {@link ProcessConstants.InstanceExecutionStatus} or in {@link ProcessConstants.InstanceMigrationStatus}.
	 */
	@NotNull
	@XmlElement(required = true)
	public String preventingStatus;


	/*
	 * Methods
	 */

	/**
	 * Default constructor.
	 * All the properties need to be set.
	 */
	public InvalidInstanceStateException() {
		// Leaves every field null; instanceId and preventingStatus must be set before the
		// exception passes validation or marshalling.
		super();
	}

	/**
	 * Converts a core exception to a server exception instance.
	 * 
	 * @param iise exception instance to convert
	 */
	public InvalidInstanceStateException(@NotNull de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
		// Hands the core exception to the base class first, then copies the four state values
		// across; the core exception must not be null.
		super(iise);

		// The copies are taken once here, so later changes to the core exception are not reflected
		// in this object.
		instanceId = iise.getInstanceID();
		executionState = iise.getInstanceExecutionStatus();
		migrationState = iise.getInstanceMigrationStatus();
		preventingStatus = iise.getPreventingState();
	}

}
