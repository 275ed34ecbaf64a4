package de.bellero.filero.datasource;

import de.bellero.filero.datasource.ext.Extensible;
import de.bellero.filero.datasource.util.ArgChecks;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A FILERO connection that allows accessing data and the schema (metadata) of FILERO.
 */
public interface FileroConnection extends AutoCloseable, Extensible {

	/**
	 * @return information about the system's status and other important settings
	 */
	FileroSystemInformation getSystemInformation() throws FileroException;

	/**
	 * Starts a FILERO full-text search for the current versions of records.
	 * 
	 * @param searchExpression the search expression as in the FILERO user interface
	 * 
	 * @return the search result for use with {@link #getRecords(Collection)} etc.
	 */
	default FileroSearchResult globalSearch(String searchExpression) throws FileroException {
		// Searches only current versions of records; use the two-argument form for other search
		// types.
		return globalSearch(FileroSearchType.CURRENT_VERSION, searchExpression);
	}

	/**
	 * Executes a FILERO full-text search.
	 * 
	 * @param searchType the type of search to execute
	 * @param searchExpression the search expression as in the FILERO user interface
	 * 
	 * @return the search result for use with {@link #getRecords(Collection)} etc.
	 */
	FileroSearchResult globalSearch(FileroSearchType searchType, String searchExpression) throws FileroException;

	/**
	 * Executes a FILERO search and returns the first record found
	 * 
	 * @param searchExpression the filter expression (filter for instances via search)
	 * 
	 * @return the first record that has been found or null if no records have been found.
	 */
	FileroRecord findAny(String searchExpression) throws FileroException;

	/**
	 * Executes a FILERO search and returns the first record.
	 * 
	 * @param searchExpression the filter expression (filter for instances via search)
	 * @param eagerlyLoadedReferences the single- and multi-valued references to other records which should be retrieved
	 *            from the server already
	 * 
	 * @return the first record returned by executing the search or null if the search was successful but no records
	 *         have been found.
	 */
	FileroRecord findAny(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences)
			throws FileroException;

	/**
	 * Executes a FILERO search and returns the unique record found. Should be used when you expect exactly one object
	 * to work with.
	 * 
	 * @param searchExpression the filter expression (filter for instances via search)
	 * 
	 * @return the record found by the search or null if no record has been found
	 * 
	 * @throws FileroNonUniqueRecordException if the search returned multiple results instead of a unique record
	 */
	FileroRecord findUnique(String searchExpression) throws FileroNonUniqueRecordException, FileroException;

	/**
	 * Executes a FILERO search and returns the one and only record returned by the search.
	 *
	 * @param searchExpression the filter expression (filter for instances via search)
	 * @param eagerlyLoadedReferences the single- and multi-valued references to other records which should be retrieved
	 *            from the server already
	 *
	 * @return the record returned by executing the search expression or null if no record has been found
	 * 
	 * @throws FileroNonUniqueRecordException if the search returned multiple results instead of a unique record
	 */
	FileroRecord findUnique(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences)
			throws FileroNonUniqueRecordException, FileroException;

	/**
	 * Executes a FILERO search and returns all the IDs of the found records as a list.
	 * 
	 * @param searchExpression the filter expression (filter for instances via search)
	 * 
	 * @return the IDs of all records found
	 */
	default List<Long> findAllIds(String searchExpression) throws FileroException {
		// Goes through globalSearch, so this finds current versions only and returns full-text
		// search hits, not a filter-expression result.
		return globalSearch(searchExpression).getIds();
	}

	/**
	 * Executes a FILERO search and returns the found data
	 * 
	 * @param searchExpression the filter expression (filter for instances via search)
	 * @return all records that have been found or an empty list if nothing has been found
	 */
	default List<FileroRecord> findAll(String searchExpression) throws FileroException {
		// An empty array means no references are loaded eagerly.
		return findAll(searchExpression, new FileroSchema.ReferenceAttribute[0]);
	}

	/**
	 * Executes a FILERO search and returns the found dataset
	 * 
	 * @param searchExpression the filter expression (filter for instances via search)
	 * @param eagerlyLoadedReferences the single- and multi-valued references to other records which should be retrieved
	 *            from the server already
	 * 
	 * @return all records that have been found or an empty list if nothing has been found
	 */
	List<FileroRecord> findAll(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences)
			throws FileroException;

	/**
	 * Executes a FILERO search and returns a subset of the found record data
	 *
	 * @param searchExpression the filter expression (filter for instances via search)
	 * @param limit the maximum number of records to return
	 * 
	 * @return a subset of the records returned by the search or an empty list if nothing has been found
	 */
	default List<FileroRecord> findLimited(String searchExpression, int limit) throws FileroException {
		// An empty array means no references are loaded eagerly; the limit is passed on unchanged.
		return findLimited(searchExpression, limit, new FileroSchema.ReferenceAttribute[0]);
	}

