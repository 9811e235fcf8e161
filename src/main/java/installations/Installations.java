package installations;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.InstallationTokenResult;

import persistence.InstallationEntry;
import persistence.InstallationEntryImpl;
import persistence.InstallationStore;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's Firebase installation: an id (fid) and an auth token for it. register and refreshToken
 * stand in for Firebase's installation server and make both here.
 */
public final class Installations {
	/** Guards the store within the process; the file lock generatefid.lock across processes. */
	public static final Object lock = new Object();

	static final long TOKEN_LIFETIME = 60 * 60 * 1000L;
	static final long REFRESH_MARGIN = 5 * 60 * 1000L;

	// One at a time, so that two calls never register two ids.
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private static final SecureRandom random = new SecureRandom();

	public static final class Utils {
		/** No usable token: not registered, no id or token, or within REFRESH_MARGIN of expiry. */
		public boolean needsRefresh(InstallationEntry entry) {
			InstallationEntryImpl e = (InstallationEntryImpl)entry;
			long now = System.currentTimeMillis();
			return !e.isRegistered() || e.fid == null || e.authToken == null
					|| now < e.creation || now >= e.expiry - REFRESH_MARGIN;
		}
	}

	public final FirebaseApp app;
	public final InstallationStore store;
	public final Utils utils = new Utils();
	public String cachedFid;

	private final ArrayList<TaskCompletionSource<InstallationTokenResult>> waiting = new ArrayList<>();
	private int notifications;

	public Installations(FirebaseApp app) {
		app.checkNotDeleted();
		this.app = app;
		this.store = new InstallationStore(app.applicationContext);
	}

	/**
	 * Registers or refreshes when needed, in the background. The task completes with an
	 * InstallationTokenResultImpl, cachedFid then holding the id, or fails with the error.
	 */
	public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
		TaskCompletionSource<InstallationTokenResult> task = new TaskCompletionSource<>();
		synchronized (this) {
			waiting.add(task);
		}
		executor.execute(new GenerateFidTask(this, forceRefresh, 0));
		return task.getTask();
	}

	/** Runs the registration flow; when it needs nothing done, answers from the stored entry. */
	public void update(boolean forceRefresh) {
		try {
			int before;
			synchronized (this) {
				before = notifications;
			}
			readStore(true);
			new GenerateFidTask(this, forceRefresh, 1).run();
			synchronized (this) {
				if (notifications != before)
					return;
			}
			notifyState(readStore(false));
		} catch (RuntimeException e) {
			notifyError(e);
		}
	}

	// An id the server could not validate is dropped here, so that register makes a new one.
	private InstallationEntry readStore(boolean dropNotGenerated) {
		synchronized (lock) {
			app.checkNotDeleted();
			CrossProcessLock fileLock = CrossProcessLock.acquire(app.applicationContext, "generatefid.lock");
			try {
				InstallationEntry entry = store.read();
				if (dropNotGenerated && entry.isNotGenerated()) {
					entry = new InstallationEntryImpl(InstallationStore.Status.UNREGISTERED,
							null, null, 0, 0);
					store.write(entry);
				}
				return entry;
			} finally {
				if (fileLock != null) {
					fileLock.release();
				}
			}
		}
	}

	/** The server's registration: a new id and auth token. */
	public InstallationEntry register(InstallationEntry entry) throws InstallationsException {
		checkNetwork();
		String fid = randomId(16);
		long now = System.currentTimeMillis();
		return new InstallationEntryImpl(InstallationStore.Status.REGISTERED, fid,
				fid + "." + randomId(24), now, now + TOKEN_LIFETIME);
	}

	/**
	 * The server's refresh: a new auth token for the id. Without an id the server cannot know the
	 * installation (NOT_GENERATED); an auth token not made for the id is refused (REGISTER_ERROR).
	 */
	public InstallationEntry refreshToken(InstallationEntry entry) throws InstallationsException {
		checkNetwork();
		InstallationEntryImpl e = (InstallationEntryImpl)entry;
		if (e.fid == null) {
			return new InstallationEntryImpl(InstallationStore.Status.NOT_GENERATED,
					null, null, 0, 0);
		}
		if (e.authToken == null || !e.authToken.startsWith(e.fid + ".")) {
			return new InstallationEntryImpl(InstallationStore.Status.REGISTER_ERROR,
					e.fid, null, 0, 0);
		}
		long now = System.currentTimeMillis();
		return new InstallationEntryImpl(InstallationStore.Status.REGISTERED, e.fid,
				e.fid + "." + randomId(24), now, now + TOKEN_LIFETIME);
	}

	private void checkNetwork() throws InstallationsException {
		ConnectivityManager connectivity = (ConnectivityManager)app.applicationContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network == null || !network.isConnected())
			throw new InstallationsException(InstallationsException.UNAVAILABLE);
	}

	private static String randomId(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	public void notifyError(Exception exception) {
		for (TaskCompletionSource<InstallationTokenResult> task : takeWaiting(null))
			task.setException(exception);
	}

	public void notifyState(InstallationEntry entry) {
		InstallationEntryImpl e = (InstallationEntryImpl)entry;
		InstallationTokenResultImpl result = new InstallationTokenResultImpl(e.authToken,
				e.expiry, e.creation);
		for (TaskCompletionSource<InstallationTokenResult> task : takeWaiting(e.fid))
			task.setResult(result);
	}

	private synchronized ArrayList<TaskCompletionSource<InstallationTokenResult>> takeWaiting(String fid) {
		notifications++;
		if (fid != null)
			cachedFid = fid;
		ArrayList<TaskCompletionSource<InstallationTokenResult>> tasks = new ArrayList<>(waiting);
		waiting.clear();
		return tasks;
	}
}
