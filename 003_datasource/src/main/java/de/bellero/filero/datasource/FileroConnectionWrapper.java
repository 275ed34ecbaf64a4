/*
 * Forwards each connection method it implements to one wrapped connection held in a protected
 * field, so a subclass overrides only the calls it wants to intercept and inherits plain
 * delegation for the rest. Each method passes its arguments unchanged and returns the wrapped
 * result or lets its exception propagate; setAppContext alone differs by returning the wrapper
 * itself. Overloads delegate to their matching overloads on the wrapped connection rather than to
 * each other, so intercepting one overload does not catch calls made through its siblings. Closing
 * the wrapper closes the wrapped connection.
 */
package de.bellero.filero.datasource;

import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class wraps a {@link FileroConnection} to conveniently enhance or overwrite its functionality. Example:
 * 
 * <pre>
 * FileroConnection conn = ds.createConnection();
 * conn = new FileroConnectionWrapper(conn) {
 * 
 * 	// this example writes a trace log to stdout whenever a connection method is called
 * 	private void trace(String functionName) {
 * 		System.out.println("[trace] " + functionName);
 * 	}
 * 
 * 	&#064;Override
 * 	public FileroSystemInformation getSystemInformation() throws FileroException {
 * 		trace("getSystemInformation()");
 * 		return super.getSystemInformation();
 * 	}
 * 
 * 	&#064;Override
 * 	public FileroSearchResult globalSearch(FileroSearchType type, String searchExpression) throws FileroException {
 * 		trace("globalSearch(" + type + ", " + searchExpression + ")");
 * 		return super.globalSearch(type, searchExpression);
 * 	}
 * };
 * </pre>
 *
 * @see de.bellero.filero.datasource
 */
public abstract class FileroConnectionWrapper implements FileroConnection {

	/**
	 * The target of every forwarded call; protected and not final, so a subclass can read it and
	 * may replace it, after which all inherited methods forward to the new connection.
	 */
	protected FileroConnection wrapped;


	/**
	 * The class is abstract, so this runs only through a subclass, as in the anonymous example
	 * above. The argument is stored without a null check, so a null here surfaces as a
	 * NullPointerException at the first forwarded call rather than at construction.
	 */
	protected FileroConnectionWrapper(FileroConnection wrapped) {
		this.wrapped = wrapped;
	}


	/**
	 * Extension lookups are answered by the wrapped connection, not by the subclass, unless the
	 * subclass overrides this method.
	 */
	@Override
	public <T> T getExtension(Class<T> type) {
		return wrapped.getExtension(type);
	}


	/**
	 * A subclass adding behaviour should call super as the class example does, so the wrapped
	 * connection still does the actual work.
	 */
	@Override
	public FileroSystemInformation getSystemInformation() throws FileroException {
		return wrapped.getSystemInformation();
	}


	/**
	 * Goes to the wrapped one-argument form, not to the typed overload below, so a subclass that
	 * overrides only the two-argument globalSearch does not see calls made through this one.
	 */
	@Override
	public FileroSearchResult globalSearch(String searchExpression) throws FileroException {
		return wrapped.globalSearch(searchExpression);
	}


	@Override
	public FileroSearchResult globalSearch(FileroSearchType type, String searchExpression) throws FileroException {
		return wrapped.globalSearch(type, searchExpression);
	}


	/**
	 * The four deprecated exactSearch overloads are still forwarded one-to-one, so callers that
	 * use them keep working through a wrapper.
	 */
	@Override
	@Deprecated
	public FileroSearchResult exactSearch(FileroSearchType type, String searchExpression, String attributeName, Object exactValue)
			throws FileroException {
		return wrapped.exactSearch(type, searchExpression, attributeName, exactValue);
	}


	@Override
	@Deprecated
	public <T> FileroSearchResult exactSearch(FileroSearchType type, String searchExpression, FileroSchema.Attribute<T> attribute, T exactValue)
			throws FileroException {
		return wrapped.exactSearch(type, searchExpression, attribute, exactValue);
	}


	@Override
	@Deprecated
	public FileroSearchResult exactSearch(FileroSearchType type, String searchExpression, Map<String, Object> exactValues)
			throws FileroException {
		return wrapped.exactSearch(type, searchExpression, exactValues);
	}


	@Override
	@Deprecated
	public FileroSearchResult exactSearch(FileroSearchType type, String searchExpression, FileroTypedValues exactValues)
			throws FileroException {
		return wrapped.exactSearch(type, searchExpression, exactValues);
	}


	/**
	 * The overload without references goes to the wrapped overload without references rather than
	 * passing an empty array to the varargs form; interception must therefore cover both overloads
	 * of findAny, and likewise of findUnique, findAll, findLimited and getRecord.
	 */
	@Override
	public FileroRecord findAny(String searchExpression) throws FileroException {
		return wrapped.findAny(searchExpression);
	}


