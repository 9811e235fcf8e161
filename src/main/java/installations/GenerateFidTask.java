/*
 * Runs either Installations.update (mode 0) or, for any other mode, one register-or-refresh pass:
 * read the stored entry, register or refresh it, write the result back, then report it. Each store
 * read and write happens under both the Installations.lock monitor and a cross-process lock named
 * generatefid.lock. The register or refresh call runs outside both locks. Results reach listeners
 * through notifyState or notifyError, and a registered result also updates
 * installations.cachedFid.
 */
package installations;

import com.google.firebase.FirebaseApp;

import persistence.InstallationEntry;
import persistence.InstallationEntryImpl;
import persistence.InstallationStore;

import java.io.IOException;

public final class GenerateFidTask implements Runnable {
	public final Installations installations;
	public final boolean forceRefresh;
	public final int mode;

	public GenerateFidTask(Installations installations,
			boolean forceRefresh, int mode) {
		this.mode = mode;
		this.installations = installations;
		this.forceRefresh = forceRefresh;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0:
				installations.update(forceRefresh);
				break;
			default:
				InstallationEntry prefs;
				// Read the stored entry under the cross-process lock
				synchronized (Installations.lock) {
					FirebaseApp app = installations.app;
					app.checkNotDeleted();
					// When acquire returns null, the read still runs, guarded only by the
					// in-process monitor.
					CrossProcessLock lock = CrossProcessLock.acquire(
							app.applicationContext,
							"generatefid.lock");
					try {
						prefs = installations.store.read();
					} finally {
						if (lock != null) {
							lock.release();
						}
					}
				}
				InstallationEntry result;
				try {
					// An errored or unregistered entry is registered anew. Otherwise the token is
					// refreshed only when forceRefresh is set or needsRefresh says so. In any
					// other case the task ends without writing or notifying.
					if (prefs.isErrored() || ((InstallationEntryImpl)prefs).status ==
							InstallationStore.Status.UNREGISTERED) {
						result = installations.register(prefs);
					} else {
						if (!forceRefresh &&
								!installations.utils.needsRefresh(prefs)) {
							return;
						}
						result = installations
								.refreshToken(prefs);
					}
				} catch (InstallationsException exception) {
					// A failure ends the pass here, so the stored entry is left unchanged.
					installations.notifyError(exception);
					return;
				}
				synchronized (Installations.lock) {
					FirebaseApp app = installations.app;
					app.checkNotDeleted();
					CrossProcessLock lock = CrossProcessLock.acquire(
							app.applicationContext,
							"generatefid.lock");

					try {
						installations.store.write(result);
					} finally {
						if (lock != null) {
							lock.release();
						}
					}

				}
				if (result.isRegistered()) {
					String fid = ((InstallationEntryImpl)result).fid;
					// cachedFid is written under the installations monitor, so code that reads it
					// while holding the same monitor sees the new id.
					synchronized (installations) {
						installations.cachedFid = fid;
					}
				}
				Exception exception;
				// An errored entry fails with InstallationsException(REFUSED) and a not-generated one
				// with an IOException. Any other state is delivered through notifyState.
				if (result.isErrored()) {
					exception = new InstallationsException(InstallationsException.REFUSED);
				} else {
					if (!result.isNotGenerated()) {
						installations.notifyState(result);
						return;
					}
					exception = new IOException(
							"Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request.");
				}
				installations.notifyError(exception);
				return;
		}
	}
}
