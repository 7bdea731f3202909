/*
 * Exercises the JAVADB plugin action, which takes a JSON operation (methodName, tableName and
 * method-specific keys) and answers with a string. Also covered are the Database helpers, the
 * table rebuild done by readAppJobsTable, and the background sync of backend tables through
 * DownloadService and BackendUserDataSynchroniser. Each test starts the app in startApp, so the
 * default tables already exist. db, op and row are small builders that keep the operations short.
 * Tests that change static flags or backend files put them back in finally blocks.
 */
package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brisaria.kelloggs.db.Database;
import com.fasterxml.jackson.core.JsonFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's door to the local store (JAVADB), the table check, and the background data sync from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

	ApplicateProject activity;

	@Before
	public void startApp() {
		activity = AppHost.start();
	}

	/**
	 * Runs one operation through the plugin and returns the callback's message text.
	 */
	String db(JSONObject op) throws Exception {
		return AppHost.exec(activity, "GCMPlugin", "JAVADB", op).message();
	}

	static JSONObject op(String method, String table) throws Exception {
		return new JSONObject().put("methodName", method).put("tableName", table);
	}

	/**
	 * Takes keys and values in alternation, so row("code", "O1", "name", "X") gives
	 * {"code":"O1","name":"X"}; an odd count throws when the last value is read.
	 */
	static JSONObject row(Object... keysAndValues) throws Exception {
		JSONObject row = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return row;
	}

	@Test
	public void javadbRunsEachDatabaseCallTheOperationNames() throws Exception {
		// The index keys also ask CREATE_TABLE to build an index called OUTLET_NAME on name; the
		// answer is the text "true".
		assertEquals("true", db(op("CREATE_TABLE", "outlets").put("query", "CREATE TABLE IF NOT EXISTS outlets(code TEXT PRIMARY KEY, name TEXT)")
				.put("indexReq", true).put("indexName", "OUTLET_NAME").put("indexCols", "name")));
		assertEquals("true", db(op("CHECK_EXISTING_TABLES", "outlets")));
		assertEquals("false", db(op("CHECK_EXISTING_TABLES", "noSuchTable")));
		db(op("INSERT", "outlets").put("data", new JSONArray().put(row("code", "O1", "name", "Fresh Mart")).put(row("code", "O2", "name", "Daily Needs"))));
		// O1 already exists, so INSERT_OR_UPDATE renames it rather than adding a row.
		db(op("INSERT_OR_UPDATE", "outlets").put("data", new JSONArray().put(row("code", "O1", "name", "Fresh Mart II"))));
		assertEquals("SUCCESS", db(op("INSERT_OR_REPLACE", "outlets").put("fieldNames", "code,name").put("data", new JSONArray().put(row("code", "O3", "name", "Corner")))));
		db(op("UPDATE", "outlets").put("data", row("name", "Daily")).put("condition", "WHERE code = 'O2'"));
		// primaryKeys names the column whose value in the row picks the row to change, here code
		// O3.
		db(op("UPDATE_BASED_ON_CONDITION", "outlets").put("data", row("code", "O3", "name", "Corner Shop")).put("primaryKeys", "code"));
		// a batch with a bad row stores nothing and says so
		assertEquals("-1", db(op("INSERT_OR_UPDATE", "outlets").put("data", new JSONArray().put(row("code", "O4", "name", "Kiosk")).put(row("code", "O5", "city", "Pune")))));
		assertEquals("3", db(op("GET_COUNT", "outlets")));
		// The condition text follows the table in the query, so it can be an ORDER BY as well as a
		// WHERE; the rows come back as objects keyed by column name.
		JSONArray rows = new JSONArray(db(op("READ_RECORDS", "outlets").put("condition", "ORDER BY code")));
		assertEquals("Fresh Mart II", rows.getJSONObject(0).getString("name"));
		assertEquals("Daily", rows.getJSONObject(1).getString("name"));
		assertEquals("Corner Shop", rows.getJSONObject(2).getString("name"));
		// Reading a table that does not exist answers an empty array, not an error.
		assertEquals("[]", db(op("READ_RECORDS", "noSuchTable")));
		assertEquals("O3", new JSONArray(db(op("EXECUTE_RAW_QUERY", "").put("query", "SELECT code FROM outlets WHERE name LIKE 'Corner%'"))).getJSONObject(0).getString("code"));

		// The code "nope" matches no row, so only O1 goes; after the DELETE of O2 one row (O3) is
		// left.
		db(op("DELETE_MULTIPLE", "outlets").put("colName", "code").put("data", new JSONArray().put("O1").put("nope")));
		assertEquals("SUCCESS", db(op("DELETE", "outlets").put("condition", "WHERE code = 'O2'")));
		assertEquals("1", db(op("GET_COUNT", "outlets")));
		assertEquals("FAILURE", db(op("DELETE", "noSuchTable")));
		// data maps each table name to an array of rows, and the answer maps each table name to a
		// positive number.
		JSONObject inserted = new JSONObject(db(op("INSERT_MULTIPLE_TABLE_DATA", "").put("data", row("outlets", new JSONArray().put(row("code", "O9", "name", "New"))))));
		assertTrue(inserted.getLong("outlets") > 0);
		assertEquals("2", db(op("GET_COUNT", "outlets")));
		assertEquals("SUCCESS", db(op("DROP_TABLE", "outlets")));
		assertFalse(Database.checkExistingTables("outlets"));
		// An unknown methodName answers FAILURE.
		assertEquals("FAILURE", db(op("NO_SUCH_METHOD", "outlets")));
	}

	@Test
	public void dropAllTableEmptiesTheStoreUntilTheConnectionIsEnabledAgain() throws Exception {
		Database.execSQL("CREATE TABLE extra(a TEXT)");
		Database.insert("AppsJobs", new JSONArray().put(row("reqId", "1", "userName", "rep1")));
		// DROP_ALL_TABLE drops the default tables and extra alike and turns
		// Constants.isSqliteEnabled off; while it is off, reads answer empty arrays.
		assertEquals("SUCCESS", db(op("DROP_ALL_TABLE", "")));
		assertFalse(Constants.isSqliteEnabled);
		assertEquals("[]", db(op("READ_RECORDS", "AppsJobs")));

		// Turning the connection back on recreates the default tables empty; extra is not one of
		// them, so it stays gone.
		AppHost.exec(activity, "GCMPlugin", "CHANGE_JAVA_CONFIGURATION", row("key", "enableSqliteConnection"));
		assertTrue(Constants.isSqliteEnabled);
		assertTrue(Database.checkExistingTables("AppsJobs"));
		assertEquals(0, Database.getCount("AppsJobs", ""));
		assertFalse(Database.checkExistingTables("extra"));
	}

	@Test
	public void readAppJobsTableRebuildsATableThatNoLongerFitsAndKeepsItsRows() throws Exception {
		// AppsJobs is rebuilt without an fKey column so that readAppJobsTable has an older layout
		// to upgrade.
		Database.dropTable("AppsJobs");
		Database.execSQL("CREATE TABLE AppsJobs(reqId TEXT PRIMARY KEY, data TEXT, userName TEXT)");
		Database.insert("AppsJobs", new JSONArray().put(row("reqId", "old-1", "data", "{}", "userName", "rep1")));
		Database.insert("latestUpdate", new JSONArray().put(row("notificationNumber", "5", "description", "kept")));

		// After this call AppsJobs has an fKey column and still holds old-1, and the one
		// latestUpdate row is left as it was.
		AppHost.exec(activity, "GCMPlugin", "readAppJobsTable");

		JSONArray jobs = Database.readRecords("AppsJobs", "");
		assertEquals(1, jobs.length());
		assertEquals("old-1", jobs.getJSONObject(0).getString("reqId"));
		assertTrue(Database.executeRawQuery("PRAGMA table_info(AppsJobs)").toString().contains("\"name\":\"fKey\""));
		assertEquals(1, Database.getCount("latestUpdate", ""));
		assertEquals(0, Database.getCount("latestUpdate", "WHERE userName = 'dummyUser'"));
	}

	@Test
	public void backgroundSyncStreamsTheBackendTablesPageByPageAndThenOnlyNewerRows() throws Exception {
		db(op("CREATE_TABLE", "application_data").put("query", "CREATE TABLE IF NOT EXISTS application_data(property TEXT PRIMARY KEY, value TEXT)"));
		db(op("INSERT", "application_data").put("data", new JSONArray().put(row("property", "user", "value", "rep1"))));
		AppHost.startRequestedServices();

		// the backend's first table, schemeMaster, is no background table: it is skipped, and the tables after it are kept
		assertTrue(AppHost.waitFor(() -> Database.getCount("productMaster", "") == 3 && Database.getCount("outletMaster", "") == 2
				&& Database.getCount("TABLE_TIMESTAMP", "") == 2));
		assertFalse(Database.checkExistingTables("schemeMaster"));
		// With a persist limit of 2, the third product needs a second page (SKIP=2&LIMIT=2); the
		// two outlets fit the first page, so no LIMIT_WISE request is made for them.
		assertEquals(2, DownloadService.STREAM_ITEM_PERSIST_LIMIT);
		String log = AppHost.received("requests.log");
		// the time kept for the next sync is the time this sync began, before the backend answered
		String fetch = log.substring(0, log.lastIndexOf("action=dataFetchFromServerConfig"));
		long answered = Long.parseLong(fetch.substring(fetch.lastIndexOf('\n') + 1, fetch.indexOf(' ', fetch.lastIndexOf('\n') + 1)));
		assertTrue(Long.parseLong(Database.readRecords("TABLE_TIMESTAMP", "WHERE tableName = 'productMaster'").getJSONObject(0).getString("timestamp")) <= answered);
		assertTrue(log.contains("queryName=productMaster_LIMIT_WISE&isCompress=true&SKIP=2&LIMIT=2"));
		assertFalse(log.contains("queryName=outletMaster_LIMIT_WISE"));
		// Product images arrive after the rows; filePathImage is filled once each image is saved.
		assertTrue(AppHost.waitFor(() -> Database.getCount("productMaster", "WHERE filePathImage != ''") == 3));
		assertEquals(DownloadsTest.CHOCOS_SIZE, new File(DownloadService.IMAGE_CONTAINER_PATH + "chocos.png").length());

		Path outlets = AppHost.BACKEND.resolve("data/tables/outletMaster.json");
		// The backend table file is changed in place, and the original text is written back in
		// finally for later tests.
		String original = new String(Files.readAllBytes(outlets), "UTF-8");
		try {
			// A lastModified one minute ahead makes the new outlet newer than the stored
			// timestamp.
			Files.write(outlets, new JSONArray(original).put(row("outletCode", "OUT03", "outletName", "New Store", "city", "Nashik",
					"lastModified", System.currentTimeMillis() + 60000)).toString().getBytes("UTF-8"));
			db(op("INSERT", "application_data").put("data", new JSONArray().put(row("property", "isLoggedOut", "value", "true"))));
			// The action answers SUCCESS at once, and the new outlet arrives through the
			// background sync.
			assertEquals("SUCCESS", AppHost.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC_ON_LOGIN").message());
			assertTrue(AppHost.waitFor(() -> Database.getCount("outletMaster", "") == 3));
			// Only requests made after the first sync are checked; "%7B%22" is the URL-encoded
			// opening of a JSON object, so this sync sends a lastModifiedDate object.
			String next = AppHost.received("requests.log").substring(log.length());
			assertTrue(next, next.contains("lastModifiedDate=%7B%22"));
		} finally {
			Files.write(outlets, original.getBytes("UTF-8"));
		}
	}

	@Test
	public void constantsAreFetchedIntoConstantTable() throws Exception {
		// HttpAsyncTask fills constantTable, which is created here first.
		Database.createNewTables("CREATE TABLE IF NOT EXISTS constantTable(Identifier TEXT PRIMARY KEY, value TEXT)", false, null, "constantTable", null);
		new HttpAsyncTask().execute("https://backend.example/server/index?action=fetchWhirlpoolIndexData&mobileAppSideReq=getAppUrlPropertiesData");
		assertTrue(AppHost.waitFor(() -> Database.getCount("constantTable", "") == 2));
		assertEquals("180", Database.readRecords("constantTable", "WHERE Identifier = 'MIN_TIME_IN_OUTLET'").getJSONObject(0).getString("value"));
	}

	@Test
	public void streamedRowsArePersistedInChunksDropAndInsertDropsOnlyOnceAndOnlyChangelessTablesGoOnWhenStopped() throws Exception {
		// schema maps the table to its comma-separated fields and its column definitions; each
		// streamed row also carries an "ignored" key that is not among the fields.
		JSONObject schema = row("stock", row("fields", "sku,qty", "parameter", "sku TEXT PRIMARY KEY, qty TEXT"));
		Database.createNewTables("CREATE TABLE IF NOT EXISTS stock(sku TEXT PRIMARY KEY, qty TEXT)", false, null, "stock", null);
		Database.insert("stock", new JSONArray().put(row("sku", "stale", "qty", "0")));
		JSONArray rows = new JSONArray();
		for (int i = 1; i <= 5; i++) {
			rows.put(row("sku", "S" + i, "qty", "" + i, "ignored", "x"));
		}
		com.fasterxml.jackson.core.JsonParser parser = new JsonFactory().createParser(rows.toString());
		// With a chunk size of 2, the five rows are written as 2, 2 and 1. Afterwards the stale
		// row is gone and all five rows remain, so the table was cleared once before the first
		// chunk and not again for later chunks.
		BackendUserDataSynchroniser.tokenWiseDataPersister(parser, schema, row("stock", "Y"), 2, true, true, "stock", schema, false);

		assertEquals(5, Database.getCount("stock", ""));
		assertEquals(0, Database.getCount("stock", "WHERE sku = 'stale'"));
		assertEquals("3", Database.readRecords("stock", "WHERE sku = 'S3'").getJSONObject(0).getString("qty"));

		// A true dataSyncFlag acts as a stop request: the persister throws "Thread has been
		// interrupted" and clears the flag.
		DownloadService.dataSyncFlag = true;
		try {
			BackendUserDataSynchroniser.tokenWiseDataPersister(new JsonFactory().createParser(rows.toString()), schema, row("stock", "Y"), 2, false, false, "stock", schema, false);
			throw new AssertionError("a sync asked to stop goes on");
		} catch (Exception e) {
			assertEquals("Thread has been interrupted", e.getMessage());
		}
		assertFalse(DownloadService.dataSyncFlag);

		// Once stock is listed in CHANGELESS_TABLES_JSO, the same stop request is ignored and all
		// five rows are written; both statics are reset in finally.
		BackendUserDataSynchroniser.CHANGELESS_TABLES_JSO = row("stock", "Y");
		DownloadService.dataSyncFlag = true;
		try {
			Database.delete("stock", "");
			BackendUserDataSynchroniser.tokenWiseDataPersister(new JsonFactory().createParser(rows.toString()), schema, row("stock", "Y"), 2, false, false, "stock", schema, false);
			assertEquals(5, Database.getCount("stock", ""));
		} finally {
			BackendUserDataSynchroniser.CHANGELESS_TABLES_JSO = new JSONObject();
			DownloadService.dataSyncFlag = false;
		}
	}
}
