package com.brisaria.kelloggs.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import com.brisaria.kelloggs.db.Database;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: Robolectric creates ApplicateApp, builds and resumes the launcher
 * activity with its permissions granted and runs the main looper. Prints what the app did.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApplicateProject activity = AppHost.start();
		System.out.println("== Kelloggs app started in Robolectric ==");
		WebView webView = (WebView) AppHost.webView(activity).getView();
		System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
		Field entries = CordovaActivity.class.getDeclaredField("pluginEntries");
		entries.setAccessible(true);
		for (PluginEntry entry : (List<PluginEntry>) entries.get(activity)) {
			System.out.println("Cordova service: " + entry.service + " -> " + entry.pluginClass);
		}
		JSONArray tables = (JSONArray) Database.executeRawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android_%'");
		for (int i = 0; i < tables.length(); i++) {
			System.out.println("Table: " + tables.getJSONObject(i).getString("name"));
		}
		for (String service : AppHost.startRequestedServices()) {
			System.out.println("Service started: " + service);
		}
		SharedPreferences gcm = activity.getSharedPreferences("gcm", 0);
		AppHost.waitFor(() -> gcm.contains("registration_id") && AppHost.received("registrations.jsonl").length() > 0);
		System.out.println("Push registration: " + gcm.getString("registration_id", "none"));
		System.out.println("Backend received: " + AppHost.received("registrations.jsonl").trim());
	}
}
