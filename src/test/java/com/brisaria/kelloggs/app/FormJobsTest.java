/*
 * Exercises form jobs end to end: saveInventoryXML stores a form as a row in AppsJobs, and a job
 * whose uploadChoice is Send is posted to the forms endpoint, after which its status is submitted
 * and isEngaged is back to N. Each test starts the app, runs the requested services and sets user
 * rep1 first. Rows are found by categoryName through job and jobHas. Periodic work is set off by
 * advancing the main looper with idleFor, and results are awaited with AppHost.waitFor. Some tests
 * call DataInventoryXML directly to see which jobs are picked for upload.
 */
package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.brisaria.kelloggs.db.Database;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Forms saved by the page as jobs, their upload to the backend stand-in, and the job log. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {

	/**
	 * Upload URL given with every saved job; FormJobsXmlTest reuses it.
	 */
	static final String FORMS_URL = "https://forms.example/server/formdata/v2?lob=Kelloggs";
	ApplicateProject activity;

	@Before
	public void startApp() throws Exception {
		activity = AppHost.start();
		AppHost.startRequestedServices();
		// Sets the user to rep1 before any job is saved; fetchAppsJob later finds the jobs by that
		// name.
		AppHost.exec(activity, "GCMPlugin", "user", "rep1", "secret", "30s", "acct", "key", "box", "https://blob.example");
	}

	/**
	 * Saves one new form with the given upload choice (Save or Send), post type, file list and
	 * category; pKey and fKey link parent and child jobs, with N/A for none. The payload nests qty
	 * 2 under the category. The false flag and "null" request id make it a new job, where the edit
	 * test passes true and an existing reqId.
	 */
	AppHost.Callback save(String upChoice, String postType, String files, String category, String pKey, String fKey) throws Exception {
		// Two milliseconds between saves keep two jobs in one test from sharing an id.
		Thread.sleep(2); // a new job's id is the time in milliseconds
		String details = "{\"objects\":[{\"data\":{\"order\":{\"qty\":\"2\",\"category\":\"" + category + "\"}}}]}";
		return AppHost.exec(activity, "GCMPlugin", "saveInventoryXML", details, FORMS_URL, postType, files, "12-12-2026", false,
				Utils.currentTimeInReadFormat().split(" ")[0], upChoice, "null", "rep1", category, "serializeData", pKey, fKey);
	}

	/**
	 * First AppsJobs row of a category, or null while none exists, so waitFor can poll before the
	 * job is written.
	 */
	static JSONObject job(String category) throws Exception {
		JSONArray rows = Database.readRecords("AppsJobs", "WHERE categoryName = '" + category + "'");
		return rows.length() == 0 ? null : rows.getJSONObject(0);
	}

	/**
	 * False while the job is absent; optString turns a missing column into an empty string, which
	 * never equals the wanted value.
	 */
	static boolean jobHas(String category, String column, String value) throws Exception {
		JSONObject job = job(category);
		return job != null && value.equals(job.optString(column));
	}

	@Test
	public void sentFormIsPostedAtOnceAndEndsSubmittedAndReleased() throws Exception {
		save("Send", "SimpleUpload", "null", "order", "N/A", "N/A");
		// Send posts at once, so no looper time has to pass.
		assertTrue(AppHost.waitFor(() -> jobHas("order", "status", "submitted") && jobHas("order", "isEngaged", "N")));
		JSONObject job = job("order");
		assertEquals("Success", job.getString("reason"));
		// The backend keeps the posted body under the request id; the quotes in it are escaped, so
		// the form data travels as a JSON string inside the body.
		String kept = AppHost.received("forms/" + job.getString("reqId") + ".json");
		assertTrue(kept, kept.contains("\\\"qty\\\":\\\"2\\\""));

		// With only three arguments the save is expected to fail with this message.
		assertEquals("Failed to Send Data! Pls Try again", AppHost.exec(activity, "GCMPlugin", "saveInventoryXML", "{}", FORMS_URL, "SimpleUpload").message());
	}

	@Test
	public void multipartFormSendsItsFilesAndKeepsTheirUrls() throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "shelf.jpg");
		Files.write(photo.toPath(), "jpeg bytes".getBytes());
		save("Send", "MultiUpload", "[\"file://" + photo.getPath() + "\"]", "shelfPhoto", "N/A", "N/A");
		assertTrue(AppHost.waitFor(() -> jobHas("shelfPhoto", "blopUpload", "true") && jobHas("shelfPhoto", "status", "submitted")));
		JSONObject job = job("shelfPhoto");
		assertEquals("jpeg bytes", AppHost.received("blobs/" + job.getString("reqId") + "/shelf.jpg"));
		// blopUploadUrls holds a JSON array of the uploaded files' URLs.
		assertEquals("https://forms.example/blobs/" + job.getString("reqId") + "/shelf.jpg", new JSONArray(job.getString("blopUploadUrls")).getString(0));
	}

	@Test
	public void savedFormsWaitUntilSaveOrSendThenThePeriodicTaskUploadsThem() throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "outlet.jpg");
		Files.write(photo.toPath(), "outlet photo".getBytes());
		save("Save", "SimpleUpload", "null", "visit", "N/A", "N/A");
		// Here the file list is a bare path rather than a JSON array, and the upload below still
		// finds outlet.jpg.
		save("Save", "MultiUpload", photo.getPath(), "outletPhoto", "N/A", "N/A");
		assertTrue(AppHost.waitFor(() -> jobHas("visit", "status", "Pending") && jobHas("outletPhoto", "status", "Pending")));
		String visit = job("visit").getString("reqId");
		String outletPhoto = job("outletPhoto").getString("reqId");

		// saveOrsend switches the listed jobs to Send; the unknown id is expected to be ignored.
		AppHost.exec(activity, "GCMPlugin", "saveOrsend", new JSONArray().put(visit).put(outletPhoto).put("no-such-job"));
		assertTrue(AppHost.waitFor(() -> jobHas("visit", "uploadChoice", "Send") && jobHas("outletPhoto", "uploadChoice", "Send")));
		// Switching to Send does not post by itself: the job stays Pending until the periodic task
		// runs.
		assertEquals("Pending", job("visit").getString("status"));

		// The periodic upload task is expected to have run within 71 seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
		assertTrue(AppHost.waitFor(() -> jobHas("visit", "status", "submitted") && jobHas("visit", "isEngaged", "N")
				&& jobHas("outletPhoto", "status", "submitted") && jobHas("outletPhoto", "blopUpload", "true")));
		assertEquals("outlet photo", AppHost.received("blobs/" + outletPhoto + "/outlet.jpg"));
	}

	@Test
	public void formBehindAnUnsubmittedParentWaitsForIt() throws Exception {
		// header is saved under pKey H1 and stays Pending; line points at it through fKey H1 and
		// is sent.
		save("Save", "SimpleUpload", "null", "header", "H1", "N/A");
		save("Send", "SimpleUpload", "null", "line", "N/A", "H1");
		assertTrue(AppHost.waitFor(() -> job("header") != null && job("line") != null));
		// Gives the upload time to run, so the Pending status below shows that line waited rather
		// than not yet having started.
		Thread.sleep(500);
		assertEquals("Pending", job("line").getString("status"));
		// False because the job with pKey H1 is not submitted.
		assertFalse(DataInventoryXML.checkPkeystatus("H1"));

		DataInventoryXML jobs = new DataInventoryXML("unused.xml");
		// Set to rep1 so the lookup matches the user of the saved jobs.
		CommonUtilities.USER_ID = "rep1";
		// Empty: header was only saved and line waits for its parent.
		assertTrue(jobs.getInventoryModels().isEmpty());
		// Marking the parent submitted frees line; header itself is no longer pending, so only
		// line is returned.
		Database.execSQL("UPDATE AppsJobs SET status = 'submitted' WHERE pKey = 'H1'");
		List<DataInventoryXML.DataInventoryModel> pending = jobs.getInventoryModels();
		assertEquals(1, pending.size());
		assertEquals("line", pending.get(0).getCategoryName());
	}

	@Test
	public void engagedJobIsSkippedUntilTheUnlockThresholdHasPassed() throws Exception {
		save("Save", "SimpleUpload", "null", "stock", "N/A", "N/A");
		assertTrue(AppHost.waitFor(() -> job("stock") != null));
		// Marks the job as Send and claimed five minutes ago, which is still within the unlock
		// threshold, so it is skipped.
		Database.execSQL("UPDATE AppsJobs SET uploadChoice = 'Send', isEngaged = 'Y', engagedAt = '" + (System.currentTimeMillis() - 5 * 60000) + "'");
		DataInventoryXML jobs = new DataInventoryXML("unused.xml");
		assertTrue(jobs.getInventoryModels().isEmpty());
		// Puts the claim a minute past Constants.XML_NODE_UNLOCK_THRESHOLD, after which the job
		// may be picked again.
		Database.execSQL("UPDATE AppsJobs SET engagedAt = '" + (System.currentTimeMillis() - Constants.XML_NODE_UNLOCK_THRESHOLD - 60000) + "'");
		assertEquals(1, jobs.getInventoryModels().size());
		// An engagedAt that does not parse as a time also leaves the job available.
		Database.execSQL("UPDATE AppsJobs SET engagedAt = 'not a time'");
		assertEquals(1, jobs.getInventoryModels().size());
	}

	@Test
	public void editChangesTheExistingJob() throws Exception {
		save("Save", "SimpleUpload", "null", "survey", "N/A", "N/A");
		assertTrue(AppHost.waitFor(() -> job("survey") != null));
		String reqId = job("survey").getString("reqId");
		// true with the existing reqId edits that job in place instead of adding a row.
		AppHost.exec(activity, "GCMPlugin", "saveInventoryXML", "{\"objects\":[{\"data\":{\"survey\":{\"answer\":\"yes\"}}}]}", FORMS_URL,
				"SimpleUpload", "null", "13-12-2026", true, "13-12-2026", "Save", reqId, "rep1", "survey", "serializeData", "N/A", "N/A");
		assertTrue(AppHost.waitFor(() -> job("survey").getString("data").contains("yes")));
		// Still one row for the category, so the edit made no second job.
		assertEquals(1, Database.getCount("AppsJobs", "WHERE categoryName = 'survey'"));
		assertEquals("13-12-2026", job("survey").getString("date"));
	}

	@Test
	public void fetchListsJobsNewestFirstAndDeleteLogsRemovesThem() throws Exception {
		save("Save", "SimpleUpload", "null", "first", "N/A", "N/A");
		save("Save", "SimpleUpload", "null", "second", "N/A", "N/A");
		assertTrue(AppHost.waitFor(() -> job("first") != null && job("second") != null));

		// fetchAppsJob answers the user's jobs as JSON text, newest first: second was saved later,
		// so it leads.
		JSONArray rows = new JSONArray(AppHost.exec(activity, "GCMPlugin", "fetchAppsJob", new JSONObject().put("userName", "rep1")).message());
		assertEquals(2, rows.length());
		assertEquals("second", rows.getJSONObject(0).getString("categoryName"));
		assertEquals(0, new JSONArray(AppHost.exec(activity, "GCMPlugin", "fetchAppsJob", new JSONObject().put("userName", "nobody")).message()).length());
		// The condition is SQL text used as given, WHERE included; an empty condition returns
		// every job.
		rows = new JSONArray(AppHost.exec(activity, "GCMPlugin", "fetchAppsJobwithCondition", new JSONObject().put("condition", "WHERE categoryName = 'first'")).message());
		assertEquals(1, rows.length());
		assertEquals(2, new JSONArray(AppHost.exec(activity, "GCMPlugin", "fetchAppsJobwithCondition", new JSONObject().put("condition", "")).message()).length());

		String first = job("first").getString("reqId");
		// deleteLogs reads the ids as JSON array text from its second argument; the unknown id is
		// skipped.
		AppHost.exec(activity, "GCMPlugin", "deleteLogs", "", new JSONArray().put(first).put("unknown-id").toString());
		assertTrue(AppHost.waitFor(() -> job("first") == null));
		assertTrue(job("second") != null);
	}

	@Test
	public void logCleanerWritesTheDailyEntryAndRemovesJobsOlderThanTheKeepingDuration() throws Exception {
		long now = System.currentTimeMillis();
		long day = 24 * 60 * 60 * 1000L;
		// Two jobs, one a day past Constants.LOGS_KEEPING_DURATION days old and one a day short of
		// it, by dateInMilli.
		Database.insert("AppsJobs", new JSONArray()
				.put(new JSONObject().put("reqId", "old").put("userName", "rep1").put("dateInMilli", "" + (now - (Constants.LOGS_KEEPING_DURATION + 1) * day)))
				.put(new JSONObject().put("reqId", "recent").put("userName", "rep1").put("dateInMilli", "" + (now - (Constants.LOGS_KEEPING_DURATION - 1) * day))));
		// The log cleaner is expected to run within nine seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(AppHost.waitFor(() -> Database.getCount("AppsJobs", "WHERE reqId = 'old'") == 0));
		assertEquals(1, Database.getCount("AppsJobs", "WHERE reqId = 'recent'"));
		String config = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + Constants.PACKAGE_NAME + "/"
				+ Constants.Files_Folder_Name + "/" + Constants.APP_CONFIG_FILE_NAME;
		AppConfigXML.AppConfigModel logs = new AppConfigXML(config).getConfigModel("LogsConfig");
		// The cleaner stores today's date as the last log delete date under LogsConfig in the app
		// config file.
		assertEquals(Utils.milliSecToDate("" + now), logs.getLastLogDeleteDate());
	}

	@Test
	public void storeInReminderWarnsAfterEightHoursAndOnAFutureDate() throws Exception {
		// The reminder looks at a timeSpentInStore job, so this category name matters.
		save("Save", "SimpleUpload", "null", "timeSpentInStore", "N/A", "N/A");
		assertTrue(AppHost.waitFor(() -> job("timeSpentInStore") != null));
		// Nine hours ago, past the eight hours in the reminder message.
		Database.execSQL("UPDATE AppsJobs SET dateInMilli = '" + (System.currentTimeMillis() - 9 * DownloadService.ONE_HOUR) + "'");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("Your Store-In have been more than 8 hours. Please Store-Out now!")));

		// A store-in time in the future is read as a wrong device clock.
		Database.execSQL("UPDATE AppsJobs SET dateInMilli = '" + (System.currentTimeMillis() + DownloadService.ONE_HOUR) + "'");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(8));
		assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("Your mobile date is incorrect. Please set date and time.")));
	}
}
