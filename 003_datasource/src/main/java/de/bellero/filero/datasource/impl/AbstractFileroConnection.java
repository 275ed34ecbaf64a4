/*
 * Implements the convenience methods of a connection on top of lower-level methods that subclasses
 * provide, such as globalSearch, getRecord, getRecords, setRecord and the archive-node path
 * lookups. Searches turn hits into record IDs and load those records. When reference attributes
 * are requested, the referenced records are then fetched round by round and linked into the
 * AbstractFileroRecord instances. Creation and update copy a name-to-value map into a record with
 * fillRecord before setRecord writes it. The data source is kept for extension lookups, and an
 * insertion-ordered map collects the app context set by callers.
 */
package de.bellero.filero.datasource.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroNonUniqueRecordException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroSchema;
import de.bellero.filero.datasource.FileroSearchResult;
import de.bellero.filero.datasource.FileroStatusCodes;
import de.bellero.filero.datasource.FileroStreamMetadata;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Abstract base class for {@link FileroConnection} implementations. This class
 * contains automatically implemented methods (i.e. no REST calls/low level
 * implementation).
 */
public abstract class AbstractFileroConnection implements FileroConnection {

    /**
     * The size of the internal buffer for reading from or writing to binary
     * streams/files.
     */
    protected static final int STREAM_BUFFER_SIZE = 16 * 1024;

    private FileroDataSource dataSource;

    /**
     * Static, so one counter is shared by every connection instance; it starts at -1, and
     * AtomicLong keeps concurrent updates atomic.
     */
    protected static AtomicLong NEXT_TEMP_ID = new AtomicLong(-1);
    
    /**
     * LinkedHashMap keeps keys in the order they were first set; setting an existing key again
     * replaces the value but keeps its position.
     */
    protected Map<String, String> appContext;
    
    /**
     * Constructor of this abstract parent class.
     * 
     * @param dataSource
     *            the {@link FileroDataSource} of this connection
     */
    protected AbstractFileroConnection(FileroDataSource dataSource) {
    	// The dataSource argument is stored without a null check.
    	this.appContext = new LinkedHashMap<>();
        this.dataSource = dataSource;
    }

    /**
     * @return the {@link FileroDataSource} of this connection
     */
    protected FileroDataSource getDataSource() {
        return this.dataSource;
    }

    @Override
    public FileroRecord findAny(String searchExpression) throws FileroException {
        // Returns null when the search has no hits; otherwise only the first returned item is
        // loaded through getRecord, whose own result (possibly null) is passed on.
        FileroSearchResult searchResult = globalSearch(searchExpression);
        FileroRecord record = null;
        if (searchResult.getHits() > 0) {
            long id = searchResult.getItems().get(0).getId();
            record = getRecord(id);
        }
        return record;
    }

    @Override
    public FileroRecord findAny(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
        // Eager loading runs only when a record was found, passing it as a one-element list.
        FileroRecord record = findAny(searchExpression);
        if (record != null) {
            eagerLoadReferences(Arrays.asList(record), eagerlyLoadedReferences);
        }
        return record;
    }

    @Override
    public FileroRecord findUnique(String searchExpression) throws FileroNonUniqueRecordException, FileroException {
        FileroSearchResult searchResult = globalSearch(searchExpression);
        FileroRecord record = null;
        // With two or more hits the exception is thrown before any record is loaded; exactly one
        // hit loads that record, and zero hits return null.
        if (searchResult.getHits() > 1) {
            throw new FileroNonUniqueRecordException("more than one matching record found");
        } else if (searchResult.getHits() > 0) {
            long id = searchResult.getItems().get(0).getId();
            record = getRecord(id);
        }
        return record;
    }

