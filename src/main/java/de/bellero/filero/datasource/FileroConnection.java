package de.bellero.filero.datasource;

import de.bellero.filero.datasource.FileroSchema.Attribute;
import de.bellero.filero.datasource.FileroSchema.ReferenceAttribute;
import de.bellero.filero.datasource.ext.Extensible;
import de.bellero.filero.datasource.util.ArgChecks;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Active connection to a FILERO data source.
 *
 * The methods in this interface can directly access the database and the file system. In case the execution of a
 * method does not give rise to an exception, a success notification (e.g., the new record ID) or
 * the result set can be expected. After method call that has completed successfully, all data of the respective data
 * set is consistently stored on the data source.
 *
 */
public interface FileroConnection extends AutoCloseable, Extensible {

	/**
	 * Get system information like the user, basic configuration information, and access rights.
	 */
	FileroSystemInformation getSystemInformation() throws FileroException;

	/**
	 * Calls {@code globalSearch(FileroSearchType.CURRENT_VERSION, searchExpression)}
	 */
	default FileroSearchResult globalSearch(String searchExpression) throws FileroException {
		// Searches only current versions by default; pass a FileroSearchType explicitly to search
		// all records.
		return globalSearch(FileroSearchType.CURRENT_VERSION, searchExpression);
	}

	/**
	 * Search for records and record descriptors in the FILERO data source.
	 *
	 * @param searchType defines whether the search shall be performed on all records or only the current versions
	 *
	 * @param searchExpression The expression has to be formulated as SQL-like where statement.
	 */
	FileroSearchResult globalSearch(FileroSearchType searchType, String searchExpression)
	throws FileroException;

	/**
	 * Calls {@code findAny(searchExpression, new String[0])}.
	 */
	default FileroRecord findAny(String searchExpression) throws FileroException {
		// The empty String array selects the String overload and means no additional fields are
		// fetched eagerly.
		return findAny(searchExpression, new String[0]);
	}

	/**
	 * Searches for all records matching the given search expression (similar to {@link #globalSearch})
	 * and returns one of the matches, or null in case there is no such search result.<br/>
	 *
	 * @param referencedAttributes
	 *            contains the reference attributes that shall be eagerly fetched.
	 */
	FileroRecord findAny(String searchExpression, ReferenceAttribute<?>... referencedAttributes) throws FileroException;

	/**
	 * @param additionalFields the additional fields that shall be eagerly fetched.
	 */
	FileroRecord findAny(String searchExpression, String... additionalFields) throws FileroException;

	/**
	 * Searches a unique record that matches the given search expression and returns its ID,
	 * or an empty optional, if no such result exists.<br/>
	 * Compared to {@link #findUnique}, the data record that is matching the search expression
	 * does not have to be fetched.
	 *
	 * @throws FileroNonUniqueRecordException in case the search yields multiple results.
	 */
	Optional<Long> findUniqueId(String searchExpression) throws FileroNonUniqueRecordException, FileroException;

	/**
	 * Calls {@code findUnique(searchExpression, new String[0])}.
	 */
	default FileroRecord findUnique(String searchExpression) throws FileroNonUniqueRecordException, FileroException {
		// The empty String array selects the String overload, so no extra fields are fetched
		// eagerly.
		return findUnique(searchExpression, new String[0]);
	}

	/**
	 * Searches for all records matching the given search expression (see {@link #findAny}).
	 *
	 * In case more than one search result is present, it throws a FileroNonUniqueRecordException.
	 * Apart from the additional test for existence of only one result, this is the same as the method {@link #findAny}.
	 *
	 * @throws FileroNonUniqueRecordException in case the search yields multiple results.
	 * @param additionalFields see {@link #findAny(String, ReferenceAttribute...)}
	 */
	FileroRecord findUnique(String searchExpression, ReferenceAttribute<?>... additionalFields)
	throws FileroNonUniqueRecordException, FileroException;

	/**
	 * Searches for all records matching the given search expression (see {@link #findAny}).
	 *
	 * In case more than one search result is present, it throws a FileroNonUniqueRecordException.
     * Apart from the additional test for existence of only one result, this is the same as the method {@link #findAny}.
	 *
	 * @throws FileroNonUniqueRecordException in case the search yields multiple results.
	 * @param additionalFields see {@link #findAny(String, String...)}
	 */
	FileroRecord findUnique(String searchExpression, String... additionalFields)
	throws FileroNonUniqueRecordException, FileroException;

	/**
	 * Calls {@code globalSearch(searchExpression)} and retrieves only the IDs instead of the record
	 * descriptors.
	 */
	default List<Long> findAllIds(String searchExpression) throws FileroException {
		// Uses the current-version search, so older versions of records never appear in the id
		// list.
		return globalSearch(searchExpression).getIds();
	}

