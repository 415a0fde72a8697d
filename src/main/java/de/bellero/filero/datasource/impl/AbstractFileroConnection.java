/*
 * Gives connection subclasses shared logic built on a few primitives: globalSearch, single and
 * batch record fetches, record descriptors and archive node lookups. Search methods turn hits into
 * ids, fetch the records and optionally load referenced records eagerly, in rounds, linking each
 * record to its targets. Reference attributes given as schema objects become "Class#attribute"
 * strings, which are parsed back into a class-to-attribute multimap. Create and update helpers
 * follow a fixed order of obtaining a record, filling its attribute values and saving it with
 * setRecord. Archive nodes given as an empty path, an absolute dotted path, a numeric id or a name
 * relative to the parent record are resolved to a path or an id.
 */
package de.bellero.filero.datasource.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroNonUniqueRecordException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroRecordDesc;
import de.bellero.filero.datasource.FileroSchema;
import de.bellero.filero.datasource.FileroSearchResult;
import de.bellero.filero.datasource.FileroStreamMetadata;
import de.bellero.filero.datasource.util.ArgChecks;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractFileroConnection implements FileroConnection {
	
	protected static final int STREAM_BUFFER_SIZE = 16 * 1024;
	
	private AbstractFileroDataSource dataSource;
	
	/**
	 * Static, so one counter is shared by every connection in the JVM; AtomicLong lets threads
	 * draw values without locking.
	 */
	protected static AtomicLong NEXT_TEMP_ID = new AtomicLong(-1);
	
	/**
	 * LinkedHashMap keeps keys in insertion order; putting an existing key again replaces its
	 * value but keeps its original position.
	 */
	protected Map<String, String> appContext = new LinkedHashMap<>();
	
	protected AbstractFileroConnection(AbstractFileroDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	protected AbstractFileroDataSource getDataSource() {
		return this.dataSource;
	}

	@Override
	public FileroRecord findAny(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		return findAny(searchExpression, toReferenceAttributeStrings(eagerlyLoadedReferences));
	}

	@Override
	public FileroRecord findAny(String searchExpression, String... eagerlyLoadedReferences) throws FileroException {
		// Only the first search item is fetched, so with several hits the result depends on the
		// order globalSearch returns; with no hits the result is null.
		FileroSearchResult searchResult = globalSearch(searchExpression);
		
		FileroRecord record = null;
		if (searchResult.getHits() > 0) {
			long id = searchResult.getItems().get(0).getId();
			record = getRecord(id, eagerlyLoadedReferences);
		}
		return record;
	}

	@Override
	public Optional<Long> findUniqueId(String searchExpression) throws FileroNonUniqueRecordException, FileroException {
		FileroSearchResult searchResult = globalSearch(searchExpression);
		
		Long id = null;
		// More than one hit throws before any item is read; exactly one gives its id and zero
		// gives an empty Optional.
		if (searchResult.getHits() > 1)
			throw new FileroNonUniqueRecordException("more than one matching record found");
		if (searchResult.getHits() > 0) {
			id = searchResult.getItems().get(0).getId();
		}
		return Optional.ofNullable(id);
	}

	@Override
	public FileroRecord findUnique(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroNonUniqueRecordException, FileroException {
		return findUnique(searchExpression, toReferenceAttributeStrings(eagerlyLoadedReferences));
	}
	
	@Override
	public FileroRecord findUnique(String searchExpression, String... eagerlyLoadedReferences) throws FileroNonUniqueRecordException, FileroException {
		FileroSearchResult searchResult = globalSearch(searchExpression);
		
		FileroRecord record = null;
		if (searchResult.getHits() > 1)
			throw new FileroNonUniqueRecordException("more than one matching record found");
		if (searchResult.getHits() > 0) {
			long id = searchResult.getItems().get(0).getId();
			record = getRecord(id, eagerlyLoadedReferences);
		}
		return record;
	}

	@Override
	public List<FileroRecord> findAll(String searchExpression, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		FileroSearchResult searchResult = globalSearch(searchExpression);
		
		// The list is presized from the hit count; this overload passes the schema attributes on,
		// and the getRecords overload converts them to strings.
		List<Long> ids = new ArrayList<>(searchResult.getHits());
		for (FileroSearchResult.Item item : searchResult.getItems()) {
			ids.add(item.getId());
		}
		List<FileroRecord> records = getRecords(ids, eagerlyLoadedReferences);
		
		// The batch fetch can hold null entries, which are dropped, so the list may be shorter
		// than the hit count.
		records.removeIf(Objects::isNull);
		return records;
	}

	@Override
	public List<FileroRecord> findAll(String searchExpression, String... eagerlyLoadedReferences) throws FileroException {
		FileroSearchResult searchResult = globalSearch(searchExpression);
		
		List<Long> ids = new ArrayList<>(searchResult.getHits());
		for (FileroSearchResult.Item item : searchResult.getItems()) {
			ids.add(item.getId());
		}
		List<FileroRecord> records = getRecords(ids, eagerlyLoadedReferences);
		
		records.removeIf(Objects::isNull);
		return records;
	}

	@Override
	public List<FileroRecord> findLimited(String searchExpression, int limit, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		return findLimited(searchExpression, limit, toReferenceAttributeStrings(eagerlyLoadedReferences));
	}

	@Override
	public List<FileroRecord> findLimited(String searchExpression, int limit, String... eagerlyLoadedReferences) throws FileroException {
		FileroSearchResult searchResult = globalSearch(searchExpression);
		
		// Stream.limit throws IllegalArgumentException for a negative limit; a limit of 0 gives an
		// empty id list.
		List<Long> ids = searchResult.getItems().stream()
				.limit(limit)
				.map(FileroSearchResult.Item::getId)
				.collect(Collectors.toList());
		List<FileroRecord> records = getRecords(ids, eagerlyLoadedReferences);
		
		records.removeIf(Objects::isNull);
		return records;
	}

	@Override
	public FileroRecord newRecord(String className, long archiveNodeId) throws FileroException {
		return newRecord(className, Long.toString(archiveNodeId));
	}

	@Override
	public FileroRecord newRecord(String fileroClassName, String archiveNodePath) throws FileroException {
		// A parent id of 0 means no parent, so determineArchiveNode then needs a non-empty archive
		// node path.
		return newRecord(fileroClassName, 0L, archiveNodePath);
	}


	/**
	 * Returns the archive node as a string. An empty path gives "0" and needs a positive parent
	 * id. A path starting with "." is absolute and kept as is. A number such as "42" is kept as an
	 * id. Any other value is a name relative to the parent's node: parent path ".A.B" and name "C"
	 * give ".A.B.C".
	 */
	protected String determineArchiveNode(long parentId, String archiveNodePath, String fileroClassName) {
		String archiveNode;
		if (archiveNodePath == null || archiveNodePath.isEmpty()) {
			if (parentId <= 0L) {
				String msg = "Cannot create new record %s(parentId=%d, archiveNode=%s): Parent record and/or archive node required.";
				msg = String.format(msg, fileroClassName, parentId, archiveNodePath);
				throw new IllegalArgumentException(msg);
			}
			archiveNode = "0";
			
		} else if (archiveNodePath.startsWith(".")) {
			archiveNode = archiveNodePath;
			
		} else {
			try {
				// Long.parseLong also accepts signs, so "-5" counts as a numeric id here, not as a
				// relative name.
				Long.parseLong(archiveNodePath);
				archiveNode = archiveNodePath;
			} catch(NumberFormatException ex) {
				if (parentId <= 0L)
					throw new IllegalArgumentException("Cannot create new record: Relative archive node path only possible with parent record.");
				FileroRecordDesc parentRecord = getRecordDescriptor(parentId);
				if (parentRecord == null) {
					String msg = "Parent record with ID %d not found.";
					msg = String.format(msg, parentId);
					throw new FileroException(msg);
				}
				archiveNode = parentRecord.getArchiveNodePath() + "." + archiveNodePath;
			}
		}
		return archiveNode;
	}
	
	/**
	 * Resolves the record's archive node to a numeric id, using the same cases as
	 * determineArchiveNode, and stores it on the record. An empty path needs only a non-null
	 * parent id and gives id 0. A path lookup that returns null throws a FileroException naming
	 * the path.
	 */
	protected void determineArchiveNodeId(FileroRecord record) {
		Long parentId = record.getParentId();
		
		String archiveNodePath = record.getArchiveNodePath();
		
		Long archiveNodeId;
		if (archiveNodePath == null || archiveNodePath.isEmpty()) {
			if (parentId == null)
				throw new IllegalArgumentException("Cannot save record " + record +  ": Parent record and/or archive node required.");
			archiveNodeId = 0L;
			
		} else if (archiveNodePath.startsWith(".")) {
			archiveNodeId = getArchiveNodeId(archiveNodePath);
			if (archiveNodeId == null) {
				String msg = "The archive node path '%s' was not found.";
					msg = String.format(msg, archiveNodePath);
					throw new FileroException(msg);
			}
			
		} else {
			try {
				archiveNodeId = Long.parseLong(archiveNodePath);
			} catch(NumberFormatException ex) {
				if (parentId == null || parentId <= 0L)
				throw new IllegalArgumentException("Cannot save record: Relative archive node name only possible with parent record.");
				FileroRecordDesc parentRecord = getRecordDescriptor(parentId);
				if (parentRecord == null) {
					String msg = "Parent record with ID %d not found.";
					msg = String.format(msg, parentId);
					throw new FileroException(msg);
				}
				
				// The relative name is joined to the parent's path and then looked up, so a parent
				// at ".A" and a name "B" resolve the id of ".A.B".
				archiveNodePath = parentRecord.getArchiveNodePath() + "." + archiveNodePath;

				archiveNodeId = getArchiveNodeId(archiveNodePath);
				if (archiveNodeId == null) {
					String msg = "The archive node path '%s' was not found.";
					msg = String.format(msg, archiveNodePath);
					throw new FileroException(msg);
				}
			}
		}
		record.setArchiveNodeId(archiveNodeId);
	}
	
	@Override
	public FileroRecord getRecord(long id, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		return getRecord(id, toReferenceAttributeStrings(eagerlyLoadedReferences));
	}

	@Override
	public FileroRecord getRecord(long id, String... eagerlyLoadedReferences) throws FileroException {
		// The record is wrapped in a one-element list so single and batch fetches share the eager
		// loading logic.
		FileroRecord record = getRecord(id);
		if (record != null) {
			eagerLoadReferences(Arrays.asList(record), eagerlyLoadedReferences);
		}
		return record;
	}
	
	@Override
	public List<FileroRecord> getRecords(Collection<Long> ids, FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) throws FileroException {
		return getRecords(ids, toReferenceAttributeStrings(eagerlyLoadedReferences));
	}

	@Override
	public List<FileroRecord> getRecords(Collection<Long> ids, String... eagerlyLoadedReferences) throws FileroException {
		List<FileroRecord> records = getRecords(ids);
		eagerLoadReferences(records, eagerlyLoadedReferences);
		return records;
	}
	
	private String[] toReferenceAttributeStrings(FileroSchema.ReferenceAttribute<?>... eagerlyLoadedReferences) {
		// Builds "ClassName#attributeName" strings, the format that eagerLoadReferences splits at
		// the first "#".
		return Stream.of(eagerlyLoadedReferences)
				.map(a -> a.fileroClass().name() + "#" + a.name())
				.toArray(String[]::new);
	}

	private void eagerLoadReferences(List<FileroRecord> records, String... eagerlyLoadedReferences) throws FileroException {
		ArgChecks.notNull(records, "records");
		
		// A null or empty reference list skips all work, so records come back without linked
		// references.
		if (eagerlyLoadedReferences == null || eagerlyLoadedReferences.length <= 0)
			return;
		
		Multimap<String, String> multimap = HashMultimap.create();

		for (String eagerAttr : eagerlyLoadedReferences) {
			String fileroClassName;
			String attrName;
			// Text before the first "#" is the class name and text after it is the attribute name.
			// With no "#", the class key is "", meaning the attribute applies to records of any
			// class. For example "Invoice#customer" maps "Invoice" to "customer".
			int i = eagerAttr.indexOf("#");
			if (i <= -1) {
				fileroClassName = "";
				attrName = eagerAttr.trim();
			} else {
				fileroClassName = eagerAttr.substring(0, i).trim();
				attrName = eagerAttr.substring(i+1).trim();				
			}
			multimap.put(fileroClassName, attrName);
		}
		
		// Collects every referenced record loaded in any round, keyed by id, so a record
		// referenced from several places is fetched once and linked as the same instance.
		Map<Long, FileroRecord> allRefRecords = new HashMap<>();
		
		List<FileroRecord> nextRoundRecords;

		// Each round gathers reference ids from the current records, drops ids already loaded,
		// fetches the rest and links the current records; the fetched records become the next
		// round. Because an id is fetched at most once, the loop ends when a round finds no new
		// ids.
		while (records != null && !records.isEmpty()) {
			Set<Long> refIds = new HashSet<>(records.size());
			for (FileroRecord record : records) {
				if (record == null)
					continue;
				findRefIds(record, multimap, refIds);
			}
			refIds.removeAll(allRefRecords.keySet());
			
			nextRoundRecords = null;
			if (!refIds.isEmpty()) {
				List<FileroRecord> refRecords = getRecords(refIds);
				for (FileroRecord refRecord : refRecords) {
					if (refRecord == null)
						continue;
					allRefRecords.put(refRecord.getId(), refRecord);
				}
				// The fetched list can contain nulls, which both loops of the next round skip.
				nextRoundRecords = refRecords;
			}

			// Linking runs after this round's fetch, so every id found in these records is either
			// in the map or was not returned by the fetch and links as null.
			for (FileroRecord record : records) {
				if (record == null)
					continue;
				linkRefRecords(record, multimap, allRefRecords);
			}
			records = nextRoundRecords;
		}
	}
	
	private Stream<FileroRecord.Attribute> eagerlyLoadedAttributesOf(FileroRecord record, Multimap<String, String> eagerlyLoadedReferences) {
		// HashMultimap.get returns an empty collection for a missing key. Names bound to the
		// record's class and unbound names both select an attribute, but only attributes of type
		// REFERENCE count.
		Collection<String> eagerAttrs = eagerlyLoadedReferences.get(record.getFileroClassName());
		Collection<String> unboundEagerAttrs = eagerlyLoadedReferences.get("");
		
		if ((eagerAttrs == null || eagerAttrs.isEmpty()) && (unboundEagerAttrs == null || unboundEagerAttrs.isEmpty()))
			return Stream.empty();
		
		return record.getAttributes().stream()
				.filter(attr -> attr.getType() == FileroDataType.REFERENCE
						&& ((eagerAttrs != null && eagerAttrs.contains(attr.getName()))
								|| (unboundEagerAttrs != null && unboundEagerAttrs.contains(attr.getName()))));
	}
	
	private void findRefIds(FileroRecord record, Multimap<String, String> eagerlyLoadedReferences, Set<Long> allRefIds) {
		eagerlyLoadedAttributesOf(record, eagerlyLoadedReferences).forEach(attr -> {
			if (attr.hasValue()) {
				// Multivalued reference values are read as a list of ids and single ones as one
				// id; attributes without a value add nothing.
				if (attr.isMultivalued()) {
					@SuppressWarnings("unchecked")
					List<Long> refIds = (List<Long>) attr.getValue();
					allRefIds.addAll(refIds);
				} else {
					allRefIds.add((Long) attr.getValue());
				}
			}
		});
	}
	
	private void linkRefRecords(FileroRecord record, Multimap<String, String> eagerlyLoadedReferences, Map<Long, FileroRecord> allRefRecords) {
		eagerlyLoadedAttributesOf(record, eagerlyLoadedReferences).forEach(attr -> {
			// An empty reference attribute is linked explicitly as null.
			if (!attr.hasValue()) {
				((AbstractFileroRecord) record).setReferencedRecord(attr.getName(), null);
				return;
			}
			
			if (attr.isMultivalued()) {
				@SuppressWarnings("unchecked")
				List<Long> refIds = (List<Long>) attr.getValue();
				
				// The linked list follows the order of the stored ids and holds null for any id
				// whose record was not loaded.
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
		});
	}
	
	@Override
	public void moveRecord(long id, Long newParentId, long newArchiveNodeId) throws FileroException {
		// The numeric node id is passed as a string so the path-based overload handles the move.
		moveRecord(id, newParentId, Long.toString(newArchiveNodeId));
	}
	
	@Override
	public FileroStreamMetadata getStreamMetadata(long recordId, FileroSchema.Attribute<?> attribute) throws FileroException {
		return getStreamMetadata(recordId, attribute.name());
	}
	
// FILERO helper methods
	
	public FileroRecord createRecord(String className, long archiveNodeId, Map<String, Object> values) throws FileroException {
		return createRecord(className, Long.toString(archiveNodeId), values);
	}

	/**
	 * The steps run as create, fill, then save. A fill failure throws before setRecord, so nothing
	 * is saved. The returned object is the record passed to setRecord.
	 */
	public FileroRecord createRecord(String fileroClassName, String archiveNodePath, Map<String, Object> values) throws FileroException {
		FileroRecord record = newRecord(fileroClassName, archiveNodePath);	
		
		fillRecord(record, values, "newRecord could not be performed");
		
		setRecord(record);
		
		return record;
	}

	public FileroRecord createRecord(String fileroClassName, long parentId, String archiveNodePath, Map<String, Object> values) throws FileroException {
		FileroRecord record = newRecord(fileroClassName, parentId, archiveNodePath);
		
		fillRecord(record, values, "newRecord could not be performed");
		
		setRecord(record);
		
		return record;
	}

	public FileroRecord createRecordIfUnique(String fileroClassName, long parentId, String archiveNodePath, Map<String, Object> values) throws FileroException {
		try {
			return createRecord(fileroClassName, parentId, archiveNodePath, values);
		} catch (FileroException ex) {
			// A FileroException with status code 5808 yields null instead of propagating; every
			// other failure is rethrown unchanged.
			if (ex.hasStatusCode(5808L))
				return null;
			throw ex;
		}
	}
	
	public void updateRecord(long id, Map<String, Object> values) throws FileroException {
		ArgChecks.notNull(values, "values");
		ArgChecks.noNullKey(values, "values");
		
		// An empty map returns before the record is fetched, so even a nonexistent id is not
		// reported.
		if (values.isEmpty())
			return;
		
		FileroRecord record = getRecord(id);
		if (record == null) {
			String msg = "updateRecord could not be performed (record ID %s does not exist)";
			msg = String.format(msg, id);
			throw new FileroException(msg);
		}
		
		fillRecord(record, values, "updateRecord could not be performed");
		
		setRecord(record);
	}
	
	private void fillRecord(FileroRecord record, Map<String, Object> values, String errmsg) throws FileroException {
		// Values are applied in the map's iteration order, and the first unknown attribute name
		// stops the loop. Values already set stay only on the in-memory record, since callers save
		// after this method returns.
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
				attribute.setValue(value);
			} catch(IllegalArgumentException ex) {
				String msg = "%s (value type '%s' does not match the FILERO data type %s)";
				// The message names the value's class, or "null" for a null value, so a type
				// mismatch can be told apart from a rejected null.
				msg = String.format(msg, errmsg, value == null ? null : value.getClass(), attribute.getType());
				throw new FileroException(msg);
			}
		}
	}
	
	@Override
	@Deprecated
	public long addDocument(long parentRecordId, byte[] documentBytes, String documentName, String creator, String owner) throws FileroException {
		// Checked first because the ByteArrayInputStream constructor would throw a less
		// descriptive NullPointerException.
		ArgChecks.notNull(documentBytes, "documentBytes");
		
		warnDeprecated("addDocument(long, byte[], String, String, String)");
		
		return addDocument(parentRecordId, documentName, new ByteArrayInputStream(documentBytes), creator, owner);
	}
	
	@Override
	public FileroClass getFileroClass(de.bellero.filero.datasource.FileroSchema.Class fileroClassSchema) throws FileroException {
		ArgChecks.notNull(fileroClassSchema, "fileroClassSchema");
		
		return getFileroClass(fileroClassSchema.name());
	}
	
	@Override
	public <T> T getExtension(Class<T> type) {
		return getDataSource().getExtension(type);
	}
	
	@Override
	public FileroConnection setAppContext(String key, String value) {
		// Null keys are rejected but null values are stored; the connection is returned so calls
		// can be chained.
		ArgChecks.notNull(key, "key");
		appContext.put(key, value);
		return this;
	}
	
	/**
	 * Writes a warning on every call, naming the method as given in the caller's signature string.
	 */
	protected void warnDeprecated(String method) {
		getDataSource()
				.getLogger()
				.warning("You are calling the deprecated method FileroConnection#" + method + ". Please update your code as this method might be removed in the future.");
	}

}
