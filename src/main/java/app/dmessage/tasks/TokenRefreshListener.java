package app.dmessage.tasks;

import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.Settings;

/**
 * firebase token-refresh completion listener: stores the new token in
 * settings and logs its result
 */
public final class TokenRefreshListener implements z0.c_2
{
	public final Connection connection;

	public TokenRefreshListener(Connection connection)
	{
		this.connection = connection;
	}

	@Override
	public final void b(z0.h_2 task)
	{
		Connection connection = this.connection;
		final DebugLog log = Connection.log;
		String token;
		
		// When task.n() is false, only the task.i() value is logged and the stored token is left
		// unchanged.
		if (!task.n())
		{
			log.add("FB:noToken " + task.i());
		}else
		{
			// A valid token is obtained
			token = (String) task.j();
			// saves the Token in settings
			Settings.saveToken(connection, token);
			// logs the new token
			log.add("FB:onTokenRefresh " + token);
		}
	}
}