	@Override
	public FileroRecord findAny(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		// The varargs array is handed on as the same array object, so a subclass that edits
		// eagerlyLoadedReferences before calling super changes what the wrapped connection
		// receives.
		return wrapped.findAny(searchExpression, eagerlyLoadedReferences);
	}


	/**
	 * FileroNonUniqueRecordException from the wrapped connection propagates unchanged; the wrapper
	 * adds no handling of its own.
	 */
	@Override
	public FileroRecord findUnique(String searchExpression)
			throws FileroNonUniqueRecordException, FileroException {
		return wrapped.findUnique(searchExpression);
	}


	@Override
	public FileroRecord findUnique(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences)
			throws FileroNonUniqueRecordException, FileroException {
		return wrapped.findUnique(searchExpression, eagerlyLoadedReferences);
	}


	@Override
	public List<FileroRecord> findAll(String searchExpression) throws FileroException {
		return wrapped.findAll(searchExpression);
	}


	@Override
	public List<FileroRecord> findAll(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		return wrapped.findAll(searchExpression, eagerlyLoadedReferences);
	}


	/**
	 * limit is passed through unchecked, so how zero or negative values behave is decided entirely
	 * by the wrapped connection.
	 */
	@Override
	public List<FileroRecord> findLimited(String searchExpression, int limit) throws FileroException {
		return wrapped.findLimited(searchExpression, limit);
	}


	@Override
	public List<FileroRecord> findLimited(String searchExpression, int limit, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences)
			throws FileroException {
		return wrapped.findLimited(searchExpression, limit, eagerlyLoadedReferences);
	}


	/**
	 * The seven newRecord overloads each map to the same overload on the wrapped connection; the
	 * class is given by name or schema object and the archive node by id, path or schema node,
	 * optionally with a parent id.
	 */
	@Override
	public FileroRecord newRecord(String fileroClassName, long archiveNodeId) throws FileroException {
		return wrapped.newRecord(fileroClassName, archiveNodeId);
	}


	@Override
	public FileroRecord newRecord(String fileroClassName, String archiveNodePath) throws FileroException {
		return wrapped.newRecord(fileroClassName, archiveNodePath);
	}


	@Override
	public FileroRecord newRecord(FileroSchema.Class fileroClass, long archiveNodeId) throws FileroException {
		return wrapped.newRecord(fileroClass, archiveNodeId);
	}


	@Override
	public FileroRecord newRecord(FileroSchema.Class fileroClass, String archiveNodePath) throws FileroException {
		return wrapped.newRecord(fileroClass, archiveNodePath);
	}


	@Override
	public FileroRecord newRecord(FileroSchema.Class fileroClass, FileroSchema.ArchiveNode archiveNode) throws FileroException {
		return wrapped.newRecord(fileroClass, archiveNode);
	}


	@Override
	public FileroRecord newRecord(String fileroClassName, long parentId, String archiveNodePath) throws FileroException {
		return wrapped.newRecord(fileroClassName, parentId, archiveNodePath);
	}


	@Override
	public FileroRecord newRecord(FileroSchema.Class fileroClass, long parentId, String archiveNodePath) throws FileroException {
		return wrapped.newRecord(fileroClass, parentId, archiveNodePath);
	}


	@Override
	public FileroRecord getRecord(long id) throws FileroException {
		return wrapped.getRecord(id);
	}


	@Override
	public FileroRecord getRecord(long id, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		return wrapped.getRecord(id, eagerlyLoadedReferences);
	}


	/**
	 * The long varargs form forwards to the wrapped long varargs form, not to the Collection
	 * overload, so code that intercepts getRecords must override each overload it wants to catch.
	 */
	@Override
	public List<FileroRecord> getRecords(long... ids) throws FileroException {
		return wrapped.getRecords(ids);
	}


	@Override
	public List<FileroRecord> getRecords(Collection<Long> ids) throws FileroException {
		return wrapped.getRecords(ids);
	}


	@Override
	public List<FileroRecord> getRecords(Collection<Long> ids, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		return wrapped.getRecords(ids, eagerlyLoadedReferences);
	}


	@Override
	public FileroRecordDesc getRecordDescriptor(long id) throws FileroException {
		return wrapped.getRecordDescriptor(id);
	}


	@Override
	public List<FileroRecordDesc> getRecordDescriptors(Collection<Long> ids) throws FileroException {
		return wrapped.getRecordDescriptors(ids);
	}


	@Override
	public List<Long> getChildRecordIds(long parentId) throws FileroException {
		return wrapped.getChildRecordIds(parentId);
	}


	@Override
	public List<Long> getChildRecordIds(long parentId, FileroSchema.Class fileroClass) throws FileroException {
		return wrapped.getChildRecordIds(parentId, fileroClass);
	}


