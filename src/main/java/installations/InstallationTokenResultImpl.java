/*
 * Immutable value holding an installation token with its expiration and creation timestamps,
 * exposed through the InstallationTokenResult accessors and compared by all three fields.
 */
package installations;

import com.google.firebase.installations.InstallationTokenResult;

public final class InstallationTokenResultImpl extends InstallationTokenResult {
	public final String token;
	public final long tokenExpirationTimestamp;
	public final long tokenCreationTimestamp;

	public InstallationTokenResultImpl(String token, long expiration,
			long creation) {
		this.token = token;
		this.tokenExpirationTimestamp = expiration;
		this.tokenCreationTimestamp = creation;
	}

	@Override
	public String getToken() {
		return this.token;
	}

	@Override
	public long getTokenCreationTimestamp() {
		return this.tokenCreationTimestamp;
	}

	@Override
	public long getTokenExpirationTimestamp() {
		return this.tokenExpirationTimestamp;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		// Compares with any InstallationTokenResult through its accessors. token must not be null.
		if (!(o instanceof InstallationTokenResult)) {
			return false;
		}

		InstallationTokenResult tokenResult = (InstallationTokenResult)o;
		return this.token.equals(tokenResult.getToken()) &&
				this.tokenExpirationTimestamp == tokenResult.getTokenExpirationTimestamp() &&
				this.tokenCreationTimestamp == tokenResult.getTokenCreationTimestamp();
	}

	/**
	 * Matches equals: each long is folded to an int by XORing its high and low halves, then
	 * combined with the token hash using the multiplier 1000003. For example, an expiration of (1L
	 * << 32) | 5 folds to 1 ^ 5 = 4.
	 */
	@Override
	public int hashCode() {
		long expiration = this.tokenExpirationTimestamp;
		long creation = this.tokenCreationTimestamp;

		return (((this.token.hashCode() ^ 1000003) * 1000003) ^ ((int)(expiration ^ (expiration >>> 32))))
				* 1000003 ^ ((int)(creation ^ (creation >>> 32)));
	}

	/**
	 * For example, token abc with expiration 10 and creation 5 gives
	 * "InstallationTokenResult{token=abc, tokenExpirationTimestamp=10, tokenCreationTimestamp=5}".
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("InstallationTokenResult{");
		result.append("token=");
		result.append(this.token);
		result.append(", tokenExpirationTimestamp=");
		result.append(this.tokenExpirationTimestamp);
		result.append(", tokenCreationTimestamp=");
		result.append(this.tokenCreationTimestamp);
		result.append("}");

		return result.toString();
	}
}
