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
	public final Connection.SyncThread connectionState;
	public final boolean withSyncPrefix;
	public final boolean backgroundSync;

	public SyncTask(Connection.SyncThread connectionState, boolean withSyncPrefix, boolean backgroundSync)
	{
		this.connectionState = connectionState;
		this.withSyncPrefix = withSyncPrefix;
		this.backgroundSync = backgroundSync;
	}

	@Override
	public final void run()
	{
		Connection.SyncThread connectionState = this.connectionState;
		boolean withSyncPrefix = this.withSyncPrefix;
		boolean backgroundSync = this.backgroundSync;
		String text;
		// Each run gets a fresh log. withSyncPrefix passes "sync_" as its prefix.
		DebugLog log = new DebugLog();
		if (withSyncPrefix)
		{
			log.setPrefix("sync_");
		}
		try
		{
			SyncClient client = new SyncClient();
			client.init(connectionState.context, log);
			if (backgroundSync)
			{
				log.add("bgSync=1");
			}
			log.add("connecting " + client.server);

			// An empty string means success. Any other text becomes the exception message, which
			// ends up in the notification.
			String error = client.login(true);
			if (!error.isEmpty())
			{
				throw new Exception(error);
			}
			TimeInfo timeInfo = new TimeInfo(2);
			Connection.SyncThread.SyncStats fileStats = connectionState.new SyncStats();
			boolean hasFileChanges, hasNoteChanges, hasLocalChanges;
			connectionState.syncFiles(client, fileStats);
			// A failure in syncFiles is detected through client.loggedIn, which is checked after
			// each step.
			if (!client.loggedIn)
			{
				throw new Exception("Error in syncFiles");
			}
			// Server-side changes (sent or deleted there) and local changes are tracked apart.
			// Both are combined with OR across files and notes.
			hasFileChanges = fileStats.deletedOnServer > 0 || fileStats.sent > 0;
			hasLocalChanges = fileStats.deletedLocal > 0 || fileStats.received > 0;

			String statusMsg = fileStats.summary(timeInfo);
			log.add("files: " + statusMsg + "\n");
			timeInfo = new TimeInfo(2);
			Connection.SyncThread.SyncStats noteStats = connectionState.new SyncStats();
			connectionState.syncNotes(client, noteStats);
			if (!client.loggedIn)
			{
				throw new Exception("Error in syncNotes");
			}
			hasNoteChanges = noteStats.deletedOnServer > 0 || noteStats.sent > 0;
			hasFileChanges |= hasNoteChanges;
			hasLocalChanges |= noteStats.deletedLocal > 0 || noteStats.received > 0;
			String syncMsg = noteStats.summary(timeInfo);
			
			log.add("notes: " + syncMsg + "\n");
			// syncDevices is sent for any server-side change, and for local-only changes only when
			// this isn't a background sync.
			if (hasFileChanges || (hasLocalChanges && !backgroundSync))
			{
				// notify remote devices about the changes
				client.sendRequest("syncDevices", "", true);
			}
			client.sendRequest("logout", "", true);
			
			// The tab separates the status from the details. E.g. "Sync is done\tFiles: x\nNotes:
			// y" gives the body "Files: x\nNotes: y".
			text = "Sync is done";
			text += "\t";
			text += "Files: " + statusMsg;
			text += "\n";
			text += "Notes: " + syncMsg;
		} catch (Exception e)
		{
			log.error(e);
			text = "Sync error";
			text += "\t";
			text += e.getMessage();
		}
		
		// This cleanup runs after both success and error: the wifi lock is released once, syncing
		// is cleared, and clearScreenOn is posted to Connection.handler.
		if (connectionState.wifiLock != null)
		{
			connectionState.wifiLock.release();
			connectionState.wifiLock = null;
		}
		Connection.syncing = false;
		Connection.handler.post(ScreenFlagTask.clearScreenOn);
		boolean onSpeechDisabled = AppHelper.shouldSuppress(text);

		// show stat
		Context context = connectionState.context;
		final int id = R.drawable.sync;
		if (!onSpeechDisabled)
		{
			NotificationHelper.ensureDefaultChannel(context);
			// An error ending in "recv: len" shows no result and only cancels the sync
			// notification.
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
				if (!backgroundSync && !Connection.instance.isSpeechDisabled())
				{
					NotificationHelper.playNotificationSound(context, summary, NotificationHelper.syncBuilder);
				}
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id); // to remove sync
				Notification notification = NotificationHelper.syncBuilder.build();
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
				// From here on syncBuilder is null, so another result needs a new builder.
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