	@Override
	public List<Long> getChildRecordIds(long parentId, String fileroClassName) throws FileroException {
		return wrapped.getChildRecordIds(parentId, fileroClassName);
	}


	/**
	 * changesOnly and the returned long are passed through untouched; the wrapper keeps no record
	 * of what was saved.
	 */
	@Override
	public long setRecord(FileroRecord record, boolean changesOnly) throws FileroException {
		return wrapped.setRecord(record, changesOnly);
	}


	@Override
	public long setRecords(Collection<FileroRecord> records, boolean changesOnly) throws FileroException {
		return wrapped.setRecords(records, changesOnly);
	}


	/**
	 * Unlike its neighbours this override declares no FileroException; FileroException is
	 * unchecked, as FileroRecord.copyValuesFrom throws it without a throws clause, so failures
	 * from the wrapped call still propagate.
	 */
	@Override
	public long setRecordData(FileroRecordData recordData) {
		return wrapped.setRecordData(recordData);
	}


	@Override
	public long setRecordDatas(Collection<FileroRecordData> recordDatas) throws FileroException {
		return wrapped.setRecordDatas(recordDatas);
	}


	/**
	 * newParentId is a boxed Long and is forwarded as is, including null.
	 */
	@Override
	public void moveRecord(long id, Long newParentId, long newArchiveNodeId) throws FileroException {
		wrapped.moveRecord(id, newParentId, newArchiveNodeId);
	}


	@Override
	public void moveRecord(long id, Long newParentId, String newArchiveNodePath) throws FileroException {
		wrapped.moveRecord(id, newParentId, newArchiveNodePath);
	}


	@Override
	public void deleteRecord(long id) throws FileroException {
		wrapped.deleteRecord(id);
	}


	/**
	 * The result is a boxed Long returned exactly as the wrapped connection gives it, so a null
	 * from there reaches the caller unchanged.
	 */
	@Override
	public Long getArchiveNodeId(String archiveNodePath) throws FileroException {
		return wrapped.getArchiveNodeId(archiveNodePath);
	}


	@Override
	public String getArchiveNodePath(long archiveNodeId) throws FileroException {
		return wrapped.getArchiveNodePath(archiveNodeId);
	}


	@Override
	public FileroBinaryStream openBinaryStream(long recordId, String attributeName) throws FileroException {
		return wrapped.openBinaryStream(recordId, attributeName);
	}


	@Override
	public FileroBinaryStream openBinaryStream(long recordId, FileroSchema.Attribute<?> attribute) throws FileroException {
		return wrapped.openBinaryStream(recordId, attribute);
	}


	/**
	 * The InputStream is passed on without being read, wrapped or closed here, so its lifetime is
	 * left to the caller and the wrapped connection; the Reader in setTextStream is handled the
	 * same way.
	 */
	@Override
	public void setBinaryStream(long recordId, String attributeName, String fileName, InputStream data) throws FileroException {
		wrapped.setBinaryStream(recordId, attributeName, fileName, data);
	}


	@Override
	public void setBinaryStream(long recordId, FileroSchema.Attribute<?> attribute, String fileName, InputStream data) throws FileroException {
		wrapped.setBinaryStream(recordId, attribute, fileName, data);
	}


	@Override
	public FileroTextStream openTextStream(long recordId, String attributeName) throws FileroException {
		return wrapped.openTextStream(recordId, attributeName);
	}


	@Override
	public FileroTextStream openTextStream(long recordId, FileroSchema.Attribute<?> attribute) throws FileroException {
		return wrapped.openTextStream(recordId, attribute);
	}


	@Override
	public void setTextStream(long recordId, String attributeName, String fileName, Reader data) throws FileroException {
		wrapped.setTextStream(recordId, attributeName, fileName, data);
	}


	@Override
	public void setTextStream(long recordId, FileroSchema.Attribute<?> attribute, String fileName, Reader data) throws FileroException {
		wrapped.setTextStream(recordId, attribute, fileName, data);
	}


	@Override
	public FileroStreamMetadata getStreamMetadata(long recordId, String attributeName) throws FileroException {
		return wrapped.getStreamMetadata(recordId, attributeName);
	}


	@Override
	public FileroStreamMetadata getStreamMetadata(long recordId, FileroSchema.Attribute<?> attribute) throws FileroException {
		return wrapped.getStreamMetadata(recordId, attribute);
	}


	@Override
	public byte[] getBinaryStreamPreview(long recordId, String attributeName) throws FileroException {
		return wrapped.getBinaryStreamPreview(recordId, attributeName);
	}


	@Override
	public byte[] getBinaryStreamPreview(long recordId, FileroSchema.Attribute<?> attribute) throws FileroException {
		return wrapped.getBinaryStreamPreview(recordId, attribute);
	}


