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
		this.connection = connection;
	}

	/**
	 * Action 8 selects the default branch of run, which updates the status bar.
	 */
	public ConnectionTask(DMessage messages)
	{
		this.action = 8;
		this.connection = messages;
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
			((Connection) this.connection).startConnection();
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
			// After setState(RECONNECTING), the message list, when open, has its online counts reset
			// and its sync item refreshed.
			((Connection) this.connection).setState(Connection.RECONNECTING);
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
			// After setState(CONNECTED), the open screen picks the follow-up. The message list asks for
			// userList, a chat requests its history, and with neither open a hasMsg check is sent.
			((Connection) this.connection).setState(Connection.CONNECTED);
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
			// PingTask is created and started while holding the lock of this Connection, so it
			// can't overlap other code that synchronizes on it.
			synchronized (connection)
			{
				connection.new PingTask().execute();
				return;
			}
		}
		default:
		{
			((DMessage) this.connection).updateStatusBar();
			return;
		}
		}
	}
}
