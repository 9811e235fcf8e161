// Stand-in for Firebase's FirebaseMessaging: getToken makes the messaging token from the
// installation id and auth token (installations.Installations, which stands in for the server).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Base64;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.InstallationTokenResult;

import installations.Installations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class FirebaseMessaging {
	private static FirebaseMessaging instance;

	private final FirebaseApp app;
	private final Installations installations;

	private FirebaseMessaging(FirebaseApp app) {
		this.app = app;
		this.installations = new Installations(app);
	}

	public static synchronized FirebaseMessaging getInstance() {
		FirebaseApp app = FirebaseApp.getInstance();
		if (instance == null || instance.app != app)
			instance = new FirebaseMessaging(app);
		return instance;
	}

	/**
	 * Completes with the messaging token "fid:hash of fid and auth token", or with the failure of
	 * the installation. A token other than the last one made goes to the app's messaging service.
	 */
	public Task<String> getToken() {
		final TaskCompletionSource<String> task = new TaskCompletionSource<>();
		installations.getToken(false).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
			@Override
			public void onComplete(Task<InstallationTokenResult> installation) {
				if (!installation.isSuccessful()) {
					task.setException(installation.getException());
					return;
				}
				String fid;
				synchronized (installations) {
					fid = installations.cachedFid;
				}
				String authToken = installation.getResult().getToken();
				String token = fid + ":" + hash(fid + ":" + authToken);
				deliverIfNew(token);
				task.setResult(token);
			}
		});
		return task.getTask();
	}

	private static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(text.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest,
					Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// Starts the service that the manifest registers for MESSAGING_EVENT with ACTION_NEW_TOKEN. The
	// token is remembered only once handed over, so a refused start is tried again next time.
	private void deliverIfNew(String token) {
		Context context = app.applicationContext;
		SharedPreferences prefs = context.getSharedPreferences("firebase_messaging",
				Context.MODE_PRIVATE);
		if (token.equals(prefs.getString("token", null)))
			return;
		Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
				.setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
		if (services.isEmpty())
			return;
		ServiceInfo service = services.get(0).serviceInfo;
		Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
				.setClassName(service.packageName, service.name)
				.putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
		try {
			context.startService(intent);
		} catch (IllegalStateException | SecurityException e) {
			// not allowed while the app is in the background
			return;
		}
		prefs.edit().putString("token", token).apply();
	}
}
