/*
 * Opens the shared Note, Query and SearchActivity screens with the extras another program would
 * pass, against a notes.db seeded before each test, and checks what they write back. database()
 * seeds one note (id 5), six questions (five in query 3, one signature question in query 4) and
 * answers for rows 3 to 7; sql() and answers() read and write that file directly, so the tests can
 * change rows behind a screen's back and check what it saved. Query screens save when their
 * controller is destroyed, which is why most tests call destroy() before reading answers.
 * searchAsksTheServer is the only test that connects, to a Server started with the accounts alice
 * and bob.
 */
package com.meltanix.dmessage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.meltanix.shared.Note;
import com.meltanix.shared.Query;
import com.meltanix.shared.SearchActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import util.AppHelper;
import util.SignatureView;

/** Note, Query (with the signature) and the search screen, opened with extras as another program does. */
@RunWith(RobolectricTestRunner.class)
public class SharedScreensTest {
	/**
	 * The Robolectric application, used to start the screens and to locate notes.db.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void database() {
		// The native open and close come first, because the inserts below need the database file
		// and its tables to exist.
		SyncNDK.notesOpenDB();
		SyncNDK.notesCloseDB();
		// Note 5 with KdNr K1, ZNr Z1, the text "hello" and a JSON list of two items that Note
		// offers to choose from.
		sql("INSERT INTO notes VALUES(?, ?, ?, ?, ?)", 5, "K1", "Z1", "hello", "[\"apple\",\"pear\"]");
		// Rows of id, query, type, label and options: query 3 gets a checkbox, a count, a
		// three-choice list, a remark and one with type 99; question 6 in query 4 is the
		// signature.
		for (Object[] r : new Object[][] { { 1, 3, 0, "Done", "" }, { 2, 3, 1, "Count", "" }, { 3, 3, 2, "Color", "red;green;blue" },
				{ 4, 3, 3, "Remark", "" }, { 5, 3, 99, "Info", "" }, { 6, 4, 4, "Sign", "" } })
			sql("INSERT INTO questions VALUES(?, ?, ?, ?, ?)", r);
		// Answers by row, query, question and value; row 7 has questions 1 to 3 filled in, and the
		// rows 3 to 6 give question 2 the other values 11, 12 and "".
		for (Object[] r : new Object[][] { { 7, 3, 1, "X" }, { 7, 3, 2, "12" }, { 7, 3, 3, "green" }, { 5, 3, 2, "11" }, { 6, 3, 2, "12" },
				{ 4, 3, 2, "12" }, { 3, 3, 2, "" } })
			sql("INSERT INTO answers VALUES(?, ?, ?, ?)", r);
	}

	/** Runs a statement with bound values; for a SELECT, the first column of the first row. */
	String sql(String sql, Object... args) {
		// Opens the database at the path AppHelper gives for the dnote package, and closes it
		// again after each statement.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(AppHelper.getPackagePath(app, "com.meltanix.dnote") + "notes.db", null,
				SQLiteDatabase.OPEN_READWRITE)) {
			// Only statements starting with SELECT are run as queries; anything else goes through
			// execSQL and returns null.
			if (!sql.startsWith("SELECT")) {
				db.execSQL(sql, args);
				return null;
			}
			// rawQuery takes only string arguments, so each bound value is turned into text first;
			// 7 becomes "7".
			try (Cursor c = db.rawQuery(sql, Arrays.stream(args).map(String::valueOf).toArray(String[]::new))) {
				// Returns null when the query yields no row.
				return c.moveToFirst() ? c.getString(0) : null;
			}
		}
	}

	/** A row's answers as "question=value ...". */
	String answers(int row) {
		// The inner query orders by question_id, so row 7 initially reads "1=X 2=12 3=green"; a
		// row without answers gives null.
		return sql("SELECT group_concat(question_id || '=' || value, ' ') FROM (SELECT * FROM answers WHERE row_id = ? ORDER BY question_id)", row);
	}

	/**
	 * Opens Note for the given row id through its "rowid" extra and runs it to the resumed state.
	 */
	Note note(int row) {
		return Robolectric.buildActivity(Note.class, new Intent(app, Note.class).putExtra("rowid", row)).setup().get();
	}

	/**
	 * Opens Query for a row and a query id with the title "T"; the controller is returned so the
	 * test can destroy the screen later, which triggers saving.
	 */
	ActivityController<Query> query(int row, int query) {
		return Robolectric.buildActivity(Query.class, new Intent(app, Query.class).putExtra("rowid", row).putExtra("query", query)
				.putExtra("title", "T")).setup();
	}

	/**
	 * Idling the main looper first lets a dialog posted there appear before the latest one is
	 * read.
	 */
	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles after the click so that whatever the button posts has run before the test goes on.
	 */
	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noteEditsTheRow() {
		// The label shows the KdNr and ZNr of note 5 on two lines.
		Note n = note(5);
		assertEquals("hello", n.editor.getText().toString());
		assertEquals("KdNr: K1\nZNr: Z1", n.label.getText().toString());
		// Back with nothing changed must give RESULT_CANCELED.
		n.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(n).getResultCode());

		n = note(5);
		// The choose button lists the note's items; item 1 is "pear".
		n.chooseButton.performClick();
		shadowOf(dialog()).clickOnItem(1);
		// The scan menu starts an activity whose SCAN_RESULT is fed back here as if a scanner had
		// answered.
		shadowOf(n).clickMenuItem(R.id.mnuScan);
		shadowOf(n).receiveResult(shadowOf(n).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4711"));
		// Each chosen or scanned item is appended after ", ": "hello" then "pear" then "4711".
		assertEquals("hello, pear, 4711", n.editor.getText().toString());
		shadowOf(n).clickMenuItem(R.id.mnuSave);
		// Saving finishes the screen with RESULT_OK, writes the text to row 5 and shows no toast.
		assertTrue(n.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
		assertEquals("hello, pear, 4711", sql("SELECT notes FROM notes WHERE id = 5"));
		assertNull(ShadowToast.getLatestToast());

		n = note(5);
		// Clear empties the text, and pressing Back with this change saves it and returns
		// RESULT_OK.
		shadowOf(n).clickMenuItem(R.id.mnuClear);
		n.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
		assertEquals("", sql("SELECT notes FROM notes WHERE id = 5"));
	}

	@Test
	public void querySavesChangedAnswersOnClose() {
		ActivityController<Query> c = query(7, 3);
		Query q = c.get();
		// The five questions of query 3 include the one with type 99.
		assertEquals(5, q.questions.size());
		CheckBoxPreference done = (CheckBoxPreference) q.questions.get(0).preference;
		EditTextPreference count = (EditTextPreference) q.questions.get(1).preference;
		ListPreference color = (ListPreference) q.questions.get(2).preference;
		// Row 7's answers are loaded into the preferences: X checks the box, and the stored values
		// fill the count and the list.
		assertTrue(done.isChecked());
		assertEquals("12", count.getText());
		assertEquals("green", color.getValue());
		assertEquals("", ((EditTextPreference) q.questions.get(3).preference).getText());
		// Changes the stored count behind the open screen; if the screen rewrote its loaded value
		// on close, this would read 12 again.
		sql("UPDATE answers SET value = ? WHERE row_id = 7 AND question_id = 2", "13");
		c.destroy();
		// Nothing was changed on the screen, so 13 stays, no row is added for question 4 and no
		// toast is shown.
		assertEquals("1=X 2=13 3=green", answers(7));
		assertNull(ShadowToast.getLatestToast());

		c = query(7, 3);
		q = c.get();
		count = (EditTextPreference) q.questions.get(1).preference;
		count.performClick(q.getPreferenceScreen());
		// A long click on the count's text field offers the values stored for question 2, each
		// non-empty value once: 13, 12 and 11.
		assertTrue(count.getEditText().performLongClick());
		AlertDialog d = dialog();
		assertEquals("[13, 12, 11]", Arrays.toString(shadowOf(d).getItems()));
		// Item 2 is "11", which OK then takes as the count.
		shadowOf(d).clickOnItem(2);
		click((AlertDialog) count.getDialog(), DialogInterface.BUTTON_POSITIVE);
		// Clicking the checkbox unchecks it, since row 7 had it checked.
		q.questions.get(0).preference.performClick(q.getPreferenceScreen());
		// The list offers red, green and blue, and item 2 picks blue, which the summary then
		// shows.
		q.questions.get(2).preference.performClick(q.getPreferenceScreen());
		shadowOf(dialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("blue", q.questions.get(2).preference.getSummary());
		c.destroy();
		// With changes made, the unchecked box is saved as an empty value and question 4 gets an
		// empty row, while question 5 gets none; a toast reports the save.
		assertEquals("1= 2=11 3=blue 4=", answers(7));
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
	}

	@Test
	public void signatureIsKeptAndDeleted() {
		// Query 4 holds only the signature question.
		ActivityController<Query> c = query(7, 4);
		Preference sign = c.get().questions.get(0).preference;
		String label = app.getString(R.string.signatureLen) + ": ";
		// The summary is the signatureLen string followed by the stored signature's length, 0
		// while there is none.
		assertEquals(label + "0", sign.getSummary());
		sign.performClick(c.get().getPreferenceScreen());
		AlertDialog d = dialog();
		SignatureView sv = (SignatureView) shadowOf(d).getView();
		// One stroke from (10,20) to (30,40), drawn with a down and an up event.
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 30, 40, 0));
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The stroke is stored as "10,20 30,40", which is 11 characters, the length shown.
		assertEquals(label + "11", sign.getSummary());
		c.destroy();
		assertEquals("10,20 30,40", sql("SELECT value FROM answers WHERE row_id = 7 AND question_id = 6"));

		// Reopening shows the saved signature's length, so it was read back from the database.
		c = query(7, 4);
		sign = c.get().questions.get(0).preference;
		assertEquals(label + "11", sign.getSummary());
		sign.performClick(c.get().getPreferenceScreen());
		// The neutral button deletes the signature, leaving an empty value that is saved on close.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(label + "0", sign.getSummary());
		c.destroy();
		assertEquals("", sql("SELECT value FROM answers WHERE row_id = 7 AND question_id = 6"));
	}

	@Test
	public void searchAsksTheServer() throws Exception {
		// The server has the accounts alice and bob, and the app logs in as alice with
		// auto-connect on.
		try (Server server = new Server("alice:secret", "bob:secret")) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", server.url).putString("username", "alice")
					.putBoolean("autoConnect", true).commit();
			Settings.savePassword(app, "secret");
			ActivityController<DMessage> main = Robolectric.buildActivity(DMessage.class,
					app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
			// Up to 30 seconds for the login before the search is tried.
			assertTrue("connected", Host.waitFor(() -> Connection.state == Connection.CONNECTED, 30000));
			main.pause();
			SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
			s.searchField.setText("nobody");
			s.searchButton.performClick();
			// A search for a name without an account must end in this toast.
			assertTrue(Host.waitFor(() -> "nobody: no such user".equals(ShadowToast.getTextOfLatestToast()), 10000));

			// The saved "users" list is what a long click on the search field offers, here in the
			// order carol, bob.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("users", "carol bob").commit();
			assertTrue(s.searchField.performLongClick());
			// Picking item 1 puts "bob" in the field and starts the search without a button click;
			// bob has an account but is not logged in.
			shadowOf(dialog()).clickOnItem(1);
			assertEquals("bob", s.searchField.getText().toString());
			assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("bob: not connected"), 10000));
			// Stops the connection and waits for DISCONNECTED before the server is closed at the
			// end of the try block.
			main.get().stopConnection();
			assertTrue(Host.waitFor(() -> Connection.state == Connection.DISCONNECTED, 10000));
		}
	}

	@Test
	public void nativeRules() {
		// Note 9 does not exist, so opening it reports the exception in a toast.
		Note n = note(9);
		assertEquals("Exception: Note 9 not found", ShadowToast.getTextOfLatestToast());
		n.editor.setText("x");
		// Saving text to the missing note shows the error and does not add a row, so the table
		// keeps its one note.
		shadowOf(n).clickMenuItem(R.id.mnuSave);
		assertEquals("Note 9 not found", ShadowToast.getTextOfLatestToast());
		assertEquals("1", sql("SELECT count(*) FROM notes"));

		query(7, 3); // row 7's answers are loaded first; row 8 has none
		// Row 8 has no answers, so the checkbox is unchecked and the count is empty rather than
		// showing row 7's values.
		ActivityController<Query> c = query(8, 3);
		Query q = c.get();
		assertFalse(((CheckBoxPreference) q.questions.get(0).preference).isChecked());
		assertEquals("", ((EditTextPreference) q.questions.get(1).preference).getText());
		// The value kept for query 3, question 2 is empty here, not row 7's 12.
		assertEquals("", Query.getQValue(3, 2));
		// Checking the box is a change, so closing saves row 8 with X and empty values for the
		// other questions.
		q.questions.get(0).preference.performClick(q.getPreferenceScreen());
		c.destroy();
		assertEquals("1=X 2= 3= 4=", answers(8));
		// Row 7 is untouched, since its screen was never destroyed and the row 8 save wrote only
		// row 8.
		assertEquals("1=X 2=12 3=green", answers(7));
	}
}
