package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataType;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The record of any FILERO class: its values are the strings of the web service's wire format.
 */
final class WsGenericFileroRecord extends WsFileroRecord {

	private static final long serialVersionUID = 1L;

	/**
	 * A record as it travels to and from the web service.
	 */
	static final class State {
		long id;
		String fileroClassName;
		Long parentId;
		Long archiveNodeId;
		String archiveNodePath;
		String identifier;
		long version;
		boolean deleted;
		String createdOn;
		String createdBy;
		String lastModifiedOn;
		String lastModifiedBy;
		/** Attribute name to value; a stream attribute's value is its file name. */
		Map<String, String> values = new LinkedHashMap<>();
		/** Stream attribute name to content, Base64 encoded (text as UTF-8); only set streams. */
		Map<String, String> streams = new LinkedHashMap<>();
	}

	/**
	 * Replaced as a whole by apply. Attribute views read it through the enclosing record on every
	 * call, so they always see the current state.
	 */
	private State state;
	private final List<Attribute> attributes = new ArrayList<>();

	/**
	 * A new record, not stored yet.
	 */
	WsGenericFileroRecord(FileroClass fileroClass) {
		this(fileroClass, new State());
		// Set here because the other constructor keeps whatever class name the given state holds.
		state.fileroClassName = fileroClass.getName();
	}

	WsGenericFileroRecord(FileroClass fileroClass, State state) {
		super(fileroClass);
		this.state = state;
		for (FileroClass.Attribute<?> definition : fileroClass.getAttributes()) {
			attributes.add(new WsAttribute(definition));
		}
	}

	State getState() {
		return state;
	}

	/**
	 * Takes over the state that the web service answered for this record: its values are no longer
	 * changed, and references are loaded anew.
	 */
	void apply(State newState) {
		this.state = newState;
		// The new state is what the web service answered, so the record starts out unchanged.
		// Cached referenced records are dropped so they cannot outlast the state they came from.
		setChanged(false);
		clearReferencedRecords();
	}

	@Override
	public long getId() {
		return state.id;
	}

	@Override
	protected void doSetId(long id) {
		state.id = id;
	}

	@Override
	protected void doSetParentId(long parentId) {
		state.parentId = parentId;
	}

	@Override
	public void setParentId(Long parentId) {
		// Unlike doSetParentId, this also accepts null.
		state.parentId = parentId;
	}

	@Override
	public Long getParentId() {
		return state.parentId;
	}

	@Override
	public String getFileroClassName() {
		return state.fileroClassName;
	}

	@Override
	public long getArchiveNodeId() {
		// An unset node, or one set only by path, reads as 0.
		return state.archiveNodeId == null ? 0L : state.archiveNodeId;
	}

	/**
	 * The path follows the ID in its numeric form, which the connection reads as that ID when it
	 * saves the record.
	 */
	@Override
	public void setArchiveNodeId(Long archiveNodeId) {
		state.archiveNodeId = archiveNodeId;
		// For example, ID 4 gives the path "4". Null clears both.
		state.archiveNodePath = archiveNodeId == null ? null : archiveNodeId.toString();
	}

	@Override
	protected void setArchiveNodeId(long archiveNodeId) {
		setArchiveNodeId(Long.valueOf(archiveNodeId));
	}

	@Override
	public String getArchiveNodePath() {
		return state.archiveNodePath;
	}

	@Override
	public void setArchiveNodePath(String archiveNodePath) {
		state.archiveNodePath = archiveNodePath;
		// Clearing the ID keeps it from contradicting the new path. getArchiveNodeId then answers
		// 0.
		state.archiveNodeId = null;
	}

	@Override
	public String getIdentifier() {
		return state.identifier;
	}

	@Override
	protected void setIdentifier(String identifier) {
		state.identifier = identifier;
	}

	@Override
	public long getVersion() {
		return state.version;
	}

	@Override
	public boolean isDeleted() {
		return state.deleted;
	}

	@Override
	public Instant getCreatedOn() {
		// Parsed on each call. Instant.parse needs ISO-8601 instant text and throws
		// DateTimeParseException for anything else.
		return state.createdOn == null ? null : Instant.parse(state.createdOn);
	}

	@Override
	public String getCreatedBy() {
		return state.createdBy;
	}

	@Override
	public Instant getLastModifiedOn() {
		return state.lastModifiedOn == null ? null : Instant.parse(state.lastModifiedOn);
	}

	@Override
	public String getLastModifiedBy() {
		return state.lastModifiedBy;
	}

	@Override
	public List<Attribute> getAttributes() {
		return Collections.unmodifiableList(attributes);
	}

	/**
	 * Its definition comes from the class. Its values come from whatever state the record holds at
	 * call time.
	 */
	private final class WsAttribute extends AbstractWsAttribute {

		private final FileroClass.Attribute<?> definition;

		WsAttribute(FileroClass.Attribute<?> definition) {
			this.definition = definition;
		}

		@Override
		public String getName() {
			return definition.getName();
		}

		@Override
		public FileroDataType<?> getType() {
			return definition.getType();
		}

		@Override
		public boolean isMultivalued() {
			return definition.isMultivalued();
		}

		@Deprecated
		@Override
		public boolean isRequired() {
			return definition.isRequired();
		}

		@Override
		protected String doGetValue() {
			return state.values.get(getName());
		}

		@Override
		protected void doSetValue(String value) {
			state.values.put(getName(), value);
			// Any set value marks the record changed, even one equal to the old value.
			setChanged(true);
		}

		@Override
		protected String doGetTextStreamValue() {
			byte[] content = doGetBinaryStreamValue();
			// Text travels as UTF-8 bytes and then as Base64. For example "é" becomes the bytes C3
			// A9 and then "w6k=".
			return content == null ? null : new String(content, StandardCharsets.UTF_8);
		}

		@Override
		protected void doSetTextStreamValue(String value) {
			doSetBinaryStreamValue(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		protected byte[] doGetBinaryStreamValue() {
			String content = state.streams.get(getName());
			return content == null ? null : Base64.getDecoder().decode(content);
		}

		@Override
		protected void doSetBinaryStreamValue(byte[] value) {
			// A null value is kept as a null entry, which the getter reads back as null.
			state.streams.put(getName(), value == null ? null : Base64.getEncoder().encodeToString(value));
		}

	}

}
