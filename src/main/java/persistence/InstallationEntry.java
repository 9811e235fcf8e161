package persistence;

/** The installation's state as stored: see InstallationStore.Status. */
public interface InstallationEntry {
	/** The server refused the installation: it has to register again. */
	boolean isErrored();

	/** The installation has an id and auth token from the server. */
	boolean isRegistered();

	/** The server does not know the id: a new one has to be made. */
	boolean isNotGenerated();
}
