/*
 * When the message list screen is open, refreshes its sync menu item and then clears (mode 0) or
 * adds (any other mode) the window's keep-screen-on flag; with no screen open it does nothing.
 */
package app.dmessage.tasks;

import android.view.WindowManager;

import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.DMessage;

/**
 * updates the sync menu item of the message list screen and clears or
 * adds its keep-screen-on flag
 */
public final class ScreenFlagTask implements Runnable
{
	public final int mode;

	/**
	 * Shared instances that can be posted any number of times, since run reads only the final
	 * mode.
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
			DMessage messages = Connection.messages;
			if (messages != null)
			{
				messages.updateSyncMenuItem();
				messages.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			return;
		}
		default:
		{
			DMessage messages = Connection.messages;
			if (messages != null)
			{
				messages.updateSyncMenuItem();
				messages.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			return;
		}
		}
	}
}
