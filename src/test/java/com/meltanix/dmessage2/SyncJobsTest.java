/*
 * Runs the app as alice against a Server started with the accounts alice, bob and carol, with bob,
 * and in some tests a second alice device or carol, as Peer clients posting requests and reading
 * replies. connect() must run first in each test: it starts the server and the bob peer, stores
 * the login settings, opens DMessage with the given intent and waits for the connection. Syncs are
 * started from the menu, the foreground notification's action, a peer's doSync command or a share;
 * result() then waits until the sync has ended and returns its notification, and the peers' file
 * trees, notes and messages show what was sent. disconnect() stops the connection and closes the
 * server after each test that connected.
 */
package com.meltanix.dmessage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.dmessage.tasks.NotificationHelper;
import util.AppHelper;

/** The sync jobs, as alice on the app against the server stand-in, bob as a peer. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager nm = app.getSystemService(NotificationManager.class);
	/**
	 * The sync folder; each peer has a subfolder named after the user, like root + "bob".
	 */
	final String root = AppHelper.getStoragePath(app);
	Server server;
	Server.Peer bob;
	DMessage main;

	/** Starts the app as alice (contacts alice and bob saved, a folder for bob) and waits until it is connected. */
	void connect(Intent intent) throws Exception {
		server = new Server("alice:secret", "bob:secret", "carol:secret");
		// bob is logged in as a peer from the start, so he can post requests and read what alice
		// sends him.
		bob = server.new Peer("bob", "secret", "b1");
		new File(root + "bob").mkdirs();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", server.url).putString("username", "alice")
				.putString("users", "alice bob").putBoolean("autoConnect", true).commit();
		Settings.savePassword(app, "secret");
		// setClass keeps the intent's action, type and extras, so a share intent reaches DMessage
		// as if another app had sent it.
		main = Robolectric.buildActivity(DMessage.class, intent.setClass(app, DMessage.class)).setup().get();
		// Up to 30 seconds for the app to connect before the test goes on.
		assertTrue("connected", Host.waitFor(Connection::isConnected, 30000));
	}

	@After
	public void disconnect() {
		// Only a test that reached connect() has a screen and a connection to stop.
		if (main != null) {
			main.stopConnection();
			assertTrue(Host.waitFor(() -> Connection.state == Connection.DISCONNECTED, 10000));
			Connection.messages = null;
			Connection.chat = null;
		}
		if (server != null)
			server.close();
	}

	/** Waits for the running sync to end and post its result (its last step drops syncBuilder); the result notification as "title|text". */
	String result() {
		assertTrue(Host.waitFor(() -> !Connection.syncing && NotificationHelper.syncBuilder == null, 30000));
		Notification n = shadowOf(nm).getNotification(R.drawable.sync);
		// Returns null when no sync notification is posted, as when a sync found nothing to do;
		// otherwise for example "Sync is done|Files:  Received=1 Sent=10\n...".
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/**
	 * Asks the server for its counters through bob and returns the next stat line; checked
	 * exceptions are wrapped so the method can run inside a waitFor condition.
	 */
	String stat() {
		try {
			bob.post("stat", "");
			return bob.next("stat");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** bob's "doSync alice" under a bgSync rule; waits for the server to count what the app did. */
	void syncCommand(String rule, String count) throws Exception {
		// The bgSync preference decides whether the app runs a sync the server asks for.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bgSync", rule).commit();
		bob.post("doSync", "alice");
		// The wait ends only once no sync is running and the server reports the expected counter,
		// for up to 20 seconds.
		assertTrue(rule, Host.waitFor(() -> !Connection.syncing && stat().contains(count), 20000));
	}

	/** Checks the latest dialog's message and presses its OK button. */
	void ok(String message) {
		// The most recent dialog must carry exactly the given message.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run();
	}

	/**
	 * Registers a content URI whose stream is size zero bytes; the supplier gives a fresh stream
	 * each time the app opens it.
	 */
	Uri image(String name, int size) {
		Uri u = Uri.parse("content://media/" + name);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(new byte[size]));
		return u;
	}

	@Test
	public void manualSync() throws Exception {
		connect(new Intent());
		// A second login of alice, under the third argument "a2", puts notes and deletions on the
		// server as another device of the same user would.
		Server.Peer alice2 = server.new Peer("alice", "secret", "a2");
		// Ten one-byte files in bob's local folder, all to be sent.
		for (int i = 0; i < 10; i++)
			Files.write(new File(root + "bob/" + i).toPath(), new byte[] {(byte) i});
		SyncNDK.noteSave("{\"id\":\"1\",\"kdnr\":\"k\",\"znr\":\"z\",\"notes\":\"n\",\"items\":[\"a\"]}");
		// A file put on the server as alice/b.txt by bob must arrive in the local bob folder.
		bob.post("syncFiles&s=put&name=alice/b.txt", "bbb");
		alice2.post("syncNotes3&s=Put&id=2", "{\"id\":\"2\",\"kdnr\":\"\",\"znr\":\"\",\"notes\":\"m\",\"items\":[]}");

		// Starts the sync from the menu; the loop below samples the progress notification while it
		// runs.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSyncFiles));
		TreeSet<String> progress = new TreeSet<>();
		// Polls for up to 30 seconds while the sync runs, collecting each distinct progress text.
		for (long end = System.currentTimeMillis() + 30000; Connection.syncing && System.currentTimeMillis() < end; ) {
			Notification n = shadowOf(nm).getNotification(R.drawable.sync);
			String text = n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
			// There are 11 steps, ten files to send and one to receive, so texts like "3/11: ..."
			// count as progress.
			if (text.matches("[1-9]/11: .*"))
				progress.add(text);
		}
		// More than one distinct text shows that progress was updated during the sync and not only
		// posted once.
		assertTrue("progress " + progress, progress.size() > 1);
		String r = result();
		// The summary has a Files line and a Notes line; one note was sent from here and one came
		// from the other device.
		assertTrue(r, r.startsWith("Sync is done|Files:  Received=1 Sent=10\n") && r.contains("\nNotes:  Received=1 Sent=1\n"));
		// Files sent from the local bob folder appear on the server under alice/, as "alice/9" for
		// the last one.
		assertTrue(bob.post("syncFiles&s=getJSON", "").contains("\"alice/9\""));
		assertEquals("bbb", new String(Files.readAllBytes(new File(root + "bob/b.txt").toPath())));
		assertTrue(alice2.post("syncNotes3&s=getJSON", "").startsWith("[{\"id\":\"1\""));
		assertEquals("{\"id\":\"2\",\"kdnr\":\"\",\"znr\":\"\",\"notes\":\"m\",\"items\":[]}", SyncNDK.noteLoad("2"));

		// deletions both ways, through the foreground notification's Sync action
		new File(root + "bob/0").delete();
		SyncNDK.noteDel("1");
		bob.post("syncFiles&s=del&name=alice/b.txt", "");
		alice2.post("syncNotes3&s=Del&id=2", "");
		Notification fg = shadowOf(Host.connection.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.sync), fg.actions[0].title);
		// Action 0 of the foreground notification is Sync; sending it must start a sync at once.
		fg.actions[0].actionIntent.send();
		Host.run();
		assertTrue(Connection.syncing);
		r = result();
		// One local deletion and one server deletion each for files and for notes.
		assertTrue(r, r.matches("Sync is done\\|Files:  Deleted=1 Deleted On Server=1\n.*\nNotes:  Deleted=1 Deleted On Server=1\n.*"));
		assertTrue(!bob.post("syncFiles&s=getJSON", "").contains("alice/0") && !new File(root + "bob/b.txt").exists());
		assertEquals("[]", alice2.post("syncNotes3&s=getJSON", ""));
		assertEquals("", SyncNDK.noteLoad("2"));

		// the "sync" command: off and Wi-Fi only without Wi-Fi ignore it, any network runs it; nothing left to do
		syncCommand("off", "ignoredSyncs=1");
		syncCommand("wifi", "ignoredSyncs=2");
		// With any network the request runs; the leading space keeps the match off a longer key
		// that ends in this text.
		syncCommand("any", " syncs=3");
		// That third sync had nothing to do and posted no result notification.
		assertNull(result());
		// Wi-Fi is now reported as connected, so the wifi rule lets the next request run.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// a file for alice with speech on: the server's sync is a background one, so it says nothing
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("speech", "speak").commit();
		bob.post("syncFiles&s=put&name=alice/c.txt", "c");
		syncCommand("wifi", " syncs=4");
		assertTrue(result().startsWith("Sync is done|Files:  Received=1\n"));
		// Nothing is spoken for this sync even with speech on.
		assertNull(shadowOf(Host.connection.get().tts).getLastSpokenText());

		// a wrong password in the settings: the sync's own login fails, and the notification tells why
		Settings.savePassword(app, "wrong");
		// The sync logs in with the saved password on its own, so the wrong one fails although the
		// app is still connected.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSyncFiles));
		assertEquals("Sync error|Wrong user name or password", result());
	}

	@Test
	public void shareImages() throws Exception {
		// Two images of 1000 and 2000 bytes, 3000 bytes in all, expected as "2.9 KB" in the
		// question below.
		ArrayList<Uri> uris = new ArrayList<>(List.of(image("1", 1000), image("2", 2000)));
		connect(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only bob is offered here, while a shared text also offers alice.
		assertArrayEquals(new CharSequence[] {"bob"}, shadowOf(d).getItems());
		shadowOf(d).clickOnItem(0);
		ok("Send 2 images (2.9 KB) to bob?");
		// The images are copied into the sync folder before the sync sends them.
		assertEquals("2 files copied to the sync folder.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		String r = result();
		assertTrue(r, r.startsWith("Sync is done|Files:  Sent=2\n"));
		String lines = "";
		// Reads bob's incoming lines, at most ten times, until two messages from alice to bob have
		// arrived; split then gives at least three parts.
		for (int i = 0; i < 10 && lines.split("\"from\":\"alice\",\"to\":\"bob\"").length < 3; i++)
			lines += bob.ack();
		// Sorting puts image_<t>.jpg before image_<t>_2.jpg, because "." sorts before "_", which
		// the check below relies on.
		List<String> names = files(lines);
		// copies made in one clock second: image_<t>.jpg and image_<t>_2.jpg; in two seconds: two plain names
		assertTrue(lines, names.size() == 2 && (names.get(1).equals(names.get(0).replace(".jpg", "_2.jpg"))
				|| !names.get(0).equals(names.get(1)) && String.join("", names).matches("(image_[-0-9]+_[-0-9]+\\.jpg){2}")));
		String tree = bob.post("syncFiles&s=getJSON", "");
		// The server's tree must list each copy under alice/ with the size of its source image and
		// the given md5.
		assertTrue(tree, tree.contains("{\"name\":\"alice/" + names.get(0) + "\",\"md5\":\"ede3d3b685b4e137ba4cb2521329a75e\",\"size\":1000}"));
		assertTrue(tree, tree.contains("\"alice/" + names.get(1) + "\",\"md5\":\"cf40a1de3f93b4a025409b5efa5aa210\",\"size\":2000}"));

		// SEND of one image while the app runs
		Robolectric.buildActivity(DMessage.class, new Intent(Intent.ACTION_SEND, null, app, DMessage.class).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, image("3", 500))).setup();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A single SEND while the app is already running asks the same way, with the size in bytes
		// below a kilobyte.
		ok("Send 1 image (500 B) to bob?");
		assertTrue(result().startsWith("Sync is done|Files:  Sent=1\n"));
		assertTrue(bob.post("syncFiles&s=getJSON", "").contains("\"size\":500}"));
	}

	@Test
	public void shareText() throws Exception {
		connect(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello bob"));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// For text the list offers both saved contacts; item 1 is bob.
		assertArrayEquals(new CharSequence[] {"alice", "bob"}, shadowOf(d).getItems());
		shadowOf(d).clickOnItem(1);
		ok("Send the text to bob?");
		// The text is sent as a message, not through the sync folder.
		String m = bob.next("msg");
		assertTrue(m, m.contains("\"from\":\"alice\",\"to\":\"bob\",\"body\":\"hello bob\""));
	}

	/** The file:// message names in the text, sorted. */
	static List<String> files(String text) {
		List<String> names = new ArrayList<>();
		for (java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"body\":\"file://(image_[-_0-9]+\\.jpg)\"").matcher(text); m.find(); )
			names.add(m.group(1));
		java.util.Collections.sort(names);
		return names;
	}

	/** The photo picker's answer to the activity's pick request. */
	void pick(Activity a, String name, int size) {
		// The activity must have asked for any image via GET_CONTENT; the reply gives a registered
		// image of the given size.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", i.getAction() + " " + i.getType());
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(image(name, size)));
	}

	@Test
	public void pickPhoto() throws Exception {
		connect(new Intent());
		// Waits until the list holds the three accounts from the server.
		assertTrue(Host.waitFor(() -> main.users != null && main.users.length == 3, 10000));
		// A context menu item whose menu info points at list position 1, as a long press on the
		// second user would.
		main.onContextItemSelected(new RoboMenuItem(R.id.mnuPhoto) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 1, 0);
			}
		});
		// Position 1 is bob, so the photo goes to him.
		assertEquals("bob", main.users[1].name);
		pick(main, "p", 500);
		assertTrue(result().startsWith("Sync is done|Files:  Sent=1\n"));
		// The message to bob names the file, and the server must hold it under alice/ with size
		// 500.
		String name = files(bob.next("msg")).get(0);
		assertTrue(bob.post("syncFiles&s=getJSON", "").matches(".*\"alice/" + name + "\",\"md5\":\"\\w+\",\"size\":500}.*"));

		// A chat with carol, who is not logged in, picks a photo from its own menu.
		Chat chat = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class).putExtra("user", "carol")).setup().get();
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.mnuPhoto));
		pick(chat, "q", 700);
		// Advances the main looper's clock by a second so tasks it has scheduled up to then run
		// before the sync result is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(result().startsWith("Sync is done|Files:  Sent=1\n"));
		// carol logs in afterwards and finds the photo message in her history with alice.
		Server.Peer carol = server.new Peer("carol", "secret", "c1");
		carol.post("history", "alice");
		name = files(carol.next("history")).get(0);
		assertTrue(carol.post("syncFiles&s=getJSON", "").matches(".*\"alice/" + name + "\",\"md5\":\"\\w+\",\"size\":700}.*"));
	}

	@Test
	public void openSyncFolder() throws Exception {
		connect(new Intent());
		// The folder intent views the sync root with the type "resource/folder".
		Intent folder = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(root)), "resource/folder");
		Notification fg = shadowOf(Host.connection.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.files), fg.actions[1].title);
		// filterEquals compares action, data, type, component and categories, not extras, so both
		// the notification's Files action and the menu item must build this same intent.
		assertTrue(folder.filterEquals(shadowOf(fg.actions[1].actionIntent).getSavedIntent()));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.mnuOpenSyncFolder));
		assertTrue(folder.filterEquals(shadowOf(main).getNextStartedActivity()));
	}
}
