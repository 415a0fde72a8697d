// STAND-IN: part of the stub archive server, a small working replacement of the archive server for tests and tries.
package de.bellero.filero.stub;

import static de.bellero.filero.stub.StubArchiveServer.bytes;
import static de.bellero.filero.stub.StubArchiveServer.number;
import static de.bellero.filero.stub.StubArchiveServer.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * STAND-IN: the records, searches and streams of the stub archive server, a replacement of the
 * archive server for tests and tries. Attribute values travel as strings (ISO forms, several values
 * joined by a separator) and are stored in the typed columns of the RECORD table.
 */
class StubRecords {

	private static final String SEPARATOR = "-|$$|-";

	private static final String SELECT = "SELECT R.*, (SELECT PATH FROM ARCHIVE_NODE N WHERE N.ID = R.ARCHIVE_NODE_ID) "
			+ "AS ARCHIVE_NODE_PATH FROM RECORD R WHERE ";

	/** The preview size where the caller gives none. */
	private static final int PREVIEW_SIZE = 128;

	private final StubDatabase db;

	/** The attributes of each class, in their order. */
	private final Map<String, List<Attr>> classes = new HashMap<>();

	record Attr(String name, String type, boolean multivalued, boolean required, boolean unique, boolean binaryStream) {

		String column() {
			return name.toUpperCase(Locale.ROOT);
		}

		boolean stream() {
			return type.equals("STREAM");
		}

	}

	StubRecords(StubDatabase db) throws SQLException {
		this.db = db;
		for (Map<String, Object> row : db.rows("SELECT NAME FROM FILERO_CLASS")) {
			classes.put((String) row.get("NAME"), new ArrayList<>());
		}
		for (Map<String, Object> row : db.rows("SELECT * FROM ATTRIBUTE ORDER BY CLASS_NAME, POSITION")) {
			classes.get(row.get("CLASS_NAME")).add(new Attr((String) row.get("NAME"), (String) row.get("DATA_TYPE"),
					(Boolean) row.get("MULTIVALUED"), (Boolean) row.get("REQUIRED"), (Boolean) row.get("UNIQUE_VALUE"),
					(Boolean) row.get("BINARY_STREAM")));
		}
	}

	JsonElement call(String operation, JsonObject request, String user) throws SQLException, IOException {
		switch (operation) {
		case "search":
			return search(request);
		case "getRecords":
			JsonArray records = new JsonArray();
			for (JsonElement id : request.getAsJsonArray("ids")) {
				records.add(Objects.requireNonNullElse(record(id.getAsLong()), JsonNull.INSTANCE));
			}
			return records;
		case "getChildRecordIds":
			String sql = "SELECT ID FROM RECORD WHERE CURRENT_VERSION AND NOT DELETED AND PARENT_ID = ?";
			List<Object> parameters = new ArrayList<>(List.of(number(request, "parentId")));
			if (string(request, "fileroClassName") != null) {
				sql += " AND CLASS_NAME = ?";
				parameters.add(string(request, "fileroClassName"));
			}
			JsonArray ids = new JsonArray();
			for (Map<String, Object> row : db.rows(sql + " ORDER BY ID", parameters.toArray())) {
				ids.add((Long) row.get("ID"));
			}
			return ids;
		case "saveRecords":
			return saveRecords(request.getAsJsonArray("records"), request.get("validate").getAsBoolean(), user);
		case "moveRecord":
			long id = number(request, "id");
			Long parentId = number(request, "parentId");
			Long archiveNodeId = archiveNode(string(request, "archiveNode"), parentId, currentValue("ARCHIVE_NODE_ID", id));
			db.update("UPDATE RECORD SET PARENT_ID = ?, ARCHIVE_NODE_ID = ?, LAST_MODIFIED_BY = ?, LAST_MODIFIED_ON = ? "
					+ "WHERE ID = ? AND CURRENT_VERSION", parentId, archiveNodeId, user, OffsetDateTime.now(), id);
			return JsonNull.INSTANCE;
		case "deleteRecord":
			if (db.update("UPDATE RECORD SET DELETED = TRUE, LAST_MODIFIED_BY = ?, LAST_MODIFIED_ON = ? WHERE ID = ? AND CURRENT_VERSION",
					user, OffsetDateTime.now(), number(request, "id")) == 0) {
				throw db.fail(4041, "record.unknown", number(request, "id"));
			}
			return JsonNull.INSTANCE;
		case "openStream":
		case "getStreamLinkFile":
			Map<String, Object> stream = stream(request);
			return file((String) stream.get("FILE_NAME"), (String) stream.get("MEDIA_TYPE"), (byte[]) stream.get("CONTENT"));
		case "getStreamMetadata":
			stream = stream(request);
			JsonObject metadata = new JsonObject();
			metadata.addProperty("fileName", (String) stream.get("FILE_NAME"));
			metadata.addProperty("mediaType", (String) stream.get("MEDIA_TYPE"));
			metadata.addProperty("size", ((byte[]) stream.get("CONTENT")).length);
			return metadata;
		case "getStreamPreviewImage":
			return new JsonPrimitive(preview((byte[]) stream(request).get("CONTENT"), number(request, "sizeX"), number(request, "sizeY")));
		case "setStream":
			long recordId = number(request, "recordId");
			String attributeName = string(request, "attributeName");
			if (!attribute(currentValue("CLASS_NAME", recordId), attributeName).stream()) {
				throw db.fail(4044, "stream.unknown", recordId, attributeName);
			}
			storeStream(recordId, attributeName, string(request, "fileName"), bytes(request, "content"));
			return JsonNull.INSTANCE;
		case "addDocument":
			return new JsonPrimitive(addDocument(request, user));
		default:
			throw new IllegalArgumentException("Unknown operation " + operation);
		}
	}