	/**
	 * Calls {@code findAll(searchExpression, new String[0])}.
	 */
	default List<FileroRecord> findAll(String searchExpression) throws FileroException {
		// An empty String array means that only the default fields of each record are fetched.
		return findAll(searchExpression, new String[0]);
	}

	/**
	 * Searches for all records matching the given search expression (see {@link #findAny}).
	 *
	 * Compared to {@link #globalSearch} the results are immediately fetched, i.e., the
	 * search arguments must be formulated in such a way that the result is contained in
	 * the main memory.
	 *
	 * @param referencedAttributes
	 *            contains reference attributes that shall also be fetched.
	 * @see #findAny(String, String...)
	 */
	List<FileroRecord> findAll(String searchExpression, ReferenceAttribute<?>... referencedAttributes)
	throws FileroException;

	/**
	 * @see #findAny(String, String...)
	 */
	List<FileroRecord> findAll(String searchExpression, String... additionalFields) throws FileroException;

	/**
	 * Calls {@code findLimited(searchExpression, limit, new String[0])}.
	 */
	default List<FileroRecord> findLimited(String searchExpression, int limit) throws FileroException {
		// The limit is passed on unchanged as maxCount, with no extra fields fetched.
		return findLimited(searchExpression, limit, new String[0]);
	}

	/**
	 * Searches for several records matching the given search expression (see {@link #findAny}),
	 * but does not fetch any further than maxCount results.
	 *
	 * @see #findAll(String, ReferenceAttribute...)
	 */
	List<FileroRecord> findLimited(String searchExpression, int maxCount, ReferenceAttribute<?>... referencedAttributes)
	throws FileroException;

	/**
	 * @see #findAll(String, String...)
	 */
	List<FileroRecord> findLimited(String searchExpression, int maxCount, String... additionalFields)
	throws FileroException;

	/**
	 * Creates a new data set in memory.<br/>
	 *
	 * <b>Caution:</b> The new set must be saved before being used as a parameter for other FileroConnection methods.
	 */
	FileroRecord newRecord(String fileroClass) throws FileroException;

	/**
	 * @see #newRecord(String)
	 */
	default FileroRecord newRecord(FileroSchema.Class fileroClass) throws FileroException {
		return newRecord(fileroClass.name());
	}

	/**
	 * Creates a new data set in memory for the specified FILERO class and sets archive node.<br/>
	 *
	 * <b>Caution:</b> The new set must be saved before being used as a parameter for other FileroConnection methods.<br/>
	 */
	FileroRecord newRecord(String fileroClass, long archiveNodeId) throws FileroException;

	/**
	 * @see #newRecord(String, long)
	 */
	FileroRecord newRecord(String fileroClass, String archiveNodePath) throws FileroException;

	/**
	 * @see #newRecord(String, long)
	 */
   default FileroRecord newRecord(FileroSchema.Class fileroClass, long archiveNodeId) throws FileroException {
      return newRecord(fileroClass.name(), archiveNodeId);
   }

   /**
	 * @see #newRecord(String, long)
	 */
   default FileroRecord newRecord(FileroSchema.Class fileroClass, String archiveNodePath) throws FileroException {
	   return newRecord(fileroClass.name(), archiveNodePath);
   }

   /**
    * Calls {@code newRecord(fileroClass, archiveNode.id())}.
    */
   default FileroRecord newRecord(FileroSchema.Class fileroClass, FileroSchema.ArchiveNode archiveNode) throws FileroException {
       // Only the node's id is used; the node object itself is not passed on.
       return newRecord(fileroClass, archiveNode.id());
   }

	/**
	 * Creates a new data set in memory for the specified FILERO class and sets archive node and parent.<br/>
	 *
	 * <b>Caution:</b> The new set must be saved before being used as a parameter for other FileroConnection methods.<br/>
	 *
	 * @see #newRecord(String, long)
	 */
	FileroRecord newRecord(String fileroClass, long parentId, String archiveNodePath) throws FileroException;

	/**
	 * @see #newRecord(String, long, String)
	 */
	default FileroRecord newRecord(FileroSchema.Class fileroClass, long parentId, String archiveNodePath) throws FileroException {
	    return newRecord(fileroClass.name(), parentId, archiveNodePath);
    }

	/**
	 * Loads data record for the given ID.
	 */
	FileroRecord getRecord(long recordId) throws FileroException;

	/**
	 * Loads data record for the given ID.
	 *
	 * @param referencedAttributes
     *            list of eagerly fetched {@link ReferenceAttribute}s
	 */
	FileroRecord getRecord(long recordId, ReferenceAttribute<?>... referencedAttributes)
	throws FileroException;

