/*
 * Routes a JSON command from the web layer to the Database method named by the exact string in
 * methodName. tableName and condition are read once up front because most branches use them. Data
 * payloads go through rows before any write, update calls that return nothing answer
 * Database.SUCCESS, and an unrecognised name answers Database.FAILURE.
 */
package com.brisaria.kelloggs.app;

import com.brisaria.kelloggs.db.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web page's door to the local store: an operation names a Database call in methodName and
 * carries that call's arguments; the call's result is answered.
 */
public class SQLiteOperations {

	public static Object executeSqliteOperations(Object operation) throws JSONException {
		// Takes either a parsed JSONObject or anything whose toString is JSON text, such as a
		// string from the bridge.
		JSONObject op = operation instanceof JSONObject ? (JSONObject) operation : new JSONObject(operation.toString());
		// getString throws JSONException when methodName is missing, so such a call fails instead
		// of reaching FAILURE.
		String method = op.getString("methodName");
		// Absent keys give "" for both tableName and condition, which suits calls such as
		// DROP_ALL_TABLE that need neither.
		String tableName = op.optString("tableName");
		String condition = op.optString("condition", "");
		if ("CREATE_TABLE".equals(method)) {
			return Database.createNewTables(op.getString("query"), op.optBoolean("indexReq"), op.opt("indexName"), tableName, op.opt("indexCols"));
		} else if ("READ_RECORDS".equals(method)) {
			return Database.readRecords(tableName, condition);
		} else if ("INSERT".equals(method)) {
			return Database.insert(tableName, rows(op.get("data")));
		} else if ("INSERT_OR_UPDATE".equals(method)) {
			return Database.insertOrUpdate(tableName, rows(op.get("data")));
		} else if ("INSERT_OR_REPLACE".equals(method)) {
			return Database.insertOrReplace(tableName, rows(op.get("data")), op.getString("fieldNames"));
		} else if ("UPDATE".equals(method)) {
			Database.update(tableName, rows(op.get("data")), condition);
			return Database.SUCCESS;
		} else if ("UPDATE_WITH_CONDITION".equals(method)) {
			Database.updateWithCondition(tableName, rows(op.get("data")), condition);
			return Database.SUCCESS;
		} else if ("UPDATE_BASED_ON_CONDITION".equals(method)) {
			Database.updateBasedOnCondition(tableName, rows(op.get("data")), op.getString("primaryKeys"));
			return Database.SUCCESS;
		} else if ("DELETE".equals(method)) {
			return Database.delete(tableName, condition);
		} else if ("DELETE_MULTIPLE".equals(method)) {
			Database.deleteMultiple(tableName, op.getString("colName"), rows(op.get("data")));
			return Database.SUCCESS;
		} else if ("GET_COUNT".equals(method)) {
			return Database.getCount(tableName, condition);
		} else if ("DROP_TABLE".equals(method)) {
			return Database.dropTable(tableName);
		} else if ("DROP_ALL_TABLE".equals(method)) {
			return Database.dropAllTable();
		} else if ("EXECUTE_RAW_QUERY".equals(method)) {
			return Database.executeRawQuery(op.getString("query"));
		} else if ("EXECUTE_SQL".equals(method)) {
			return Database.execSQL(op.getString("query"));
		} else if ("CHECK_EXISTING_TABLES".equals(method)) {
			return Database.checkExistingTables(tableName);
		} else if ("INSERT_MULTIPLE_TABLE_DATA".equals(method)) {
			// Here data stays one object instead of rows, reparsed from its text whether it came
			// as an object or a string.
			return Database.insertMultipleTableData(new JSONObject(op.get("data").toString()));
		}
		return Database.FAILURE;
	}

	/** The operation's data as an array of rows: an array, a single row, or their JSON text. */
	private static JSONArray rows(Object data) throws JSONException {
		if (data instanceof JSONArray) {
			return (JSONArray) data;
		}
		if (data instanceof JSONObject) {
			return new JSONArray().put(data);
		}
		// Text is trimmed first, so " [{...}]" still parses as an array; any text not starting
		// with [ must be one JSON object, e.g. {"a":1} becomes [{"a":1}], or new JSONObject
		// throws.
		String text = data.toString().trim();
		return text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
	}
}
