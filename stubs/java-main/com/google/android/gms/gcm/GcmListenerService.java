package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stands in for com.google.android.gms.gcm.GcmListenerService of play-services-gcm (not served):
 * a service started with a push message, an intent of the action
 * com.google.android.c2dm.intent.RECEIVE with the sender in its extra "from" and the message's
 * data in its other extras, hands the message to onMessageReceived.
 */
public abstract class GcmListenerService extends Service {

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
				Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
				String from = data.getString("from");
				data.remove("from");
				onMessageReceived(from, data);
			}
		} finally {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}
}