	/**
	 * Loads the record with the designated attributes.
	 *
	 * @param attributeReferences
	 *            list of eagerly fetched attribute references.
	 */
	FileroRecord getRecord(long recordId, String... attributeReferences) throws FileroException;

	/**
	 * Retrieves the records with the given IDs.
	 *
	 * @see #getRecord(long)
	 */
	List<FileroRecord> getRecords(Collection<Long> recordIds) throws FileroException;

	/**
	 * Retrieves records with the designated attributes.
	 *
	 * @see #getRecord(long, ReferenceAttribute...)
	 */
	List<FileroRecord> getRecords(Collection<Long> recordIds, ReferenceAttribute<?>... referencedAttributes)
	throws FileroException;

	/**
	 * Loads the records with the designated attributes.
	 *
	 * @see #getRecord(long, String...)
	 */
	List<FileroRecord> getRecords(Collection<Long> recordIds, String... attributeReferences)
	throws FileroException;

	/**
	 * Same as {@link #getRecords(Collection)}
	 * but with long id array as parameter.
	 */
	default List<FileroRecord> getRecords(long... ids) throws FileroException {
		// A null array is rejected here rather than failing in the loop; an empty array produces
		// an empty id list that is still passed on to getRecords.
		ArgChecks.notNull(ids, "ids");
		List<Long> idList = new ArrayList<>();
		// The long values are boxed into a list because the Collection overload is the one
		// implementations provide.
		for (long id : ids) {
			idList.add(id);
		}
		return getRecords(idList);
	}

    /**
     * Loads the data record descriptor for the specified record id.
     */
	FileroRecordDesc getRecordDescriptor(long recordId) throws FileroException;

    /**
     * Loads the data record descriptors for the specified record ids.
     * This is a convenience function that uses {@link #getRecordDescriptors(Collection)} behind the scenes.
     */
	default List<FileroRecordDesc> getRecordDescriptors(long... ids) throws FileroException {
		// Same conversion as getRecords(long...): a null array is rejected, an empty one passes
		// through as an empty list.
		ArgChecks.notNull(ids, "ids");
		List<Long> idList = new ArrayList<>();
		for (long id : ids) {
			idList.add(id);
		}
		return getRecordDescriptors(idList);
	}

	/**
	 * Loads the data record descriptor for the specified record ids.
	 */
	List<FileroRecordDesc> getRecordDescriptors(Collection<Long> recordIds) throws FileroException;

	/**
	 * Calls {@code getChildRecordIds(parentId, (String) null)}.
	 */
	default List<Long> getChildRecordIds(long parentId) throws FileroException {
		// The cast picks the String overload over the FileroSchema.Class one, because a bare null
		// would be ambiguous between the two; null means children of every class are returned.
		return getChildRecordIds(parentId, (String) null);
	}

	/**
	 * Calls {@code getChildRecordIds(parentId, fileroClass.name())}.
	 */
	default List<Long> getChildRecordIds(long parentId, FileroSchema.Class fileroClass) throws FileroException {
		return getChildRecordIds(parentId, fileroClass.name());
	}

	/**
	 * Gets all children record ids of given parent record id for a given child class name.<br/>
	 * If fileroClassName is null, then all children are returned.
	 */
	List<Long> getChildRecordIds(long parentId, String fileroClassName) throws FileroException;

	/**
	 * Gets all children of given parent record id and loads records.
	 *
	 * @see #getChildRecordIds(long)
	 */
	default List<FileroRecord> getChildRecords(long parentId, ReferenceAttribute<?>... eagerlyLoadedReferences)
	throws FileroException {
		// Child ids are fetched without a class filter, so children of all classes are loaded.
		List<Long> childrenIds = getChildRecordIds(parentId);
		// The records are loaded in a second call, so a child deleted between the two calls may
		// not appear in the result, depending on how getRecords handles missing ids.
		return getRecords(childrenIds, eagerlyLoadedReferences);
	}

	/**
	 * Gets all children of given parent record id for given fileroClass and loads records.
	 *
	 * @see #getChildRecordIds(long, String)
	 */
	default List<FileroRecord> getChildRecords(long parentId, FileroSchema.Class fileroClass,
			ReferenceAttribute<?>... eagerlyLoadedReferences)
	throws FileroException {
		List<Long> childrenIds = getChildRecordIds(parentId, fileroClass);
		return getRecords(childrenIds, eagerlyLoadedReferences);
	}

	/**
	 * Gets all children of a parent record id for given fileroClass and loads records.
	 *
	 * @see #getChildRecordIds(long, String)
	 */
	default List<FileroRecord> getChildRecords(long parentId, String fileroClassName,
			ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		List<Long> childrenIds = getChildRecordIds(parentId, fileroClassName);
		return getRecords(childrenIds, eagerlyLoadedReferences);
	}

