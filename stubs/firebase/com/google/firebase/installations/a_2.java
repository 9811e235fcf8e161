// Stand-in for Firebase's InstallationTokenResult (com.google.firebase.installations), as
// obfuscated in the app: a() the auth token, b() its creation time, c() its expiry (ms).
package com.google.firebase.installations;

public abstract class a_2 {
	public abstract String a();

	public abstract long b();

	public abstract long c();
}
