// Stand-in for Google's push service listener (Google Play services GCM), which no registry
// serves: a push message is delivered by starting the service with an intent whose extras are
// the message's data; "from" names the sender.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final Bundle data = intent != null && intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
		final String from = data.getString("from");
		data.remove("from");
		new Thread(new Runnable() {
			@Override
			public void run() {
				onMessageReceived(from, data);
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
