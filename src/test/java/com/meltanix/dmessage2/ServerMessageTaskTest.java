/*
 * Feeds hand-written server lines to ServerMessageTask on a ConnectionThread of a service started
 * with no network, then checks the message notification, the main user list and an open chat.
 * start() must run first: it starts the Connection service, gives its client the username alice
 * and builds the one thread that every task is handed. feed() runs each task on the test thread in
 * the order given and then calls Host.run() before the asserts. stop() waits for the service to
 * reach DISCONNECTED and clears the static message and chat fields shared with the app.
 */
package com.meltanix.dmessage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import app.dmessage.tasks.ServerMessageTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rules for the lines the server sends, fed to ServerMessageTask as the ack loop does, without a server. */
@RunWith(RobolectricTestRunner.class)
public class ServerMessageTaskTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The message notification is posted under the id R.drawable.message, which note() looks up on
	 * this manager's shadow.
	 */
	final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	Connection.ConnectionThread thread;

	@Before
	public void start() {
		// offline: the service waits for a network and the lines come from the test
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With the active network set to null above, the service has no network to use, so only
		// the lines fed by the tests reach the thread.
		app.startService(new Intent(app, Connection.class));
		Host.run();
		Connection c = Host.connection.get();
		// Set before the thread is built.
		c.client.username = "alice";
		thread = c.new ConnectionThread();
	}

	@After
	public void stop() {
		app.stopService(new Intent(app, Connection.class));
		// Up to 10 seconds for the service to report DISCONNECTED; a failing wait fails the test
		// that just ran.
		assertTrue(Host.waitFor(() -> Connection.state == Connection.DISCONNECTED, 10000));
		// Connection.messages and Connection.chat are static, so they are cleared here to keep one
		// test's state out of the next.
		Connection.messages = null;
		Connection.chat = null;
	}

	/**
	 * Each line becomes its own task, run synchronously in argument order, so a later line sees
	 * the state the earlier ones left.
	 */
	void feed(String... lines) {
		for (String line : lines)
			new ServerMessageTask(thread, line).run();
		Host.run();
	}

	/**
	 * Returns null while no message notification is posted, which is how the tests check that a
	 * line showed nothing.
	 */
	Notification note() {
		return shadowOf(nm).getNotification(R.drawable.message);
	}

	/**
	 * String.valueOf turns a missing extra into the text "null" rather than throwing, so a missing
	 * value fails as a plain mismatch.
	 */
	static String text(Notification n, String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/**
	 * Builds a history line with one message per id, all dt 1 and from bob; history("bob", 1, 2)
	 * gives "history bob [{\"id\":1,...,\"body\":\"m1\"},{\"id\":2,...,\"body\":\"m2\"}]", and
	 * with no ids it gives "history bob []".
	 */
	static String history(String user, int... ids) {
		StringBuilder s = new StringBuilder("history " + user + " [");
		// A comma is added only when the last character is not the opening bracket, so the first
		// entry has none.
		for (int id : ids)
			s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append("{\"id\":" + id + ",\"dt\":1,\"from\":\"bob\",\"body\":\"m" + id + "\"}");
		return s.append(']').toString();
	}

	@Test
	public void hasMsg() {
		// One sender with two messages under the stamp 5.2; the body " a " is expected trimmed to
		// "a".
		String one = "hasMsg 5.2 [{\"user\":\"bob\",\"msgs\":[{\"body\":\" a \"},{\"body\":\"b\"}]}]";
		feed(one);
		Notification n = note();
		// The title carries the message count, and the text joins the bodies with newlines.
		assertEquals("From bob(2)", text(n, Notification.EXTRA_TITLE));
		assertEquals("a\nb", text(n, Notification.EXTRA_TEXT));
		assertEquals(2, n.number);
		assertEquals("bob", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("user"));
		// Tapping opens the chat for bob through the "user" extra, and dismissing sends the
		// cancelMessage broadcast action.
		assertEquals("com.meltanix.dmessage2.cancelMessage", shadowOf(n.deleteIntent).getSavedIntent().getAction());

		// the same stamp again is not shown again, unless noNewMsg came in between
		nm.cancelAll();
		// After cancelAll, feeding the same stamp again must post nothing.
		feed(one);
		assertNull(note());
		// noNewMsg clears the remembered stamp, so the same hasMsg line is shown again.
		feed("noNewMsg", one);
		assertEquals("From bob(2)", text(note(), Notification.EXTRA_TITLE));
		// noNewMsg on its own also takes the shown notification away.
		feed("noNewMsg");
		assertNull(note());

		// Speech set to carMode for the two-sender case below, which the spoken text at the end
		// checks.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("speech", "carMode").commit();
		feed("hasMsg 7.3 [{\"user\":\"bob\",\"msgs\":[{\"body\":\"x\"}]},{\"user\":\"carol\",\"msgs\":[{\"body\":\"y\"},{\"body\":\"z\"}]}]");
		n = note();
		// With two senders each line of the text is prefixed by its sender, and number is the
		// total, 1 + 2 = 3.
		assertEquals("From bob, carol(2)", text(n, Notification.EXTRA_TITLE));
		assertEquals("bob: x\ncarol: y\nz", text(n, Notification.EXTRA_TEXT));
		assertEquals(3, n.number);
		// In this case tapping opens the DMessage list rather than a chat, and no delete intent is
		// set.
		assertEquals(DMessage.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(n.deleteIntent);
		// Each sender's bodies are spoken in turn, with a count when there is more than one
		// message.
		assertEquals("new message from bob: x and 2 new messages from carol: y z", shadowOf(Connection.instance.tts).getLastSpokenText());
	}

	@Test
	public void userListAndHistory() {
		ActivityController<DMessage> m = Robolectric.buildActivity(DMessage.class).setup();
		DMessage main = m.get();
		// carol has no "online" or "newMsg" keys, and both are expected to read as 0.
		feed("userList c1 [{\"name\":\"bob\",\"online\":12,\"newMsg\":3},{\"name\":\"carol\"}]");
		assertEquals(2, main.users.length);
		assertEquals("bob 12 3 carol 0 0", main.users[0].name + " " + main.users[0].onlineCount + " " + main.users[0].newCount + " "
				+ main.users[1].name + " " + main.users[1].onlineCount + " " + main.users[1].newCount);
		// noNewMsg zeroes the new-message count of the listed users.
		feed("noNewMsg");
		assertEquals(0, main.users[0].newCount);

		// while the list is open, it takes userList and an open chat gets nothing
		Chat chat = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class).putExtra("user", "bob")).setup().get();
		// The main list is still resumed here, so the history for bob does not reach the chat and
		// its online level stays 0.
		feed(history("bob", 1), "userList c2 [{\"name\":\"bob\",\"online\":3}]");
		assertEquals(0, chat.messages.size());
		assertEquals(0, chat.onlineLevel);
		assertEquals(3, main.users[0].onlineCount);
		// Once the list is paused, userList lines go to the open chat.
		m.pause();
		// The chat takes bob's online count of 12 and shows it before the name, while the paused
		// list keeps the single entry it got from c2.
		feed("userList c3 [{\"name\":\"carol\",\"online\":1},{\"name\":\"bob\",\"online\":12}]");
		assertEquals(12, chat.onlineLevel);
		assertEquals("12 bob", chat.getActionBar().getTitle());
		assertEquals(1, main.users.length);
		// A list without bob leaves the title as just the name.
		feed("userList c4 [{\"name\":\"carol\",\"online\":1}]");
		assertEquals("bob", chat.getActionBar().getTitle());

		// history: appended when it continues after the last message shown, else it replaces the list
		feed(history("bob", 1, 2), history("bob", 3));
		// The history with 1 and 2 fills the empty chat, and 3 continues after 2, so it is
		// appended.
		assertEquals("m1 m2 m3", bodies(chat));
		feed(history("bob", 2, 3), history("carol", 4));
		// A history starting at 2 does not continue after 3, so it replaces the list, and carol's
		// history does not touch bob's chat.
		assertEquals("m2 m3", bodies(chat));
	}

	/**
	 * Joins the bodies of the chat's messages with single spaces, giving "" for an empty chat.
	 */
	static String bodies(Chat chat) {
		StringBuilder s = new StringBuilder();
		for (Chat.Message m : chat.messages)
			s.append(s.length() > 0 ? " " : "").append(m.body);
		return s.toString();
	}

	@Test
	public void malformedLines() {
		DMessage main = Robolectric.buildActivity(DMessage.class).setup().get();
		// A msg line cut off inside its JSON is expected to show a toast starting with the
		// exception name.
		feed("userList c1 [{\"name\":\"bob\"}]", "msg {\"id\":");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("JSONException"));
		// ignored, and the list keeps its entries
		feed("hasMsg 9.1 [{\"user\":\"bob\"", "hasMsg", "hasMsg 9.2", "userList", "userList c2 {", "nonsense x");
		// None of the cut-off, empty or unknown lines may post a notification or change the user
		// list.
		assertNull(note());
		assertEquals(1, main.users.length);
		assertEquals("bob", main.users[0].name);
	}
}
