/*
 * Tests the app's push path under Robolectric: the Connection service storing a push token on
 * first start, push messages to MyFirebaseMessagingService starting Connection only when
 * autoConnect is set, a new messaging token being saved, and the token branches of Installations.
 * Host.waitFor runs the main looper and the started services between checks. stop() shuts
 * Connection down and waits until it reports DISCONNECTED and Host has dropped its controller, so
 * each test ends with no running service. put rewrites the stored installation state so each
 * branch of getToken can be reached in turn.
 */
package com.meltanix.dmessage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;

import installations.Installations;
import installations.InstallationsException;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push token, push messages and new tokens through the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The preferences file Installations reads and writes; the tests check its fid, status and
	 * expiry and rewrite them through put.
	 */
	final SharedPreferences store = app.getSharedPreferences("firebase_installations", Context.MODE_PRIVATE);

	@Test
	public void firstStartStoresToken() {
		app.startService(new Intent(app, Connection.class));
		// The empty default makes an absent token read as not stored, so the wait ends only once a
		// non-empty token is written.
		boolean stored = Host.waitFor(() -> !prefs.getString("token", "").isEmpty(), 10000);
		// Stopping before the assertions keeps a failure from leaving Connection running into the
		// next test.
		stop();
		assertTrue("token stored", stored);
		// The stored push token must begin with the installation's fid and a colon.
		assertTrue(prefs.getString("token", "").startsWith(store.getString("fid", null) + ":"));
	}

	@Test
	public void pushStartsConnection() {
		push();
		// Without autoConnect the push must not queue any service start.
		assertNull("no autoConnect: nothing started", shadowOf(app).peekNextStartedService());
		// commit writes synchronously, so the second push already sees the flag.
		prefs.edit().putBoolean("autoConnect", true).commit();
		push();
		// Connection.instance is set only after a Host round has created the service from its
		// start intent.
		boolean started = Host.waitFor(() -> Connection.instance != null, 10000);
		stop();
		assertTrue("Connection started", started);
	}

	@Test
	public void newTokenStored() throws InterruptedException {
		Task<String> task = FirebaseMessaging.getInstance().getToken();
		// not Host.run: it drops the services other than Connection
		for (int n = 0; n < 200 && !task.isSuccessful(); n++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The token fetch is expected to have queued a start of MyFirebaseMessagingService, which
		// stays in the queue because Host.run was not used.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(MyFirebaseMessagingService.class.getName(), i.getComponent().getClassName());
		// Running the start command delivers the new token, which must end up under "token".
		Robolectric.buildService(MyFirebaseMessagingService.class, i).create().startCommand(0, 1);
		assertEquals(task.getResult(), prefs.getString("token", ""));
	}

	@Test
	public void generateFidBranches() {
		Installations inst = new Installations(FirebaseApp.getInstance());
		// With an empty store this call registers: status becomes REGISTERED, the fid is cached,
		// and the auth token begins with the fid and a dot.
		String token = (String) token(inst, false);
		String fid = store.getString("fid", null);
		assertEquals("registered", "REGISTERED", store.getString("status", null));
		assertTrue(token.startsWith(fid + "."));
		assertEquals(fid, inst.cachedFid);
		// An unexpired token comes back unchanged.
		assertEquals("valid: nothing", token, token(inst, false));
		// A forced call fetches a new auth token but keeps the fid.
		String forced = (String) token(inst, true);
		assertNotEquals("forced: new token", token, forced);
		assertEquals("same fid", fid, store.getString("fid", null));
		long now = System.currentTimeMillis();
		// With expiry only one minute ahead, even a non-forced call fetches a new token while
		// keeping the fid.
		store.edit().putLong("expiry", now + 60000).commit();
		assertNotEquals("near expiry: refresh", forced, token(inst, false));
		assertEquals(fid, store.getString("fid", null));
		// A REGISTER_ERROR status makes the next call register under a new fid.
		put("REGISTER_ERROR", fid, null, 0);
		token(inst, false);
		assertNotEquals("error: registers anew", fid, store.getString("fid", null));

		put("REGISTERED", "f", "g.x", now + 3600000);
		// A forced refresh of this registration fails with code REFUSED.
		assertEquals(InstallationsException.REFUSED, ((InstallationsException) token(inst, true)).code);
		// Null values remove the keys, as SharedPreferences.Editor.putString does with null; the
		// first call then fails with IOException and the second obtains a new id.
		put("REGISTERED", null, null, 0);
		assertTrue("no fid", token(inst, false) instanceof IOException);
		assertTrue("then a new id", token(inst, false) instanceof String);
		// With no active network, an unregistered installation fails with code UNAVAILABLE.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		put("UNREGISTERED", null, null, 0);
		assertEquals(InstallationsException.UNAVAILABLE, ((InstallationsException) token(inst, false)).code);
	}

	/**
	 * creation is always reset to 0.
	 */
	void put(String status, String fid, String auth, long expiry) {
		store.edit().putString("status", status).putString("fid", fid).putString("authToken", auth)
				.putLong("creation", 0).putLong("expiry", expiry).commit();
	}

	/** The auth token the installation gives, or its failure. */
	static Object token(Installations inst, boolean force) {
		Task<InstallationTokenResult> t = inst.getToken(force);
		// Asserting completion makes a hang fail here instead of inside getResult.
		assertTrue(Host.waitFor(() -> t.isComplete(), 10000));
		// Returning the exception as a value lets callers test its type and code.
		return t.isSuccessful() ? t.getResult().getToken() : t.getException();
	}

	void push() {
		// A MESSAGING_EVENT intent with a sender and a notification title, delivered the way a
		// received push message would be.
		Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("from", "server").putExtra("gcm.notification.title", "hi")).create().startCommand(0, 1);
	}

	static void stop() {
		Application app = RuntimeEnvironment.getApplication();
		app.stopService(new Intent(app, Connection.class));
		// Both conditions are needed: the state flag and Host having destroyed its controller.
		assertTrue(Host.waitFor(() -> Connection.state == Connection.DISCONNECTED && Host.connection == null, 10000));
	}
}
