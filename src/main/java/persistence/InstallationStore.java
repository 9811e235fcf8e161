package persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the installation entry in the app's private preferences file "firebase_installations", so
 * it lasts across restarts. Nothing stored reads as UNREGISTERED. Callers hold Installations.lock.
 */
public final class InstallationStore {
	public enum Status {
		NOT_GENERATED,
		UNREGISTERED,
		REGISTERED,
		REGISTER_ERROR
	}

	private final SharedPreferences prefs;

	public InstallationStore(Context context) {
		this.prefs = context.getSharedPreferences("firebase_installations", Context.MODE_PRIVATE);
	}

	public InstallationEntry read() {
		return new InstallationEntryImpl(
				Status.valueOf(prefs.getString("status", Status.UNREGISTERED.name())),
				prefs.getString("fid", null),
				prefs.getString("authToken", null),
				prefs.getLong("creation", 0),
				prefs.getLong("expiry", 0));
	}

	public void write(InstallationEntry entry) {
		InstallationEntryImpl e = (InstallationEntryImpl)entry;
		prefs.edit()
				.putString("status", e.status.name())
				.putString("fid", e.fid)
				.putString("authToken", e.authToken)
				.putLong("creation", e.creation)
				.putLong("expiry", e.expiry)
				.commit();
	}
}
