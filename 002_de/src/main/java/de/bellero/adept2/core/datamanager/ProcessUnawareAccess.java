/*
 * Declares instance-level data access with no node or iteration: each typed read and write is
 * keyed only by the instance UUID and the data element ID. There are two families of reads:
 * External ones, and Latest ones. Only the External family has store methods and setNullExternal
 * to match. The last two methods build contexts from a whole Instance, one for the public data and
 * one limited to a set of data element IDs.
 */
package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.Instance;

import java.net.URI;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

/**
 * The access to the data of the instances from outside the execution: the latest values of the data
 * elements and values set externally.
 */
public interface ProcessUnawareAccess {

	/**
	 * Check this before the External reads for boolean, double and long, because those return
	 * primitives that cannot be null.
	 */
	public boolean isExternalValueNull(SessionToken session, UUID instanceID, int dataElementID);

	public boolean retrieveExternalBooleanValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public Date retrieveExternalDateValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public double retrieveExternalFloatValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public long retrieveExternalIntegerValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public String retrieveExternalStringValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public UDTValue retrieveExternalUDTValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public ServerUDTInputStream retrieveExternalUDTValueIncrementally(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public URI retrieveExternalURIValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	/**
	 * The only way to store a null externally, because the store methods for boolean, double and
	 * long take primitives.
	 */
	public void setNullExternal(SessionToken session, UUID instanceID, int dataElementID);

	/**
	 * The External store methods mirror the External reads type for type, and each declares
	 * InvalidDataTypeException.
	 */
	public void storeBooleanExternal(SessionToken session, UUID instanceID, int dataElementID, boolean value) throws InvalidDataTypeException;

	public void storeDateExternal(SessionToken session, UUID instanceID, int dataElementID, Date value) throws InvalidDataTypeException;

	public void storeFloatExternal(SessionToken session, UUID instanceID, int dataElementID, double value) throws InvalidDataTypeException;

	public void storeIntegerExternal(SessionToken session, UUID instanceID, int dataElementID, long value) throws InvalidDataTypeException;

	public void storeStringExternal(SessionToken session, UUID instanceID, int dataElementID, String value) throws InvalidDataTypeException;

	public void storeUDTExternal(SessionToken session, UUID instanceID, int dataElementID, UDTValue value) throws InvalidDataTypeException;

	public void storeURIExternal(SessionToken session, UUID instanceID, int dataElementID, URI value) throws InvalidDataTypeException;

	/**
	 * This interface has no store method for the Latest family. As with the External reads, check
	 * this before a primitive Latest read.
	 */
	public boolean isLatestValueNull(SessionToken session, UUID instanceID, int dataElementID);

	public boolean retrieveLatestBooleanValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public Date retrieveLatestDateValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public double retrieveLatestFloatValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public long retrieveLatestIntegerValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public String retrieveLatestStringValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public UDTValue retrieveLatestUDTValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	/**
	 * Stream form of retrieveLatestUDTValue, as retrieveExternalUDTValueIncrementally is for the
	 * External family.
	 */
	public ServerUDTInputStream retrieveLatestUDTValueIncrementally(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	public URI retrieveLatestURIValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	/**
	 * Takes only the Instance, unlike the ProcessAwareAccess form, which also takes a node ID.
	 */
	public ParameterDataContext getPublicDataContext(SessionToken session, Instance instance);

	/**
	 * Limits the returned container to the given data element IDs.
	 */
	public InputDataContainer getInputDataContainer(SessionToken session, Instance instance, Set<Integer> dataElementIDs);
}
