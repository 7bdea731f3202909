package com.brisaria.kelloggs.app;

import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the app's settings (app.properties) and a client's own settings (CLIENT.properties), both
 * shipped as resources of the app.
 */
public class ReadPropertyFile {

	private static final String SETTINGS_FILE = "app.properties";
	private static Properties settings;

	private static Properties load(String fileName) {
		Properties properties = new Properties();
		// Read from the class path; a missing file gives empty settings rather than an error.
		InputStream in = ReadPropertyFile.class.getClassLoader().getResourceAsStream(fileName);
		if (in != null) {
			try {
				properties.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Utils.closeTheResorceStream(in);
			}
		}
		return properties;
	}

	/**
	 * Synchronized so the file is loaded once even when threads ask together; a file that fails to
	 * load stays empty for the app's life.
	 */
	private static synchronized Properties settings() {
		if (settings == null) {
			settings = load(SETTINGS_FILE);
		}
		return settings;
	}

	/** The value of key, or null when the settings hold no such key. */
	public static String getProperty(String key) {
		return settings().getProperty(key);
	}

	public static JSONObject getAllProperty() throws JSONException {
		return toJSON(settings());
	}

	/** The settings of the given client; an unknown client has none. */
	public static JSONObject getAllProperty(String client) throws JSONException {
		// Loaded afresh on each call, unlike the app settings.
		return toJSON(load(client + ".properties"));
	}

	private static JSONObject toJSON(Properties properties) throws JSONException {
		JSONObject json = new JSONObject();
		for (String key : properties.stringPropertyNames()) {
			json.put(key, properties.getProperty(key));
		}
		return json;
	}
}