	/**
	 * Saves the given record in the FILERO data source and returns the ID under which
	 * the data has been stored. Validates the attributes before saving by default.
	 *
	 * @see #setRecord(FileroRecord, boolean)
	 */
	default long setRecord(FileroRecord fileroRecord) throws FileroException {
		// Validation is on by default; pass false to setRecord(FileroRecord, boolean) to save
		// without it.
		return setRecord(fileroRecord, true);
	}

	/**
	 * Saves the given record in the FILERO data source and returns the ID under which
	 * the data has been stored.<br>
	 *
	 * @param validate whether the record shall be validated before saving
	 * @see #updateRecord(FileroRecord)
	 */
	long setRecord(FileroRecord fileroRecord, boolean validate) throws FileroException;

	/**
	 * Performs a {@link #setRecord(FileroRecord)} call for all passed records.
	 *
	 * @return Last ID assigned to one of the saved data records
	 */
	default long setRecords(FileroRecord... fileroRecords) throws FileroException {
		// Arrays.asList wraps the array without copying it, so the null-element check in the
		// Collection overload still applies.
		return setRecords(Arrays.asList(fileroRecords));
	}

	/**
	 * Performs a {@link #setRecord(FileroRecord)} call for all passed records.
	 *
	 * @return Last ID assigned to one of the saved data records
	 */
	default long setRecords(Collection<FileroRecord> records) throws FileroException {
		// Null elements are rejected before anything is saved, so a null further down the
		// collection cannot leave earlier records already stored.
		ArgChecks.noNulls(records, "records");
		// Validation is always switched on for this overload; use setRecords(Collection, boolean)
		// to skip it.
		return setRecords(records, true);
	}

	/**
	 * Performs a {@link #setRecord(FileroRecord, boolean)} call for all passed records.
	 *
	 * @param validate whether the records shall be validated before saving
	 *
	 * @see #setRecord(FileroRecord, boolean)
	 */
	long setRecords(Collection<FileroRecord> fileroRecords, boolean validate) throws FileroException;

	/**
	 * Sets a record data object directly with minimal consistency checks. Optimized for fast setting.
	 * IMPORTANT: due to minimal consistency checks be sure to only set valid data.
	 */
	long setRecordData(FileroRecordData fileroRecordData);

	/**
	 * Executes {@link #setRecordData(FileroRecordData)} for all passed record contents.
	 */
	default long setRecordDatas(FileroRecordData... fileroRecordDatas) throws FileroException {
		return setRecordDatas(Arrays.asList(fileroRecordDatas));
	}

	/**
	 * Executes {@link #setRecordData(FileroRecordData)} for all passed record contents.
	 */
	long setRecordDatas(Collection<FileroRecordData> fileroRecordDatas) throws FileroException;

	/**
	 * Reloads the attributes of a FILERO data record.
	 */
	void refreshRecord(FileroRecord fileroRecord) throws FileroException;

	/**
	 * Performs a {@link #refreshRecord(FileroRecord)} for all passed records.
	 */
	default void refreshRecords(FileroRecord... fileroRecord) throws FileroException {
		refreshRecords(Arrays.asList(fileroRecord));
	}

	/**
	 * Performs a {@link #refreshRecord(FileroRecord)} for all passed records.
	 */
	void refreshRecords(Collection<FileroRecord> fileroRecord) throws FileroException;

	/**
	 * Calls {@link #setRecord(FileroRecord)} and {@link #refreshRecord(FileroRecord)}.
	 */
	default void updateRecord(FileroRecord fileroRecord) throws FileroException {
		// Saving comes before refreshing so that the reload picks up values the data source
		// assigned on save, such as the new ID; if setRecord throws, the record is not refreshed.
		setRecord(fileroRecord);
		refreshRecord(fileroRecord);
	}

	/**
	 * Calls {@link #setRecords(Collection)} and {@link #refreshRecords(Collection)} for all passed records.
	 */
	default void updateRecords(FileroRecord... fileroRecords) throws FileroException {
		updateRecords(Arrays.asList(fileroRecords));
	}

	/**
	 * Calls {@link #setRecords(Collection)} and {@link #refreshRecords(Collection)} for all passed records.
	 */
	default void updateRecords(Collection<FileroRecord> fileroRecords) throws FileroException {
		// All records are saved first and then reloaded as a batch; a failure while saving skips
		// the refresh of every record.
		setRecords(fileroRecords);
		refreshRecords(fileroRecords);
	}

