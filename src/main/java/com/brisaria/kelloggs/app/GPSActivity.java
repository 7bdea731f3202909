/*
 * Checks that GPS is on before letting the caller go on: if it already is, the activity closes at
 * once; otherwise a dialog offers the system location settings and the state is read again on
 * return. The caller always gets RESULT_OK and must read the answer from the isGPSOn extra.
 */
package com.brisaria.kelloggs.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Asks the user to turn location on, and finishes with the extra isGPSOn: Y when GPS is on, N
 * when the user declines or comes back from the settings with it still off.
 */
public class GPSActivity extends Activity {

	/**
	 * Lets onActivityResult tell the return from the location settings screen apart from any other
	 * result.
	 */
	static final int LOCATION_SETTINGS_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked before any dialog is built, so an enabled GPS never shows UI.
		if (isGPSOn()) {
			finishWith("Y");
			return;
		}
		// The dialog can't be cancelled, so the user must pick one of the two buttons, each of
		// which ends the activity with an answer.
		new AlertDialog.Builder(this)
				.setTitle("Location is off")
				.setMessage("This app needs your location. Turn on GPS?")
				.setCancelable(false)
				.setPositiveButton("Turn on", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS_REQUEST);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishWith("N");
					}
				})
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOCATION_SETTINGS_REQUEST) {
			// resultCode is ignored and the provider is checked again, since only its actual state
			// after the settings screen matters.
			finishWith(isGPSOn() ? "Y" : "N");
		}
	}

	private boolean isGPSOn() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void finishWith(String isGPSOn) {
		setResult(RESULT_OK, new Intent().putExtra("isGPSOn", isGPSOn));
		finish();
	}
}
