/*
 * Talks to the archive server through its JSON web service over HTTP, using Gson for all
 * conversion. Every operation goes through call. It builds one JSON object holding the session
 * token, the application context and the operation's named parameters, then POSTs it to the
 * operation's path. An answer other than 200 becomes a FileroException. The constructor signs in
 * and fixes the session for the connection's life, and close signs out. Records travel as
 * WsGenericFileroRecord states matched to the records by position, class definitions are cached
 * per connection, and stream content is read fully into memory and sent as Base64 text.
 */
package de.bellero.filero.datasource.ws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroFileStream;
import de.bellero.filero.datasource.FileroPrincipal;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroRecordData;
import de.bellero.filero.datasource.FileroRecordDesc;
import de.bellero.filero.datasource.FileroReportTemplate;
import de.bellero.filero.datasource.FileroSchema;
import de.bellero.filero.datasource.FileroSearchResult;
import de.bellero.filero.datasource.FileroSearchType;
import de.bellero.filero.datasource.FileroStreamMetadata;
import de.bellero.filero.datasource.FileroSystemInformation;
import de.bellero.filero.datasource.FileroTextStream;
import de.bellero.filero.datasource.FileroTypedValues;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;
import de.bellero.filero.datasource.impl.AbstractFileroConnection;
import de.bellero.filero.datasource.impl.InMemoryFileroBinaryStream;
import de.bellero.filero.datasource.impl.InMemoryFileroTextStream;
import de.bellero.filero.datasource.util.ArgChecks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Connection to an archive server through its web service: each call is one JSON POST to the
 * server, with the session of the sign-in and the application context.
 */
public class WebServiceFileroConnection extends AbstractFileroConnection {

	/**
	 * These TypeTokens keep generic list types that a plain Class cannot express, so call can
	 * deserialize an answer straight into a List of states, descriptors, IDs or principals.
	 */
	private static final Type RECORD_STATES = new TypeToken<List<WsGenericFileroRecord.State>>() { }.getType();
	private static final Type RECORD_DESCS = new TypeToken<List<WsFileroRecordDesc>>() { }.getType();
	private static final Type IDS = new TypeToken<List<Long>>() { }.getType();
	private static final Type USERS = new TypeToken<List<WsFileroUser>>() { }.getType();
	private static final Type GROUPS = new TypeToken<List<WsFileroUserGroup>>() { }.getType();
	private static final Type REPORT_TEMPLATES = new TypeToken<List<WsFileroReportTemplate>>() { }.getType();

	/**
	 * serializeNulls makes null parameters appear as JSON null instead of being left out, for
	 * example a null newParentId in moveRecord or null sizes for a preview image.
	 */
	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private final WebServiceFileroDataSource webService;
	/**
	 * Class definitions by name. getFileroClass fills this lazily, and nothing here ever removes
	 * an entry, so a definition stays cached for the connection's life.
	 */
	private final Map<String, FileroClass> fileroClasses = new HashMap<>();
	/**
	 * The token that signIn returns; every later request carries it under "session".
	 */
	private final String session;

	/**
	 * Signs in.
	 */
	WebServiceFileroConnection(WebServiceFileroDataSource webService) throws FileroException {
		super(webService);
		this.webService = webService;
		// While this call runs, the final session field is still null, so the signIn request
		// carries a null session. The returned string then becomes the token for all later calls.
		// If sign-in fails, the exception leaves the constructor.
		this.session = call(String.class, "signIn", "userName", webService.userName, "password", webService.password);
	}