	/**
	 * Replaces the parent and the archive node of a data record by the given values.
	 * The new parent parameter might be null.
	 *
	 * @param recordId id of the data record to be moved
	 * @param newParentId optional new parent id
	 * @param newArchiveNodeId id of the new archive node
	 */
	void moveRecord(long recordId, Long newParentId, long newArchiveNodeId) throws FileroException;

	/**
	 * Replaces the parent id and archive node path of a data record by the given values.
	 * The new parent parameter might be null.
	 *
	 * @param recordId id of the data record to be moved
	 * @param newParentId optional new parent id
	 * @param newArchiveNodePath path of the new archive node
	 */
	void moveRecord(long recordId, Long newParentId, String newArchiveNodePath) throws FileroException;

	/**
	 * Deletes the record with the given ID.
	 */
	void deleteRecord(long recordId) throws FileroException;

	/**
	 * Gets the ID of an archive node with a given path.
	 * Returns null, if there is no such archive node in the archive node hierarchy.
	 */
	Long getArchiveNodeId(String path) throws FileroException;

	/**
	 * Gets the path of an archive node with a given id.
	 * Returns null, if there is no such archive node in the archive node hierarchy.
	 */
	String getArchiveNodePath(long archiveNodeId) throws FileroException;

	/**
	 * Opens the binary stream of the given attribute of a record.
	 */
	FileroBinaryStream openBinaryStream(long recordId, String attributeName) throws FileroException;

	/**
	 * @see #openBinaryStream(long, String)
	 */
	default FileroBinaryStream openBinaryStream(long recordId, Attribute<?> attribute) throws FileroException {
		return openBinaryStream(recordId, attribute.name());
	}

	/**
	 * @see #openBinaryStream(long, String)
	 */
	default FileroBinaryStream openBinaryStream(FileroStream fileroStream) throws FileroException {
		// The stream object only provides the record id and attribute name for the lookup.
		return openBinaryStream(fileroStream.getRecordId(), fileroStream.getAttributeName());
	}

	/**
	 * Sets the content of the binary stream of the given attribute of a record.
	 */
	void setBinaryStream(long recordId, String attributeName, String fileName, InputStream data)
	throws FileroException;

	/**
	 * @see #setBinaryStream(long, String, String, InputStream)
	 */
	default void setBinaryStream(long id, Attribute<?> attribute, String newFileName, InputStream data) throws FileroException {
		setBinaryStream(id, attribute.name(), newFileName, data);
	}

	/**
	 * @see #setBinaryStream(long, String, String, InputStream)
	 */
	default void setBinaryStream(FileroStream fileroStream, String fileName, InputStream data) throws FileroException {
		// The target is taken from the stream's record id and attribute name; fileName and data
		// are passed through unchanged.
		setBinaryStream(fileroStream.getRecordId(), fileroStream.getAttributeName(), fileName, data);
	}

	/**
	 * Opens the text stream of the given attribute of a record.
	 */
	FileroTextStream openTextStream(long recordId, String attributeName) throws FileroException;

	/**
	 * @see #openTextStream(long, String)
	 */
	default FileroTextStream openTextStream(long recordId, Attribute<?> attribute) throws FileroException {
		return openTextStream(recordId, attribute.name());
	}

	/**
	 * @see #openTextStream(long, String)
	 */
	default FileroTextStream openTextStream(FileroStream fileroStream) throws FileroException {
		return openTextStream(fileroStream.getRecordId(), fileroStream.getAttributeName());
	}

	/**
	 * Sets the content of the text stream of the given attribute of a record.
	 */
	void setTextStream(long recordId, String attributeName, String fileName,  Reader data) throws FileroException;

	/**
	 * @see #setTextStream(long, String, String, Reader)
	 */
	default void setTextStream(long id, Attribute<?> attribute, String newFileName,  Reader data) throws FileroException {
		setTextStream(id, attribute.name(), newFileName, data);
	}

	/**
	 * @see #setTextStream(long, String, String, Reader)
	 */
	default void setTextStream(FileroStream fileroStream, String fileName, Reader data) throws FileroException {
		// The target is taken from the stream's record id and attribute name; fileName and data
		// are passed through unchanged.
		setTextStream(fileroStream.getRecordId(), fileroStream.getAttributeName(), fileName, data);
	}

	/**
	 * Gets the file metadata for a given binary stream item.
	 */
	FileroStreamMetadata getStreamMetadata(long recordId, String attributeName) throws FileroException;

	/**
	 * @see #getStreamMetadata(long, String)
	 */
	FileroStreamMetadata getStreamMetadata(long recordId, Attribute<?> attribute) throws FileroException;

	/**
	 * Return an image that is used as preview of the document.<br/>
	 * The return value is a byte array representation of the image.
	 */
	byte[] getStreamPreviewImage(long recordId, String attributeName) throws FileroException;

