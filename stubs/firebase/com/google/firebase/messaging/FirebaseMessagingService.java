// Stand-in for Firebase's FirebaseMessagingService: onMessageReceived and onNewToken are both
// called on the main thread from the intent the service is started with.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;

public class FirebaseMessagingService extends Service {
	/** A push: its string extras are the data; EXTRA_TITLE, when present, the notification title. */
	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	public static final String EXTRA_TITLE = "gcm.notification.title";
	/** A new messaging token in EXTRA_TOKEN, sent by FirebaseMessaging.getToken. */
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
	public static final String EXTRA_TOKEN = "token";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent == null) ? null : intent.getAction();
		if (ACTION_MESSAGING_EVENT.equals(action)) {
			onMessageReceived(message(intent.getExtras()));
		} else if (ACTION_NEW_TOKEN.equals(action)) {
			onNewToken(intent.getStringExtra(EXTRA_TOKEN));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private static RemoteMessage message(Bundle extras) {
		HashMap<String, String> data = new HashMap<>();
		String title = null;
		if (extras != null) {
			title = extras.getString(EXTRA_TITLE);
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof String && !key.equals(EXTRA_TITLE))
					data.put(key, (String)value);
			}
		}
		return new RemoteMessage(data, (title == null) ? null : new RemoteMessage.Notification(title));
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
