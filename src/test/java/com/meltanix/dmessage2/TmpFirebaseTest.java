package com.meltanix.dmessage2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpFirebaseTest {
	static z0.h_2 got;

	@Test
	public void tokenAndPush() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(task -> got = task);
		for (int i = 0; i < 250 && got == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull(got);
		assertTrue("" + got.i(), got.n());
		String token = (String)got.j();
		String fid = app.getSharedPreferences("firebase_installations", 0).getString("fid", null);
		assertNotNull(fid);
		assertTrue(token, token.startsWith(fid + ":"));

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyFirebaseMessagingService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(MyFirebaseMessagingService.class, started).create().startCommand(0, 1);
		assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoConnect", true).commit();
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("k", "v")
				.putExtra("gcm.notification.title", "Hi");
		Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
		Intent connection = shadowOf(app).getNextStartedService();
		assertNotNull("d() starts Connection with autoConnect", connection);
		assertEquals(Connection.class.getName(), connection.getComponent().getClassName());
		System.out.println("TMP token=" + token);
	}
}
