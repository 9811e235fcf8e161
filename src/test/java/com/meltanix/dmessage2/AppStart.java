/*
 * Launches DMessage through the package's launch intent and renders its window to
 * target/main-screen.png. With no server property it seeds two saved contacts and checks the
 * offline screen. With a server property it stores the credentials and autoConnect, waits up to 30
 * s for a connection with a loaded user list, and disconnects afterwards.
 */
package com.meltanix.dmessage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher does and writes target/main-screen.png. With -Dserver, -Duser
 * and -Dpassword it connects to that server first (README); without, it shows two saved contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof DMessageApp);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		String server = System.getProperty("server");
		// Without a server, the saved "users" list is the only source for the grid.
		if (server == null) {
			prefs.edit().putString("users", "alice bob").commit();
		} else {
			prefs.edit().putString("server", server).putString("username", System.getProperty("user"))
					.putBoolean("autoConnect", true).commit();
			Settings.savePassword(app, System.getProperty("password"));
		}
		DMessage main = Robolectric.buildActivity(DMessage.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		if (server == null) {
			Host.run();
			assertEquals("alice", name(main, 0));
			assertEquals("bob", name(main, 1));
			// Offline, the title must read Disconnected, the home state icon must stay shown, and
			// file sync must be disabled.
			assertEquals(app.getString(R.string.Disconnected), main.getActionBar().getTitle());
			assertTrue("state icon", (main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0);
			assertFalse("Sync", shadowOf(main).getOptionsMenu().findItem(R.id.mnuSyncFiles).isEnabled());
		} else {
			assertTrue("connected", Host.waitFor(() -> Connection.state == Connection.CONNECTED && main.users != null, 30000));
		}
		View v = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which is why setup has to run before
		// the view is drawn, since a zero size cannot make a bitmap.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Stopping and waiting for DISCONNECTED keeps the connection from outliving the test.
		if (server != null) {
			main.stopConnection();
			Host.waitFor(() -> Connection.state == Connection.DISCONNECTED, 10000);
		}
	}

	/**
	 * Reads the name label of the grid item at position i; ConnectionTest uses it as well.
	 */
	static String name(DMessage main, int i) {
		return ((TextView) main.grid.getChildAt(i).findViewById(R.id.name)).getText().toString();
	}
}
