/*
 * Declares node-scoped access to instance data. Whole containers are fetched per Instance and node
 * ID. Single typed values are read by reading node and iteration and written by writing node and
 * iteration, and both are keyed by the instance UUID and data element ID. Each store and discard
 * comes in two forms, one without and one with a savepoint string. validateWrittenValues,
 * dropWrittenValues and dropWrittenValuesBackTo take the same node, iteration and savepoint as the
 * earlier writes, so they act on what those store and flush calls wrote.
 */
package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.Instance;

import java.net.URI;
import java.util.Date;
import java.util.UUID;

/**
 * The access of the execution to the data of the instances: the values are read and written by the
 * nodes (with their iteration) of an instance, so the data flow of the template is kept.
 */
public interface ProcessAwareAccess {

	/**
	 * Returns a whole DataContainer for one node of the given Instance; unlike the typed retrieve
	 * methods it takes only a node ID and no iteration.
	 */
	public DataContainer getDataContainer(SessionToken session, Instance instance, int nodeID);

	/**
	 * Writes a container on behalf of the writing node and iteration under the given savepoint. It
	 * has the same parameters as flushDataContainer but returns nothing, and both declare
	 * InvalidDataContainerException.
	 */
	public void flushSavepoint(SessionToken session, Instance instance, int writingNodeId, int writerIteration, DataContainer dataContainer, String savepoint) throws InvalidDataContainerException;

	/**
	 * Same inputs as flushSavepoint, but it returns a String to the caller.
	 */
	public String flushDataContainer(SessionToken session, Instance instance, int writingNodeId, int writerIteration, DataContainer dataContainer, String savepoint) throws InvalidDataContainerException;

	/**
	 * Node-scoped counterpart of ProcessUnawareAccess.getPublicDataContext, which takes only the
	 * Instance.
	 */
	public ParameterDataContext getPublicDataContext(SessionToken session, Instance instance, int nodeID);

	/**
	 * Returns an InputDataContainer rather than the DataContainer that getDataContainer returns
	 * for the same instance and node ID.
	 */
	public InputDataContainer getNodeDataContainer(SessionToken session, Instance instance, int nodeID);

	/**
	 * The only container read that takes an ExecutionHistory and an explicit iteration, so the
	 * caller chooses which iteration of the node is addressed; it declares
	 * InvalidActivityStateException.
	 */
	public DataContainer getObsoleteDataContainer(SessionToken session, ExecutionHistory execHist, Instance instance, int nodeID, int iteration) throws InvalidActivityStateException;

	/**
	 * Keyed by an instance log ID, not the instance ID that the retrieve and store methods take;
	 * the discarding node and its iteration are passed as for a write.
	 */
	public void discardValue(SessionToken session, UUID instanceLogID, int discardingNodeID, int discarderIteration, int dataElementID);

	/**
	 * Savepoint form of discardValue, following the same pattern as the store overloads.
	 */
	public void discardValue(SessionToken session, UUID instanceLogID, int discardingNodeID, int discarderIteration, int dataElementID, String savepoint);

	/**
	 * Check this before a primitive read, because retrieveBoolean, retrieveFloat and
	 * retrieveInteger return boolean, double and long, which cannot carry null.
	 */
	public boolean isNull(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID);

	/**
	 * Each typed retrieve takes the reading node and its iteration and declares
	 * InvalidDataTypeException.
	 */
	public boolean retrieveBoolean(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID) throws InvalidDataTypeException;

	public Date retrieveDate(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID) throws InvalidDataTypeException;

	/**
	 * Float values come back as a double, the same width the storeFloat overloads accept.
	 */
	public double retrieveFloat(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID) throws InvalidDataTypeException;

	/**
	 * Integer values are longs, matching the storeInteger overloads.
	 */
	public long retrieveInteger(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID) throws InvalidDataTypeException;

	public String retrieveString(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID) throws InvalidDataTypeException;

	public UDTValue retrieveUDT(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID) throws InvalidDataTypeException;

	/**
	 * Returns a ServerUDTInputStream instead of a whole UDTValue, so a user defined value can be
	 * read in pieces.
	 */
	public ServerUDTInputStream retrieveUDTIncrementally(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID) throws InvalidDataTypeException;

	public URI retrieveURI(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID) throws InvalidDataTypeException;

	/**
	 * Every store type comes as a pair: this form without a savepoint, and the next form with the
	 * savepoint string placed just before the value.
	 */
	public void storeBoolean(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, boolean value) throws InvalidDataTypeException;

	public void storeBoolean(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, boolean value) throws InvalidDataTypeException;

	public void storeDate(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, Date value) throws InvalidDataTypeException;

	public void storeDate(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, Date value) throws InvalidDataTypeException;

	public void storeFloat(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, double value) throws InvalidDataTypeException;

	public void storeFloat(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, double value) throws InvalidDataTypeException;

	public void storeInteger(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, long value) throws InvalidDataTypeException;

	public void storeInteger(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, long value) throws InvalidDataTypeException;

	public void storeString(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String value) throws InvalidDataTypeException;

	public void storeString(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, String value) throws InvalidDataTypeException;

	public void storeUDT(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, UDTValue value) throws InvalidDataTypeException;

	public void storeUDT(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, UDTValue value) throws InvalidDataTypeException;

	public void storeURI(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, URI value) throws InvalidDataTypeException;

	public void storeURI(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, URI value) throws InvalidDataTypeException;

	/**
	 * Takes the node, iteration and savepoint used by the savepoint store overloads; it declares
	 * ValidationFailedException.
	 */
	public void validateWrittenValues(SessionToken session, Instance instance, int nodeId, int nodeIteration, String savepoint) throws ValidationFailedException;

	/**
	 * Unlike dropWrittenValuesBackTo, it takes no savepoint and returns nothing.
	 */
	public void dropWrittenValues(SessionToken session, Instance instance, int nodeID, int nodeIteration);

	/**
	 * Savepoint-limited form of dropWrittenValues; the boolean it returns is the only result the
	 * caller receives.
	 */
	public boolean dropWrittenValuesBackTo(SessionToken session, Instance instance, int nodeID, int nodeIteration, String savepoint);
}
