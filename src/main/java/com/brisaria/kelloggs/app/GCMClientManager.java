package com.brisaria.kelloggs.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers this device for push messages once per app version and keeps the registration id; a
 * known id is handed back at once, a new one after the registration has run in the background.
 */
public class GCMClientManager {

	private static final String PREFERENCES = "gcm";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	static Logger log = LoggerFactory.getLogger(GCMClientManager.class);

	private final Activity activity;
	private final String senderId;

	public static abstract class RegistrationCompletedHandler {
		public abstract void onSuccess(String registrationId, boolean isNewRegistration);

		public void onFailure(String ex) {
			log.error("Push registration failed: " + ex);
		}
	}

	public GCMClientManager(Activity activity, String senderId) {
		this.activity = activity;
		this.senderId = senderId;
	}

	public void registerIfNeeded(final RegistrationCompletedHandler handler) {
		String registrationId = getRegistrationId();
		// A kept id is answered at once on the caller's thread, with isNewRegistration false.
		if (!registrationId.isEmpty()) {
			handler.onSuccess(registrationId, false);
			return;
		}
		new AsyncTask<Void, Void, String>() {
			private String error;

			@Override
			protected String doInBackground(Void... params) {
				try {
					String id = GoogleCloudMessaging.getInstance(activity).register(senderId);
					// Stored on the background thread before the handler hears of it.
					storeRegistrationId(id);
					return id;
				} catch (Exception e) {
					// valueOf turns a missing message into the text "null", so onFailure never
					// gets null.
					error = String.valueOf(e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(String id) {
				// Runs on the main thread; a null id means register threw, and error holds why.
				if (id != null) {
					handler.onSuccess(id, true);
				} else {
					handler.onFailure(error);
				}
			}
		}.execute();
	}

	private SharedPreferences preferences() {
		return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The kept id, or "" when there is none or it was made by another version of the app. */
	private String getRegistrationId() {
		SharedPreferences prefs = preferences();
		// An id kept under another version code reads as none, so each new version registers
		// again.
		if (!appVersion().equals(prefs.getString(PROPERTY_APP_VERSION, ""))) {
			return "";
		}
		return prefs.getString(PROPERTY_REG_ID, "");
	}

	private void storeRegistrationId(String registrationId) {
		preferences().edit().putString(PROPERTY_REG_ID, registrationId)
				.putString(PROPERTY_APP_VERSION, appVersion()).commit();
	}

	private String appVersion() {
		try {
			return String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			return "";
		}
	}
}
