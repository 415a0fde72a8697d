// STAND-IN: part of the stub archive server, a small working replacement of the archive server for tests and tries.
package de.bellero.filero.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the archive server: a small working replacement that tests and tries run the
 * library's web-service implementation against. It answers one JSON POST a call on a loopback port
 * and stores in an in-memory H2 database loaded with the sample data of stub-archive.sql. Sign-in
 * checks no password, reports are CSV files and web links are plain text pages of its own.
 *
 * Start: {@code StubArchiveServer <port>}
 */
public class StubArchiveServer {

	static final String SERVER_VERSION = "stub archive server 1.0";

	private static final Pattern REPORT_PARAMETER = Pattern.compile(":(\\w+)");

	private final Gson gson = new Gson();
	private final StubDatabase db;
	private final StubRecords records;
	private final HttpServer server;
	private final Map<String, String> sessions = new HashMap<>();

	private StubArchiveServer(int port) throws IOException, SQLException {
		db = new StubDatabase();
		records = new StubRecords(db);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Starts a server with fresh sample data on the given port (0 for a free one).
	 */
	public static StubArchiveServer start(int port) throws IOException, SQLException {
		return new StubArchiveServer(port);
	}

	public static void main(String[] args) throws Exception {
		StubArchiveServer server = start(Integer.parseInt(args[0]));
		System.out.println("Stub archive server (a stand-in for the archive server) at " + server.getUrl());
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() throws SQLException {
		server.stop(0);
		db.close();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		int status = 200;
		String contentType = "application/json";
		String body;
		try {
			if (path.startsWith("link/")) {
				contentType = "text/plain; charset=UTF-8";
				body = linkPage(path.split("/"));
			} else {
				String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				body = gson.toJson(call(path, JsonParser.parseString(request).getAsJsonObject()));
			}
			db.commit();
		} catch (StubDatabase.Failure failure) {
			db.rollback();
			status = 400;
			body = gson.toJson(failure.error);
		} catch (Exception ex) {
			db.rollback();
			status = 500;
			JsonObject error = new JsonObject();
			error.addProperty("message", "The stub archive server failed: " + ex.getMessage());
			error.addProperty("details", ex.toString());
			body = gson.toJson(error);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JsonElement call(String operation, JsonObject request) throws SQLException, IOException {
		boolean signIn = operation.equals("signIn");
		String user = signIn ? string(request, "userName") : sessions.get(string(request, "session"));
		System.out.println("stub: " + operation + " user=" + user + " appContext=" + request.get("appContext"));
		if (signIn) {
			if (!Boolean.TRUE.equals(db.value("SELECT ACTIVE FROM PRINCIPAL WHERE NAME = ? AND NOT IS_GROUP", user))) {
				throw db.fail(1001, "signin.refused", user);
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, user);
			return new JsonPrimitive(session);
		}
		if (user == null) {
			throw db.fail(1002, "session.invalid");
		}
		switch (operation) {
		case "signOut":
			sessions.remove(string(request, "session"));
			return JsonNull.INSTANCE;
		case "getSystemInformation":
			JsonObject information = new JsonObject();
			information.addProperty("userName", user);
			information.addProperty("serverVersion", SERVER_VERSION);
			return information;
		case "getCatalog":
			JsonObject catalog = new JsonObject();
			catalog.add("fileroClassNames", gson.toJsonTree(column("SELECT NAME FROM FILERO_CLASS ORDER BY NAME")));
			return catalog;
		case "getFileroClass":
			return fileroClass(string(request, "name"));
		case "getArchiveNodeId":
			return gson.toJsonTree(db.value("SELECT ID FROM ARCHIVE_NODE WHERE PATH = ?", string(request, "path")));
		case "getArchiveNodePath":
			return gson.toJsonTree(db.value("SELECT PATH FROM ARCHIVE_NODE WHERE ID = ?", number(request, "id")));
		case "getPrincipals":
			return principals(request);
		case "savePrincipal":
			return new JsonPrimitive(savePrincipal(request.getAsJsonObject("principal"), request.get("group").getAsBoolean()));
		case "getReportTemplates":
			return reportTemplates(request.get("showRemoved").getAsBoolean());
		case "runReportTemplate":
			return runReportTemplate(number(request, "id"), request.getAsJsonObject("parameters"), string(request, "locale"));
		case "getWebLink":
			return new JsonPrimitive(getUrl() + "link/" + string(request, "kind") + "/" + number(request, "id"));
		default:
			return records.call(operation, request, user);
		}
	}

	private JsonObject fileroClass(String name) throws SQLException {
		if (db.value("SELECT NAME FROM FILERO_CLASS WHERE NAME = ?", name) == null) {
			throw db.fail(4040, "class.unknown", name);
		}
		JsonObject json = new JsonObject();
		json.addProperty("name", name);
		json.add("captions", texts("SELECT LANG, CAPTION FROM CAPTION WHERE OWNER = ?", name));
		JsonArray attributes = new JsonArray();
		for (Map<String, Object> row : db.rows("SELECT NAME AS \"name\", DATA_TYPE AS \"type\", MULTIVALUED AS \"multivalued\", "
				+ "REQUIRED AS \"required\", BINARY_STREAM AS \"binaryStream\" FROM ATTRIBUTE WHERE CLASS_NAME = ? ORDER BY POSITION", name)) {
			JsonObject attribute = gson.toJsonTree(row).getAsJsonObject();
			String owner = name + "." + row.get("name");
			attribute.add("captions", texts("SELECT LANG, CAPTION FROM CAPTION WHERE OWNER = ?", owner));
			attribute.add("screenInfos", texts("SELECT LANG, SCREEN_INFO FROM CAPTION WHERE OWNER = ? AND SCREEN_INFO IS NOT NULL", owner));
			attributes.add(attribute);
		}
		json.add("attributes", attributes);
		return json;
	}

	/**
	 * Language tag to text, from a query of these two columns.
	 */
	private JsonObject texts(String sql, Object... parameters) throws SQLException {
		JsonObject texts = new JsonObject();
		for (Map<String, Object> row : db.rows(sql, parameters)) {
			List<Object> values = new ArrayList<>(row.values());
			texts.addProperty((String) values.get(0), (String) values.get(1));
		}
		return texts;
	}

	private List<Object> column(String sql, Object... parameters) throws SQLException {
		List<Object> values = new ArrayList<>();
		for (Map<String, Object> row : db.rows(sql, parameters)) {
			values.add(row.values().iterator().next());
		}
		return values;
	}

	/**
	 * Users or groups, filtered by the request's id, name, member (a user's id or name) and whether
	 * disabled ones are wanted; each group with the names of its users.
	 */
	private JsonArray principals(JsonObject request) throws SQLException {
		boolean groups = request.get("groups").getAsBoolean();
		StringBuilder sql = new StringBuilder("SELECT ID AS \"id\", NAME AS \"name\", ACTIVE AS \"active\" FROM PRINCIPAL WHERE IS_GROUP = ?");
		List<Object> parameters = new ArrayList<>(List.of(groups));
		if (!request.get("showDisabled").getAsBoolean()) {
			sql.append(" AND ACTIVE");
		}
		String member = "SELECT M.GROUP_ID FROM MEMBERSHIP M JOIN PRINCIPAL U ON U.ID = M.USER_ID WHERE U.";
		String[][] filters = { { "id", " AND ID = ?" }, { "name", " AND NAME = ?" },
				{ "memberId", " AND ID IN (" + member + "ID = ?)" }, { "memberName", " AND ID IN (" + member + "NAME = ?)" } };
		for (String[] filter : filters) {
			if (request.has(filter[0]) && !request.get(filter[0]).isJsonNull()) {
				sql.append(filter[1]);
				parameters.add(request.get(filter[0]).getAsString());
			}
		}
		JsonArray principals = new JsonArray();
		for (Map<String, Object> row : db.rows(sql + " ORDER BY NAME", parameters.toArray())) {
			JsonObject principal = gson.toJsonTree(row).getAsJsonObject();
			if (groups) {
				principal.add("userNames", gson.toJsonTree(column("SELECT U.NAME FROM MEMBERSHIP M JOIN PRINCIPAL U ON U.ID = M.USER_ID "
						+ "WHERE M.GROUP_ID = ? ORDER BY U.NAME", row.get("id"))));
			}
			principals.add(principal);
		}
		return principals;
	}

	private long savePrincipal(JsonObject principal, boolean group) throws SQLException {
		long id = principal.get("id").getAsLong();
		String name = string(principal, "name");
		boolean active = !principal.has("active") || principal.get("active").getAsBoolean();
		if (id <= 0) {
			id = (Long) db.value("SELECT NEXT VALUE FOR PRINCIPAL_ID");
			db.update("INSERT INTO PRINCIPAL (ID, NAME, IS_GROUP, ACTIVE) VALUES (?, ?, ?, ?)", id, name, group, active);
		} else if (db.update("UPDATE PRINCIPAL SET NAME = ?, ACTIVE = ? WHERE ID = ? AND IS_GROUP = ?", name, active, id, group) == 0) {
			throw db.fail(4045, "principal.unknown", id);
		}
		if (group) {
			db.update("DELETE FROM MEMBERSHIP WHERE GROUP_ID = ?", id);
			for (JsonElement userName : principal.getAsJsonArray("userNames")) {
				if (db.update("INSERT INTO MEMBERSHIP SELECT ?, ID FROM PRINCIPAL WHERE NAME = ? AND NOT IS_GROUP", id, userName.getAsString()) == 0) {
					throw db.fail(4045, "principal.unknown", userName.getAsString());
				}
			}
		}
		return id;
	}

	private JsonArray reportTemplates(boolean showRemoved) throws SQLException {
		JsonArray templates = new JsonArray();
		for (Map<String, Object> row : db.rows("SELECT ID AS \"id\", NAME AS \"name\", ACTIVE AS \"active\", ASYNCHRONOUS AS \"runAsynchronously\" "
				+ "FROM REPORT_TEMPLATE" + (showRemoved ? "" : " WHERE ACTIVE") + " ORDER BY ID")) {
			JsonObject template = gson.toJsonTree(row).getAsJsonObject();
			template.add("names", texts("SELECT LANG, NAME FROM REPORT_NAME WHERE REPORT_ID = ?", row.get("id")));
			templates.add(template);
		}
		return templates;
	}

	/**
	 * Runs the template's query with its named parameters bound and answers the rows as a CSV file
	 * named after the template in the given locale (or its language).
	 */
	private JsonObject runReportTemplate(long id, JsonObject parameters, String locale) throws SQLException {
		String query = (String) db.value("SELECT QUERY FROM REPORT_TEMPLATE WHERE ID = ?", id);
		if (query == null) {
			throw db.fail(4043, "report.unknown", id);
		}
		List<Object> values = new ArrayList<>();
		Matcher matcher = REPORT_PARAMETER.matcher(query);
		while (matcher.find()) {
			values.add(string(parameters, matcher.group(1)));
		}
		StringBuilder csv = new StringBuilder();
		List<Map<String, Object>> rows = db.rows(matcher.replaceAll("?"), values.toArray());
		for (Map<String, Object> row : rows) {
			if (csv.length() == 0) {
				csv.append(csvLine(new ArrayList<>(row.keySet())));
			}
			csv.append(csvLine(new ArrayList<>(row.values())));
		}
		String name = (String) db.value("SELECT COALESCE((SELECT NAME FROM REPORT_NAME WHERE REPORT_ID = ? AND LANG = ?), "
				+ "(SELECT NAME FROM REPORT_NAME WHERE REPORT_ID = ? AND LANG = ?), NAME) FROM REPORT_TEMPLATE WHERE ID = ?",
				id, locale, id, locale.replaceAll("-.*", ""), id);
		return StubRecords.file(name + ".csv", "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String csvLine(List<Object> values) {
		List<String> cells = new ArrayList<>();
		for (Object value : values) {
			String cell = value == null ? "" : value.toString();
			cells.add(cell.matches(".*[\",\\n].*") ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
		}
		return String.join(",", cells) + "\n";
	}

	/**
	 * The plain text page behind a web link: the values of a record or of a principal.
	 */
	private String linkPage(String[] path) throws SQLException {
		long id = Long.parseLong(path[2]);
		JsonObject json;
		if (path[1].equals("record")) {
			json = records.record(id);
		} else {
			JsonObject filter = new JsonObject();
			filter.addProperty("id", id);
			filter.addProperty("showDisabled", true);
			filter.addProperty("groups", false);
			JsonArray found = principals(filter);
			filter.addProperty("groups", true);
			found.addAll(principals(filter));
			json = found.size() == 0 ? null : found.get(0).getAsJsonObject();
		}
		if (json == null) {
			throw path[1].equals("record") ? db.fail(4041, "record.unknown", id) : db.fail(4045, "principal.unknown", id);
		}
		JsonObject values = json.has("values") ? json.remove("values").getAsJsonObject() : new JsonObject();
		StringBuilder page = new StringBuilder();
		for (JsonObject object : List.of(json, values)) {
			for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
				JsonElement value = entry.getValue();
				page.append(entry.getKey()).append(": ").append(value.isJsonPrimitive() ? value.getAsString() : value).append('\n');
			}
		}
		return page.toString();
	}

	static String string(JsonObject json, String key) {
		JsonElement element = json.get(key);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	static Long number(JsonObject json, String key) {
		JsonElement element = json.get(key);
		return element == null || element.isJsonNull() ? null : element.getAsLong();
	}

	static byte[] bytes(JsonObject json, String key) {
		String base64 = string(json, key);
		return base64 == null ? null : Base64.getDecoder().decode(base64);
	}

}