	/**
	 * Executes a FILERO search and returns a dataset limited to a maximum number of records
	 *
	 * @param searchExpression the filter expression (filter for instances via search)
	 * @param limit the maximum number of records to return
	 * @param eagerlyLoadedReferences the single- and multi-valued references to other records which should be retrieved
	 *            from the server already
	 * 
	 * @return a subset of the records returned by the search or an empty list if nothing has been found
	 */
	List<FileroRecord> findLimited(String searchExpression, int limit,
			FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException;

	/**
	 * Creates an empty {@link FileroRecord} for the specified FILERO class and archive node.
	 * 
	 * @param fileroClassName the name of the FILERO class for which to create a record
	 * @param archiveNodeId the ID of the archive node under which the new record will be stored
	 * 
	 * @return a new record with the specified class and archive node
	 */
	FileroRecord newRecord(String fileroClassName, long archiveNodeId) throws FileroException;

	/**
	 * Creates an empty {@link FileroRecord} for the specified FILERO class and archive node.
	 * 
	 * @param fileroClassName the name of the FILERO class for which to create a record
	 * @param archiveNodePath the path of the archive node under which the new record will be stored
	 * 
	 * @return a new record with the specified class and archive node
	 */
	FileroRecord newRecord(String fileroClassName, String archiveNodePath) throws FileroException;

	/**
	 * Creates an empty {@link FileroRecord} for the specified FILERO class and archive node.
	 * 
	 * @param fileroClass the FILERO class for which to create a record
	 * @param archiveNodeId the ID of the archive node under which the new record will be stored
	 * 
	 * @return a new record with the specified class and archive node
	 */
	default FileroRecord newRecord(FileroSchema.Class fileroClass, long archiveNodeId) throws FileroException {
		return newRecord(fileroClass.name(), archiveNodeId);
	}

	/**
	 * Creates an empty {@link FileroRecord} for the specified FILERO class and archive node.
	 * 
	 * @param fileroClass the FILERO class for which to create a record
	 * @param archiveNodePath the path of the archive node under which the new record will be stored
	 * 
	 * @return a new record with the specified class and archive node
	 */
	default FileroRecord newRecord(FileroSchema.Class fileroClass, String archiveNodePath) throws FileroException {
		return newRecord(fileroClass.name(), archiveNodePath);
	}

	/**
	 * Creates an empty {@link FileroRecord} for the specified FILERO class and archive node.
	 * 
	 * @param fileroClass the FILERO class for which to create a record
	 * @param archiveNode the archive node under which the new record will be stored
	 * 
	 * @return a new record with the specified class and archive node
	 */
	default FileroRecord newRecord(FileroSchema.Class fileroClass, FileroSchema.ArchiveNode archiveNode)
			throws FileroException {
		// Resolves the archive node to its id so the id-based overload does the work.
		return newRecord(fileroClass, archiveNode.id());
	}

	/**
	 * Creates an empty {@link FileroRecord} for the specified FILERO class and archive node.
	 * 
	 * @param fileroClassName the name of the FILERO class for which to create a record
	 * @param archiveNodeId the ID of the archive node under which the new record will be stored
	 * @param newRecordName the FILERO name of the new record
	 * 
	 * @return a new record with the specified class and archive node
	 */
	FileroRecord newRecord(String fileroClassName, long archiveNodeId, String newRecordName) throws FileroException;

	/**
	 * Creates an empty {@link FileroRecord} for the specified FILERO class and archive node.
	 * 
	 * @param fileroClass the FILERO class for which to create a record
	 * @param archiveNodeId the ID of the archive node under which the new record will be stored
	 * @param newRecordName the FILERO name that will be assigned to the new record
	 * 
	 * @return a new record with the specified class and archive node
	 */
	FileroRecord newRecord(FileroSchema.Class fileroClass, long archiveNodeId, String newRecordName)
			throws FileroException;

	/**
	 * Returns the {@link FileroRecord} with the specified id
	 * 
	 * @param id the ID of the record to return
	 * 
	 * @return the record defined by the given ID
	 */
	FileroRecord getRecord(long id) throws FileroException;

	/**
	 * Returns the record with the specified {@link FileroRecord#getId() id}.
	 * 
	 * @param id the ID of the record to return
	 * @param eagerlyLoadedReferences the single- and multi-valued references to other records which should be retrieved
	 *            from the server already
	 * 
	 * @return the record defined by the ID or null if no record matches the ID
	 */
	FileroRecord getRecord(long id, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences)
			throws FileroException;

	/**
	 * Loads a list of records with their complete data from the server
	 * 
	 * @param ids the IDs of the records to load and return
	 * 
	 * @return all records that have been found or an empty list if nothing has been found
	 */
	default List<FileroRecord> getRecords(long... ids) throws FileroException {
		// A null varargs array is rejected here; an empty one yields an empty id list.
		ArgChecks.notNull(ids, "ids");

		List<Long> idList = new ArrayList<>();
		// Unboxes each primitive id into the list in the given order; duplicates are kept.
		for (long id : ids)
			idList.add(id);

		return getRecords(idList);
	}

	/**
	 * Loads a list of records with their complete data from the server
	 * 
	 * @param ids the IDs of the records to load and return
	 * 
	 * @return all records that have been found or an empty list if nothing has been found
	 */
	List<FileroRecord> getRecords(Collection<Long> ids) throws FileroException;

	/**
	 * Loads a list of records with their complete data from the server
	 * 
	 * @param ids the IDs of the records to load and return
	 * @param eagerlyLoadedReferences the single- and multi-valued references to other records which should be retrieved
	 *            from the server already
	 * 
	 * @return all records that have been found or an empty list if nothing has been found
	 */
	List<FileroRecord> getRecords(Collection<Long> ids, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences)
			throws FileroException;

	/**
	 * @return the base information for a record (ITS ID, CLASS, RECORD NAME, ARCHIVE NODE PATH)
	 */
	FileroRecordDesc getRecordDescriptor(long id) throws FileroException;

	/**
	 * Loads base information for a set of records
	 * 
	 * @param ids the IDs of the records whose base information to retrieve
	 * 
	 * @return the base information for the given records, i.e. ID, FILERO CLASS, RECORD NAME, and ARCHIVE NODE PATH
	 */
	default List<FileroRecordDesc> getRecordDescriptors(long... ids) throws FileroException {
		// A null varargs array is rejected here; an empty one yields an empty id list.
		ArgChecks.notNull(ids, "ids");

		List<Long> idList = new ArrayList<>();
		for (long id : ids)
			idList.add(id);

		return getRecordDescriptors(idList);
	}

	/**
	 * Loads base information for a set of records
	 * 
	 * @param ids the IDs of the records whose base information to retrieve
	 * 
	 * @return the base information for the given records, i.e. ID, FILERO CLASS, RECORD NAME, and ARCHIVE NODE PATH
	 */
	List<FileroRecordDesc> getRecordDescriptors(Collection<Long> ids) throws FileroException;

	/**
	 * Returns the IDs of all child records of the parent record.
	 * 
	 * @param parentId the ID of the parent record
	 * 
	 * @return the IDs of all the child records of the parent record
	 */
	default List<Long> getChildRecordIds(long parentId) throws FileroException {
		// The cast to String picks this overload over the FileroSchema.Class one; null means
		// children of all classes.
		return getChildRecordIds(parentId, (String) null);
	}

	/**
	 * Returns the IDs of all the child records of the given class of the parent record.
	 * 
	 * @param parentId the ID of the parent record
	 * @param fileroClass the FILERO class of the records to retrieve
	 * 
	 * @return the IDs of all the child records of the parent record
	 */
	default List<Long> getChildRecordIds(long parentId, FileroSchema.Class fileroClass) throws FileroException {
		return getChildRecordIds(parentId, fileroClass.name());
	}

	/**
	 * Returns the IDs of all the child records of the given class of the parent record.
	 * 
	 * @param parentId the ID of the parent record
	 * @param fileroClassName the FILERO class of the records to retrieve, or null for all classes
	 * 
	 * @return the IDs of all the child records of the parent record
	 */
	List<Long> getChildRecordIds(long parentId, String fileroClassName) throws FileroException;

	/**
	 * Inserts or updates a record in FILERO, checking whether it has been modified by another session (this check uses
	 * {@link FileroRecord#getVersion()}).
	 * 
	 * @param record the record to update (insert or update)
	 * 
	 * @return the id of the record that has been written to FILERO
	 * 
	 * @throws FileroException if the data could not be written to FILERO without violating its consistency constraints
	 */
	default long setRecord(FileroRecord record) throws FileroException {
		// By default an update fails if another session changed the record since its version was
		// read.
		return setRecord(record, true);
	}

	/**
	 * Inserts or updates a record in FILERO
	 * 
	 * @param record the record to update (insert or update)
	 * @param checkUpdatedFlag true: update data only unless this record has been updated already by another session
	 *            (this check uses {@link FileroRecord#getVersion()}), false: always update the data
	 * 
	 * @return the id of the record that has been written to FILERO
	 * 
	 * @throws FileroException if the data could not be written to FILERO without violating its consistency constraints
	 */
	long setRecord(FileroRecord record, boolean checkUpdatedFlag) throws FileroException;

	/**
	 * Inserts or updates multiple records in FILERO
	 * 
	 * @param records the FILERO records to update
	 * 
	 * @return the id of the record that has been written to FILERO as the last one
	 * 
	 * @throws FileroException if the data could not be written to FILERO without violating its consistency constraints
	 *             or if one of the records is formed inconsistently with its FILERO class.
	 */
	default long setRecords(FileroRecord... records) throws FileroException {
		return setRecords(Arrays.asList(records));
	}

	/**
	 * Inserts or updates the records in FILERO.
	 * 
	 * @param records the FILERO records to update
	 * 
	 * @return the id of the record that has been written to FILERO as the last one
	 * 
	 * @throws FileroException if the data could not be written to FILERO without violating its consistency constraints
	 *             or if one of the records is formed inconsistently with its FILERO class.
	 */
	default long setRecords(Collection<FileroRecord> records) throws FileroException {
		// Null elements are rejected before anything is written, so a bad entry leaves FILERO
		// untouched.
		ArgChecks.noNulls(records, "records");
		// The version check is on by default, as for a single record.
		return setRecords(records, true);
	}

	/**
	 * Inserts or updates the records in FILERO.
	 * 
	 * @param records the FILERO records to update
	 * @param checkUpdatedFlag whether to check if the records have been updated already by another session
	 * 
	 * @return the id of the record that has been written to FILERO as the last one
	 * 
	 * @throws FileroException if the data could not be written to FILERO without violating its consistency constraints
	 *             or if one of the records is formed inconsistently with its FILERO class.
	 */
	long setRecords(Collection<FileroRecord> records, boolean checkUpdatedFlag) throws FileroException;

	/**
	 * Updates a single record's data without the need to fetch an instance of {@link FileroRecord} first.
	 * 
	 * @param recordData the data to modify
	 */
	long setRecordData(FileroRecordData recordData);

	/**
	 * Updates multiple records' data without the need to fetch instances of {@link FileroRecord} first.
	 * 
	 * @param recordDatas the records to modify for the respective attributes
	 */
	default long setRecordDatas(FileroRecordData... recordDatas) throws FileroException {
		return setRecordDatas(Arrays.asList(recordDatas));
	}

	/**
	 * Updates multiple records' data without the need to fetch instances of {@link FileroRecord} first.
	 * 
	 * @param recordDatas the records to modify for the respective attributes
	 */
	long setRecordDatas(Collection<FileroRecordData> recordDatas) throws FileroException;

	/**
	 * Moves a record to another FILERO parent or archive node.
	 * 
	 * @param recordId the record to move (one record at a time)
	 * @param newParentId the new parent, or NULL if the record should be added on the top level
	 * @param newArchiveNodeId the new archive node inside the parent record
	 */
	void moveRecord(long recordId, Long newParentId, long newArchiveNodeId) throws FileroException;

	/**
	 * Moves a record to another FILERO parent or archive node which is defined as a path.
	 * 
	 * @param recordId the record to move (one record at a time)
	 * @param newParentId the new parent, or NULL if the record should be added on the top level
	 * @param newArchiveNodePath the new archive node inside the parent record
	 */
	void moveRecord(long recordId, Long newParentId, String newArchiveNodePath) throws FileroException;

	/**
	 * Deletes a FILERO record.
	 */
	void deleteRecord(long recordId) throws FileroException;

	/**
	 * @return the ID of the archive node, converted from the ARCHIVE NODE PATH
	 */
	Long getArchiveNodeId(String archiveNodePath) throws FileroException;

	/**
	 * @param archiveNodeId the ID of the archive node whose ARCHIVE NODE PATH to receive
	 * @return the ARCHIVE NODE PATH of the archive node for the ID
	 */
	String getArchiveNodePath(long archiveNodeId) throws FileroException;

	/**
	 * Opens the binary stream attribute's data. This method does only retrieve the actual binary data.
	 * 
	 * @param recordId the ID of the record to load
	 * @param attributeName the name of the binary stream attribute
	 * 
	 * @return a {@link FileroBinaryStream} that gives access to the attribute's stream data
	 * 
	 * @see #getStreamMetadata(long, String) to access the meta data of the stream
	 */
	FileroBinaryStream openBinaryStream(long recordId, String attributeName) throws FileroException;

	/**
	 * Opens the binary stream attribute's data. This method does only retrieve the actual binary data.
	 * 
	 * @param recordId the ID of the record to load
	 * @param att the binary stream-based FILERO attribute whose stream data to retrieve
	 * 
	 * @return a {@link FileroBinaryStream} that gives access to the attribute's stream data
	 * 
	 * @see #getStreamMetadata(long, de.bellero.filero.datasource.FileroSchema.Attribute) to access the meta data of
	 *      the stream
	 */
	default FileroBinaryStream openBinaryStream(long recordId, FileroSchema.Attribute<?> att) throws FileroException {
		return openBinaryStream(recordId, att.name());
	}

	/**
	 * Opens the binary content. This method does only retrieve the actual binary data.
	 * 
	 * @param streamRef a reference to the binary content
	 * 
	 * @return a {@link FileroBinaryStream} that gives access to the attribute's stream data
	 * 
	 * @see #getStreamMetadata(long, de.bellero.filero.datasource.FileroSchema.Attribute) to access the meta data of
	 *      the stream
	 */
	default FileroBinaryStream openBinaryStream(FileroStream streamRef) throws FileroException {
		// Only the reference's record id and attribute name are used to reload the data.
		return openBinaryStream(streamRef.getRecordId(), streamRef.getAttributeName());
	}

	/**
	 * Sets the content of a binary property. If there is already a binary content, it will be overwritten. This method
	 * does only write the actual binary data.
	 * 
	 * @param recordId the ID of the FILERO stream attribute's record
	 * @param attributeName the name of the stream-based FILERO attribute in which to store the data
	 * @param fileName the name to use for the file that is stored in FILERO
	 * @param fileContent the stream that provides the actual binary data
	 */
	void setBinaryStream(long recordId, String attributeName, String fileName, InputStream fileContent)
			throws FileroException;

	/**
	 * Sets the content of a binary property. If there is already a binary content, it will be overwritten. This method
	 * does only write the actual binary data.
	 * 
	 * @param recordId the ID of the FILERO stream attribute's record
	 * @param att the binary stream-based FILERO attribute whose stream data to change
	 * @param fileName the name to use for the file that is stored in FILERO
	 * @param fileContent the stream that provides the actual binary data
	 */
	default void setBinaryStream(long recordId, FileroSchema.Attribute<?> att, String fileName, InputStream fileContent)
			throws FileroException {
		setBinaryStream(recordId, att.name(), fileName, fileContent);
	}

	/**
	 * Sets the content of a binary property. If there is already a binary content, it will be overwritten. This method
	 * does only write the actual binary data.
	 * 
	 * @param streamRef a reference to the binary content
	 * @param fileName the name to use for the file that is stored in FILERO
	 * @param fileContent the stream that provides the actual binary data
	 */
	default void setBinaryStream(FileroStream streamRef, String fileName, InputStream fileContent)
			throws FileroException {
		setBinaryStream(streamRef.getRecordId(), streamRef.getAttributeName(), fileName, fileContent);
	}

	/**
	 * Opens the textual stream attribute's data. This method does only retrieve the actual textual data.
	 * 
	 * @param recordId the ID of the record to load
	 * @param attributeName the name of the textual stream attribute
	 * 
	 * @return a {@link FileroTextStream} that gives access to the the attribute's stream data
	 * 
	 * @see #getStreamMetadata(long, String) to access the meta data of the stream
	 */
	FileroTextStream openTextStream(long recordId, String attributeName) throws FileroException;

	/**
	 * Opens the textual stream attribute's data. This method does only retrieve the actual textual data.
	 * 
	 * @param recordId the ID of the record to load
	 * @param att the textual stream-based FILERO attribute whose stream data to retrieve
	 * 
	 * @return a {@link FileroTextStream} that gives access to the attribute's stream data
	 * 
	 * @see #getStreamMetadata(long, de.bellero.filero.datasource.FileroSchema.Attribute) to access the meta data of
	 *      the stream
	 */
	default FileroTextStream openTextStream(long recordId, FileroSchema.Attribute<?> att) throws FileroException {
		return openTextStream(recordId, att.name());
	}

	/**
	 * Opens the textual stream attribute's data. This method does only retrieve the actual textual data.
	 * 
	 * @param streamRef a reference to the textual content
	 * 
	 * @return a {@link FileroTextStream} that gives access to the attribute's stream data
	 * 
	 * @see #getStreamMetadata(long, de.bellero.filero.datasource.FileroSchema.Attribute) to access the meta data of
	 *      the stream
	 */
	default FileroTextStream openTextStream(FileroStream streamRef) throws FileroException {
		return openTextStream(streamRef.getRecordId(), streamRef.getAttributeName());
	}

	/**
	 * Sets the content of a textual property. This method does only write the actual data.
	 * 
	 * @param recordId the ID of the FILERO stream attribute's record
	 * @param attributeName the name of the stream-based FILERO attribute in which to store the data
	 * @param fileName the name to use for the file that is stored in FILERO
	 * @param fileContent the stream that provides the actual textual data
	 */
	void setTextStream(long recordId, String attributeName, String fileName, Reader fileContent) throws FileroException;

	/**
	 * Sets the content of a textual property. This method does only write the actual data.
	 * 
	 * @param recordId the ID of the FILERO stream attribute's record
	 * @param att the textual stream-based FILERO attribute whose stream data to change
	 * @param fileName the name to use for the file that is stored in FILERO
	 * @param fileContent the stream that provides the actual textual data
	 */
	default void setTextStream(long recordId, FileroSchema.Attribute<?> att, String fileName, Reader fileContent)
			throws FileroException {
		setTextStream(recordId, att.name(), fileName, fileContent);
	}

	/**
	 * Sets the content of a textual property. This method does only write the actual data.
	 * 
	 * @param streamRef a reference to the textual content
	 * @param fileName the name to use for the file that is stored in FILERO
	 * @param fileContent the stream that provides the actual textual data
	 */
	default void setTextStream(FileroStream streamRef, String fileName, Reader fileContent) throws FileroException {
		setTextStream(streamRef.getRecordId(), streamRef.getAttributeName(), fileName, fileContent);
	}

	/**
	 * Returns only the stream's meta-data, not the actual stream (which should be returned using
	 * {@link #openBinaryStream(long, String)} or {@link #openTextStream(long, String)}).
	 * 
	 * @param recordId the ID of the record to load
	 * @param attributeName the name of the stream-based FILERO attribute whose meta data to retrieve
	 * 
	 * @return the meta data of the stream attribute
	 */
	FileroStreamMetadata getStreamMetadata(long recordId, String attributeName) throws FileroException;

	/**
	 * Returns only the stream's meta-data, not the actual stream (which should be returned using
	 * {@link #openBinaryStream(long, String)} or {@link #openTextStream(long, String)}).
	 * 
	 * @param recordId the ID of the record to load
	 * @param att the stream-based FILERO attribute whose meta data to retrieve
	 * 
	 * @return the meta data of the stream attribute
	 */
	FileroStreamMetadata getStreamMetadata(long recordId, FileroSchema.Attribute<?> att) throws FileroException;

	/**
	 * Returns a preview of the binary stream. In contrast to {@link #getBinaryStreamPreview(long, String, Integer,
	 * Integer)} it does not allow to scale images so the result may be resized on the client-side.
	 * 
	 * @param recordId the ID of the record to receive the stream from
	 * @param attributeName the name of the binary stream attribute
	 * 
	 * @return the PNG image
	 */
	byte[] getBinaryStreamPreview(long recordId, String attributeName) throws FileroException;

	/**
	 * Returns a preview of the binary stream as a thumbnail in PNG format.
	 * 
	 * @param recordId the ID of the record to receive the stream from
	 * @param att the stream-based FILERO attribute whose preview to return
	 * 
	 * @return the PNG image
	 */
	default byte[] getBinaryStreamPreview(long recordId, FileroSchema.Attribute<?> att) throws FileroException {
		return getBinaryStreamPreview(recordId, att.name());
	}

	/**
	 * Returns a preview of the binary stream as a thumbnail in PNG format.
	 * 
	 * @param recordId the ID of the record to receive the stream from
	 * @param attributeName the name of the binary stream attribute
	 * @param width the maximum thumbnail width or null to use the server's default
	 * @param height the maximum thumbnail height or null to use the server's default
	 * 
	 * @return the PNG image
	 */
	byte[] getBinaryStreamPreview(long recordId, String attributeName, Integer width, Integer height)
			throws FileroException;

	/**
	 * Returns a preview of the binary stream as a thumbnail in PNG format.
	 * 
	 * @param recordId the ID of the record to receive the stream from
	 * @param att the stream-based FILERO attribute whose preview to return
	 * @param width the maximum thumbnail width or null to use the server's default
	 * @param height the maximum thumbnail height or null to use the server's default
	 * @return the PNG image
	 */
	default byte[] getBinaryStreamPreview(long recordId, FileroSchema.Attribute<?> att, Integer width, Integer height)
			throws FileroException {
		return getBinaryStreamPreview(recordId, att.name(), width, height);
	}

	/**
	 * Adds a document object to the passed record parent and returns the id for the new object.
	 * 
	 * @param parentRecordId id of the record
	 * @param documentName the name of the file
	 * @param documentContent the data as an InputStream
	 * @param creator the unique user name of the creator
	 * @param owner the unique user name of the owner
	 * 
	 * @return the id of the new created document object.
	 */
	long addDocument(long parentRecordId, String documentName, InputStream documentContent, String creator,
			String owner) throws FileroException;

	/**
	 * Adds a document object to the passed record parent and returns the id for the new object.
	 * 
	 * @param parentRecordId id of the record
	 * @param documentBytes the data as byte array
	 * @param documentName the name of the file
	 * @param creator the unique user name of the creator
	 * @param owner the unique user name of the owner
	 * 
	 * @return the id of the new created document object.
	 * 
	 * @deprecated use {@link #addDocument(long, String, InputStream, String, String)} instead since byte arrays are
	 *             limited to 2 GB whereas {@link InputStream} is not limited in size
	 */
	@Deprecated
	default long addDocument(long parentRecordId, byte[] documentBytes, String documentName, String creator,
			String owner) throws FileroException {
		ArgChecks.notNull(documentBytes, "documentBytes");
		// The whole array is wrapped as a stream; arrays cap the size at about 2 GB.
		return addDocument(parentRecordId, documentName, new ByteArrayInputStream(documentBytes), creator, owner);
	}

	/**
	 * @return the meta info of the specified FILERO class
	 */
	FileroClass getFileroClass(FileroSchema.Class fileroClass) throws FileroException;

	/**
	 * @return the meta info of the specified FILERO class
	 */
	FileroClass getFileroClass(String fileroClassName) throws FileroException;

	/**
	 * @return the FILERO catalog that describes FILERO classes and archive nodes
	 */
	FileroCatalog getCatalog() throws FileroException;

	/**
	 * @return the names of all available users
	 */
	List<String> getUserNames() throws FileroException;

	/**
	 * @return the list of all available users
	 */
	List<FileroUser> getUsers() throws FileroException;

	/**
	 * @return a copy of the specified FILERO user
	 */
	FileroUser getUser(String userName) throws FileroException;

	/**
	 * @return a copy of the specified FILERO user
	 */
	FileroUser getUser(long userId) throws FileroException;

	/**
	 * @return a new in-memory instance of a FILERO user - this user only exists if it has been stored with
	 *         {@link #setUser(FileroUser)}
	 */
	FileroUser newUser(String userName) throws FileroException;

	/**
	 * Writes a FILERO user to FILERO. If the user name is already in FILERO, the user data will be updated.
	 */
	long setUser(FileroUser user) throws FileroException;

	/**
	 * @return the names of all FILERO user groups
	 */
	List<String> getUserGroupNames() throws FileroException;

	/**
	 * @return the list of all FILERO user groups
	 */
	List<FileroUserGroup> getUserGroups() throws FileroException;

	/**
	 * @return a copy of the specified FILERO user group
	 */
	FileroUserGroup getUserGroup(String userGroupName) throws FileroException;

	/**
	 * @return a copy of the specified FILERO user group
	 */
	FileroUserGroup getUserGroup(long userGroupId) throws FileroException;

	/**
	 * @return a new in-memory instance of a FILERO user group - this user group only exists if it has been stored with
	 *         {@link #setUserGroup(FileroUserGroup)}
	 */
	FileroUserGroup newUserGroup(String userGroupName) throws FileroException;

	/**
	 * Changes a FILERO user group. If the user group name is already in use, the data will be updated, otherwise a new
	 * user group will be added.
	 */
	long setUserGroup(FileroUserGroup group) throws FileroException;

	/**
	 * Returns a URL that can be used in a web browser to find a certain record. Looks up the web link via
	 * {@link #getWebLinkForRecord(long)}.
	 * 
	 * @param fileroClass the record's FILERO class (ignored)
	 * @param recordId the id of the record to generate the web link for
	 * 
	 * @return the web link that will open the according record
	 * 
	 * @deprecated it is no longer necessary to supply the FILERO class to get a web link
	 */
	@Deprecated
	default String getWebLinkForRecord(FileroSchema.Class fileroClass, long recordId) {
		Logger.getLogger(FileroDataSource.class.getName()).log(
				Level.SEVERE,
				"This method will be removed in the future. FILERO class no longer necessary.");
		// The class argument is ignored; only the record id decides the link.
		return getWebLinkForRecord(recordId);
	}

	/**
	 * Returns a URL that can be used in a web browser to find a certain record. Looks up the web link via
	 * {@link #getWebLinkForRecord(long)}.
	 * 
	 * @param fileroClassName the record's FILERO class (ignored)
	 * @param recordId the id of the record to generate the web link for
	 * 
	 * @return the web link that will open the according record
	 * 
	 * @deprecated it is no longer necessary to supply the FILERO class to get a web link
	 */
	@Deprecated
	default String getWebLinkForRecord(String fileroClassName, long recordId) {
		Logger.getLogger(FileroDataSource.class.getName()).log(
				Level.SEVERE,
				"This method will be removed in the future. FILERO class no longer necessary.");
		// The class name argument is ignored; only the record id decides the link.
		return getWebLinkForRecord(recordId);
	}

	/**
	 * Returns a FILERO WEB link for a record from its ID. The link can be used to show a document for a certain record
	 * in a web browser.
	 * 
	 * @param recordId the ID of the record for which to return the link
	 * 
	 * @return a link that shows the requested document in FILERO WEB
	 */
	String getWebLinkForRecord(long recordId);

	/**
	 * Returns a FILERO WEB link for a record. The link can be used to show a document for a certain record in a web
	 * browser.
	 * 
	 * @param record the document for which to return the link
	 * 
	 * @return a link that shows the requested document in FILERO WEB
	 */
	String getWebLinkForRecord(FileroRecord record);

	@Override
	void close() throws FileroException;

	/**
	 * Sets application context data that is sent to FILERO.
	 * 
	 * @param key the key of the application context entry
	 * @param value the value with which to set the AppContext data. Use NULL to remove this entry again via key.
	 */
	FileroConnection setAppContext(String key, String value);

	// ##############################
	// # deprecated methods #
	// ##############################

	/**
	 * Executes a search and filters the result by an exact attribute value.
	 * 
	 * @param searchType the type of elements in the database which to return
	 * @param searchExpression the search expression which cannot be exact
	 * @param attributeName the name of a single-valued attribute whose value must match the given value
	 * @param exactValue the value for the attribute which must match the record's attribute
	 * 
	 * @return the records that have been found
	 * 
	 * @deprecated use {@link #globalSearch(FileroSearchType, String)} instead
	 */
	@Deprecated
	default FileroSearchResult exactSearch(FileroSearchType searchType, String searchExpression,
			String attributeName, Object exactValue) throws FileroException {
		ArgChecks.notNull(attributeName, "attributeName");

		// Capacity 1 since exactly one attribute is filtered.
		Map<String, Object> exactValues = new HashMap<>(1);
		// A null exactValue is put into the map as is.
		exactValues.put(attributeName, exactValue);
		return exactSearch(searchType, searchExpression, exactValues);
	}

	/**
	 * Executes a search and filters the result by an exact attribute value.
	 * 
	 * @param searchType the type of elements in the database which to return
	 * @param searchExpression the search expression which cannot be exact
	 * @param exactAttribute the single-valued attribute whose value must match the given value
	 * @param exactValue the value for the attribute which must match the record's attribute
	 * 
	 * @return the records that have been found
	 * 
	 * @deprecated use {@link #globalSearch(FileroSearchType, String)} instead
	 */
	@Deprecated
	<T> FileroSearchResult exactSearch(FileroSearchType searchType, String searchExpression,
			FileroSchema.Attribute<T> exactAttribute, T exactValue) throws FileroException;

	/**
	 * Executes a search and filters the result by exact attribute values.
	 * 
	 * @param searchType the type of elements in the database which to return
	 * @param searchExpression the search expression which cannot be exact
	 * @param exactValues contains single-valued attributes with their exact values to filter the result to
	 * 
	 * @return the records that have been found
	 * 
	 * @deprecated use {@link #globalSearch(FileroSearchType, String)} instead
	 */
	@Deprecated
	FileroSearchResult exactSearch(FileroSearchType searchType, String searchExpression,
			Map<String, Object> exactValues) throws FileroException;

	/**
	 * Executes a search and filters the result by exact attribute values.
	 * 
	 * @param searchType the type of elements in the database which to return
	 * @param searchExpression the search expression which cannot be exact
	 * @param exactValues contains single-valued attributes with their exact values to filter the result to
	 * 
	 * @return the records that have been found
	 * 
	 * @deprecated use {@link #globalSearch(FileroSearchType, String)} instead
	 */
	@Deprecated
	FileroSearchResult exactSearch(FileroSearchType searchType, String searchExpression, FileroTypedValues exactValues)
			throws FileroException;

	/**
	 * Use {@link #getRecords(Collection, FileroSchema.ReferenceAttribute...)} with {@link #getChildRecordIds(long)}
	 * instead.
	 * 
	 * @param parentId the ID of the parent record
	 * @return all child records of the parent record
	 */
	@Deprecated
	default List<FileroRecord> getChildRecords(long parentId,
			FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		Logger.getLogger(FileroDataSource.class.getName())
				.log(Level.SEVERE, "This method will be removed in the future. Use getRecords(getChildRecordIds(..)) instead.");

		// Loads child ids first and then the full records, which costs two server round trips.
		return getRecords(getChildRecordIds(parentId), eagerlyLoadedReferences);
	}

	/**
	 * Use {@link #getRecords(Collection, FileroSchema.ReferenceAttribute...)} with
	 * {@link #getChildRecordIds(long, FileroSchema.Class)} instead.
	 * 
	 * @param parentId the ID of the parent record
	 * @return all child records of the given class of the parent record
	 */
	@Deprecated
	default List<FileroRecord> getChildRecords(long parentId, FileroSchema.Class fileroClass,
			FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		Logger.getLogger(FileroDataSource.class.getName())
				.log(Level.SEVERE, "This method will be removed in the future. Use getRecords(getChildRecordIds(..)) instead.");

		// Loads child ids of the given class first, then their full records.
		return getRecords(getChildRecordIds(parentId, fileroClass), eagerlyLoadedReferences);
	}

	/**
	 * Use {@link #getRecords(Collection, FileroSchema.ReferenceAttribute...)} with
	 * {@link #getChildRecordIds(long, String)} instead.
	 * 
	 * @param parentId the ID of the parent record
	 * @return all child records of the given class of the parent record
	 */
	@Deprecated
	default List<FileroRecord> getChildRecords(long parentId, String fileroClassName,
			FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		Logger.getLogger(FileroDataSource.class.getName())
				.log(Level.SEVERE, "This method will be removed in the future. Use getRecords(getChildRecordIds(..)) instead.");

		// A null class name loads children of all classes.
		return getRecords(getChildRecordIds(parentId, fileroClassName), eagerlyLoadedReferences);
	}

}
