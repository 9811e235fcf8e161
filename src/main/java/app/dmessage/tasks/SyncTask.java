/*
 * Runs one sync session. It logs in with a SyncClient, syncs files and then notes through the
 * shared SyncThread, asks the server to notify other devices when something changed, and logs out.
 * It then releases the thread's Wi-Fi lock, clears Connection.syncing and posts clearScreenOn.
 * Last, it turns the result text, a headline, a tab and details, into a notification or cancels
 * it.
 */
package app.dmessage.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.R;

import util.AppHelper;
import data.TimeInfo;

/**
 * syncs files and notes with the server and shows the result as a
 * notification
 */
public final class SyncTask implements Runnable
{
	public final Connection.SyncThread syncThread;
	public final boolean logEnabled;
	public final boolean backgroundSync;

	public SyncTask(Connection.SyncThread syncThread, boolean logEnabled, boolean backgroundSync)
	{
		this.syncThread = syncThread;
		this.logEnabled = logEnabled;
		this.backgroundSync = backgroundSync;
	}

	@Override
	public final void run()
	{
		String text;
		// Each run gets a fresh log, written to a file prefixed "sync_" when logging is enabled.
		DebugLog log = new DebugLog();
		if (logEnabled)
		{
			log.setPrefix("sync_");
		}
		try
		{
			SyncClient client = new SyncClient();
			client.init(syncThread.context, log);
			if (backgroundSync)
			{
				log.add("bgSync=1");
			}
			log.add("connecting " + client.server);

			// A non-empty login error, or a client no longer logged in after a phase, becomes an
			// exception; the rest is skipped, and text becomes "Sync error", a tab and the
			// message.
			String error = client.login(true);
			if (!error.isEmpty())
			{
				throw new Exception(error);
			}
			// A new TimeInfo is made before each phase and passed to that phase's summary.
			TimeInfo timeInfo = new TimeInfo(2);
			Connection.SyncThread.SyncStats fileStats = syncThread.new SyncStats();
			boolean hasServerChanges, hasLocalChanges;
			syncThread.syncFiles(client, fileStats);
			if (!client.loggedIn)
			{
				throw new Exception("Error in syncFiles");
			}
			// Server changes are deletions on the server or sent items, and local changes are
			// local deletions or received items, combined over both phases with |=.
			hasServerChanges = fileStats.deletedOnServer > 0 || fileStats.sent > 0;
			hasLocalChanges = fileStats.deletedLocal > 0 || fileStats.received > 0;

			String filesSummary = fileStats.summary(timeInfo);
			log.add("files: " + filesSummary + "\n");
			timeInfo = new TimeInfo(2);
			Connection.SyncThread.SyncStats noteStats = syncThread.new SyncStats();
			syncThread.syncNotes(client, noteStats);
			if (!client.loggedIn)
			{
				throw new Exception("Error in syncNotes");
			}
			hasServerChanges |= noteStats.deletedOnServer > 0 || noteStats.sent > 0;
			hasLocalChanges |= noteStats.deletedLocal > 0 || noteStats.received > 0;
			String notesSummary = noteStats.summary(timeInfo);
			
			log.add("notes: " + notesSummary + "\n");
			// syncDevices is sent for any server change, but for local changes only on a
			// foreground sync.
			if (hasServerChanges || (hasLocalChanges && !backgroundSync))
			{
				// notify remote devices about the changes
				client.sendRequest("syncDevices", "", true);
			}
			client.sendRequest("logout", "", true);
			
			text = "Sync is done";
			text += "\t";
			text += "Files: " + filesSummary;
			text += "\n";
			text += "Notes: " + notesSummary;
		} catch (Exception e)
		{
			log.error(e);
			text = "Sync error";
			text += "\t";
			text += e.getMessage();
		}
		
		// Reached after both the success path and any caught Exception.
		if (syncThread.wifiLock != null)
		{
			syncThread.wifiLock.release();
			syncThread.wifiLock = null;
		}
		Connection.syncing = false;
		Connection.handler.post(ScreenFlagTask.clearScreenOn);
		boolean noActions = AppHelper.shouldSuppress(text);

		// show stat
		Context context = syncThread.context;
		final int id = R.drawable.sync;
		if (!noActions)
		{
			NotificationHelper.ensureDefaultChannel(context);
			// An error text ending in "recv: len" cancels the notification instead. Otherwise the
			// headline picks the title string and the part after the tab becomes the body, so
			// "Sync error\tTimeout" gives the error title and the body "Timeout".
			if (!text.startsWith("Sync error") || !text.endsWith("recv: len"))
			{
				String summary = context.getString(text.startsWith("Sync error") ? R.string.syncError : R.string.syncDone);
				String[] split = text.split("\t");
				if (split.length > 1)
				{
					text = split[1];
				}
				NotificationHelper.syncBuilder
					.setContentTitle(summary)
					.setContentText(text)
					.setStyle(new Notification.BigTextStyle().bigText(text))
					.setOngoing(false)
					.setAutoCancel(true);
				// Sound plays only for a foreground sync, and only when speech is not disabled.
				if (!backgroundSync && !Connection.instance.isSpeechDisabled())
				{
					NotificationHelper.playNotificationSound(context, summary, NotificationHelper.syncBuilder);
				}
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id); // to remove sync
				// Posted under the same id that was just cancelled; the builder is then cleared
				// from NotificationHelper.
				Notification notification = NotificationHelper.syncBuilder.build();
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
				NotificationHelper.syncBuilder = null;
			} else
			{
				NotificationHelper.cancelSyncNotification(context);
			}
		} else
		{
			NotificationHelper.cancelSyncNotification(context);
		}
	}
}
