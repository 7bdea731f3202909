package com.brisaria.kelloggs.app;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/** Closes each stream that is open; a null one is skipped. */
	public static void closeTheResorceStream(Closeable... streams) {
		for (Closeable stream : streams) {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** The current time as dd-MM-yyyy HH:mm:ss; the part before the space is the date jobs keep as dateToCheck. */
	public static String currentTimeInReadFormat() {
		// SimpleDateFormat isn't thread-safe, so a new one is made on each call.
		return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
	}

	/** The date (dd-MM-yyyy) of the given epoch milliseconds. */
	public static String milliSecToDate(String millis) {
		// Uses the device's time zone: "0" gives "01-01-1970" only where the zone is at or ahead
		// of UTC. Text that isn't a number throws.
		return new SimpleDateFormat("dd-MM-yyyy").format(new Date(Long.parseLong(millis)));
	}

	/** The given time less LOGS_KEEPING_DURATION days: jobs made before it are old enough to delete. */
	public static String getTimeInMilliToDelete(String serverMillis) {
		// With a value of 7 days, "1000000000" gives "395200000".
		return String.valueOf(Long.parseLong(serverMillis) - TimeUnit.DAYS.toMillis(Constants.LOGS_KEEPING_DURATION));
	}

	/** A copy of json that holds only key. */
	public static JSONObject removeOtherKeys(JSONObject json, String key) throws JSONException {
		JSONObject result = new JSONObject();
		if (json.has(key)) {
			result.put(key, json.get(key));
		}
		return result;
	}
}
