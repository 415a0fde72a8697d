// STAND-IN: part of the stub archive server, a small working replacement of the archive server for tests and tries.
package de.bellero.filero.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the in-memory H2 database of the stub archive server, a replacement of the archive
 * server for tests and tries. Loads the sample data script and runs statements with their values
 * as parameters.
 */
class StubDatabase {

	private final Connection connection;

	StubDatabase() throws SQLException {
		connection = DriverManager.getConnection("jdbc:h2:mem:");
		connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/de/bellero/filero/stub/stub-archive.sql'");
		connection.setAutoCommit(false);
	}

	/**
	 * Runs a query; each row maps the column labels to their values, arrays as Object[].
	 */
	List<Map<String, Object>> rows(String sql, Object... parameters) throws SQLException {
		try (PreparedStatement statement = prepare(sql, parameters); ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData meta = resultSet.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<>();
			while (resultSet.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Object value = resultSet.getObject(i);
					row.put(meta.getColumnLabel(i), value instanceof Array ? ((Array) value).getArray() : value);
				}
				rows.add(row);
			}
			return rows;
		}
	}

	/**
	 * Returns the first column of the first row, or null if there is no row.
	 */
	Object value(String sql, Object... parameters) throws SQLException {
		List<Map<String, Object>> rows = rows(sql, parameters);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	int update(String sql, Object... parameters) throws SQLException {
		try (PreparedStatement statement = prepare(sql, parameters)) {
			return statement.executeUpdate();
		}
	}

	void insert(String table, Map<String, Object> row) throws SQLException {
		String sql = "INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES ("
				+ String.join(", ", row.keySet().stream().map(key -> "?").toArray(String[]::new)) + ")";
		update(sql, row.values().toArray());
	}

	private PreparedStatement prepare(String sql, Object... parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < parameters.length; i++) {
			statement.setObject(i + 1, parameters[i]);
		}
		return statement;
	}

	void commit() throws SQLException {
		connection.commit();
	}

	void rollback() {
		try {
			connection.rollback();
		} catch (SQLException ex) {
			throw new IllegalStateException(ex);
		}
	}

	void close() throws SQLException {
		connection.close();
	}

	/**
	 * An error answer with a status code and the message's texts in every language that the MESSAGE
	 * table has.
	 */
	Failure fail(long statusCode, String messageId, Object... arguments) throws SQLException {
		JsonObject localized = new JsonObject();
		for (Map<String, Object> row : rows("SELECT LANG, TEXT FROM MESSAGE WHERE ID = ?", messageId)) {
			localized.addProperty((String) row.get("LANG"), String.format((String) row.get("TEXT"), arguments));
		}
		JsonObject error = new JsonObject();
		error.addProperty("statusCode", statusCode);
		error.addProperty("messageId", messageId);
		error.addProperty("message", localized.has("en") ? localized.get("en").getAsString() : messageId);
		error.add("localizedMessages", localized);
		return new Failure(error);
	}

	/**
	 * A refused call, carrying its error answer.
	 */
	static class Failure extends RuntimeException {

		private static final long serialVersionUID = 1L;

		final JsonElement error;

		Failure(JsonObject error) {
			super(error.get("message").getAsString());
			this.error = error;
		}

	}

}
