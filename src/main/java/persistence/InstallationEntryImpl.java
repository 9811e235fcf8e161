/*
 * Holds the stored installation state as immutable fields, which InstallationStore reads and
 * writes. Each is* method tests the status alone, so an entry whose status is REGISTERED reports
 * isRegistered even when its fid is null.
 */
package persistence;

public final class InstallationEntryImpl implements InstallationEntry {
	public final InstallationStore.Status status;
	public final String fid;
	public final String authToken;
	/** When the auth token was made and when it expires, in ms since the epoch. */
	public final long creation;
	/**
	 * Both are 0 when no token exists, as in the entries that refreshToken returns on errors.
	 */
	public final long expiry;

	public InstallationEntryImpl(InstallationStore.Status status, String fid,
			String authToken, long creation, long expiry) {
		this.status = status;
		this.fid = fid;
		this.authToken = authToken;
		this.creation = creation;
		this.expiry = expiry;
	}

	@Override
	public boolean isErrored() {
		return status == InstallationStore.Status.REGISTER_ERROR;
	}

	@Override
	public boolean isRegistered() {
		return status == InstallationStore.Status.REGISTERED;
	}

	@Override
	public boolean isNotGenerated() {
		return status == InstallationStore.Status.NOT_GENERATED;
	}
}
