package app.dmessage.tasks;

import android.app.Activity;
import android.view.WindowManager;

import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.DMessage;

import util.AppHelper;

/**
 * updates the sync menu item of the message list screen and clears or
 * adds its keep-screen-on flag
 */
public final class ScreenFlagTask implements Runnable
{
	/**
	 * Mode 0 clears FLAG_KEEP_SCREEN_ON and any other mode adds it. Both refresh the sync menu
	 * item first, and nothing happens while the message list is closed.
	 */
	public final int mode;

	/**
	 * Shared instances. SyncTask posts clearScreenOn when a sync ends.
	 */
	public static final ScreenFlagTask clearScreenOn = new ScreenFlagTask(0);
	public static final ScreenFlagTask keepScreenOn = new ScreenFlagTask(1);

	public ScreenFlagTask(int mode)
	{
		this.mode = mode;
	}

	@Override
	public final void run()
	{
		switch (this.mode)
		{
		case 0:
		{
			int state = Connection.SyncThread.defaultLevel;
			DMessage messages = Connection.messages;
			if (messages != null)
			{
				messages.updateSyncMenuItem();
				Activity activity = Connection.messages;
				int none = AppHelper.NONE;
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			return;
		}
		default:
		{
			int state = Connection.SyncThread.defaultLevel;
			DMessage messages = Connection.messages;
			if (messages != null)
			{
				messages.updateSyncMenuItem();
				Activity activity = Connection.messages;
				int none = AppHelper.NONE;
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			return;
		}
		}
	}
}