	/**
	 * maxWidth and maxHeight are boxed Integers forwarded as given, so a null bound reaches the
	 * wrapped connection unchanged.
	 */
	@Override
	public byte[] getBinaryStreamPreview(long recordId, String attributeName, Integer maxWidth, Integer maxHeight) throws FileroException {
		return wrapped.getBinaryStreamPreview(recordId, attributeName, maxWidth, maxHeight);
	}


	@Override
	public byte[] getBinaryStreamPreview(long recordId, FileroSchema.Attribute<?> attribute, Integer maxWidth, Integer maxHeight) throws FileroException {
		return wrapped.getBinaryStreamPreview(recordId, attribute, maxWidth, maxHeight);
	}


	/**
	 * The two addDocument overloads order their parameters differently: the stream form takes
	 * fileName before the content, while the byte array form takes the bytes before documentName.
	 */
	@Override
	public long addDocument(long parentRecordId, String fileName, InputStream fileContent, String creator, String owner)
			throws FileroException {
		return wrapped.addDocument(parentRecordId, fileName, fileContent, creator, owner);
	}


	@Override
	public long addDocument(long parentRecordId, byte[] documentBytes, String documentName, String creator, String owner)
			throws FileroException {
		return wrapped.addDocument(parentRecordId, documentBytes, documentName, creator, owner);
	}


	@Override
	public FileroClass getFileroClass(FileroSchema.Class fileroClass) throws FileroException {
		return wrapped.getFileroClass(fileroClass);
	}


	@Override
	public FileroClass getFileroClass(String fileroClassName) throws FileroException {
		return wrapped.getFileroClass(fileroClassName);
	}


	@Override
	public FileroCatalog getCatalog() throws FileroException {
		return wrapped.getCatalog();
	}


	@Override
	public List<String> getUserNames() throws FileroException {
		return wrapped.getUserNames();
	}


	/**
	 * User and user group lookups, creation and saving are forwarded like the record calls;
	 * newUser and newUserGroup return whatever object the wrapped connection builds.
	 */
	@Override
	public List<FileroUser> getUsers() throws FileroException {
		return wrapped.getUsers();
	}


	@Override
	public FileroUser getUser(String userName) throws FileroException {
		return wrapped.getUser(userName);
	}


	@Override
	public FileroUser getUser(long userId) throws FileroException {
		return wrapped.getUser(userId);
	}


	@Override
	public FileroUser newUser(String username) throws FileroException {
		return wrapped.newUser(username);
	}


	@Override
	public long setUser(FileroUser user) throws FileroException {
		return wrapped.setUser(user);
	}


	@Override
	public List<String> getUserGroupNames() throws FileroException {
		return wrapped.getUserGroupNames();
	}


	@Override
	public List<FileroUserGroup> getUserGroups() throws FileroException {
		return wrapped.getUserGroups();
	}


	@Override
	public FileroUserGroup getUserGroup(String groupName) throws FileroException {
		return wrapped.getUserGroup(groupName);
	}


	@Override
	public FileroUserGroup getUserGroup(long groupId) throws FileroException {
		return wrapped.getUserGroup(groupId);
	}


	@Override
	public FileroUserGroup newUserGroup(String groupName) throws FileroException {
		return wrapped.newUserGroup(groupName);
	}


	@Override
	public long setUserGroup(FileroUserGroup group) throws FileroException {
		return wrapped.setUserGroup(group);
	}


	/**
	 * The deprecated weblink overloads keyed by class and id are forwarded just like the forms
	 * taking only an id or a record.
	 */
	@Override
	@Deprecated
	public String getWebLinkForRecord(FileroSchema.Class fileroClass, long id) {
		return wrapped.getWebLinkForRecord(fileroClass, id);
	}


	@Override
	@Deprecated
	public String getWebLinkForRecord(String fileroClassName, long id) {
		return wrapped.getWebLinkForRecord(fileroClassName, id);
	}


	@Override
	public String getWebLinkForRecord(long id) {
		return wrapped.getWebLinkForRecord(id);
	}


	@Override
	public String getWebLinkForRecord(FileroRecord record) {
		return wrapped.getWebLinkForRecord(record);
	}


	/**
	 * Closing the wrapper closes the wrapped connection; a subclass that must keep the underlying
	 * connection open has to override this without calling super.
	 */
	@Override
	public void close() throws FileroException {
		wrapped.close();
	}


	@Override
	public FileroConnection setAppContext(String key, String value) {
		// The wrapped result is discarded and the wrapper returns itself, so a chained call such
		// as setAppContext(k, v).findAll(q) keeps running through the subclass overrides instead
		// of reaching the bare wrapped connection.
		wrapped.setAppContext(key, value);
		return this;
	}
}
