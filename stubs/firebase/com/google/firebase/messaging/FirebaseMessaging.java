// Stand-in for Firebase's FirebaseMessaging: getToken makes the messaging token from the
// installation id and auth token (installations.Installations, which stands in for the server).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Base64;

import com.google.firebase.a_2;

import installations.Installations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import z0.c_2;
import z0.h_2;

public final class FirebaseMessaging {
	private static FirebaseMessaging instance;

	private final a_2 app;
	private final Installations installations;

	private FirebaseMessaging(a_2 app) {
		this.app = app;
		this.installations = new Installations(app);
	}

	public static synchronized FirebaseMessaging getInstance() {
		a_2 app = a_2.getInstance();
		if (instance == null || instance.app != app)
			instance = new FirebaseMessaging(app);
		return instance;
	}

	/**
	 * Completes with the messaging token "fid:hash of fid and auth token", or with the failure of
	 * the installation. A token other than the last one made goes to the app's messaging service.
	 */
	public h_2 getToken() {
		final h_2 task = new h_2();
		installations.getToken(false).addOnSuccessListener(new c_2() {
			@Override
			public void b(h_2 installation) {
				if (!installation.n()) {
					task.fail(installation.i());
					return;
				}
				String fid;
				synchronized (installations) {
					fid = installations.cachedFid;
				}
				String authToken = ((com.google.firebase.installations.a_2)installation.j()).a();
				String token = fid + ":" + hash(fid + ":" + authToken);
				deliverIfNew(token);
				task.complete(token);
			}
		});
		return task;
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
		Context context = app.a;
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
