/*
 * Implements FileroConnection by forwarding each call, with the same arguments, to a delegate
 * connection held in a field. Subclasses start from a connection that behaves exactly like the
 * delegate and change only the operations they override. Each method except setAppContext returns
 * the delegate's result as is, and lets any exception from the delegate propagate unchanged. The
 * wrapper keeps no state besides the delegate reference, so call order, caching and lifecycle
 * rules all come from the wrapped connection, including what close releases.
 */
package de.bellero.filero.datasource;

import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Abstract although it declares no abstract methods, so it is only used through a subclass.
 * Overloads forward one-to-one to the delegate's overload with the same signature, never to a
 * sibling. A subclass that intercepts one overload, such as findAll with reference attributes,
 * must also override the String variant to catch both paths.
 */
public abstract class FileroConnectionWrapper implements FileroConnection {

	/**
	 * Protected and not final, so subclasses may read it or swap it for another connection later.
	 * Every call made after a swap goes to the new delegate.
	 */
	protected FileroConnection wrapped;

	/**
	 * Stores the delegate reference as given without checking it. A null delegate therefore shows
	 * up only on the first forwarded call, as a NullPointerException.
	 */
	protected FileroConnectionWrapper(final FileroConnection wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public <T> T getExtension(final Class<T> type) {
		// Extension lookup is answered by the delegate alone. A subclass that itself implements an
		// extension interface is not returned here unless it overrides this method.
		return wrapped.getExtension(type);
	}

	@Override
	public FileroSystemInformation getSystemInformation() throws FileroException {
		return wrapped.getSystemInformation();
	}

	@Override
	public FileroSearchResult globalSearch(final String searchExpression) throws FileroException {
		return wrapped.globalSearch(searchExpression);
	}

	@Override
	public FileroSearchResult globalSearch(final FileroSearchType type, final String searchExpression)
			throws FileroException {
		return wrapped.globalSearch(type, searchExpression);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public FileroSearchResult exactSearch(final FileroSearchType type, final String searchExpression,
			final String attributeName, final Object exactValue) throws FileroException {
		return wrapped.exactSearch(type, searchExpression, attributeName, exactValue);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public <T> FileroSearchResult exactSearch(final FileroSearchType type, final String searchExpression,
			final FileroSchema.Attribute<T> attribute, final T exactValue) throws FileroException {
		return wrapped.exactSearch(type, searchExpression, attribute, exactValue);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public FileroSearchResult exactSearch(final FileroSearchType type, final String searchExpression,
			final Map<String, Object> exactValues) throws FileroException {
		return wrapped.exactSearch(type, searchExpression, exactValues);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public FileroSearchResult exactSearch(final FileroSearchType type, final String searchExpression,
			final FileroTypedValues exactValues) throws FileroException {
		return wrapped.exactSearch(type, searchExpression, exactValues);
	}

	@Override
	public FileroRecord findAny(final String searchExpression,
			final FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		// Varargs are passed on as the same array, so an empty or null array reaches the delegate
		// exactly as the caller supplied it.
		return wrapped.findAny(searchExpression, eagerlyLoadedReferences);
	}

	@Override
	public FileroRecord findAny(final String searchExpression, final String... eagerlyLoadedReferences)
			throws FileroException {
		return wrapped.findAny(searchExpression, eagerlyLoadedReferences);
	}

	@Override
	public FileroRecord findUnique(final String searchExpression,
			final FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences)
			throws FileroNonUniqueRecordException, FileroException {
		return wrapped.findUnique(searchExpression, eagerlyLoadedReferences);
	}

	@Override
	public FileroRecord findUnique(final String searchExpression, final String... eagerlyLoadedReferences)
			throws FileroNonUniqueRecordException, FileroException {
		return wrapped.findUnique(searchExpression, eagerlyLoadedReferences);
	}

	/**
	 * The Optional comes straight from the delegate. Whether an empty result or a
	 * FileroNonUniqueRecordException is produced is decided entirely there.
	 */
	@Override
	public Optional<Long> findUniqueId(final String searchExpression)
			throws FileroNonUniqueRecordException, FileroException {
		return wrapped.findUniqueId(searchExpression);
	}

	@Override
	public List<FileroRecord> findAll(final String searchExpression,
			final FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		return wrapped.findAll(searchExpression, eagerlyLoadedReferences);
	}

	@Override
	public List<FileroRecord> findAll(final String searchExpression, final String... eagerlyLoadedReferences)
			throws FileroException {
		return wrapped.findAll(searchExpression, eagerlyLoadedReferences);
	}

	@Override
	public List<FileroRecord> findLimited(final String searchExpression, final int limit,
			final FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		// The limit is not validated here. Zero, negative or very large values are left for the
		// delegate to accept or reject.
		return wrapped.findLimited(searchExpression, limit, eagerlyLoadedReferences);
	}

	@Override
	public List<FileroRecord> findLimited(final String searchExpression, final int limit,
			final String... eagerlyLoadedReferences) throws FileroException {
		return wrapped.findLimited(searchExpression, limit, eagerlyLoadedReferences);
	}

	@Override
	public FileroRecord newRecord(final String fileroClassName) throws FileroException {
		return wrapped.newRecord(fileroClassName);
	}

	@Override
	public FileroRecord newRecord(final String fileroClassName, final long archiveNodeId)
			throws FileroException {
		return wrapped.newRecord(fileroClassName, archiveNodeId);
	}

	@Override
	public FileroRecord newRecord(final String fileroClassName, final String archiveNodePath)
			throws FileroException {
		return wrapped.newRecord(fileroClassName, archiveNodePath);
	}

	@Override
	public FileroRecord newRecord(final FileroSchema.Class fileroClass, final long archiveNodeId)
			throws FileroException {
		return wrapped.newRecord(fileroClass, archiveNodeId);
	}

	@Override
	public FileroRecord newRecord(final FileroSchema.Class fileroClass, final String archiveNodePath)
			throws FileroException {
		return wrapped.newRecord(fileroClass, archiveNodePath);
	}

	@Override
	public FileroRecord newRecord(final FileroSchema.Class fileroClass, final FileroSchema.ArchiveNode archiveNode)
			throws FileroException {
		return wrapped.newRecord(fileroClass, archiveNode);
	}

	/**
	 * The parent id is a primitive long in this overload, so a null parent cannot be expressed
	 * through it.
	 */
	@Override
	public FileroRecord newRecord(final String fileroClassName, final long parentId, final String archiveNodePath)
			throws FileroException {
		return wrapped.newRecord(fileroClassName, parentId, archiveNodePath);
	}

	@Override
	public FileroRecord newRecord(final FileroSchema.Class fileroClass, final long parentId,
			final String archiveNodePath) throws FileroException {
		return wrapped.newRecord(fileroClass, parentId, archiveNodePath);
	}

	@Override
	public FileroRecord getRecord(final long id) throws FileroException {
		return wrapped.getRecord(id);
	}

	@Override
	public FileroRecord getRecord(final long id, final FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences)
			throws FileroException {
		return wrapped.getRecord(id, eagerlyLoadedReferences);
	}

	@Override
	public FileroRecord getRecord(final long id, final String... eagerlyLoadedReferences) throws FileroException {
		return wrapped.getRecord(id, eagerlyLoadedReferences);
	}

	/**
	 * The primitive-array and Collection overloads of getRecords are separate delegate calls.
	 * Neither one is routed through the other.
	 */
	@Override
	public List<FileroRecord> getRecords(final long... ids) throws FileroException {
		return wrapped.getRecords(ids);
	}

	@Override
	public List<FileroRecord> getRecords(final Collection<Long> ids) throws FileroException {
		return wrapped.getRecords(ids);
	}

	@Override
	public List<FileroRecord> getRecords(final Collection<Long> ids,
			final FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		return wrapped.getRecords(ids, eagerlyLoadedReferences);
	}

	@Override
	public List<FileroRecord> getRecords(final Collection<Long> ids, final String... eagerlyLoadedReferences)
			throws FileroException {
		return wrapped.getRecords(ids, eagerlyLoadedReferences);
	}

	@Override
	public FileroRecordDesc getRecordDescriptor(final long id) throws FileroException {
		return wrapped.getRecordDescriptor(id);
	}

	@Override
	public List<FileroRecordDesc> getRecordDescriptors(final Collection<Long> ids) throws FileroException {
		return wrapped.getRecordDescriptors(ids);
	}

	@Override
	public List<Long> getChildRecordIds(final long parentId) throws FileroException {
		return wrapped.getChildRecordIds(parentId);
	}

	@Override
	public List<Long> getChildRecordIds(final long parentId, final FileroSchema.Class fileroClass)
			throws FileroException {
		return wrapped.getChildRecordIds(parentId, fileroClass);
	}

	@Override
	public List<Long> getChildRecordIds(final long parentId, final String fileroClassName) throws FileroException {
		return wrapped.getChildRecordIds(parentId, fileroClassName);
	}

	/**
	 * The long returned by setRecord is passed back untouched. Its meaning, for example whether it
	 * is an id or a count, is defined by the delegate.
	 */
	@Override
	public long setRecord(final FileroRecord record, final boolean changesOnly)
			throws FileroException {
		return wrapped.setRecord(record, changesOnly);
	}

	@Override
	public long setRecords(final Collection<FileroRecord> records, final boolean changesOnly)
			throws FileroException {
		return wrapped.setRecords(records, changesOnly);
	}

	/**
	 * Declares no throws clause, unlike its neighbours. FileroException extends RuntimeException,
	 * so it can still propagate from the delegate here, and the throws clauses elsewhere serve
	 * only as documentation.
	 */
	@Override
	public long setRecordData(final FileroRecordData recordData) {
		return wrapped.setRecordData(recordData);
	}

	@Override
	public long setRecordDatas(final Collection<FileroRecordData> recordDatas) throws FileroException {
		return wrapped.setRecordDatas(recordDatas);
	}

	@Override
	public void refreshRecord(final FileroRecord record) throws FileroException {
		wrapped.refreshRecord(record);
	}

	@Override
	public void refreshRecords(final Collection<FileroRecord> records) throws FileroException {
		wrapped.refreshRecords(records);
	}

	/**
	 * The new parent id is a boxed Long, so null is passed through as is. The delegate decides
	 * whether null means detaching the record from its parent.
	 */
	@Override
	public void moveRecord(final long id, final Long newParentId, final long newArchiveNodeId)
			throws FileroException {
		wrapped.moveRecord(id, newParentId, newArchiveNodeId);
	}

	@Override
	public void moveRecord(final long id, final Long newParentId, final String newArchiveNodePath)
			throws FileroException {
		wrapped.moveRecord(id, newParentId, newArchiveNodePath);
	}

	@Override
	public void deleteRecord(final long id) throws FileroException {
		wrapped.deleteRecord(id);
	}

	@Override
	public Long getArchiveNodeId(final String archiveNodePath) throws FileroException {
		return wrapped.getArchiveNodeId(archiveNodePath);
	}

	@Override
	public String getArchiveNodePath(final long archiveNodeId) throws FileroException {
		return wrapped.getArchiveNodePath(archiveNodeId);
	}

	/**
	 * The returned stream object belongs to the caller. The wrapper keeps no reference to it and
	 * never closes it.
	 */
	@Override
	public FileroBinaryStream openBinaryStream(final long recordId, final String attributeName)
			throws FileroException {
		return wrapped.openBinaryStream(recordId, attributeName);
	}

	@Override
	public FileroBinaryStream openBinaryStream(final long recordId, final FileroSchema.Attribute<?> attribute)
			throws FileroException {
		return wrapped.openBinaryStream(recordId, attribute);
	}

	/**
	 * The InputStream is handed to the delegate unread. The wrapper neither reads from it nor
	 * closes it, so who closes the stream is left to the caller and the delegate.
	 */
	@Override
	public void setBinaryStream(final long recordId, final String attributeName, final String fileName,
			final InputStream data) throws FileroException {
		wrapped.setBinaryStream(recordId, attributeName, fileName, data);
	}

	@Override
	public void setBinaryStream(final long recordId, final FileroSchema.Attribute<?> attribute,
			final String fileName, final InputStream data) throws FileroException {
		wrapped.setBinaryStream(recordId, attribute, fileName, data);
	}

	@Override
	public FileroTextStream openTextStream(final long recordId, final String attributeName)
			throws FileroException {
		return wrapped.openTextStream(recordId, attributeName);
	}

	@Override
	public FileroTextStream openTextStream(final long recordId, final FileroSchema.Attribute<?> attribute)
			throws FileroException {
		return wrapped.openTextStream(recordId, attribute);
	}

	/**
	 * Same pass-through as the binary variant, but with a Reader for character data.
	 */
	@Override
	public void setTextStream(final long recordId, final String attributeName, final String fileName,
			final Reader data) throws FileroException {
		wrapped.setTextStream(recordId, attributeName, fileName, data);
	}

	@Override
	public void setTextStream(final long recordId, final FileroSchema.Attribute<?> attribute,
			final String fileName, final Reader data) throws FileroException {
		wrapped.setTextStream(recordId, attribute, fileName, data);
	}

	@Override
	public FileroStreamMetadata getStreamMetadata(final long recordId, final String attributeName)
			throws FileroException {
		return wrapped.getStreamMetadata(recordId, attributeName);
	}

	@Override
	public FileroStreamMetadata getStreamMetadata(final long recordId, final FileroSchema.Attribute<?> attribute)
			throws FileroException {
		return wrapped.getStreamMetadata(recordId, attribute);
	}

	@Override
	public byte[] getStreamPreviewImage(final long recordId, final String attributeName)
			throws FileroException {
		return wrapped.getStreamPreviewImage(recordId, attributeName);
	}

	@Override
	public byte[] getStreamPreviewImage(final long recordId, final FileroSchema.Attribute<?> attribute)
			throws FileroException {
		return wrapped.getStreamPreviewImage(recordId, attribute);
	}

	/**
	 * Width and height bounds are boxed Integers, so null reaches the delegate unchanged. What a
	 * missing bound means is decided there.
	 */
	@Override
	public byte[] getStreamPreviewImage(final long recordId, final String attributeName,
			final Integer maxWidth, final Integer maxHeight) throws FileroException {
		return wrapped.getStreamPreviewImage(recordId, attributeName, maxWidth, maxHeight);
	}

	@Override
	public byte[] getStreamPreviewImage(final long recordId, final FileroSchema.Attribute<?> attribute,
			final Integer maxWidth, final Integer maxHeight) throws FileroException {
		return wrapped.getStreamPreviewImage(recordId, attribute, maxWidth, maxHeight);
	}

	/**
	 * Only a String-named variant is forwarded here. FileroFileStream is AutoCloseable, so the
	 * caller should close the result, for example with try-with-resources.
	 */
	@Override
	public FileroFileStream getStreamLinkFile(final long recordId, final String attributeName)
			throws FileroException {
		return wrapped.getStreamLinkFile(recordId, attributeName);
	}

	/**
	 * The parameter order differs from the byte-array overload: here the file name comes before
	 * the content, while there the bytes come before the document name. Swapping them when editing
	 * a call would still compile only if types line up, so check the order carefully.
	 */
	@Override
	public long addDocument(final long parentRecordId, final String fileName, final InputStream fileContent,
			final String creator, final String owner) throws FileroException {
		return wrapped.addDocument(parentRecordId, fileName, fileContent, creator, owner);
	}

	/**
	 * Byte-array variant of addDocument. The bytes and the name are forwarded in the order
	 * received, and the delegate's returned long is passed back.
	 */
	@Override
	public long addDocument(final long parentRecordId, final byte[] documentBytes, final String documentName,
			final String creator, final String owner) throws FileroException {
		return wrapped.addDocument(parentRecordId, documentBytes, documentName, creator, owner);
	}

	@Override
	public FileroClass getFileroClass(final FileroSchema.Class fileroClass) throws FileroException {
		return wrapped.getFileroClass(fileroClass);
	}

	@Override
	public FileroClass getFileroClass(final String fileroClassName) throws FileroException {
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

	@Override
	public List<FileroUser> getUsers() throws FileroException {
		return wrapped.getUsers();
	}

	/**
	 * The no-argument getUsers is forwarded separately rather than as getUsers(false). Its default
	 * for inactive users is whatever the delegate chooses.
	 */
	@Override
	public List<FileroUser> getUsers(final boolean includeInactive) throws FileroException {
		return wrapped.getUsers(includeInactive);
	}

	@Override
	public FileroUser getUser(final String userName) throws FileroException {
		return wrapped.getUser(userName);
	}

	@Override
	public FileroUser getUser(final long userId) throws FileroException {
		return wrapped.getUser(userId);
	}

	@Override
	public FileroUser newUser(final String username) throws FileroException {
		return wrapped.newUser(username);
	}

	@Override
	public long setUser(final FileroUser user) throws FileroException {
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
	public FileroUserGroup getUserGroup(final String groupName) throws FileroException {
		return wrapped.getUserGroup(groupName);
	}

	@Override
	public FileroUserGroup getUserGroup(final long groupId) throws FileroException {
		return wrapped.getUserGroup(groupId);
	}

	@Override
	public List<String> getUserGroupNamesForUser(final long userId) throws FileroException {
		return wrapped.getUserGroupNamesForUser(userId);
	}

	@Override
	public List<String> getUserGroupNamesForUser(final String userName) throws FileroException {
		return wrapped.getUserGroupNamesForUser(userName);
	}

	@Override
	public FileroUserGroup newUserGroup(final String groupName) throws FileroException {
		return wrapped.newUserGroup(groupName);
	}

	@Override
	public long setUserGroup(final FileroUserGroup group) throws FileroException {
		return wrapped.setUserGroup(group);
	}

	/**
	 * No throws clause is declared, yet FileroException, being unchecked, may still propagate from
	 * the delegate.
	 */
	@Override
	public List<FileroReportTemplate> getReportTemplates(final boolean includeInactive) {
		return wrapped.getReportTemplates(includeInactive);
	}

	/**
	 * The parameter map and locale are forwarded as the same references. The resulting
	 * FileroFileStream is AutoCloseable and is left for the caller to close.
	 */
	@Override
	public FileroFileStream runReportTemplate(final long reportId, final Map<String, String> parameters,
			final Locale locale) {
		return wrapped.runReportTemplate(reportId, parameters, locale);
	}

	/**
	 * The link string is produced entirely by the delegate. The wrapper neither builds nor alters
	 * it.
	 */
	@Override
	public String getWebLinkForRecord(final long id) {
		return wrapped.getWebLinkForRecord(id);
	}

	@Override
	public String getWebLinkForPrincipal(final long userOrGroupId) {
		return wrapped.getWebLinkForPrincipal(userOrGroupId);
	}

	/**
	 * Closing the wrapper closes the delegate, and the field still points at it afterwards. Other
	 * wrappers that share the same delegate are affected as well.
	 */
	@Override
	public void close() throws FileroException {
		wrapped.close();
	}

	/**
	 * Forwards the key and value, then discards the delegate's return value and returns the
	 * wrapper. A fluent chain such as conn.setAppContext(a, b).findAll(...) therefore keeps going
	 * through the wrapper, and subclass overrides stay in effect.
	 */
	@Override
	public FileroConnection setAppContext(final String key, final String value) {
		wrapped.setAppContext(key, value);
		return this;
	}

}