	/**
	 * The current version of a record with its values, or null if there is no such record.
	 */
	JsonObject record(long id) throws SQLException {
		List<Map<String, Object>> rows = db.rows(SELECT + "R.ID = ? AND R.CURRENT_VERSION", id);
		return rows.isEmpty() ? null : recordJson(rows.get(0), true);
	}

	private JsonObject recordJson(Map<String, Object> row, boolean withValues) {
		JsonObject json = new JsonObject();
		json.addProperty("id", (Long) row.get("ID"));
		json.addProperty("fileroClassName", (String) row.get("CLASS_NAME"));
		json.addProperty("parentId", (Long) row.get("PARENT_ID"));
		json.addProperty("archiveNodeId", (Long) row.get("ARCHIVE_NODE_ID"));
		json.addProperty("archiveNodePath", (String) row.get("ARCHIVE_NODE_PATH"));
		json.addProperty("identifier", (String) row.get("IDENTIFIER"));
		if (withValues) {
			json.addProperty("version", (Long) row.get("VERSION"));
			json.addProperty("deleted", (Boolean) row.get("DELETED"));
			json.addProperty("createdBy", (String) row.get("CREATED_BY"));
			json.addProperty("createdOn", ((OffsetDateTime) row.get("CREATED_ON")).toInstant().toString());
			json.addProperty("lastModifiedBy", (String) row.get("LAST_MODIFIED_BY"));
			json.addProperty("lastModifiedOn", ((OffsetDateTime) row.get("LAST_MODIFIED_ON")).toInstant().toString());
			JsonObject values = new JsonObject();
			for (Attr attribute : classes.get(row.get("CLASS_NAME"))) {
				if (!attribute.stream()) {
					values.addProperty(attribute.name(), wireValue(row.get(attribute.column())));
				}
			}
			json.add("values", values);
		}
		return json;
	}

	private static String wireValue(Object value) {
		if (value instanceof Object[]) {
			List<String> values = new ArrayList<>();
			for (Object element : (Object[]) value) {
				values.add(wireValue(element));
			}
			return values.isEmpty() ? null : String.join(SEPARATOR, values);
		}
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? null : value.toString();
	}

