/*
 * Gives one stable UUID per install: the first call derives it and saves it in private
 * preferences, and later calls read it back.
 */
package com.brisaria.kelloggs.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/** A UUID for this device, made once from its Android id (or at random) and kept. */
public class DeviceUUID {

	private static final String PREFERENCES = "device_id";
	private static final String PROPERTY_UUID = "device_uuid";
	private final Context context;

	public DeviceUUID(Context context) {
		this.context = context;
	}

	public UUID getDeviceUUID() {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String kept = prefs.getString(PROPERTY_UUID, null);
		if (kept != null) {
			return UUID.fromString(kept);
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The same Android id always hashes to the same name-based UUID; a missing or empty one
		// falls back to a random UUID.
		UUID uuid = androidId != null && !androidId.isEmpty()
				? UUID.nameUUIDFromBytes(androidId.getBytes())
				: UUID.randomUUID();
		// commit writes at once, so the id is stored before it is returned.
		prefs.edit().putString(PROPERTY_UUID, uuid.toString()).commit();
		return uuid;
	}
}
