package de.bellero.filero.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of a record, detached from it, as {@link FileroConnection#setRecordData(FileroRecordData)}
 * stores them.
 */
public class FileroRecordData {

	private final String fileroClassName;
	private final long id;
	private final Long parentId;
	private final String archiveNodePath;
	private final Map<String, Object> values;

	private FileroRecordData(String fileroClassName, long id, Long parentId, String archiveNodePath,
			Map<String, Object> values) {
		this.fileroClassName = fileroClassName;
		this.id = id;
		this.parentId = parentId;
		this.archiveNodePath = archiveNodePath;
		this.values = values;
	}

	/**
	 * Takes the values of all attributes of the record, or of the changed ones only.
	 */
	public static FileroRecordData forRecord(FileroRecord record, boolean changesOnly) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (FileroRecord.Attribute attribute : record.getAttributes()) {
			if (!changesOnly || attribute.isChanged()) {
				values.put(attribute.getName(), attribute.getValue());
			}
		}
		return new FileroRecordData(record.getFileroClassName(), record.getId(), record.getParentId(),
				record.getArchiveNodePath(), values);
	}

	public String getFileroClassName() {
		return fileroClassName;
	}

	public boolean isNew() {
		// IDs of zero or below, such as the temporary IDs of new records, count as not yet stored.
		return id <= 0;
	}

	public long getId() {
		return id;
	}

	public Long getParentId() {
		return parentId;
	}

	/**
	 * Returns the archive node in one of the forms that {@link FileroRecord#getArchiveNodePath()} has.
	 */
	public String getArchiveNodePath() {
		return archiveNodePath;
	}

	public List<String> getAttributeNames() {
		// This returns a copy, so callers cannot remove values through the list.
		return new ArrayList<>(values.keySet());
	}

	public Object getValue(String attributeName) {
		return values.get(attributeName);
	}

}