	/**
	 * Runs the caller's expression as it is, as the WHERE condition over the RECORD table, with the
	 * exact values as parameters.
	 */
	private JsonObject search(JsonObject request) throws SQLException {
		boolean currentVersion = "CURRENT_VERSION".equals(string(request, "searchType"));
		StringBuilder sql = new StringBuilder(SELECT).append(currentVersion ? "R.CURRENT_VERSION AND NOT R.DELETED" : "TRUE");
		String expression = string(request, "expression");
		if (expression != null && !expression.isBlank()) {
			sql.append(" AND (").append(expression).append(")");
		}
		List<Object> parameters = new ArrayList<>();
		for (Map.Entry<String, JsonElement> exact : request.getAsJsonObject("exactValues").entrySet()) {
			Attr attribute = null;
			for (List<Attr> attributes : classes.values()) {
				attribute = attributes.stream().filter(a -> a.name().equals(exact.getKey())).findFirst().orElse(attribute);
			}
			if (attribute == null || attribute.stream()) {
				throw db.fail(4044, "attribute.unknown", exact.getKey());
			}
			if (exact.getValue().isJsonNull()) {
				sql.append(" AND ").append(attribute.column()).append(" IS NULL");
			} else {
				sql.append(attribute.multivalued() ? " AND ARRAY_CONTAINS(" + attribute.column() + ", ?)" : " AND " + attribute.column() + " = ?");
				parameters.add(exact.getValue().getAsString());
			}
		}
		JsonArray items = new JsonArray();
		for (Map<String, Object> row : db.rows(sql + " ORDER BY R.ID, R.VERSION", parameters.toArray())) {
			items.add(recordJson(row, false));
		}
		JsonObject result = new JsonObject();
		result.addProperty("hits", items.size());
		result.add("items", items);
		return result;
	}

	/**
	 * Saves the records in their order; new ones (id not positive) get their ids first, so that
	 * they can refer to each other by their temporary ids. Answers the stored records.
	 */
	private JsonArray saveRecords(JsonArray records, boolean validate, String user) throws SQLException {
		Map<Long, Long> newIds = new HashMap<>();
		for (JsonElement record : records) {
			long id = record.getAsJsonObject().get("id").getAsLong();
			if (id <= 0) {
				newIds.put(id, (Long) db.value("SELECT NEXT VALUE FOR RECORD_ID"));
			}
		}
		List<Long> ids = new ArrayList<>();
		for (JsonElement record : records) {
			ids.add(save(record.getAsJsonObject(), newIds, validate, user));
		}
		JsonArray stored = new JsonArray();
		for (long id : ids) {
			stored.add(record(id));
		}
		return stored;
	}

