/*
 * Checks the GPS and location actions of GPSPlugin and GCMPlugin against Robolectric's
 * ShadowLocationManager, whose providers and last known locations the tests set directly.
 * promptGPS plays the full round trip: the plugin starts GPSActivity for a result, the test builds
 * that activity from the started intent, clicks a dialog button and feeds the result back to the
 * main activity. The geofence tests drive geofenceTransitionHandler and age entries by rewriting
 * enteredTime in geofenceTable.
 */
package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.brisaria.kelloggs.db.Database;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Location and GPS actions on Robolectric's location manager, the login location report and geofence visits. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	ApplicateProject activity;
	/**
	 * Shadow of the app's location manager; tests switch providers and feed locations through it.
	 */
	ShadowLocationManager locations;

	@Before
	public void startApp() {
		activity = AppHost.start();
		AppHost.startRequestedServices();
		locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
	}

	static Location fix(String provider, double lat, double lng, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		// Fixed altitude, so answers such as getGPS end in 560.0.
		location.setAltitude(560);
		location.setTime(time);
		return location;
	}

	/** Runs promptGPS as the page does, lets GPSActivity answer (clicking the given dialog button, if any) and hands its result back. */
	String promptGPS(Integer button) throws Exception {
		AppHost.Callback callback = AppHost.exec(activity, "GPSPlugin", "promptGPS");
		// NO_RESULT means the callback stays open until GPSActivity reports back.
		assertEquals(PluginResult.Status.NO_RESULT.ordinal(), callback.last().getStatus());
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity prompt = Robolectric.buildActivity(GPSActivity.class, started).setup().get();
		// A null button means no dialog is expected, as when GPS is already on.
		if (button != null) {
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			dialog.getButton(button).performClick();
			// Lets the work posted by the click run before checking what it started.
			AppHost.idle();
			if (button == DialogInterface.BUTTON_POSITIVE) {
				Intent settings = shadowOf(prompt).getNextStartedActivityForResult().intent;
				assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
				// Acts as the user turning GPS on in the settings screen before returning.
				locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
				shadowOf(prompt).receiveResult(settings, Activity.RESULT_OK, null);
			}
		}
		// Every path ends with GPSActivity finishing, which sets the result handed back below.
		assertTrue(prompt.isFinishing());
		// Delivers GPSActivity's result to the main activity, which answers the open callback.
		shadowOf(activity).receiveResult(started, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
		return callback.message();
	}

	@Test
	public void promptGPSAnswersWhetherTheUserTurnedLocationOn() throws Exception {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals("Y", promptGPS(null));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, the negative button answers N, while the positive one leads through
		// settings to Y.
		assertEquals("N", promptGPS(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("Y", promptGPS(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void gpsStateActionsFollowTheProvider() throws Exception {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals("GPS", AppHost.exec(activity, "GPSPlugin", "checkGPSEnabled").message());
		assertEquals("GPS", AppHost.exec(activity, "GCMPlugin", "Status").message());
		assertEquals(PluginResult.Status.OK.ordinal(), AppHost.exec(activity, "GCMPlugin", "isGPSEnabled").last().getStatus());
		assertEquals(PluginResult.Status.OK.ordinal(), AppHost.exec(activity, "GPSPlugin", "gpsMode").last().getStatus());

		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, the source is named NETWORK and isGPSEnabled turns to an error status.
		assertEquals("NETWORK", AppHost.exec(activity, "GPSPlugin", "checkGPSEnabled").message());
		assertEquals("NETWORK", AppHost.exec(activity, "GCMPlugin", "Status").message());
		assertEquals(PluginResult.Status.ERROR.ordinal(), AppHost.exec(activity, "GCMPlugin", "isGPSEnabled").last().getStatus());
		// gpsMode answers the system LOCATION_MODE setting as text.
		assertEquals(Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE) + "",
				AppHost.exec(activity, "GPSPlugin", "gpsMode").message());

		AppHost.exec(activity, "GCMPlugin", "redirectToSettings");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
		AppHost.exec(activity, "GCMPlugin", "dateSettingRedirect");
		assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void lastFixesGiveTheMostAccuratePositionAndTheirTime() throws Exception {
		// No last known location yet, so netDate answers a null message.
		assertNull(AppHost.exec(activity, "GCMPlugin", "netDate").message());
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 18.52, 73.85, 40f, 1000L));
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 18.5204, 73.8567, 8f, 2000L));
		// The GPS location wins on accuracy, 8 against 40 metres, answered as
		// latitude~longitude~accuracy~altitude.
		assertEquals("18.5204~73.8567~8.0~560.0", AppHost.exec(activity, "GCMPlugin", "getGPS").message());
		// netDate answers the chosen location's time in milliseconds.
		assertEquals("2000", AppHost.exec(activity, "GCMPlugin", "netDate").message());
	}

	@Test
	public void newLocationServiceKeepsFixesAndTheMostAccurateUnder200mIsAnswered() throws Exception {
		// Resets the shared static buffer so locations from other tests cannot leak in; it has
		// room for five rows of four fields.
		GCMPlugin.GPS_FROM_SERVICE = new String[5][4];
		// Empty buffer, so nothing to answer and an error status.
		assertEquals(PluginResult.Status.ERROR.ordinal(), AppHost.exec(activity, "GCMPlugin", "getGPSThroughService").last().getStatus());
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals("true", AppHost.exec(activity, "GCMPlugin", "NewLocationService").message());
		AppHost.startRequestedServices();
		// 350 m accuracy is over the 200 m limit, so this location alone still yields an error
		// below.
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 19.07, 72.87, 350f, 10L));
		AppHost.idle();
		assertEquals(PluginResult.Status.ERROR.ordinal(), AppHost.exec(activity, "GCMPlugin", "getGPSThroughService").last().getStatus());
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 19.08, 72.88, 25f, 20L));
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 19.09, 72.89, 60f, 30L));
		AppHost.idle();
		// The newest location sits in row 0.
		assertEquals("19.09", GCMPlugin.GPS_FROM_SERVICE[0][0]);
		// Of the kept locations, 25 m is the best under 200 m, so the older 19.08 one is answered;
		// the last field is its time.
		assertEquals("19.08~72.88~25.0~20", AppHost.exec(activity, "GCMPlugin", "getGPSThroughService").message());
	}

	@Test
	public void userKeepsTheCredentialsAndSendsTheLastLocationWhenOnline() throws Exception {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 12.97, 77.59, 10f, 12345L));
		// The timeout is given as "45 sec" and stored as "45".
		AppHost.Callback callback = AppHost.exec(activity, "GCMPlugin", "user", "rep7", "pw7", "45 sec", "acct", "key", "box", "https://blob.example");
		assertEquals("rep7", CommonUtilities.USER_ID);
		assertEquals("45", DownloadService.timeOut);
		// The callback's message changes once the location report has gone out, so it is polled.
		assertTrue(AppHost.waitFor(() -> "User Location Updated!!".equals(callback.message())));
		assertTrue(AppHost.waitFor(() -> AppHost.received("locations.jsonl").contains("\"user\":\"rep7\"")));
		String sent = AppHost.received("locations.jsonl");
		// Parses the last JSON line the backend received.
		JSONObject location = new JSONObject(sent.substring(sent.lastIndexOf("{\"")));
		assertEquals("12.97", location.getString("latitude"));
		assertEquals("12345", location.getString("lastLocationTime"));

		// Clearing the active network makes the next user call fail at once.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("Registration Failed due to Network Connection Unavailability",
				AppHost.exec(activity, "GCMPlugin", "user", "rep8", "pw8", "45", "a", "k", "c", "u").message());
	}

	String geofence(String id, String transition) throws Exception {
		return AppHost.exec(activity, "GCMPlugin", "geofenceTransitionHandler", id, transition).message();
	}

	/**
	 * Moves an entry's enteredTime back by the given seconds, so a visit can be aged without
	 * waiting.
	 */
	static void enteredSecondsAgo(String id, long seconds) {
		Database.execSQL("UPDATE geofenceTable SET enteredTime = '" + (System.currentTimeMillis() - seconds * 1000) + "' WHERE Id = '" + id + "'");
	}

	/**
	 * A geofence exit writes an AppsJobs row under geofenceOutlet: Send for a long enough visit,
	 * Save otherwise.
	 */
	static JSONObject visitJob(String choice) throws Exception {
		org.json.JSONArray rows = Database.readRecords("AppsJobs", "WHERE categoryName = 'geofenceOutlet' AND uploadChoice = '" + choice + "'");
		return rows.length() == 0 ? null : rows.getJSONObject(0);
	}

	@Test
	public void geofenceVisitsAreStoredOnceQueuedOnExitAndRestartedWhenStale() throws Exception {
		String id = "rep1@@OUT01@@Fresh Mart";
		assertEquals("Fresh Mart ENTERED", geofence(id, "ENTER"));
		// A second ENTER for the same id is refused while the entry is fresh.
		assertEquals("You've already entered Fresh Mart", geofence(id, "ENTER"));
		// Exactly Constants.MIN_TIME_IN_OUTLET seconds is enough to send.
		enteredSecondsAgo(id, Constants.MIN_TIME_IN_OUTLET);
		assertEquals(id + "@~@ Data sent successfully", geofence(id, "EXIT"));
		assertTrue(AppHost.waitFor(() -> visitJob("Send") != null));
		JSONObject details = new JSONObject(visitJob("Send").getString("data"));
		// dateToCheck is a two-digit, two-digit, four-digit date followed by a time with seconds.
		assertTrue(details.getString("dateToCheck"), details.getString("dateToCheck").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		// The first 13 characters hold the date and hour, so the stamp is the current time to the
		// hour.
		assertEquals(Utils.currentTimeInReadFormat().substring(0, 13), details.getString("dateToCheck").substring(0, 13));
		// After an exit the entry is gone, so a second exit reports not entered.
		assertEquals(id + "@~@ You've not entered ", geofence(id, "EXIT"));

		String other = "rep1@@OUT02@@Daily Needs";
		geofence(other, "ENTER");
		// One second short of the minimum: the visit is saved as Discarded rather than sent.
		enteredSecondsAgo(other, Constants.MIN_TIME_IN_OUTLET - 1);
		assertEquals(other + "@~@ Not able to send data, as time spent in store is less than 3 minutes", geofence(other, "EXIT"));
		assertTrue(AppHost.waitFor(() -> visitJob("Save") != null));
		assertEquals("Discarded", visitJob("Save").getString("status"));

		// a stale entry is restarted by the next enter
		id = "rep1@@OUT03@@Corner";
		geofence(id, "ENTER");
		// Constants.maxTime is in milliseconds; a minute under it the entry still counts as
		// entered.
		enteredSecondsAgo(id, Constants.maxTime / 1000 - 60);
		assertEquals("You've already entered Corner", geofence(id, "ENTER"));
		// A minute past maxTime the entry is stale, and the next enter starts it again.
		enteredSecondsAgo(id, Constants.maxTime / 1000 + 60);
		assertEquals("Corner ENTERED", geofence(id, "ENTER"));
		long entered = Long.parseLong(Database.readRecords("geofenceTable", "WHERE Id = '" + id + "'").getJSONObject(0).getString("enteredTime"));
		// A fresh enteredTime shows the entry was restarted, not left as it was.
		assertTrue(System.currentTimeMillis() - entered < 60000);
	}
}
