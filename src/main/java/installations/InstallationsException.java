package installations;

public final class InstallationsException extends Exception {
	/** The server refused the installation (its auth token was not its own). */
	public static final int REFUSED = 1;
	/** The server could not be reached: no network. */
	public static final int UNAVAILABLE = 2;

	public final int code;

	public InstallationsException(int code) {
		super(code == UNAVAILABLE ? "Firebase Installations server unavailable"
				: "Firebase Installations refused the installation");
		this.code = code;
	}
}