	/**
	 * Stores a new record, or a new version of a stored one whose former row stays as a former
	 * version.
	 */
	private long save(JsonObject record, Map<Long, Long> newIds, boolean validate, String user) throws SQLException {
		String className = string(record, "fileroClassName");
		List<Attr> attributes = attributes(className);
		long id = record.get("id").getAsLong();
		Map<String, Object> row;
		if (id <= 0) {
			id = newIds.get(id);
			row = new LinkedHashMap<>();
			row.put("ID", id);
			row.put("VERSION", 0L);
			row.put("CLASS_NAME", className);
			row.put("CREATED_BY", user);
			row.put("CREATED_ON", OffsetDateTime.now());
			for (Attr attribute : attributes) {
				if (attribute.type().equals("ID_GENERATOR")) {
					row.put(attribute.column(), db.value("SELECT COALESCE(MAX(" + attribute.column() + "), 0) + 1 FROM RECORD"));
				}
			}
		} else {
			List<Map<String, Object>> rows = db.rows("SELECT * FROM RECORD WHERE ID = ? AND CURRENT_VERSION", id);
			if (rows.isEmpty()) {
				throw db.fail(4041, "record.unknown", id);
			}
			row = rows.get(0);
			db.update("UPDATE RECORD SET CURRENT_VERSION = FALSE WHERE ID = ? AND CURRENT_VERSION", id);
		}
		Long parentId = newId(number(record, "parentId"), newIds);
		Long archiveNodeId = number(record, "archiveNodeId");
		row.put("ARCHIVE_NODE_ID", archiveNode(archiveNodeId == null ? null : archiveNodeId.toString(), parentId, (Long) row.get("ARCHIVE_NODE_ID")));
		row.put("PARENT_ID", parentId);
		if (string(record, "identifier") != null) {
			row.put("IDENTIFIER", string(record, "identifier"));
		}
		JsonObject values = record.getAsJsonObject("values");
		for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
			Attr attribute = attribute(className, entry.getKey());
			if (!attribute.stream() && !attribute.type().equals("ID_GENERATOR")) {
				row.put(attribute.column(), columnValue(attribute, entry.getValue().isJsonNull() ? null : entry.getValue().getAsString(), newIds));
			}
		}
		for (Attr attribute : attributes) {
			if (attribute.stream()) {
				continue;
			}
			Object value = row.get(attribute.column());
			if (validate && attribute.required() && value == null) {
				throw db.fail(5801, "value.required", attribute.name(), className);
			}
			if (attribute.unique() && value != null && (Long) db.value("SELECT COUNT(*) FROM RECORD WHERE CURRENT_VERSION AND NOT DELETED "
					+ "AND CLASS_NAME = ? AND ID <> ? AND " + attribute.column() + " = ?", className, id, value) > 0) {
				throw db.fail(5808, "value.notUnique", attribute.name(), className);
			}
		}
		row.put("VERSION", (Long) row.get("VERSION") + 1);
		row.put("CURRENT_VERSION", true);
		row.put("LAST_MODIFIED_BY", user);
		row.put("LAST_MODIFIED_ON", OffsetDateTime.now());
		db.insert("RECORD", row);
		JsonObject streams = record.has("streams") ? record.getAsJsonObject("streams") : new JsonObject();
		for (Attr attribute : attributes) {
			if (attribute.stream() && values.has(attribute.name())) {
				String fileName = string(values, attribute.name());
				byte[] content = bytes(streams, attribute.name());
				if (fileName == null) {
					db.update("DELETE FROM STREAM WHERE RECORD_ID = ? AND ATTRIBUTE_NAME = ?", id, attribute.name());
				} else if (content != null) {
					storeStream(id, attribute.name(), fileName, content);
				}
			}
		}
		return id;
	}

	/**
	 * The column value of a wire string: several values as an array, temporary ids of references
	 * replaced by the new ids.
	 */
	private Object columnValue(Attr attribute, String value, Map<Long, Long> newIds) throws SQLException {
		if (value == null || value.isEmpty() && attribute.multivalued()) {
			return null;
		}
		String[] values = attribute.multivalued() ? value.split(Pattern.quote(SEPARATOR)) : new String[] { value };
		if (attribute.type().equals("REFERENCE")) {
			Long[] ids = new Long[values.length];
			for (int i = 0; i < values.length; i++) {
				ids[i] = newId(Long.valueOf(values[i]), newIds);
			}
			return attribute.multivalued() ? ids : ids[0];
		}
		return attribute.multivalued() ? values : value;
	}

	private Long newId(Long id, Map<Long, Long> newIds) throws SQLException {
		if (id == null || id > 0) {
			return id;
		}
		if (!newIds.containsKey(id)) {
			throw db.fail(4041, "record.unknown", id);
		}
		return newIds.get(id);
	}

	/**
	 * Resolves an archive node given as ID or as path; none (or 0) means the parent's node, else the
	 * current one.
	 */
	private Long archiveNode(String archiveNode, Long parentId, Long current) throws SQLException {
		if (archiveNode == null || archiveNode.isEmpty() || archiveNode.equals("0")) {
			if (parentId != null) {
				return currentValue("ARCHIVE_NODE_ID", parentId);
			}
			if (current == null) {
				throw db.fail(4042, "node.unknown", archiveNode);
			}
			return current;
		}
		Long id = (Long) db.value("SELECT ID FROM ARCHIVE_NODE WHERE " + (archiveNode.startsWith(".") ? "PATH" : "ID") + " = ?", archiveNode);
		if (id == null) {
			throw db.fail(4042, "node.unknown", archiveNode);
		}
		return id;
	}

	/**
	 * A column of the current version of a record; refused if there is no such record.
	 */
	@SuppressWarnings("unchecked")
	private <T> T currentValue(String column, long id) throws SQLException {
		List<Map<String, Object>> rows = db.rows("SELECT " + column + " FROM RECORD WHERE ID = ? AND CURRENT_VERSION", id);
		if (rows.isEmpty()) {
			throw db.fail(4041, "record.unknown", id);
		}
		return (T) rows.get(0).get(column);
	}

	private List<Attr> attributes(String className) throws SQLException {
		List<Attr> attributes = classes.get(className);
		if (attributes == null) {
			throw db.fail(4040, "class.unknown", className);
		}
		return attributes;
	}

	private Attr attribute(String className, String name) throws SQLException {
		for (Attr attribute : attributes(className)) {
			if (attribute.name().equals(name)) {
				return attribute;
			}
		}
		throw db.fail(4044, "attribute.unknown", name);
	}

	private Map<String, Object> stream(JsonObject request) throws SQLException {
		long recordId = number(request, "recordId");
		String attributeName = string(request, "attributeName");
		List<Map<String, Object>> rows = db.rows("SELECT FILE_NAME, MEDIA_TYPE, CONTENT FROM STREAM WHERE RECORD_ID = ? AND ATTRIBUTE_NAME = ?",
				recordId, attributeName);
		if (rows.isEmpty()) {
			throw db.fail(4044, "stream.unknown", recordId, attributeName);
		}
		return rows.get(0);
	}

	/**
	 * Stores a stream's file; its media type comes from the file name.
	 */
	private void storeStream(long recordId, String attributeName, String fileName, byte[] content) throws SQLException {
		String mediaType = Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(fileName), "application/octet-stream");
		db.update("MERGE INTO STREAM KEY(RECORD_ID, ATTRIBUTE_NAME) VALUES (?, ?, ?, ?, ?)", recordId, attributeName, fileName,
				mediaType, content);
	}

	static JsonObject file(String fileName, String mediaType, byte[] content) {
		JsonObject file = new JsonObject();
		file.addProperty("fileName", fileName);
		file.addProperty("mediaType", mediaType);
		file.addProperty("content", Base64.getEncoder().encodeToString(content));
		return file;
	}

	/**
	 * An image scaled into the size, as PNG; any other file gives a blank page of that size (a
	 * stand-in for the archive server's document renderer).
	 */
	private static String preview(byte[] content, Long sizeX, Long sizeY) throws IOException {
		int width = sizeX == null ? PREVIEW_SIZE : sizeX.intValue();
		int height = sizeY == null ? PREVIEW_SIZE : sizeY.intValue();
		BufferedImage preview = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = preview.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, height);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
		if (image != null) {
			graphics.drawImage(image, 0, 0, width, height, null);
		}
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(preview, "png", png);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	/**
	 * A new record of the class named by the document type under the parent, in the parent's
	 * archive node, with the file in the class's first binary stream attribute.
	 */
	private long addDocument(JsonObject request, String user) throws SQLException {
		String className = string(request, "documentType");
		for (Attr attribute : attributes(className)) {
			if (attribute.stream() && attribute.binaryStream()) {
				JsonObject record = new JsonObject();
				record.addProperty("id", -1);
				record.addProperty("fileroClassName", className);
				record.add("parentId", request.get("parentId"));
				record.addProperty("identifier", string(request, "documentName"));
				JsonObject values = new JsonObject();
				values.addProperty(attribute.name(), string(request, "fileName"));
				record.add("values", values);
				JsonObject streams = new JsonObject();
				streams.add(attribute.name(), request.get("content"));
				record.add("streams", streams);
				return save(record, Map.of(-1L, (Long) db.value("SELECT NEXT VALUE FOR RECORD_ID")), false, user);
			}
		}
		throw db.fail(4044, "attribute.unknown", className + " file");
	}

}