	/**
	 * @see #getStreamPreviewImage(long, String)
	 */
	default byte[] getStreamPreviewImage(long recordId, Attribute<?> attribute) throws FileroException {
		return getStreamPreviewImage(recordId, attribute.name());
	}

	/**
	 * The size parameters are optional values to define the maximal size of the image.
	 *
	 * @see #getStreamPreviewImage(long, String)
	 */
	byte[] getStreamPreviewImage(long recordId, String attributeName, Integer sizeX, Integer sizeY)
	throws FileroException;

	/**
	 * @see #getStreamPreviewImage(long, String, Integer, Integer)
	 */
	default byte[] getStreamPreviewImage(long recordId, Attribute<?> attribute, Integer sizeX, Integer sizeY)
	throws FileroException {
		return getStreamPreviewImage(recordId, attribute.name(), sizeX, sizeY);
	}

	/**
	 * Gets {@link FileroFileStream} for a given binary stream item.
	 */
	FileroFileStream getStreamLinkFile(long recordId, String attributeName) throws FileroException;

	/**
	 * Inserts a document into FILERO.
	 *
	 * @return the newly generated document ID
	 */
	long addDocument(long parentId, String fileName, InputStream fileContent, String documentName,
			String documentType)
	throws FileroException;

	/**
	 * Inserts a document into FILERO.
	 *
	 * @return the newly generated document ID
	 */
	@Deprecated
	long addDocument(long parentId, byte[] fileContent, String fileName, String documentName,
			String documentType)
	throws FileroException;

	/**
	 * Requests the specified FILERO class.<br>
	 */
	FileroClass getFileroClass(FileroSchema.Class fileroClass) throws FileroException;

	/**
	 * @see #getFileroClass(FileroSchema.Class)
	 */
	FileroClass getFileroClass(String fileroClassName) throws FileroException;

	/**
	 * Get catalog of connection.
	 */
	FileroCatalog getCatalog() throws FileroException;

	/**
	 * Set of all the user identifiers in the data source.<br>
	 */
	List<String> getUserNames() throws FileroException;

	/**
	 * Performs {@code getUsers(false)}
	 */
	default List<FileroUser> getUsers() throws FileroException {
		// false leaves disabled users out of the list.
		return getUsers(false);
	}

	/**
	 * Create list of all the users of the data source.
	 *
	 * @param showDisabledUsers
	 *            true if also disabled users shall be returned.
	 */
	List<FileroUser> getUsers(boolean showDisabledUsers) throws FileroException;

	/**
	 * Returns the user with the given data source unique user name.
	 *
	 * @return user or null, if the data source has no user with the given name
	 */
	FileroUser getUser(String userName) throws FileroException;

	/**
	 * Returns the user with the given data source unique user ID.
	 *
	 * @return user or null, if the data source has no user with the given ID
	 */
	FileroUser getUser(long userId) throws FileroException;

	/**
	 * Get users with given user names.
	 * If the given names are a list and one of them does not match a user, the corresponding entry of the
	 * result is null; otherwise unknown names are skipped.
	 *
	 * @return users matching the user names.
	 */
	default List<FileroUser> getUsersByName(Collection<String> userNames) throws FileroException {
		ArgChecks.noNulls(userNames, "userNames");
		// A List input keeps one result slot per name, so an unknown user becomes a null entry and
		// indexes line up with the input; any other collection, such as a Set, has no order to
		// keep, so unknown names are dropped and the result may be shorter than the input.
		boolean trackOrder = (userNames instanceof List);
		List<FileroUser> result = new ArrayList<>(userNames.size());
		for (String userName : userNames) {
			FileroUser user = getUser(userName);
			// When order is tracked, null results are kept on purpose; callers must then expect
			// null entries rather than a shorter list.
			if (user != null || trackOrder) {
				result.add(user);
			}
		}
		return result;
	}

	/**
	 * Get users with given user ids.
	 * If the given ids are a list and one of them does not match a user, the corresponding entry of the
	 * result is null; otherwise unknown ids are skipped.
	 *
	 * @return users matching the user ids.
	 */
	default List<FileroUser> getUsersById(Collection<Long> userIds) throws FileroException {
		ArgChecks.noNulls(userIds, "userIds");
		// Same rule as for names: a List input gives positional results with null for unknown ids,
		// while other collections give only the users that were found.
		boolean trackOrder = (userIds instanceof List);
		List<FileroUser> result = new ArrayList<>(userIds.size());
		// Unboxing to long is safe here only because noNulls above rejected null ids; without that
		// check a null element would throw a NullPointerException at this point instead of a clear
		// argument error.
		for (long userId : userIds) {
			FileroUser user = getUser(userId);
			if (user != null || trackOrder) {
				result.add(user);
			}
		}
		return result;
	}

