/*
 * Robolectric tests of the Settings screen, the dlgPassword dialog, the DMessage menu items for
 * about and logging, and the NDK helpers for auth keys, password encoding, hashYMD and
 * SyncNDK.formatSize. Settings is driven by tapping its list entries through click, which idles
 * the main looper so the tap's work is done before the assertions. Tests that need a live
 * Connection start it from the DMessage menu, run Host rounds, and stop it in a finally block. ymd
 * recomputes in the test the date-bound hash that hashYMD must match.
 */
package com.meltanix.dmessage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** NDK and SyncNDK.formatSize, and the settings, password, about and log jobs that use them. */
@RunWith(RobolectricTestRunner.class)
public class NativeSettingsTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@After
	public void tearDown() {
		// messages is static and outlives each test, so clearing it keeps one test's messages from
		// reaching the next.
		Connection.messages = null;
	}

	@Test
	public void settingsScreen() {
		prefs.edit().putString("server", "http://s").putString("username", "alice").commit();
		// Saved through savePassword, so the summary masks the three characters as three stars.
		Settings.savePassword(app, "abc");
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals("http://s", s.findPreference("server").getSummary());
		assertEquals("alice", s.findPreference("username").getSummary());
		assertEquals("***", s.passwordPreference.getSummary());
		// With no bgSync value stored, the summary shows the Wi-Fi only choice.
		assertEquals("Wi-Fi only", s.findPreference("bgSync").getSummary());

		click(s, "password");
		((EditTextPreference) s.passwordPreference).getEditText().setText("secret7");
		// The positive button commits the typed text; idling then runs the preference's change
		// handling.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(s.getMainLooper()).idle();
		String pwd = prefs.getString("pwd", "");
		// The stored "pwd" value must be printable and must not contain the plain password, while
		// getPassword still returns it.
		assertTrue(pwd, pwd.matches("\\p{Print}+") && !pwd.contains("secret7"));
		assertEquals("secret7", Settings.getPassword(app));
		// The summary shows one star per character, seven for "secret7".
		assertEquals("*******", s.passwordPreference.getSummary());

		// Each server menu item writes the server preference and updates its summary.
		s.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSetTestHttpServer));
		assertEquals(app.getString(R.string.http_test_server), prefs.getString("server", ""));
		assertEquals(app.getString(R.string.http_test_server), s.findPreference("server").getSummary());
		s.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSetMeltanixHttpServer));
		assertEquals(app.getString(R.string.https_chat_meltanix_com), prefs.getString("server", ""));
	}

	@Test
	public void changePasswordOnlyWhenConnected() {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		click(s, "changePassword");
		// While disconnected the change-password entry starts nothing.
		assertNull(shadowOf(s).getNextStartedActivity());
		// state is static, so the finally block restores DISCONNECTED for the tests that follow.
		Connection.state = Connection.CONNECTED;
		try {
			click(s, "changePassword");
		} finally {
			Connection.state = Connection.DISCONNECTED;
		}
		// When connected, the entry opens dlgPassword for a result.
		assertEquals(dlgPassword.class.getName(), shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void speechTest() {
		DMessage main = Robolectric.buildActivity(DMessage.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSettings));
		// Settings is built from the intent the menu item started, as the app would open it.
		Settings s = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
		click(s, "speechTest");
		// Before connecting, the speech test only shows the Disconnected toast.
		assertEquals(app.getString(R.string.Disconnected), ShadowToast.getTextOfLatestToast());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.mnuConnect));
		// One Host round creates the Connection service, so Connection.instance and its
		// text-to-speech engine exist.
		Host.run();
		try {
			ShadowTextToSpeech tts = shadowOf(Connection.instance.tts);
			click(s, "speechTest");
			assertEquals(app.getString(R.string.speechTest), tts.getLastSpokenText());
			// the engine reports a failed start
			tts.getOnInitListener().onInit(TextToSpeech.ERROR);
			click(s, "speechTest");
			// After a failed engine start the speech test reports text-to-speech as disabled
			// instead of speaking.
			assertEquals(app.getString(R.string.ttsDisabled), ShadowToast.getTextOfLatestToast());
		} finally {
			// Waits up to 20 seconds so the service is gone before the next test.
			main.stopConnection();
			assertTrue(Host.waitFor(() -> Connection.state == Connection.DISCONNECTED, 20000));
		}
	}

	@Test
	public void passwordDialog() {
		dlgPassword d = Robolectric.buildActivity(dlgPassword.class).setup().get();
		// A mismatched pair and an empty pair both show the pwdNotMatch alert and leave the dialog
		// open, so an empty password is refused even when both fields agree.
		for (String[] p : new String[][] {{"abc", "abd"}, {"", ""}}) {
			d.passwordField.setText(p[0]);
			d.confirmField.setText(p[1]);
			d.btnOk.performClick();
			AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(a.isShowing());
			assertEquals(app.getString(R.string.pwdNotMatch), shadowOf(a).getMessage());
			a.dismiss();
			assertFalse(d.isFinishing());
		}
		d.passwordField.setText("abd");
		d.confirmField.setText("abd");
		ok(d, "abd");

		// The "ask" extra hides the confirm field, so a single entry is accepted.
		d = Robolectric.buildActivity(dlgPassword.class, new Intent(app, dlgPassword.class).putExtra("ask", true)).setup().get();
		assertEquals(View.GONE, d.confirmField.getVisibility());
		d.passwordField.setText("xyz");
		ok(d, "xyz");
	}

	@Test
	public void about() {
		DMessage main = Robolectric.buildActivity(DMessage.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.mnuAbout));
		Msg m = Robolectric.buildActivity(Msg.class, shadowOf(main).getNextStartedActivity()).setup().get();
		String about = NDK.about();
		// The text must contain "dMessage", then non-digits, then 14, and also mention
		// libdMessage; the Msg screen shows exactly this text.
		assertTrue(about, Pattern.compile("dMessage\\D*14").matcher(about).find() && about.contains("libdMessage"));
		assertEquals(about, ((TextView) m.findViewById(R.id.tvMsg)).getText().toString());
	}

	@Test
	public void logging() {
		DMessage main = Robolectric.buildActivity(DMessage.class).setup().get();
		shadowOf(main).clearNextStartedActivities(); // the permission request
		// The first pass turns logging on and the second off, since each tap flips the preference.
		for (boolean on : new boolean[] {true, false}) {
			main.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSettings));
			Intent i = shadowOf(main).getNextStartedActivity();
			click(Robolectric.buildActivity(Settings.class, i).setup().get(), "log");
			// The default is the opposite value, so a missing preference fails the check.
			assertEquals(on, prefs.getBoolean("log", !on));
			// Returning from Settings is what applies the log preference to Connection.log.
			shadowOf(main).receiveResult(i, Activity.RESULT_CANCELED, null);
			assertEquals(on, Connection.log.isEnabled());
			// When logging is on, logFile names a file that must exist.
			File log = on ? new File((String) Connection.log.logFile) : null;
			assertTrue(!on || log.isFile());
			// With logging off, both log menu items open nothing.
			assertEquals(on ? Uri.fromFile(log) : null, view(main, R.id.mnuViewLog));
			assertEquals(on ? Uri.fromFile(log.getParentFile()) : null, view(main, R.id.mnuOpenLogDir));
		}
	}

	@Test
	public void encodeDecode() {
		// deviceInfo is the device part of the encoding; changing it or the key must break
		// decoding.
		String key = NDK.mkAuthKey(), dev = Settings.deviceInfo;
		// A key is at least 16 hex digits, and two calls give different keys.
		assertTrue(key, key.matches("[0-9a-fA-F]{16,}"));
		assertNotEquals(key, NDK.mkAuthKey());
		String pwd = "pä ss:wörd€ ".repeat(4); // more than one 32-byte block
		String enc = NDK.encode(dev, key, pwd);
		// The encoded form must be printable and must not show a fragment of the plain text.
		assertTrue(enc, enc.matches("\\p{Print}+") && !enc.contains("ss:w"));
		assertEquals(pwd, NDK.decode(dev, key, enc));
		// Empty input decodes to empty, whether given directly or as the encoding of an empty
		// string.
		assertEquals("", NDK.decode(dev, key, ""));
		assertEquals("", NDK.decode(dev, key, NDK.encode(dev, key, "")));
		// A different key or a changed device string must not recover the password.
		assertNotEquals(pwd, NDK.decode(dev, NDK.mkAuthKey(), enc));
		assertNotEquals(pwd, NDK.decode(dev + "x", key, enc));
	}

	@Test
	public void hashYMD() throws Exception {
		long now = System.currentTimeMillis();
		String h = NDK.hashYMD("sécret");
		assertEquals(ymd("sécret", now), h);
		// Shifting the time back one day changes the hash, so the UTC date is part of the hashed
		// input.
		assertNotEquals(ymd("sécret", now - 86400000L), h);
		assertNotEquals(h, NDK.hashYMD("sécret2"));
	}

	@Test
	public void formatSize() {
		// Worked cases: 1536 is 1.5 times 1024, giving "1.5 KB"; 1047552 is 1023 times 1024,
		// giving "1023.0 KB"; 1048575, one byte under a megabyte, must read "1.0 MB" rather than
		// "1024.0 KB"; 1L << 50 stays in TB as "1024.0 TB".
		long[] in = {0, 1023, 1024, 1536, 1047552, 1048575, 1048576, 2L << 20, 1L << 30, 1L << 40, 1L << 50};
		String[] out = {"0 B", "1023 B", "1.0 KB", "1.5 KB", "1023.0 KB", "1.0 MB", "1.0 MB", "2.0 MB", "1.0 GB", "1.0 TB", "1024.0 TB"};
		for (int i = 0; i < in.length; i++)
			assertEquals(out[i], SyncNDK.formatSize(in[i]));
	}

	/** Clicks the entry in the screen's list, as a tap does. */
	static void click(Settings s, String key) {
		ListView l = s.getListView();
		// Finds the position whose adapter item is the preference for key and clicks it as a tap
		// would; an unknown key clicks nothing.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) == s.findPreference(key))
				l.performItemClick(null, i, i);
		// Idling runs the work the click posted to the main looper.
		shadowOf(s.getMainLooper()).idle();
	}

	static void ok(dlgPassword d, String pwd) {
		// OK must finish the dialog with RESULT_OK and the password in the "pwd" extra.
		d.btnOk.performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(pwd, shadowOf(d).getResultIntent().getStringExtra("pwd"));
	}

	/** The file the menu item opens (ACTION_VIEW), null when it opens nothing. */
	static Uri view(DMessage main, int item) {
		main.onOptionsItemSelected(new RoboMenuItem(item));
		// Null when the menu item started no activity, which is how a disabled log shows up.
		Intent v = shadowOf(main).getNextStartedActivity();
		assertTrue(v == null || Intent.ACTION_VIEW.equals(v.getAction()));
		return v == null ? null : v.getData();
	}

	static String ymd(String secret, long time) throws Exception {
		// SHA-256 of the secret, a colon and the UTC date as yyyyMMdd, for example "sécret:"
		// followed by today's eight digits.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder s = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest((secret + ":" + f.format(new Date(time))).getBytes(StandardCharsets.UTF_8)))
			s.append(String.format("%02x", b));
		return s.toString();
	}
}
