// Stand-in for Firebase's InstallationTokenResult: the auth token, its creation time and its
// expiry (ms).
package com.google.firebase.installations;

public abstract class InstallationTokenResult {
	public abstract String getToken();

	public abstract long getTokenCreationTimestamp();

	public abstract long getTokenExpirationTimestamp();
}
