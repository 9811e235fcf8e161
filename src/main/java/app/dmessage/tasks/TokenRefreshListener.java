package app.dmessage.tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.Settings;

/**
 * firebase token-refresh completion listener: stores the new token in
 * settings and logs its result
 */
public final class TokenRefreshListener implements OnCompleteListener<String>
{
	public final Connection connection;

	public TokenRefreshListener(Connection connection)
	{
		this.connection = connection;
	}

	@Override
	public final void onComplete(Task<String> task)
	{
		Connection connection = this.connection;
		final DebugLog log = Connection.log;
		String token;
		
		// When the task failed, only its exception is logged and the stored token is left
		// unchanged.
		if (!task.isSuccessful())
		{
			log.add("FB:noToken " + task.getException());
		}else
		{
			// A valid token is obtained
			token = task.getResult();
			// saves the Token in settings
			Settings.saveToken(connection, token);
			// logs the new token
			log.add("FB:onTokenRefresh " + token);
		}
	}
}
