/*
 * Robolectric tests for rules that the app's jobs depend on. appHelper checks that the storage
 * paths nest under external storage, how createIntent guesses or keeps a MIME type, that
 * readCryptKey returns the same non-empty key twice, that shouldSuppress matches only a sync with
 * no actions on both sides, and how ObjectWrapper.Stub.asInterface chooses between itself, a proxy
 * and null. debugLog checks where a log file is placed and that only lines written while logging
 * is enabled reach it, then that CrossProcessLock.acquire blocks while a separate JVM holds the
 * same file lock.
 */
package com.meltanix.dmessage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;

import app.dmessage.tasks.DebugLog;
import data.TimeInfo;
import dynamic.ObjectWrapper;
import installations.CrossProcessLock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.AppHelper;

/** The rules of AppHelper, DebugLog, CrossProcessLock and ObjectWrapper that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void appHelper() {
		String ext = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		String pkg = AppHelper.getPackagePath(app, app.getPackageName()), root = AppHelper.getStoragePath(app);
		// Both paths must end in '/' because callers append names to them directly, as
		// getStoragePath does with "files/".
		assertTrue(pkg, pkg.startsWith(ext) && pkg.endsWith("/"));
		assertTrue(root, root.startsWith(pkg) && root.endsWith("/"));
		// With a null mime the type comes from the .jpg extension; a mime that is given is used
		// unchanged.
		assertEquals("image/jpeg", AppHelper.createIntent(app, Intent.ACTION_VIEW, root + "bob/a.jpg", null).getType());
		assertEquals("image/*", AppHelper.createIntent(app, Intent.ACTION_VIEW, root + "bob/a.jpg", "image/*").getType());
		String key = AppHelper.readCryptKey(app);
		assertFalse(key.isEmpty());
		// The second read must return the stored key rather than make a new one.
		assertEquals(key, AppHelper.readCryptKey(app));

		Connection.SyncThread t = new Connection().new SyncThread();
		Connection.SyncThread.SyncStats none = t.new SyncStats(), got = t.new SyncStats();
		got.received = 1;
		TimeInfo time = new TimeInfo(2);
		// Two idle summaries reproduce the exact no-action text, while one received item changes
		// the Notes part, so that notification is kept.
		assertTrue(AppHelper.shouldSuppress("Sync is done\tFiles: " + none.summary(time) + "\nNotes: " + none.summary(time)));
		assertFalse(AppHelper.shouldSuppress("Sync is done\tFiles: " + none.summary(time) + "\nNotes: " + got.summary(time)));
		assertFalse(AppHelper.shouldSuppress("Sync error\tno actions"));

		ObjectWrapper.Stub local = new ObjectWrapper.Stub();
		// A local stub comes back as itself, a foreign binder is wrapped in a Proxy, and null
		// gives null.
		assertSame(local, ObjectWrapper.Stub.asInterface(local));
		Binder other = new Binder();
		ObjectWrapper proxy = ObjectWrapper.Stub.asInterface(other);
		assertTrue(proxy instanceof ObjectWrapper.Stub.Proxy);
		assertSame(other, proxy.asBinder());
		assertNull(ObjectWrapper.Stub.asInterface(null));
	}

	@Test
	public void debugLog() throws Exception {
		DebugLog log = new DebugLog();
		log.setPrefix("sync_");
		File f = new File((String) log.logFile);
		assertEquals(new File(DebugLog.logDir), f.getParentFile());
		assertTrue(f.getName().startsWith("sync_"));
		log.add("one");
		// Dropping the writer disables logging, and add then returns early, so "two" never reaches
		// the file.
		log.logFile = null; // as DMessage turns logging off
		log.logWriter = null;
		log.add("two");
		String text = new String(Files.readAllBytes(f.toPath()));
		// The pattern admits exactly one line: a timestamp, then "one".
		assertTrue(text, text.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} one\n"));

		// the lock is held by another process: acquire waits until that one lets go
		File lock = new File(app.getFilesDir(), "generatefid.lock");
		// The lock has to be held by a second JVM, because a second lock on the same file within
		// one JVM throws instead of waiting.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Locker.class.getName(), lock.getPath()).start();
		// Waiting for "locked" makes sure the child owns the lock before acquire is tried.
		assertEquals("locked", new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
		CrossProcessLock[] got = new CrossProcessLock[1];
		Thread t = new Thread(() -> got[0] = CrossProcessLock.acquire(app, lock.getName()));
		t.start();
		t.join(500);
		// If the thread is still alive after 500 ms, acquire is blocked on the held lock.
		assertTrue("waits", t.isAlive());
		// Closing the child's stdin ends its read, so it leaves try-with-resources and releases
		// the lock.
		p.getOutputStream().close();
		t.join(10000);
		assertTrue("acquired after release", got[0] != null);
		got[0].release();
		p.waitFor();
	}

	public static class Locker {
		public static void main(String[] args) throws Exception {
			// CREATE makes the lock file if it does not exist yet, and the lock is held until
			// stdin yields a byte or ends.
			try (FileChannel c = FileChannel.open(Paths.get(args[0]), StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock l = c.lock()) {
				System.out.println("locked");
				System.in.read();
			}
		}
	}
}
