/*
 * Tests push handling by starting GcmMessageHandler directly with an intent holding a user, a
 * category and an info string, then reading Robolectric's notification manager and the
 * latestUpdate table. Info with isInsert true is stored and notified with the picture from its
 * blobKey; from and payload JSON is notified without being stored. DemoActivity is built with a
 * message extra to see which asset page its web view loads, and opens checks that page and its
 * script exist in the assets. The last test covers the registration id kept in the gcm shared
 * preferences.
 */
package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.webkit.WebView;

import com.brisaria.kelloggs.db.Database;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages through the push stand-in, their notifications, the notification screen and the push registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	ApplicateProject activity;

	@Before
	public void startApp() {
		activity = AppHost.start();
	}

	static void push(String user, String category, String info) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmMessageHandler.class)
				.putExtra("from", "420110021958").putExtra("userName", user).putExtra("category", category).putExtra("info", info);
		// Runs the handler's onStartCommand with flags 0 and start id 1, as a delivered message
		// would.
		Robolectric.buildService(GcmMessageHandler.class, intent).create().startCommand(0, 1);
	}

	static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	static String insertedInfo(String number, String description, String blobKey) throws Exception {
		return new JSONObject().put("isInsert", "true").put("notificationNumber", number).put("description", description)
				.put("category", "Scheme").put("userName", "HQ").put("subcategory", "Offers").put("blobKey", blobKey).toString();
	}

	@Test
	public void messageIsStoredAndNotifiedWithItsPicture() throws Exception {
		// Cleared first so the assertion below shows this push set the flag.
		Constants.lastUpdateNotification = false;
		push("rep1", "Scheme", insertedInfo("1", "Buy 2 get 1", "https://backend.example/images/offer.png"));
		assertTrue(AppHost.waitFor(() -> notifications().size() == 1));
		Notification notification = notifications().get(0);
		assertEquals(activity.getString(R.string.app_notificationName), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Buy 2 get 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		// The picture named by blobKey is fetched and attached to the notification.
		assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
		assertTrue(Constants.lastUpdateNotification);
		JSONArray rows = Database.readRecords("latestUpdate", "");
		assertEquals(1, rows.length());
		assertEquals("rep1", rows.getJSONObject(0).getString("recipient"));

		// A message without isInsert is shown but not stored, so the table keeps one row.
		push("rep1", "Scheme", new JSONObject().put("from", "HQ").put("payload", "Visit plan changed").toString());
		assertTrue(AppHost.waitFor(() -> notifications().size() == 2));
		assertEquals(1, Database.getCount("latestUpdate", ""));

		// Empty info shows nothing; the sleep gives any stray notification time to appear.
		push("rep1", "Scheme", "");
		Thread.sleep(500);
		assertEquals(2, notifications().size());
	}

	@Test
	public void latestUpdateAnswersTheStoredMessagesOnceAndNotificationXmlKeepsTheUser() throws Exception {
		push("rep1", "Scheme", insertedInfo("7", "New price list", "none"));
		push("rep1", "Scheme", insertedInfo("8", "Stock alert", "none"));
		assertTrue(AppHost.waitFor(() -> Database.getCount("latestUpdate", "") == 2));
		// latestUpdateRequired is true while stored messages wait to be read.
		assertEquals("true", AppHost.exec(activity, "GCMPlugin", "latestUpdateRequired").message());
		JSONArray rows = new JSONArray(AppHost.exec(activity, "GCMPlugin", "latestUpdate").message());
		assertEquals(2, rows.length());
		// Reading the messages removes them, so the next read is empty and the flag is false.
		assertEquals(0, Database.getCount("latestUpdate", ""));
		assertEquals("false", AppHost.exec(activity, "GCMPlugin", "latestUpdateRequired").message());
		assertEquals(0, new JSONArray(AppHost.exec(activity, "GCMPlugin", "latestUpdate").message()).length());

		// The config path is a private static of DownloadService, read by reflection.
		Field path = DownloadService.class.getDeclaredField("APP_CONFIG_FILE_PATH");
		path.setAccessible(true);
		java.io.File config = new java.io.File((String) path.get(null));
		AppHost.exec(activity, "GCMPlugin", "notificationXml", "rep1");
		AppHost.exec(activity, "GCMPlugin", "notificationXml", "rep2");
		String xml = new String(java.nio.file.Files.readAllBytes(config.toPath()), "UTF-8");
		// The text NotificationConfig appears once, so saving for rep2 updated the existing entry
		// rather than adding one.
		assertEquals(1, xml.split("NotificationConfig").length - 1);
		assertTrue(xml.contains("<UserName>rep2</UserName>"));
		AppConfigXML.AppConfigModel notification = new AppConfigXML(config.getPath()).getConfigModel("NotificationConfig");
		assertEquals("rep2", notification.getUserName());
		assertTrue(xml.contains("<lastNotificationDateInMilli>" + notification.getLastNotificationDateInMilli() + "<"));
	}

	@Test
	public void tappingTheNotificationOpensThePageOfItsCategory() throws Exception {
		push("rep1", "DataChange", new JSONObject().put("from", "HQ").put("payload", "Outlets updated").toString());
		assertTrue(AppHost.waitFor(() -> notifications().size() == 1));
		// getSavedIntent exposes the intent wrapped in the notification's PendingIntent.
		Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(DemoActivity.class.getName(), tap.getComponent().getClassName());
		// The category becomes the fragment of the Kelloggs index page.
		assertEquals("file:///android_asset/www/Kelloggs/index.html#DataChange", loadedUrl(tap.getStringExtra("message")));
	}

	@Test
	public void categoriesRouteToTheirPages() throws Exception {
		String base = "file:///android_asset/www/";
		// Store Out adds #SelectStore and the payload to index.html.
		assertEquals(base + "index.html#SelectStore#OUT01", loadedUrl(message("Store Out", "OUT01", null)));
		// PJPChange opens SelectStore.html with the payload followed by the category.
		assertEquals(base + "SelectStore.html#OUT01PJPChange", loadedUrl(message("PJPChange", "OUT01", null)));
		assertEquals(base + "Relaxo/OrderInvoiceStatus.html#Allocated", loadedUrl(message("Allocated", "x", null)));
		assertEquals(base + "SuKam/OrderInvoiceStatus.html#Sukam_Edited", loadedUrl(message("Sukam_Edited", "x", null)));
		// A feature other than Sellina goes through openFeature; the space in the category becomes
		// + and #true#notification is added.
		assertEquals(base + "index.html#openFeature#orders#New+Scheme#true#notification", loadedUrl(message("New Scheme", "x", "orders")));
		// Sellina has its own index page.
		assertEquals(base + "indexSellina.html#New+Scheme#true#notification", loadedUrl(message("New Scheme", "x", "Sellina")));
		assertEquals(base + "index.html#New+Scheme#true#notification", loadedUrl(message("New Scheme", "x", null)));
		// A message that is not JSON loads no page.
		assertNull(loadedUrl("not json"));
	}

	static String message(String category, String payload, String feature) throws Exception {
		JSONObject message = new JSONObject().put("category", category).put("payload", payload);
		// feature is put in only when given, so routing is tested both with and without it.
		return (feature == null ? message : message.put("feature", feature)).toString();
	}

	/**
	 * Builds DemoActivity with the message and answers the URL its web view last loaded, or null
	 * when it made no web view; each loaded page is also checked to exist.
	 */
	static String loadedUrl(String message) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemoActivity.class).putExtra("message", message);
		DemoActivity screen = Robolectric.buildActivity(DemoActivity.class, intent).setup().get();
		String url = AppHost.webView(screen) == null ? null : shadowOf((WebView) AppHost.webView(screen).getView()).getLastLoadedUrl();
		if (url != null) {
			opens(url);
		}
		return url;
	}

	/** The page a URL names opens from the app's assets, and so does Cordova's cordova.js that its script points at. */
	static void opens(String url) throws Exception {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		// Strips the asset prefix and any fragment, leaving the page's path inside the assets.
		Path page = Paths.get(url.replaceAll("file:///android_asset/|#.*", ""));
		String html = new String(assets.open(page.toString()).readAllBytes(), "UTF-8");
		// Takes the src of the page's last script tag, since the leading .* is greedy, and
		// resolves it against the page's folder, folding any ../ steps.
		Path script = page.resolveSibling(html.replaceAll("(?s).*<script src=\"([^\"]+)\".*", "$1")).normalize();
		assertTrue(new String(assets.open(script.toString()).readAllBytes(), "UTF-8").contains("define(\"cordova/exec\""));
	}

	@Test
	public void registrationIdIsKeptAndReused() throws Exception {
		// Registration runs after start, so the id is polled for.
		assertTrue(AppHost.waitFor(() -> activity.getSharedPreferences("gcm", 0).contains("registration_id")));
		String id = activity.getSharedPreferences("gcm", 0).getString("registration_id", "");
		assertEquals(id, AppHost.exec(activity, "GCMPlugin", "getRegisterationId").message());
		assertEquals(id, new JSONObject(AppHost.exec(activity, "GCMPlugin", "getdeviceID").message()).getString("regId"));
		// The id also reaches the backend's registration log.
		assertTrue(AppHost.waitFor(() -> AppHost.received("registrations.jsonl").contains(id)));

		// With the stored id cleared, getdeviceID answers without regId and a new, different id is
		// registered.
		activity.getSharedPreferences("gcm", 0).edit().clear().commit();
		assertFalse(new JSONObject(AppHost.exec(activity, "GCMPlugin", "getdeviceID").message()).has("regId"));
		assertTrue(AppHost.waitFor(() -> activity.getSharedPreferences("gcm", 0).contains("registration_id")));
		assertFalse(id.equals(activity.getSharedPreferences("gcm", 0).getString("registration_id", "")));
	}
}
