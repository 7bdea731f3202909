/*
 * Robolectric tests that launch the app through AppHost and check what startup leaves behind: the
 * page loaded into the web view, both plugins registered, the local tables created, the services
 * requested, and a push registration id that is stored and sent to the backend. The second test
 * switches StrictPermissionsRequire on through reflection and answers the permission screen by
 * hand with answer. It then checks that no service starts until every requested permission is
 * granted, including the one asked for again after a rationale dialog. The setting lives in a
 * shared static Properties object, so it is reset in a finally block for the tests that run
 * afterwards.
 */
package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.brisaria.kelloggs.db.Database;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startLoadsThePageMakesTheTablesStartsTheServicesAndRegistersForPush() throws Exception {
		// AppHost.start builds and sets up the activity; every assertion below checks a side
		// effect of this one call.
		ApplicateProject activity = AppHost.start();

		assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) AppHost.webView(activity).getView()).getLastLoadedUrl());
		assertTrue(AppHost.plugin(activity, "GCMPlugin") instanceof GCMPlugin);
		assertTrue(AppHost.plugin(activity, "GPSPlugin") instanceof GPSPlugin);
		assertTrue(Database.checkExistingTables("AppsJobs"));
		assertTrue(Database.checkExistingTables("latestUpdate"));
		// List equality is order-sensitive, so both the service names and their order must match.
		assertEquals(Arrays.asList("DownloadService", "LocationService"), AppHost.startRequestedServices());
		// Registration runs asynchronously, so waitFor polls until the "gcm" preferences hold a
		// non-empty id; only then is the id read and looked for in the backend's
		// registrations.jsonl.
		assertTrue(AppHost.waitFor(() -> !activity.getSharedPreferences("gcm", 0).getString("registration_id", "").isEmpty()));
		String regId = activity.getSharedPreferences("gcm", 0).getString("registration_id", "");
		assertTrue(AppHost.waitFor(() -> AppHost.received("registrations.jsonl").contains(regId)));
	}

	@Test
	public void inStrictModeTheServicesStartOnceTheReRequestedPermissionIsGranted() throws Exception {
		// The result is discarded; the call makes ReadPropertyFile load its settings before the
		// static field is read and changed below.
		ReadPropertyFile.getProperty("StrictPermissionsRequire");
		Field settings = ReadPropertyFile.class.getDeclaredField("settings");
		settings.setAccessible(true);
		((Properties) settings.get(null)).setProperty("StrictPermissionsRequire", "true");
		try {
			Application app = RuntimeEnvironment.getApplication();
			// setup runs the activity lifecycle, which in strict mode issues the first permission
			// request; asked holds the names in that request.
			ApplicateProject activity = Robolectric.buildActivity(ApplicateProject.class).setup().get();
			String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;

			// the user denies the camera and grants the rest; the camera is asked for again after the explanation
			String camera = "android.permission.CAMERA";
			// results lines up with asked position by position, as the result intent's two extras
			// require.
			int[] results = new int[asked.length];
			for (int i = 0; i < asked.length; i++) {
				results[i] = asked[i].equals(camera) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
				if (!asked[i].equals(camera)) {
					// Granting in the shadow application as well keeps later permission checks
					// consistent with the answers given to the activity.
					shadowOf(app).grantPermissions(asked[i]);
				}
			}
			// With a rationale due for the camera, the activity shows the explanation dialog whose
			// button is clicked below.
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
			answer(activity, asked, results);
			// With one permission still denied, no service has been requested yet.
			assertTrue(AppHost.startRequestedServices().isEmpty());
			// Clicking the positive button and idling lets the activity send its second request,
			// which must name the camera alone.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.idle();
			assertEquals(Arrays.asList(camera), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

			shadowOf(app).grantPermissions(camera);
			// Each answer call takes the next pending request, so this one answers the camera-only
			// request.
			answer(activity, new String[] { camera }, new int[] { PackageManager.PERMISSION_GRANTED });
			assertEquals(Arrays.asList("DownloadService", "LocationService"), AppHost.startRequestedServices());
		} finally {
			((Properties) settings.get(null)).setProperty("StrictPermissionsRequire", "false");
		}
	}

	/** Answers the activity's pending permission request as the system's permission screen does. */
	static void answer(Activity activity, String[] names, int[] results) {
		// Robolectric records a permission request as an activity started for result, and the
		// names and grant results go back to the activity as extras on that result.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}
}
