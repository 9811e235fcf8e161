package com.meltanix.dmessage2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays Android's part for a test: creates and destroys the Connection service the app starts
 * and stops, sends the connectivity broadcast, and runs the main looper while background work
 * goes on.
 */
final class Host {
	static ServiceController<Connection> connection;

	/** One round: the main looper's due work, then the services started and stopped meanwhile. */
	static void run() {
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (!i.getComponent().getClassName().equals(Connection.class.getName()))
				continue;
			if (connection == null) {
				connection = Robolectric.buildService(Connection.class, i).create();
				app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
						ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
			}
			connection.startCommand(0, 1);
		}
		boolean stopped = false;
		while (shadowOf(app).getNextStoppedService() != null)
			stopped = true;
		if (connection != null && (stopped || shadowOf(connection.get()).isStoppedBySelf())) {
			ServiceController<Connection> c = connection;
			connection = null;
			c.destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs rounds until the condition holds; false after the time is up. */
	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			run();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
