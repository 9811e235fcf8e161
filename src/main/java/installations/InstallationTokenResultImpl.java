package installations;

import com.google.firebase.installations.a_2;

public final class InstallationTokenResultImpl extends a_2 {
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
	public String a() {
		return this.token;
	}

	@Override
	public long b() {
		return this.tokenCreationTimestamp;
	}

	@Override
	public long c() {
		return this.tokenExpirationTimestamp;
	}

	@Override
	public boolean equals(Object o) {
		boolean result;

		if (o == this) {
			return true;
		}

		// Compares with any a_2 through its accessors: a() for the token, b() for the creation
		// time and c() for the expiration time. token must not be null.
		if (!(o instanceof a_2)) {
			return false;
		}

		a_2 tokenResult = (a_2)o;
		result = this.token.equals(tokenResult.a()) &&
				this.tokenExpirationTimestamp == tokenResult.c() &&
				this.tokenCreationTimestamp == tokenResult.b();

		return result;
	}

	@Override
	public int hashCode() {
		int hash;
		long expiration;
		long creation;

		hash = this.token.hashCode();
		expiration = this.tokenExpirationTimestamp;
		creation = this.tokenCreationTimestamp;

		// Each long is folded to an int by XOR of its high and low 32 bits, then mixed with the
		// multiplier 1000003. Equal fields therefore give equal hashes.
		return (((hash ^ 1000003) * 1000003) ^ ((int)(expiration ^ (expiration >>> 32))))
				* 1000003 ^ ((int)(creation ^ (creation >>> 32)));
	}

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
