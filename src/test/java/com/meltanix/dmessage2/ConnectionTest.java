/*
 * Drives the app as alice against a Server process, with other users' devices acting as
 * Server.Peer clients that post commands and read what reaches them. Each test stores preferences
 * and the password through main, launches DMessage, then uses await to wait for Connection.state
 * or screen data to settle. After each test, disconnect stops the service, clears Connection's
 * static messages and chat, and ends the server processes. The tests cover connecting and
 * stopping, the contact grid, chat, notifications with speech, info and stat, the password change,
 * reconnecting after network, token and server changes, and starting at boot.
 */
package com.meltanix.dmessage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the app as alice against the server stand-in; the other side, where there is one, is a Server.Peer. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Set by each test that needs a server; it stays null in boot.
	 */
	Server server;
	/**
	 * A server that keepConnection launches itself rather than through Server, so disconnect
	 * destroys it separately.
	 */
	Process restarted;

	@After
	public void disconnect() {
		// The wait of up to 20 s for both DISCONNECTED and no Host.connection comes before the
		// statics are cleared, so the next test starts with no session and no leftover chat state.
		app.stopService(new Intent(app, Connection.class));
		assertTrue(Host.waitFor(() -> Connection.state == Connection.DISCONNECTED && Host.connection == null, 20000));
		Connection.messages = null;
		Connection.chat = null;
		if (server != null)
			server.close();
		if (restarted != null)
			restarted.destroy();
	}

	ActivityController<DMessage> main(boolean autoConnect) {
		// Stores the server URL, alice as user, the autoConnect flag and password "a", then builds
		// DMessage from the launch intent through setup. With autoConnect true the connection
		// starts on its own; otherwise the caller clicks Connect.
		prefs.edit().putString("server", server.url).putString("username", "alice").putBoolean("autoConnect", autoConnect).commit();
		Settings.savePassword(app, "a");
		return Robolectric.buildActivity(DMessage.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	static void await(BooleanSupplier condition) {
		// Fails the test when the condition does not hold within 20 s.
		assertTrue(Host.waitFor(condition, 20000));
	}

	Notification note(int id) {
		// Notifications are looked up by drawable resource ids, such as R.drawable.error.
		return shadowOf(nm).getNotification(id);
	}

	static String text(Notification n, String key) {
		// String.valueOf turns a missing extra into the text "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Another device of the user (password: its first letter), counted online. */
	Server.Peer online(String user, String device) throws Exception {
		Server.Peer p = server.new Peer(user, user.substring(0, 1), device);
		p.post("stat", "");
		p.ack();
		return p;
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		server = new Server("alice:a", "bob:b");
		Server.Peer bob = server.new Peer("bob", "b", "p1");
		// autoConnect is on, so the first step only waits and clicks nothing.
		DMessage main = main(true).get();
		// {menu item (0: autoConnect at start), state}; the other side sees alice on line or not
		int[][] steps = {{0, Connection.CONNECTED}, {R.id.mnuDisconnect, Connection.DISCONNECTED}, {R.id.mnuConnect, Connection.CONNECTED},
				{android.R.id.home, Connection.DISCONNECTED}, {android.R.id.home, Connection.CONNECTED}, {R.id.mnuExit, Connection.DISCONNECTED}};
		// For each pair, the action bar title, the green foreground notification (absent when
		// disconnected) and bob's info answer must all agree with the expected state; home toggles
		// the connection, which is why it appears twice.
		for (int[] step : steps) {
			if (step[0] != 0)
				shadowOf(main).clickMenuItem(step[0]);
			await(() -> Connection.state == step[1]);
			assertEquals(step[1] == Connection.CONNECTED ? "Connected" : "Disconnected", main.getActionBar().getTitle());
			Notification fg = note(R.drawable.meltanix_green);
			assertEquals(step[1] == Connection.CONNECTED ? "Connected" : null, fg == null ? null : text(fg, Notification.EXTRA_TEXT));
			bob.post("info", "alice");
			assertEquals(step[1] == Connection.CONNECTED, bob.next("info").startsWith("info alice: connected on 1 device"));
		}
		// mnuExit, the last step, must also finish the activity.
		assertTrue(main.isFinishing());

		Settings.savePassword(app, "wrong");
		// With a wrong saved password, Connect must end in the error notification with no
		// connection left behind.
		shadowOf(main).clickMenuItem(R.id.mnuConnect);
		await(() -> note(R.drawable.error) != null && Host.connection == null && Connection.state == Connection.DISCONNECTED);
		assertEquals("Wrong user name or password", text(note(R.drawable.error), Notification.EXTRA_TEXT));

		// A server started with --min-version must lead to the update notification and no
		// connection; try-with-resources closes it afterwards.
		try (Server old = new Server("--min-version", "15", "alice:a")) {
			prefs.edit().putString("server", old.url).commit();
			Settings.savePassword(app, "a");
			shadowOf(main).clickMenuItem(R.id.mnuConnect);
			await(() -> note(R.drawable.update) != null && Host.connection == null && Connection.state == Connection.DISCONNECTED);
			assertEquals("Update dMessage", text(note(R.drawable.update), Notification.EXTRA_TITLE));
		}

		// a server that stops answering holds up no stop: the long poll in progress is cut off
		prefs.edit().putString("server", server.url).commit();
		DMessage.UserEntry[] before = main.users;
		shadowOf(main).clickMenuItem(R.id.mnuConnect);
		// Waiting for a new users array shows that the list was fetched after this connect, not
		// left over from before.
		await(() -> Connection.state == Connection.CONNECTED && main.users != before);
		Thread.sleep(500); // back in its "ack"
		// SIGSTOP freezes the server, so the pending request gets no answer; SIGCONT afterwards
		// lets the process run on to be closed.
		new ProcessBuilder("kill", "-STOP", "" + server.process.pid()).start().waitFor();
		long start = System.currentTimeMillis();
		shadowOf(main).clickMenuItem(R.id.mnuDisconnect);
		await(() -> Connection.state == Connection.DISCONNECTED);
		new ProcessBuilder("kill", "-CONT", "" + server.process.pid()).start().waitFor();
		// The disconnect must complete within 5 s even though the frozen server never answered.
		assertTrue(System.currentTimeMillis() - start < 5000);

		// a stop while the login is under way: no "connected" comes after it
		try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Socket[] asked = new Socket[2];
			new Thread(() -> {
				try {
					asked[0] = slow.accept(); // updateCheck: no update
					asked[0].getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
					// Shutting down output ends the HTTP/1.0 reply, which has no body or length.
					asked[0].shutdownOutput();
					asked[1] = slow.accept(); // login: no answer
				} catch (Exception e) {
				}
			}).start();
			prefs.edit().putString("server", "http://127.0.0.1:" + slow.getLocalPort()).commit();
			shadowOf(main).clickMenuItem(R.id.mnuConnect);
			// The disconnect is clicked only once the login request is pending, so the stop lands
			// in the middle of the login.
			await(() -> asked[1] != null);
			shadowOf(main).clickMenuItem(R.id.mnuDisconnect);
			// Reaching DISCONNECTED with no Host.connection shows that no late login result
			// brought the connection back.
			await(() -> Connection.state == Connection.DISCONNECTED && Host.connection == null);
		}
	}

	@Test
	public void contacts() throws Exception {
		server = new Server("alice:a", "bob:b", "carol:c", "dave:d");
		// bob gets two online devices and one message to alice, carol ten devices each sending
		// one, and dave none.
		online("bob", "p1").post("msg", "alice hi");
		online("bob", "p2");
		for (int i = 0; i < 10; i++)
			online("carol", "p" + i).post("msg", "alice " + i);
		ActivityController<DMessage> c = main(false);
		DMessage main = c.get();
		shadowOf(main).clickMenuItem(R.id.mnuConnect);
		// The grid holds four items, one per account, alice included.
		await(() -> main.users != null && main.grid.getChildCount() == 4);
		// name, online icon, online count, envelope, unread count
		Object[][] want = {{"alice", R.drawable.online, null, false, null}, {"bob", R.drawable.online2, null, true, null}, {"carol", R.drawable.online, "10", true, "10"},
				{"dave", R.drawable.offline, null, false, null}};
		// bob shows online2 with no count, carol shows online with 10 devices and 10 unread, and
		// shown maps hidden counters to null.
		for (int i = 0; i < 4; i++) {
			View v = main.grid.getChildAt(i);
			assertEquals(want[i][0], AppStart.name(main, i));
			assertEquals(want[i][1], shadowOf(((ImageView) v.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
			assertEquals(want[i][2], shown(v, R.id.onlineCnt));
			assertEquals(want[i][3], v.findViewById(R.id.imgMsg).getVisibility() == View.VISIBLE);
			assertEquals(want[i][4], shown(v, R.id.newCnt));
		}
		shadowOf(main).clickMenuItem(R.id.mnuDisconnect);
		await(() -> Connection.state == Connection.DISCONNECTED);
		// The first activity is destroyed and a new one is built without connecting, to check that
		// the grid is restored offline with carol still third.
		c.pause().stop().destroy();
		DMessage again = main(false).get();
		Host.run();
		assertEquals("carol", AppStart.name(again, 2));
		assertEquals(4, again.grid.getChildCount());
	}

	static String shown(View item, int id) {
		// Returns the text only while the view is visible and null otherwise, so hidden counters
		// compare equal to null.
		TextView t = item.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	@Test
	public void chat() throws Exception {
		server = new Server("alice:a", "bob:b");
		Server.Peer bob = online("bob", "p1");
		// This message is sent before alice connects, so it has to arrive as history when the chat
		// opens.
		bob.post("msg", "alice earlier");
		ActivityController<DMessage> m = main(true);
		DMessage main = m.get();
		await(() -> main.users != null && main.grid.getChildCount() == 2);
		// Clicking position 1 (bob) starts Chat; that intent then builds the Chat activity while
		// main is paused.
		main.grid.performItemClick(main.grid.getChildAt(1), 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		m.pause();
		ActivityController<Chat> c = Robolectric.buildActivity(Chat.class, open).setup();
		Chat chat = c.get();
		await(() -> chat.messages.size() == 1);
		assertEquals("earlier", chat.messages.get(0).body);

		chat.messageInput.setText("hello");
		// Setting text alone must send a typing notice to bob before any message.
		assertEquals("typing alice", bob.next("typing"));
		chat.sendButton.performClick();
		assertTrue(bob.next("msg").contains("\"body\":\"hello\""));
		chat.messageInput.setText("again");
		// Enter sends the message the same way the button does.
		chat.messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(bob.next("msg").contains("\"body\":\"again\""));
		bob.post("typing", "alice");
		// bob's typing notice must show as a toast.
		await(() -> toast().equals("bob is typing"));

		File pic = new File(util.AppHelper.getStoragePath(app) + "bob/pic.png");
		pic.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		bob.post("msg", "alice file://pic.png");
		// Four messages are expected: earlier, hello, again and the picture.
		await(() -> chat.messages.size() == 4);
		ImageView img = chat.getListAdapter().getView(3, null, chat.getListView()).findViewById(R.id.img);
		assertEquals(View.VISIBLE, img.getVisibility());
		img.performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(pic.getCanonicalPath(), new File(view.getData().getPath()).getCanonicalPath());
		assertEquals("image/*", view.getType());

		shadowOf(chat).clickMenuItem(R.id.mnuInfo);
		await(() -> toast().startsWith("bob: connected on 1 device (peer)"));
		shadowOf(chat).clickMenuItem(R.id.mnuSearchHist);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("EARL");
		// A history search for "EARL" must leave only the earlier message, so matching ignores
		// case; mnuHist7 then brings back all four.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> chat.messages.size() == 1);
		shadowOf(chat).clickMenuItem(R.id.mnuHist7);
		await(() -> chat.messages.size() == 4);

		// back on the list: bob's messages were answered with gotMsg, so none is unread
		c.pause();
		DMessage.UserEntry[] before = main.users;
		// Resuming main must fetch a new users array before newCount is checked.
		m.resume();
		await(() -> main.users != before);
		assertEquals(0, main.users[1].newCount);
	}

	@Test
	public void notifications() throws Exception {
		server = new Server("alice:a", "bob:b", "carol:c");
		Server.Peer bob = server.new Peer("bob", "b", "p1"), carol = server.new Peer("carol", "c", "p1");
		// alice's second device p2 queries the user list to read the server's unread counts.
		Server.Peer alice = server.new Peer("alice", "a", "p2");
		// In "speak" mode only the sender is spoken; in carMode, set below, the text is spoken
		// too.
		prefs.edit().putString("speech", "speak").commit();
		main(true);
		await(() -> Connection.state == Connection.CONNECTED);
		bob.post("msg", "alice hi there");
		await(() -> note(R.drawable.message) != null);
		Notification n = note(R.drawable.message);
		assertEquals("From bob", text(n, Notification.EXTRA_TITLE));
		assertEquals("hi there", text(n, Notification.EXTRA_TEXT));
		assertEquals("new message from bob", shadowOf(Connection.instance.tts).getLastSpokenText());
		// Tapping a notification from a single sender must open Chat for that user.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Chat.class.getName(), open.getComponent().getClassName());
		assertEquals("bob", open.getStringExtra("user"));

		// dismissed: gotAllMsgs, so the next one is carol's alone
		n.deleteIntent.send();
		int i = 0;
		// The loop polls up to 20 times until p2 sees bob with no unread messages, which shows
		// that the dismissal reached the server.
		do {
			assertTrue(i++ < 20);
			Host.run();
			alice.post("userList", "");
		} while (!alice.next("userList").contains("bob\",\"online\":0,\"newMsg\":0"));
		prefs.edit().putString("speech", "carMode").commit();
		carol.post("msg", "alice yo");
		// The wait ends when a new Notification object has replaced n.
		await(() -> note(R.drawable.message) != n);
		assertEquals("From carol", text(note(R.drawable.message), Notification.EXTRA_TITLE));
		assertEquals("new message from carol: yo", shadowOf(Connection.instance.tts).getLastSpokenText());

		bob.post("msg", "alice again");
		// With two senders the title joins their names, the text lists one line each, and a tap
		// opens the main list instead of a chat.
		await(() -> text(note(R.drawable.message), Notification.EXTRA_TITLE).equals("From bob, carol"));
		assertEquals("bob: again\ncarol: yo", text(note(R.drawable.message), Notification.EXTRA_TEXT));
		assertEquals(DMessage.class.getName(), shadowOf(note(R.drawable.message).contentIntent).getSavedIntent().getComponent().getClassName());

		// A server alert must set the text to "Alert" and put the message in the big text.
		server.command("alert alice the server restarts");
		await(() -> text(note(R.drawable.message), Notification.EXTRA_TEXT).equals("Alert"));
		assertEquals("the server restarts", text(note(R.drawable.message), Notification.EXTRA_BIG_TEXT));
	}

	@Test
	public void infoAndStat() throws Exception {
		server = new Server("alice:a", "bob:b");
		online("bob", "p1");
		DMessage main = main(true).get();
		await(() -> main.users != null);
		shadowOf(main).clickMenuItem(R.id.mnuStat);
		// The stat must count two accounts, two sessions and two online: alice's session and bob's
		// peer.
		await(() -> toast().startsWith("accounts=2 sessions=2 online=2 messages=0"));
		// A RoboMenuItem whose menu info holds position 1 acts as a context pick on bob's grid
		// item.
		main.onContextItemSelected(new RoboMenuItem(R.id.mnuInfo) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 1, 0);
			}
		});
		await(() -> toast().startsWith("bob: connected on 1 device (peer)"));
	}

	@Test
	public void changePassword() throws Exception {
		server = new Server("alice:a");
		DMessage main = main(true).get();
		await(() -> Connection.state == Connection.CONNECTED);
		shadowOf(main).clickMenuItem(R.id.mnuSettings);
		// Settings is built from the intent that main started, and its changePassword preference
		// then starts dlgPassword.
		ActivityController<Settings> s = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup();
		s.get().findPreference("changePassword").performClick(s.get().getPreferenceScreen());
		Intent ask = shadowOf(s.get()).getNextStartedActivity();
		dlgPassword dlg = Robolectric.buildActivity(dlgPassword.class, ask).setup().get();
		dlg.passwordField.setText("new");
		dlg.confirmField.setText("new");
		dlg.btnOk.performClick();
		assertTrue(dlg.isFinishing());
		// The dialog's result is passed to Settings by hand, and this must lead to the
		// confirmation toast and the new saved password.
		shadowOf(s.get()).receiveResult(ask, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
		await(() -> toast().equals("The new password is set."));
		assertEquals("new", Settings.getPassword(app));
		shadowOf(main).clickMenuItem(R.id.mnuDisconnect);
		await(() -> Connection.state == Connection.DISCONNECTED);
		// Connecting again after a disconnect shows that the server accepts the new password.
		shadowOf(main).clickMenuItem(R.id.mnuConnect);
		await(() -> Connection.state == Connection.CONNECTED);
	}

	@Test
	public void keepConnection() throws Exception {
		server = new Server("alice:a");
		main(true);
		await(() -> Connection.state == Connection.CONNECTED);
		// UUID changes with each login, so a different value marks a fresh login.
		String uuid = prefs.getString("UUID", "");
		// A connectivity broadcast for a connected mobile network must make the app log in again
		// while staying CONNECTED.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)));
		await(() -> Connection.state == Connection.CONNECTED && !prefs.getString("UUID", "").equals(uuid));
		// a new push token logs in again, and login sends the saved token
		String uuid2 = prefs.getString("UUID", "");
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("new token");
		await(() -> Connection.state == Connection.CONNECTED && !prefs.getString("UUID", "").equals(uuid2));

		// the stand-in restarts on its port; the alarm's ping, then screen-on, connect again
		String port = "" + URI.create(server.url).getPort();
		// The original server process is taken over here, so each round can kill it and relaunch a
		// server on the same port.
		restarted = server.process;
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Runnable[] reconnect = {() -> shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm()),
				() -> app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON))};
		for (Runnable r : reconnect) {
			restarted.destroy();
			restarted.waitFor();
			// Killing the server must move the app to RECONNECTING before a new process starts.
			await(() -> Connection.state == Connection.RECONNECTING);
			restarted = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ChatServer.java", port, "alice:a").start();
			// Reading one line waits for the relaunched server's first output before the trigger
			// runs.
			new BufferedReader(new InputStreamReader(restarted.getInputStream())).readLine();
			// The first round fires the next scheduled alarm and the second sends screen-on; each
			// must bring the app back to CONNECTED.
			r.run();
			await(() -> Connection.state == Connection.CONNECTED);
		}
	}

	@Test
	public void boot() {
		// With no active network, a boot broadcast with autoRun off must create no connection,
		// while with autoRun on it must start one that shows Connecting.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		app.sendBroadcast(boot);
		Host.run();
		assertNull(Host.connection);
		prefs.edit().putBoolean("autoRun", true).commit();
		app.sendBroadcast(boot);
		Host.run();
		assertNotNull(Host.connection);
		assertEquals(app.getString(R.string.Connecting), text(note(R.drawable.meltanix_green), Notification.EXTRA_TEXT));
	}
}