    @Override
    public FileroRecord findUnique(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroNonUniqueRecordException, FileroException {
        FileroRecord record = findUnique(searchExpression);
        if (record != null) {
            eagerLoadReferences(Arrays.asList(record), eagerlyLoadedReferences);
        }
        return record;
    }

    @Override
    public List<FileroRecord> findAll(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
        FileroSearchResult searchResult = globalSearch(searchExpression);
        // getHits() only sizes the list; the IDs come from the items actually returned, one per
        // item.
        List<Long> ids = new ArrayList<>(searchResult.getHits());
        for (FileroSearchResult.Item item : searchResult.getItems()) {
            ids.add(item.getId());
        }
        return getRecords(ids, eagerlyLoadedReferences);
    }

    @Override
    public List<FileroRecord> findLimited(String searchExpression, int limit, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
        FileroSearchResult searchResult = globalSearch(searchExpression);
        // The first limit items are kept in result order, e.g. 10 items with limit 3 give the
        // first three IDs; a negative limit makes Stream.limit throw IllegalArgumentException.
        List<Long> ids = searchResult.getItems().stream()
                .limit(limit)
                .map(FileroSearchResult.Item::getId)
                .collect(Collectors.toList());
        return getRecords(ids, eagerlyLoadedReferences);
    }

    @Override
    public FileroRecord newRecord(String className, long archiveNodeId) throws FileroException {
        // Passes the node ID as text to the path-based overload, e.g. 42 becomes "42".
        return newRecord(className, Long.toString(archiveNodeId));
    }

    @Override
    public FileroRecord newRecord(String fileroClassName, long parentId, String archiveNodePath) throws FileroException {
        // Three cases: a null or empty path becomes the parent's node path plus "." plus the class
        // name; a path not starting with "." is taken as relative to the parent's node path, e.g.
        // parent "P" and "X" give "P.X"; a path starting with "." is used as given.
        if (archiveNodePath == null || archiveNodePath.isEmpty()) {
            FileroRecord parentRecord = getRecord(parentId);
            if (parentRecord == null) {
                String msg = "Parent record with ID %d not found.";
                msg = String.format(msg, parentId);
                throw new FileroException(msg);
            }

            long parentArchiveNodeId = parentRecord.getArchiveNodeId();
            String parentArchiveNodePath = getArchiveNodePath(parentArchiveNodeId);
            archiveNodePath = parentArchiveNodePath + "." + fileroClassName;
        } else if (!archiveNodePath.startsWith(".")) {
            String relativePath = archiveNodePath;
            FileroRecord parentRecord = getRecord(parentId);
            if (parentRecord == null) {
                String msg = "Parent record with ID %d not found.";
                msg = String.format(msg, parentId);
                throw new FileroException(msg);
            }

            String parentArchiveNodePath = getArchiveNodePath(parentRecord.getArchiveNodeId());
            archiveNodePath = parentArchiveNodePath + "." + relativePath;
        }

        // A path that does not resolve to a node ID raises FileroException naming the full
        // resolved path.
        Long archiveNodeId = getArchiveNodeId(archiveNodePath);
        if (archiveNodeId == null) {
            String msg = "The archive node path '%s' was not found.";
            msg = String.format(msg, archiveNodePath);
            throw new FileroException(msg);
        }

        // Creates the record through the node-ID overload, then sets the parent ID on the returned
        // record; nothing here stores it.
        FileroRecord newRecord = newRecord(fileroClassName, archiveNodeId.longValue());
        newRecord.setParentId(parentId);
        return newRecord;
    }

    @Override
    public FileroRecord newRecord(FileroSchema.Class fileroClass, long parentId, String archiveNodePath) throws FileroException {
        return newRecord(fileroClass.name(), parentId, archiveNodePath);
    }

    @Override
    public FileroRecord getRecord(long id, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
        FileroRecord record = getRecord(id);
        if (record != null) {
            eagerLoadReferences(Arrays.asList(record), eagerlyLoadedReferences);
        }
        return record;
    }

    @Override
    public List<FileroRecord> getRecords(Collection<Long> ids, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
        // References are loaded into the same record objects that getRecords returned, so the list
        // returned is the one that was modified.
        List<FileroRecord> records = getRecords(ids);
        eagerLoadReferences(records, eagerlyLoadedReferences);
        return records;
    }

    /**
     * Records must not contain nulls. In each round, reference IDs are collected from the current
     * records for the requested (class name, attribute name) pairs, IDs fetched earlier are
     * dropped, the rest are fetched, and every current record is linked. The fetched records form
     * the next round, so references of referenced records are followed while their class and
     * attribute are also requested. Example: with A.ref→B and B.ref→A requested, round 1 fetches
     * B, round 2 fetches A's ID again, and round 3 finds only B's known ID and ends.
     */
    private void eagerLoadReferences(List<FileroRecord> records, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
        ArgChecks.noNulls(records, "records");
        if (eagerlyLoadedReferences == null || eagerlyLoadedReferences.length <= 0) {
            // nothing to do
            return;
        }

        // (className, attrName) keys of the references to load eagerly
        Multimap<String, String> eagerlyLoadedReferenceKeys = HashMultimap.create();
        for (FileroSchema.ReferenceAttribute<?> eagerAttr : eagerlyLoadedReferences) {
            // HashMultimap drops duplicate pairs; since keys are class names, an attribute is only
            // followed on records whose class name equals that of the requested attribute.
            eagerlyLoadedReferenceKeys.put(eagerAttr.fileroClass().name(), eagerAttr.name());
        }

        // Loads the referenced records round by round; already loaded IDs are
        // skipped, so cyclic references terminate.
        Map<Long, FileroRecord> allRefRecords = new HashMap<>();
        List<FileroRecord> nextRoundRecords;
        while (records != null && !records.isEmpty()) {
            Set<Long> refIds = new HashSet<>(records.size());
            for (FileroRecord record : records) {
                findRefIds(record, eagerlyLoadedReferenceKeys, refIds);
            }
            // Dropping IDs already fetched is what ends the loop on cyclic references: once every
            // ID found is known, no new records are fetched.
            refIds.removeAll(allRefRecords.keySet());

            // Reset each round so that a round without new IDs still links its records and then
            // ends the loop.
            nextRoundRecords = null;
            if (!refIds.isEmpty()) {
                nextRoundRecords = getRecords(refIds);
                for (FileroRecord refRecord : nextRoundRecords) {
                    allRefRecords.put(refRecord.getId(), refRecord);
                }
            }

            // Linking comes after the fetch so that allRefRecords includes this round's records;
            // an ID that getRecords did not return is linked as null.
            for (FileroRecord record : records) {
                linkRefRecords(record, eagerlyLoadedReferenceKeys, allRefRecords);
            }
            records = nextRoundRecords;
        }
    }

    @SuppressWarnings("unchecked")
    private void findRefIds(FileroRecord record, Multimap<String, String> eagerlyLoadedReferences, Set<Long> allRefIds) {
        // Guava's HashMultimap.get returns an empty collection for an unknown class name, so such
        // records add no IDs.
        Collection<String> eagerAttrs = eagerlyLoadedReferences.get(record.getFileroClassName());
        if (eagerAttrs != null) {
            for (FileroRecord.Attribute attr : record.getAttributes()) {
                if ((attr.getType() == FileroDataType.REFERENCE) && (eagerAttrs.contains(attr.getName()))) {
                    if (attr.hasValue()) {
                        if (attr.isMultivalued()) {
                            // Multivalued references are read as a List of IDs and single-valued
                            // ones as one Long; attributes without a value add nothing.
                            List<Long> refIds = (List<Long>) attr.getValue();
                            allRefIds.addAll(refIds);
                        } else {
                            allRefIds.add((Long) attr.getValue());
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void linkRefRecords(FileroRecord record, Multimap<String, String> eagerlyLoadedReferences,
            Map<Long, FileroRecord> allRefRecords) {
        Collection<String> eagerAttrs = eagerlyLoadedReferences.get(record.getFileroClassName());
        if (eagerAttrs != null) {
            for (FileroRecord.Attribute attr : record.getAttributes()) {
                if ((attr.getType() == FileroDataType.REFERENCE) && (eagerAttrs.contains(attr.getName()))) {
                    // A requested reference attribute without a value is explicitly linked to
                    // null.
                    if (attr.hasValue()) {
                        // Referenced records keep the order of the stored IDs. Linking casts the
                        // record to AbstractFileroRecord, so any other record type causes a
                        // ClassCastException.
                        if (attr.isMultivalued()) {
                            List<Long> refIds = (List<Long>) attr.getValue();
                            List<FileroRecord> refRecords = new ArrayList<>();
                            for (Long refId : refIds) {
                                refRecords.add(allRefRecords.get(refId));
                            }
                            ((AbstractFileroRecord) record).setReferencedRecords(attr.getName(), refRecords);
                        } else {
                            Long refId = (Long) attr.getValue();
                            FileroRecord refRecord = allRefRecords.get(refId);
                            ((AbstractFileroRecord) record).setReferencedRecord(attr.getName(), refRecord);
                        }
                    } else {
                        ((AbstractFileroRecord) record).setReferencedRecord(attr.getName(), null);
                    }
                }
            }
        }
    }

    @Override
    public void moveRecord(long id, Long newParentId, long newArchiveNodeId) throws FileroException {
        // Uses the same numeric-to-text delegation as newRecord, e.g. node 7 is passed as "7".
        moveRecord(id, newParentId, Long.toString(newArchiveNodeId));
    }

    @Override
    public FileroStreamMetadata getStreamMetadata(long recordId, FileroSchema.Attribute<?> attribute) throws FileroException {
        return getStreamMetadata(recordId, attribute.name());
    }

    /**
     * {@inheritDoc}.<br>
     * (Default: {@code Map<String, Object> values = new HashMap<>();
     * FileroConnection conn = ...;
     * conn.createRecord(myFileroClassXy.name(), archiveNodeId, values));})
     */
    public FileroRecord createRecord(String className, long archiveNodeId, Map<String, Object> values) throws FileroException {
        // Delegates with the node ID as text to the path-based overload below.
        return createRecord(className, Long.toString(archiveNodeId), values);
    }

    /**
     * {@inheritDoc}.<br>
     * (Default: {@code Map<String, Object> values = new HashMap<>();
     * FileroConnection conn = ...;
     * conn.createRecord(myFileroClassXy.name(), archiveNodePath, values));})
     */
    public FileroRecord createRecord(String fileroClassName, String archiveNodePath, Map<String, Object> values) throws FileroException {
        // The record is created, filled, then stored with setRecord; if fillRecord throws,
        // setRecord is never reached.
        FileroRecord record = newRecord(fileroClassName, archiveNodePath);
        fillRecord(record, values, "newRecord could not be performed");
        setRecord(record);

        return record;
    }

    /**
     * {@inheritDoc}.<br>
     * (Default: {@code Map<String, Object> values = new HashMap<>();
     * FileroConnection conn = ...;
     * conn.createRecord(
     * parent.getClassName(), parentId, archiveNodePath, values));})
     */
    public FileroRecord createRecord(String fileroClassName, long parentId, String archiveNodePath, Map<String, Object> values) throws FileroException {
        // Same create, fill and store order, with the node path resolved relative to the parent as
        // in newRecord.
        FileroRecord record = newRecord(fileroClassName, parentId, archiveNodePath);
        fillRecord(record, values, "newRecord could not be performed");
        setRecord(record);

        return record;
    }

    /**
     * {@inheritDoc}.<br>
     * (Default: {@code Map<String, Object> values = new HashMap<>();
     * FileroConnection conn = ...;
     * conn.createRecordIfUnique(
     * parent.getClassName(), parentId, archiveNodePath, values));})
     */
    public FileroRecord createRecordIfUnique(String fileroClassName, long parentId, String archiveNodePath, Map<String, Object> values) throws FileroException {
        FileroRecord result = null;

        // Only a FileroException with the UNIQUE_CONSTRAINT_VIOLATION status is swallowed, leaving
        // null as the result; every other FileroException is rethrown.
        try {
            result = createRecord(fileroClassName, parentId, archiveNodePath, values);
        } catch (FileroException ex) {
            // status code 5808 is ignored, i.e. null is returned
            if (ex.getStatusCode().longValue() != FileroStatusCodes.UNIQUE_CONSTRAINT_VIOLATION) {
                throw ex;
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}.<br>
     * (Default: {@code Map<String, Object> values =
     * ...;
     * FileroConnection conn = ...;
     * conn.updateRecord(id, values));})
     */
    public void updateRecord(long id, Map<String, Object> values) throws FileroException {
        // values must be non-null with no null keys; an empty map returns at once, so the record
        // is neither read nor written.
        ArgChecks.notNull(values, "values");
        ArgChecks.noNullKey(values, "values");

        if (values.isEmpty()) {
            // nothing to do
            return;
        }

        // A missing record raises FileroException with its ID before any value is applied.
        FileroRecord record = getRecord(id);
        if (record == null) {
            String msg = "updateRecord could not be performed (record ID %s does not exist)";
            msg = String.format(msg, id);
            throw new FileroException(msg);
        }

        // Only the given attributes are changed on the loaded record, but the whole record is
        // written back by setRecord.
        fillRecord(record, values, "updateRecord could not be performed");
        setRecord(record);
    }

    @SuppressWarnings("unchecked")
    private void fillRecord(FileroRecord record, Map<String, Object> values, String errmsg) throws FileroException {
        // Entries are applied in the map's iteration order; the first unknown attribute name or
        // rejected value aborts with a FileroException starting with errmsg, and values set before
        // it stay on the in-memory record.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String attrName = entry.getKey();
            Object value = entry.getValue();
            FileroRecord.Attribute attribute = record.getAttribute(attrName);

            if (attribute == null) {
                String msg = "%s (class '%s' does not have an attribute '%s')";
                msg = String.format(msg, errmsg, record.getFileroClassName(), attrName);
                throw new FileroException(msg);
            }

            try {
                // setValue reports a type mismatch as IllegalArgumentException, which is turned
                // into a FileroException naming the value's class and the attribute's data type.
                attribute.setValue(value);
            } catch (IllegalArgumentException ex) {
                String msg = "%s (value type '%s' does not match the FILERO data type %s)";
                msg = String.format(msg, errmsg, value.getClass(), attribute.getType());
                throw new FileroException(msg);
            }
        }
    }

    @Override
    public FileroClass getFileroClass(FileroSchema.Class fileroClassSchema) throws FileroException {
        ArgChecks.notNull(fileroClassSchema, "fileroClassSchema");
        // A null schema is rejected by ArgChecks before name() is read.
        return getFileroClass(fileroClassSchema.name());
    }

    @Override
    public String getWebLinkForRecord(FileroRecord record) {
        return getWebLinkForRecord(record.getId());
    }

    @Override
    public <T> T getExtension(Class<T> type) {
        // Extension lookup goes straight to the data source; the connection adds nothing of its
        // own.
        return getDataSource().getExtension(type);
    }
    
    @Override
    public FileroConnection setAppContext(String key, String value) {
    	// Keys must be non-null, while values may be null since LinkedHashMap allows them;
    	// returning this lets calls chain, e.g. setAppContext("a", "1").setAppContext("b", "2").
    	ArgChecks.notNull(key, "key");
    	this.appContext.put(key, value);
    	return this;
    }

}
