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
 * Keeps location updates coming while the app runs, so that the last known fix of each provider
 * stays fresh, and shares the location manager with the rest of the app.
 */
public class LocationService extends Service implements LocationListener {

	/**
	 * Static and set in onCreate, so it is null until the service has been created.
	 */
	public static LocationManager locationManager;
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 10;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Every provider is asked for updates at least 60 s and 10 m apart; one refused for lack
		// of permission is skipped, and the others still run.
		for (String provider : locationManager.getAllProviders()) {
			try {
				locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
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
