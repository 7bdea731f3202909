/*
 * Keeps a shared, fixed-length history of location fixes: the first start seeds it from each
 * provider's last known fix and subscribes to every provider, and each later fix shifts the
 * history down one slot. The array's length caps how many fixes are kept; the oldest is dropped.
 */
package com.brisaria.kelloggs.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Listens to every location provider and keeps the latest fixes, newest first, in
 * GCMPlugin.GPS_FROM_SERVICE as rows of {lat, lng, accuracy, time}.
 */
public class NewLocationService extends Service implements LocationListener {

	private LocationManager locationManager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start command registers listeners; later starts reuse them, so updates
		// are not requested twice.
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			for (String provider : locationManager.getAllProviders()) {
				try {
					Location last = locationManager.getLastKnownLocation(provider);
					if (last != null) {
						onLocationChanged(last);
					}
					// Zero minimum time and distance ask for every update the provider produces.
					locationManager.requestLocationUpdates(provider, 0, 0, this);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
		// START_STICKY asks Android to recreate the service after the system kills it.
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		String[][] fixes = GCMPlugin.GPS_FROM_SERVICE;
		// Locking on the array itself lets readers that also synchronize on it see whole shifts
		// only.
		synchronized (fixes) {
			// Shifts from the end so no row is overwritten before it moves: with length 3, [a, b,
			// c] becomes [new, a, b] and c is dropped.
			for (int i = fixes.length - 1; i > 0; i--) {
				fixes[i] = fixes[i - 1];
			}
			fixes[0] = new String[] { location.getLatitude() + "", location.getLongitude() + "",
					location.getAccuracy() + "", location.getTime() + "" };
		}
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
