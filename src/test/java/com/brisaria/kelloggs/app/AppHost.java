package com.brisaria.kelloggs.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in Robolectric as Android would, and calls its plug-ins as the Cordova bridge does. */
public class AppHost {

	static final String[] PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.CAMERA", "android.permission.WRITE_CONTACTS", "android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE" };

	/** The backend stand-in's folder, where it keeps what it receives. */
	static final Path BACKEND = Paths.get(System.getProperty("backend.dir", "target/backend"));

	/** The launcher activity, created and resumed with its permissions granted. */
	static ApplicateProject start() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built, so checks made while it starts already pass.
		shadowOf(app).grantPermissions(PERMISSIONS);
		ApplicateProject activity = Robolectric.buildActivity(ApplicateProject.class).setup().get();
		// setup() runs the activity from create to resume; idling then runs what was posted to the
		// main looper.
		idle();
		return activity;
	}

	/** Creates each service the app asked to start, as Android would; returns their classes' names. */
	static List<String> startRequestedServices() {
		List<String> started = new ArrayList<String>();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Robolectric only records start requests, so each one is created and started here by
		// hand, in the order it was asked for.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// Keeps the simple class name: com.brisaria.kelloggs.app.NewLocationService gives
			// NewLocationService.
			started.add(name.substring(name.lastIndexOf('.') + 1));
			try {
				// Flags 0 and startId 1, as for a first start.
				Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return started;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CordovaWebView webView(CordovaActivity activity) throws Exception {
		// appView is not public, so it is read by reflection.
		Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		return (CordovaWebView) field.get(activity);
	}

	/** The plug-in that Cordova made for the service name in config.xml. */
	static CordovaPlugin plugin(CordovaActivity activity, String service) throws Exception {
		return webView(activity).getPluginManager().getPlugin(service);
	}

	/** Waits up to 20 s, running the main looper, until the condition holds. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms; false after 20 s means the condition never held.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	static String received(String name) throws Exception {
		Path file = BACKEND.resolve("received").resolve(name);
		// A missing file reads as "", so a test can't tell nothing received from an empty file.
		return Files.exists(file) ? new String(Files.readAllBytes(file), "UTF-8") : "";
	}

	/** A callback context that keeps what the plug-in answers. */
	static class Callback extends CallbackContext {
		final List<PluginResult> results = new ArrayList<PluginResult>();

		Callback(CordovaActivity activity) throws Exception {
			super("test", webView(activity));
		}

		@Override
		public synchronized void sendPluginResult(PluginResult result) {
			results.add(result);
		}

		synchronized PluginResult last() {
			return results.isEmpty() ? null : results.get(results.size() - 1);
		}

		String message() {
			PluginResult result = last();
			if (result == null) {
				return null;
			}
			// String results give their raw text, others their JSON message form.
			return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
		}
	}

	/** Calls the action as the bridge does and answers the callback it was given. */
	static Callback exec(CordovaActivity activity, String service, String action, Object... args) throws Exception {
		Callback callback = new Callback(activity);
		JSONArray array = new JSONArray();
		for (Object arg : args) {
			array.put(arg);
		}
		CordovaPlugin plugin = plugin(activity, service);
		// The arguments go as JSON text, as the bridge passes them.
		plugin.execute(action, array.toString(), callback);
		return callback;
	}
}
