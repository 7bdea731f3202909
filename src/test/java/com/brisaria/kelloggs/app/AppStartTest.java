package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brisaria.kelloggs.db.Database;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startLoadsThePageMakesTheTablesStartsTheServicesAndRegistersForPush() throws Exception {
		ApplicateProject activity = AppHost.start();

		assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) AppHost.webView(activity).getView()).getLastLoadedUrl());
		assertTrue(AppHost.plugin(activity, "GCMPlugin") instanceof GCMPlugin);
		assertTrue(AppHost.plugin(activity, "GPSPlugin") instanceof GPSPlugin);
		assertTrue(Database.checkExistingTables("AppsJobs"));
		assertTrue(Database.checkExistingTables("latestUpdate"));
		assertEquals(Arrays.asList("DownloadService", "LocationService"), AppHost.startRequestedServices());
		assertTrue(AppHost.waitFor(() -> !activity.getSharedPreferences("gcm", 0).getString("registration_id", "").isEmpty()));
		String regId = activity.getSharedPreferences("gcm", 0).getString("registration_id", "");
		assertTrue(AppHost.waitFor(() -> AppHost.received("registrations.jsonl").contains(regId)));
	}
}