	/**
	 * Calls an operation of the web service with the given parameter names and values.
	 */
	private <T> T call(Type resultType, String operation, Object... namesAndValues) throws FileroException {
		JsonObject request = new JsonObject();
		request.addProperty("session", session);
		request.add("appContext", gson.toJsonTree(appContext));
		// The varargs alternate between name and value, so the array must have an even length with
		// String names at the even indexes. For example, ("id", 5L, "parentId", null) adds two
		// properties.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			request.add((String) namesAndValues[i], gson.toJsonTree(namesAndValues[i + 1]));
		}
		// The operation name is resolved as a relative URI against the data source's URL. The
		// URL's last path segment is therefore replaced unless the URL ends with a slash.
		HttpRequest httpRequest = HttpRequest.newBuilder(webService.url.resolve(operation))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(gson.toJson(request)))
				.build();
		HttpResponse<String> response;
		try {
			response = webService.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
		} catch (IOException ex) {
			// A transport failure is raised with the same flag that the server's possiblyTemporary
			// answer fills below.
			throw new FileroException("The archive server at " + webService.url + " cannot be reached: " + ex, ex, true);
		} catch (InterruptedException ex) {
			// Restores the interrupt status so that callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new FileroException("The call of the archive server was interrupted.", ex, true);
		}
		if (response.statusCode() != 200) {
			// Any status other than 200 is read as an ErrorAnswer body, and its fields are copied
			// onto the thrown exception.
			ErrorAnswer error = gson.fromJson(response.body(), ErrorAnswer.class);
			FileroException exception = new FileroException(error.message, error.statusCode, error.possiblyTemporary);
			exception.setMessageId(error.messageId);
			exception.setLocalizedMessages(byLocale(error.localizedMessages));
			exception.setDetails(error.details);
			throw exception;
		}
		// Operations whose answer is ignored pass Object.class here.
		return gson.fromJson(response.body(), resultType);
	}

	/**
	 * The error answer of the web service.
	 */
	private static final class ErrorAnswer {
		/**
		 * Gson fills these fields from the error body. A missing possiblyTemporary stays false,
		 * and a missing statusCode stays null.
		 */
		String message;
		Long statusCode;
		String messageId;
		/** Language tag to message. */
		JsonObject localizedMessages;
		String details;
		boolean possiblyTemporary;
	}

	/**
	 * Turns language tags to texts into a mutable map of locales to texts.
	 */
	static Map<Locale, String> byLocale(JsonObject texts) {
		// A null object gives an empty map. Example: {"en-US": "Not found"} gives Locale en_US
		// mapped to "Not found".
		Map<Locale, String> byLocale = new HashMap<>();
		if (texts != null) {
			for (Map.Entry<String, JsonElement> text : texts.entrySet()) {
				byLocale.put(Locale.forLanguageTag(text.getKey()), text.getValue().getAsString());
			}
		}
		return byLocale;
	}

	@Override
	public FileroSystemInformation getSystemInformation() throws FileroException {
		return call(WsFileroSystemInformation.class, "getSystemInformation");
	}

	@Override
	public FileroSearchResult globalSearch(FileroSearchType searchType, String searchExpression) throws FileroException {
		// A global search is the search operation with no exact values.
		return search(searchType, searchExpression, Map.of());
	}

	private FileroSearchResult search(FileroSearchType searchType, String searchExpression, Map<String, String> exactValues) {
		return call(WsFileroSearchResult.class, "search", "searchType", searchType, "expression", searchExpression,
				"exactValues", exactValues);
	}

	@Override
	public FileroSearchResult exactSearch(FileroSearchType searchType, String searchExpression, FileroTypedValues typedValues)
			throws FileroException {
		// A LinkedHashMap keeps the order of typedValues. Each value is formatted through its
		// attribute's declared type, so INTEGER 42 becomes "42" and DECIMAL 1E+2 becomes "100".
		Map<String, String> exactValues = new LinkedHashMap<>();
		typedValues.asMap().forEach((attribute, value) ->
				exactValues.put(attribute.name(), DataTypeConversion.formatValue(value, attribute.type())));
		return search(searchType, searchExpression, exactValues);
	}

	@Override
	@Deprecated
	public <T> FileroSearchResult exactSearch(FileroSearchType searchType, String searchExpression,
			FileroSchema.Attribute<T> attribute, T exactValue) throws FileroException {
		warnDeprecated("exactSearch(FileroSearchType, String, Attribute, Object)");
		// Wraps the single attribute and value in a FileroTypedValues and delegates.
		return exactSearch(searchType, searchExpression, new FileroTypedValues().put(attribute, exactValue));
	}

	/**
	 * The data type of each value is the one of its Java type.
	 */
	@Override
	@Deprecated
	public FileroSearchResult exactSearch(FileroSearchType searchType, String searchExpression,
			Map<String, Object> attributeNamesValuesMap) throws FileroException {
		warnDeprecated("exactSearch(FileroSearchType, String, Map)");
		Map<String, String> exactValues = new LinkedHashMap<>();
		// Null values stay null. For any other value, the first type in WsFileroClass.DATA_TYPES
		// whose Java type accepts it is used. A Long therefore formats by toString whichever of
		// the Long types matches. A value that no type accepts throws IllegalArgumentException.
		attributeNamesValuesMap.forEach((name, value) -> exactValues.put(name, value == null ? null
				: DataTypeConversion.formatValue(value, WsFileroClass.DATA_TYPES.stream()
						.filter(type -> type.javaType().isInstance(value)).findFirst()
						.orElseThrow(() -> new IllegalArgumentException("No data type has values of " + value.getClass())))));
		return search(searchType, searchExpression, exactValues);
	}

	/**
	 * The new record has a temporary ID; the caller gives it a parent or an archive node.
	 */
	@Override
	public FileroRecord newRecord(String fileroClassName) throws FileroException {
		FileroRecord record = new WsGenericFileroRecord(getFileroClass(fileroClassName));
		// Each call takes the counter's current value as the temporary ID and lowers the counter
		// by one.
		record.setTemporaryId(NEXT_TEMP_ID.getAndDecrement());
		return record;
	}

	@Override
	public FileroRecord newRecord(String fileroClassName, long parentId, String archiveNodePath) throws FileroException {
		// The archive node is settled before the record is created.
		String archiveNode = determineArchiveNode(parentId, archiveNodePath, fileroClassName);
		FileroRecord record = newRecord(fileroClassName);
		// A parentId of zero or below means no parent, so only a positive ID is set.
		if (parentId > 0L) {
			record.setParentId(parentId);
		}
		record.setArchiveNodePath(archiveNode);
		return record;
	}

	@Override
	public FileroRecord getRecord(long recordId) throws FileroException {
		// A single lookup uses the list form with one ID and returns its only entry, which is null
		// when the server has no such record.
		return getRecords(Arrays.asList(recordId)).get(0);
	}

	/**
	 * @return the records in the order of the IDs, null for an ID without a record
	 */
	@Override
	public List<FileroRecord> getRecords(Collection<Long> recordIds) throws FileroException {
		// Null lists and null IDs are rejected before any request is sent.
		ArgChecks.noNulls(recordIds, "recordIds");
		List<WsGenericFileroRecord.State> states = call(RECORD_STATES, "getRecords", "ids", recordIds);
		List<FileroRecord> records = new ArrayList<>(states.size());
		for (WsGenericFileroRecord.State state : states) {
			// A null state keeps its position, so the result lines up with the IDs. For example,
			// IDs [7, 8] where 8 is missing give [record 7, null]. Each class comes through the
			// per-connection cache.
			records.add(state == null ? null : new WsGenericFileroRecord(getFileroClass(state.fileroClassName), state));
		}
		return records;
	}

	@Override
	public FileroRecordDesc getRecordDescriptor(long recordId) throws FileroException {
		return getRecordDescriptors(Arrays.asList(recordId)).get(0);
	}

	@Override
	public List<FileroRecordDesc> getRecordDescriptors(Collection<Long> recordIds) throws FileroException {
		ArgChecks.noNulls(recordIds, "recordIds");
		// Uses the same getRecords operation as getRecords, but Gson reads only the descriptor
		// fields. Copying into a new list turns it into a List of FileroRecordDesc.
		List<WsFileroRecordDesc> descriptors = call(RECORD_DESCS, "getRecords", "ids", recordIds);
		return new ArrayList<>(descriptors);
	}

	@Override
	public List<Long> getChildRecordIds(long parentId, String fileroClassName) throws FileroException {
		return call(IDS, "getChildRecordIds", "parentId", parentId, "fileroClassName", fileroClassName);
	}

	@Override
	public long setRecord(FileroRecord fileroRecord, boolean validate) throws FileroException {
		// Returns the ID of the stored record.
		return setRecords(Arrays.asList(fileroRecord), validate);
	}

	/**
	 * Saves the records in one call; new records may refer to each other (as parent or in reference
	 * attributes) by their temporary IDs. Each record takes over its stored state.
	 */
	@Override
	public long setRecords(Collection<FileroRecord> fileroRecords, boolean validate) throws FileroException {
		ArgChecks.noNulls(fileroRecords, "fileroRecords");
		List<WsGenericFileroRecord> records = new ArrayList<>();
		for (FileroRecord record : fileroRecords) {
			determineArchiveNodeId(record);
			// The cast requires records that this connection class created; any other FileroRecord
			// implementation fails with ClassCastException.
			records.add((WsGenericFileroRecord) record);
		}
		return save(records, validate);
	}

	private long save(List<WsGenericFileroRecord> records, boolean validate) throws FileroException {
		// The states are sent in the caller's order, and the server's answer is matched back by
		// index, so the i-th stored state is applied to the i-th record.
		List<WsGenericFileroRecord.State> states = records.stream().map(WsGenericFileroRecord::getState).collect(Collectors.toList());
		List<WsGenericFileroRecord.State> stored = call(RECORD_STATES, "saveRecords", "records", states, "validate", validate);
		long lastId = 0L;
		for (int i = 0; i < records.size(); i++) {
			records.get(i).apply(stored.get(i));
			lastId = stored.get(i).id;
		}
		// The ID of the last stored record is returned. With an empty list the call is still made,
		// and the result is 0.
		return lastId;
	}

	@Override
	public long setRecordData(FileroRecordData fileroRecordData) {
		return setRecordDatas(Arrays.asList(fileroRecordData));
	}

	/**
	 * Saves the record data without validation.
	 */
	@Override
	public long setRecordDatas(Collection<FileroRecordData> fileroRecordDatas) throws FileroException {
		List<WsGenericFileroRecord> records = new ArrayList<>();
		for (FileroRecordData data : fileroRecordDatas) {
			// Rebuilds a record from the detached data: the state gets the ID, class and parent,
			// then the path and only the attribute values the data carries are set.
			WsGenericFileroRecord.State state = new WsGenericFileroRecord.State();
			state.id = data.getId();
			state.fileroClassName = data.getFileroClassName();
			state.parentId = data.getParentId();
			WsGenericFileroRecord record = new WsGenericFileroRecord(getFileroClass(data.getFileroClassName()), state);
			record.setArchiveNodePath(data.getArchiveNodePath());
			for (String attributeName : data.getAttributeNames()) {
				record.getAttribute(attributeName).setValue(data.getValue(attributeName));
			}
			determineArchiveNodeId(record);
			records.add(record);
		}
		// Record data is always saved without validation.
		return save(records, false);
	}

	@Override
	public void refreshRecord(FileroRecord fileroRecord) throws FileroException {
		refreshRecords(Arrays.asList(fileroRecord));
	}

	@Override
	public void refreshRecords(Collection<FileroRecord> fileroRecords) throws FileroException {
		// All records are fetched in one call and updated in iteration order. If a record is
		// missing, the exception comes after the records before it have already been updated.
		List<Long> ids = fileroRecords.stream().map(FileroRecord::getId).collect(Collectors.toList());
		List<WsGenericFileroRecord.State> states = call(RECORD_STATES, "getRecords", "ids", ids);
		int i = 0;
		for (FileroRecord record : fileroRecords) {
			WsGenericFileroRecord.State state = states.get(i++);
			if (state == null) {
				throw new FileroException(String.format("Record with ID %d not found.", record.getId()));
			}
			((WsGenericFileroRecord) record).apply(state);
		}
	}

	/**
	 * @param newArchiveNodePath a path, a node ID, or empty for the parent's node
	 */
	@Override
	public void moveRecord(long recordId, Long newParentId, String newArchiveNodePath) throws FileroException {
		// A null newParentId is sent as JSON null, and the answer is ignored.
		call(Object.class, "moveRecord", "id", recordId, "parentId", newParentId, "archiveNode", newArchiveNodePath);
	}

	@Override
	public void deleteRecord(long recordId) throws FileroException {
		call(Object.class, "deleteRecord", "id", recordId);
	}

	@Override
	public Long getArchiveNodeId(String path) throws FileroException {
		return call(Long.class, "getArchiveNodeId", "path", path);
	}

	@Override
	public String getArchiveNodePath(long archiveNodeId) throws FileroException {
		return call(String.class, "getArchiveNodePath", "id", archiveNodeId);
	}

	private WsFileroFileStream streamFile(String operation, long recordId, String attributeName) throws FileroException {
		return call(WsFileroFileStream.class, operation, "recordId", recordId, "attributeName", attributeName);
	}

	@Override
	public FileroBinaryStream openBinaryStream(long recordId, String attributeName) throws FileroException {
		// The whole stream is downloaded into memory. Binary and text streams share the openStream
		// operation.
		WsFileroFileStream file = streamFile("openStream", recordId, attributeName);
		return new InMemoryFileroBinaryStream(recordId, attributeName, file.getFileName(), file.getMediaType(), file.getContent());
	}

	@Override
	public void setBinaryStream(long recordId, String attributeName, String fileName, InputStream data) throws FileroException {
		// The input stream is read to its end here and not closed, so the caller still owns it.
		setStream(recordId, attributeName, fileName, readAll(data));
	}

	private void setStream(long recordId, String attributeName, String fileName, byte[] content) throws FileroException {
		call(Object.class, "setStream", "recordId", recordId, "attributeName", attributeName, "fileName", fileName,
				"content", Base64.getEncoder().encodeToString(content));
	}

	private static byte[] readAll(InputStream data) throws FileroException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[STREAM_BUFFER_SIZE];
		try {
			// Reads until read returns -1. A read of 0 bytes writes nothing and continues.
			for (int read = data.read(buffer); read >= 0; read = data.read(buffer)) {
				content.write(buffer, 0, read);
			}
		} catch (IOException ex) {
			throw new FileroException("The stream could not be read.", ex);
		}
		return content.toByteArray();
	}

	@Override
	public FileroTextStream openTextStream(long recordId, String attributeName) throws FileroException {
		WsFileroFileStream file = streamFile("openStream", recordId, attributeName);
		// The bytes are decoded as UTF-8, matching how setTextStream encodes them.
		return new InMemoryFileroTextStream(recordId, attributeName, file.getFileName(),
				new String(file.getContent(), StandardCharsets.UTF_8));
	}

	/**
	 * The text is stored as UTF-8.
	 */
	@Override
	public void setTextStream(long recordId, String attributeName, String fileName, Reader data) throws FileroException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[STREAM_BUFFER_SIZE];
		try {
			for (int read = data.read(buffer); read >= 0; read = data.read(buffer)) {
				text.append(buffer, 0, read);
			}
		} catch (IOException ex) {
			throw new FileroException("The stream could not be read.", ex);
		}
		// The reader is drained completely, encoded as UTF-8 (so "é" takes two bytes) and sent
		// through setStream as Base64.
		setStream(recordId, attributeName, fileName, text.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public FileroStreamMetadata getStreamMetadata(long recordId, String attributeName) throws FileroException {
		return call(WsFileroStreamMetadata.class, "getStreamMetadata", "recordId", recordId, "attributeName", attributeName);
	}

	@Override
	public byte[] getStreamPreviewImage(long recordId, String attributeName) throws FileroException {
		// Null sizes are sent as JSON null.
		return getStreamPreviewImage(recordId, attributeName, null, null);
	}

	/**
	 * @return a PNG image
	 */
	@Override
	public byte[] getStreamPreviewImage(long recordId, String attributeName, Integer sizeX, Integer sizeY)
			throws FileroException {
		String image = call(String.class, "getStreamPreviewImage", "recordId", recordId, "attributeName", attributeName,
				"sizeX", sizeX, "sizeY", sizeY);
		// The server answers with Base64 text. Text that is not valid Base64 makes the decoder
		// throw IllegalArgumentException.
		return Base64.getDecoder().decode(image);
	}

	@Override
	public FileroFileStream getStreamLinkFile(long recordId, String attributeName) throws FileroException {
		return streamFile("getStreamLinkFile", recordId, attributeName);
	}

	@Override
	public long addDocument(long parentId, String fileName, InputStream fileContent, String documentName, String documentType)
			throws FileroException {
		return call(Long.class, "addDocument", "parentId", parentId, "fileName", fileName,
				"content", Base64.getEncoder().encodeToString(readAll(fileContent)), "documentName", documentName,
				"documentType", documentType);
	}

	/**
	 * Each class is fetched once for this connection.
	 */
	@Override
	public FileroClass getFileroClass(String fileroClassName) throws FileroException {
		// The server is asked only on the first request for a name. FileroException is unchecked,
		// so a failure passes out of the lambda and nothing is stored for that name.
		return fileroClasses.computeIfAbsent(fileroClassName,
				name -> new WsFileroClass(call(JsonObject.class, "getFileroClass", "name", name)));
	}

	@Override
	public FileroCatalog getCatalog() throws FileroException {
		return call(WsFileroCatalog.class, "getCatalog");
	}

	/**
	 * Users or groups whose property given by filter has the value (all of them for a null value).
	 */
	private <T> List<T> principals(Type listType, boolean groups, boolean showDisabled, String filter, Object value)
			throws FileroException {
		// filter is the parameter name under which value is sent. getUser("x") sends "name",
		// getUser(5) sends "id", and a null value with "id" lists all of them.
		return call(listType, "getPrincipals", "groups", groups, "showDisabled", showDisabled, filter, value);
	}

	private static <T> T first(List<T> list) {
		// An empty answer means no principal matched, and null is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<String> names(List<? extends FileroPrincipal> principals) {
		return principals.stream().map(FileroPrincipal::getName).collect(Collectors.toList());
	}

	@Override
	public List<String> getUserNames() throws FileroException {
		// Disabled users are included in the names.
		return names(getUsers(true));
	}

	@Override
	public List<FileroUser> getUsers(boolean showDisabledUsers) throws FileroException {
		return principals(USERS, false, showDisabledUsers, "id", null);
	}

	@Override
	public FileroUser getUser(String userName) throws FileroException {
		return first(principals(USERS, false, true, "name", userName));
	}

	@Override
	public FileroUser getUser(long userId) throws FileroException {
		return first(principals(USERS, false, true, "id", userId));
	}

	@Override
	public FileroUser newUser(String userName) throws FileroException {
		return new WsFileroUser(userName);
	}

	@Override
	public long setUser(FileroUser user) throws FileroException {
		// Only the ID, name and active flag are sent. The answer is the stored principal's ID.
		JsonObject principal = new JsonObject();
		principal.addProperty("id", user.getId());
		principal.addProperty("name", user.getName());
		principal.addProperty("active", user.isActive());
		return call(Long.class, "savePrincipal", "principal", principal, "group", false);
	}

	@Override
	public List<String> getUserGroupNames() throws FileroException {
		return names(getUserGroups());
	}

	@Override
	public List<FileroUserGroup> getUserGroups() throws FileroException {
		return principals(GROUPS, true, true, "id", null);
	}

	@Override
	public FileroUserGroup getUserGroup(String name) throws FileroException {
		return first(principals(GROUPS, true, true, "name", name));
	}

	@Override
	public FileroUserGroup getUserGroup(long groupId) throws FileroException {
		return first(principals(GROUPS, true, true, "id", groupId));
	}

	@Override
	public List<String> getUserGroupNamesForUser(long userId) throws FileroException {
		return names(principals(GROUPS, true, true, "memberId", userId));
	}

	@Override
	public List<String> getUserGroupNamesForUser(String userName) throws FileroException {
		return names(principals(GROUPS, true, true, "memberName", userName));
	}

	@Override
	public FileroUserGroup newUserGroup(String groupName) throws FileroException {
		return new WsFileroUserGroup(groupName);
	}

	@Override
	public long setUserGroup(FileroUserGroup userGroup) throws FileroException {
		JsonObject principal = new JsonObject();
		principal.addProperty("id", userGroup.getId());
		principal.addProperty("name", userGroup.getName());
		// The member names are sent as a JSON array.
		principal.add("userNames", gson.toJsonTree(userGroup.getUserNames()));
		return call(Long.class, "savePrincipal", "principal", principal, "group", true);
	}

	@Override
	public List<FileroReportTemplate> getReportTemplates(boolean showDisabledReports) {
		// showDisabledReports is sent under the parameter name "showRemoved".
		return call(REPORT_TEMPLATES, "getReportTemplates", "showRemoved", showDisabledReports);
	}

	/**
	 * The file is named after the template in the fallback locale.
	 */
	@Override
	public FileroFileStream runReportTemplate(long reportTemplateId, Map<String, String> parameters, Locale fallbackLocale) {
		// The locale is sent as a language tag, so Locale.GERMANY becomes "de-DE". A null locale
		// throws NullPointerException before any request.
		return call(WsFileroFileStream.class, "runReportTemplate", "id", reportTemplateId, "parameters", parameters,
				"locale", fallbackLocale.toLanguageTag());
	}

	@Override
	public String getWebLinkForRecord(long recordId) {
		// Both web-link methods use one operation and differ only in kind.
		return call(String.class, "getWebLink", "kind", "record", "id", recordId);
	}

	@Override
	public String getWebLinkForPrincipal(long principalId) {
		return call(String.class, "getWebLink", "kind", "principal", "id", principalId);
	}

	/**
	 * Signs out; later calls are refused.
	 */
	@Override
	public void close() throws FileroException {
		// The answer of signOut is ignored.
		call(Object.class, "signOut");
	}

}