	/**
	 * Creates a transient data object for a user.
	 */
	FileroUser newUser(String userName) throws FileroException;

	/**
	 * Saves the given user in the FILERO data source and returns the ID under which
	 * the data has been stored.<br>
	 *
	 * Note: to create a new user use {@link FileroConnection#newUser(String)}.
	 */
	long setUser(FileroUser user) throws FileroException;

	/**
	 * Set of all the user group identifiers in the data source.<br>
	 */
	List<String> getUserGroupNames() throws FileroException;

	/**
	 * Get all user groups of the data source.
	 */
	List<FileroUserGroup> getUserGroups() throws FileroException;

	/**
	 * Returns the user group with the given data source unique user group name.
	 *
	 * @return user group or null, if the data source has no user group with the given name
	 */
	FileroUserGroup getUserGroup(String name) throws FileroException;

	/**
	 * Returns the user group with the given data source unique user group ID.
	 *
	 * @return user group or null, if the data source has no user group with the given ID
	 */
	FileroUserGroup getUserGroup(long groupId) throws FileroException;

	/**
	 * Get user groups with given group names
	 * - order is the one of given group names if list,
	 * - null entries possible for unknown groups if list.
	 */
	default List<FileroUserGroup> getUserGroupsByName(Collection<String> groupNames) throws FileroException {
		ArgChecks.noNulls(groupNames, "groupNames");
		// A List input yields one entry per name in the same order, with null for an unknown
		// group; other collections skip unknown groups.
		boolean isList = (groupNames instanceof List);
		List<FileroUserGroup> result = new ArrayList<>(groupNames.size());
		for (String name : groupNames) {
			FileroUserGroup group = getUserGroup(name);
			if (group != null || isList) {
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * Get user groups with given group ids
	 * - order is the one of given group ids if list,
	 * - null entries possible for unknown groups if list.
	 */
	default List<FileroUserGroup> getUserGroupsById(Collection<Long> groupIds) throws FileroException {
		// The null check has to come before the loop, because unboxing each id to long would
		// otherwise fail on a null element.
		ArgChecks.noNulls(groupIds, "groupIds");
		// The isList rule matches getUserGroupsByName: positional results with null gaps for
		// lists, found groups only for other collections.
		boolean isList = (groupIds instanceof List);
		List<FileroUserGroup> result = new ArrayList<>(groupIds.size());
		for (long id : groupIds) {
			FileroUserGroup group = getUserGroup(id);
			if (group != null || isList) {
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * Get user group names for a given user ID.
	 */
	List<String> getUserGroupNamesForUser(long userId) throws FileroException;

	/**
	 * Get user groups for a given user id.
	 */
	default List<FileroUserGroup> getUserGroupsForUser(long userId) throws FileroException {
		// Every name returned for the user is looked up one by one, so a user in three groups
		// costs one call here plus three getUserGroup calls; a group that vanishes between the
		// calls shows up as a null entry, since nothing here filters nulls.
		List<String> groupNames = getUserGroupNamesForUser(userId);
		List<FileroUserGroup> result = new ArrayList<>(groupNames.size());
		for (String name : groupNames) {
			result.add(getUserGroup(name));
		}
		return result;
	}

	/**
	 * Get user group names for a given user name.
	 */
	List<String> getUserGroupNamesForUser(String userName) throws FileroException;

	/**
	 * Get user groups for a given user name.
	 */
	default List<FileroUserGroup> getUserGroupsForUser(String userName) throws FileroException {
		// One getUserGroup call per group name; nulls from that lookup are added unfiltered, as in
		// the id variant.
		List<String> groupNames = getUserGroupNamesForUser(userName);
		List<FileroUserGroup> result = new ArrayList<>(groupNames.size());
		for (String name : groupNames) {
			result.add(getUserGroup(name));
		}
		return result;
	}

	/**
	 * Creates a transient data object for a user group.
	 */
	FileroUserGroup newUserGroup(String groupName) throws FileroException;

	/**
	 * Saves the given user group in the FILERO data source and returns the ID under which
	 * the data has been stored.<br>
	 *
	 * Note: to create a new user group use {@link FileroConnection#newUserGroup(String)}.
	 */
	long setUserGroup(FileroUserGroup userGroup) throws FileroException;

	/**
	 * Get the reports available to the current user which are not marked as removed.
	 *
	 * Shortcut for calling {@code getReportTemplates(false)}.
	 */
	default List<FileroReportTemplate> getReportTemplates() {
		// false hides reports marked as removed.
		return getReportTemplates(false);
	}

	/**
	 * Get the reports available to the current user.
	 *
	 * @param showDisabledReports whether also reports shall be returned which are marked as removed.
	 */
	List<FileroReportTemplate> getReportTemplates(boolean showDisabledReports);

	/**
	 * Executes the report with the given ID with the given report parameters and returns the generated file.
	 */
	FileroFileStream runReportTemplate(long reportTemplateId, Map<String, String> parameters, Locale fallbackLocale);

	/**
	 * Get url to the data source's application for displaying an info page with the data contents for the given record.<br>
	 *
	 * @deprecated the class argument is no longer necessary
	 */
	@Deprecated
	default String getWebLinkForRecord(FileroSchema.Class fileroClass, long recordId) {
		// Each call logs at SEVERE level and then forwards to the id-only variant; the class
		// argument is ignored.
		Logger.getLogger(FileroDataSource.class.getName()).log(Level.SEVERE, "This method will be removed in the future. FILERO class no longer necessary.");
		return getWebLinkForRecord(recordId);
	}

	/**
	 * Get url to the data source's application for displaying an info page with the data contents for the given record.<br>
	 *
	 * @deprecated the class argument is no longer necessary
	 */
	@Deprecated
	default String getWebLinkForRecord(String fileroClass, long recordId) {
		// The class name is ignored; only the record id decides the link.
		Logger.getLogger(FileroDataSource.class.getName()).log(Level.SEVERE, "This method will be removed in the future. FILERO class no longer necessary.");
		return getWebLinkForRecord(recordId);
	}

    /**
     * Get url to the data source's application for displaying an info page with the data contents for the given record.<br>
     *
     */
	String getWebLinkForRecord(long recordId);

    /**
     * Get url to the data source's application for displaying an info page with the data contents for the given record.<br>
     *
     */
	default String getWebLinkForRecord(FileroRecordDesc record) {
		// Only the descriptor's id is used to build the link.
		return getWebLinkForRecord(record.getId());
	}

    /**
     * Get url to the data source's application for displaying an info page with the data contents for the given principal.<br>
     */
	String getWebLinkForPrincipal(long principalId);

    /**
     * Get url to the data source's application for displaying an info page with the data contents for the given principal.<br>
     */
	default String getWebLinkForPrincipal(FileroPrincipal principal) {
		// Only the principal's id is used to build the link.
		return getWebLinkForPrincipal(principal.getId());
	}

	/**
	 * Closes the connection and releases allocated resources.
	 */
	@Override
	void close() throws FileroException;

	/**
	 * Sets an application context attribute.
	 */
	FileroConnection setAppContext(String appContextKey, String value);

	//
	// Deprecated global search.
	//

	/**
	 * Performs a search filtered on the given attribute value.
	 *
	 * @deprecated Use {@link #exactSearch(FileroSearchType, String, FileroTypedValues)} instead.
	 */
	@Deprecated
	<T> FileroSearchResult exactSearch(FileroSearchType searchType, String searchExpression,
		Attribute<T> attribute, T exactValue) throws FileroException;

	/**
	 * Calls {@code exactSearch(searchType, searchExpression, exactValues)} with a map containing only the given
	 * attribute name and value.
	 *
	 * @deprecated Use {@link #exactSearch(FileroSearchType, String, FileroTypedValues)} instead.
	 */
	@Deprecated
	default FileroSearchResult exactSearch(FileroSearchType searchType, String searchExpression, String attributeName,
			Object exactValue)
	throws FileroException {
		ArgChecks.notNull(attributeName, "attributeName");
		// A single-entry map sized for one element turns the attribute-and-value pair into the map
		// form; the value may be null, only the attribute name is checked.
		Map<String, Object> exactValues = new HashMap<>(1);
		// HashMap accepts a null value, so a null exactValue reaches the map overload unchanged.
		exactValues.put(attributeName, exactValue);
		return exactSearch(searchType, searchExpression, exactValues);
	}

	/**
	 * Performs a search filtered on the given attribute-to-value mappings.
	 *
	 * @deprecated Use {@link #exactSearch(FileroSearchType, String, FileroTypedValues)} instead.
	 */
	@Deprecated
	FileroSearchResult exactSearch(FileroSearchType searchType, String searchExpression,
			Map<String, Object> attributeNamesValuesMap)
	throws FileroException;


	/**
	 * Performs a global search similar to {@link #globalSearch(FileroSearchType, String)}
	 * augmented with filtering on specified attribute-to-value mappings.<br>
	 *
	 * @param searchType defines whether the search shall be performed on all records or only the current versions
	 * @param searchExpression the search string
	 * @param typedValues key-value pairs in which keys are the attributes that must match the given value
	 */
	FileroSearchResult exactSearch(FileroSearchType searchType, String searchExpression,
			FileroTypedValues typedValues) throws FileroException;
}
