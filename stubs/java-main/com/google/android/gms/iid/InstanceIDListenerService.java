package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for com.google.android.gms.iid.InstanceIDListenerService of play-services-iid (not
 * served): a service started with an intent of the action com.google.android.gms.iid.InstanceID,
 * which tells that the instance ID token changed, calls onTokenRefresh.
 */
public abstract class InstanceIDListenerService extends Service {

	private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction()))
				onTokenRefresh();
		} finally {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}
}
