package app.dmessage.tasks;

import com.meltanix.dmessage2.Chat;
import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.DMessage;

/**
 * runs one Connection action, or the DMessage status update, chosen by
 * an action code
 */
public final class ConnectionTask implements Runnable
{
	public final int action;
	public final Object connection;

	/**
	 * Only actions 0 to 7 belong here. Any other value reaches the default branch of run, which
	 * casts to DMessage.
	 */
	public ConnectionTask(Connection connection, int action)
	{
		this.action = action;
		switch (action)
		{
		case 0:
			this.connection = connection;
			break;
		case 1:
			this.connection = connection;
			break;
		case 2:
			this.connection = connection;
			break;
		case 3:
			this.connection = connection;
			break;
		case 4:
			this.connection = connection;
			break;
		case 5:
			this.connection = connection;
			break;
		case 6:
			this.connection = connection;
			break;
		case 7:
			this.connection = connection;
			break;
		default:
			this.connection = connection;
			break;
		}
	}

	/**
	 * Action 8 selects the default branch of run, which updates the status bar.
	 */
	public ConnectionTask(DMessage connection)
	{
		this.action = 8;
		this.connection = connection;
	}

	@Override
	public final void run()
	{
		switch (this.action)
		{
		case 0:
		{
			((Connection) this.connection).startConnection();
			return;
		}
		case 1:
		{
			Connection connection = (Connection) this.connection;
			connection.startConnection();
			return;
		}
		case 2:
		{
			((Connection) this.connection).setAlarm();
			return;
		}
		case 3:
		{
			((Connection) this.connection).setAlarm();
			return;
		}
		case 4:
		{
			((Connection) this.connection).shutdown();
			return;
		}
		case 5:
		{
			Connection connection = (Connection) this.connection;
			// After setState(4), the message list, when open, has its online counts reset and its
			// sync item refreshed.
			connection.setState(4);
			DMessage instance = Connection.messages;
			if (instance != null)
			{
				instance.resetOnlineCounts();
				instance.updateSyncMenuItem();
			}
			return;
		}
		case 6:
		{
			Connection connection = (Connection) this.connection;
			// After setState(1), the open screen picks the follow-up. The message list asks for
			// userList, a chat requests its history, and with neither open a hasMsg check is sent.
			connection.setState(1);
			DMessage instance = Connection.messages;
			if (instance != null)
			{
				Connection.runCommand("userList");
				instance.updateSyncMenuItem();
			} else
			{
				Chat chat = Connection.chat;
				if (chat != null)
				{
					chat.requestHistory();
				} else
				{
					Connection.runCommand("hasMsg");
				}
			}
			return;
		}
		case 7:
		{
			Connection connection = (Connection) this.connection;
			// ConnectTask is created and started while holding the lock of this Connection, so it
			// can't overlap other code that synchronizes on it.
			synchronized (connection)
			{
				connection.new PingTask().execute();
				return;
			}
		}
		default:
		{
			DMessage instance = (DMessage) this.connection;
			instance.updateStatusBar();
			return;
		}
		}
	}
}
