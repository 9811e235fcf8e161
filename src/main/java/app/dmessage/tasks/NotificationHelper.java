/*
 * Builds and posts the app's notifications: message alerts, the ongoing foreground-service
 * notification and sync progress updates. On Android O and later, channels are created lazily
 * through createNotificationChannel, which leaves an existing id alone. Channel 10001 is low
 * importance and quiet, and channel 10002 is high importance with lights and vibration. Each
 * message notification is posted under the id R.drawable.message, so a new one replaces the one
 * before it. Sync progress is posted under R.drawable.sync through the shared syncBuilder.
 * playNotificationSound either speaks text through the TextToSpeech held by Connection.instance or
 * attaches the bundled sound, and it does either only when the ringer is in normal mode.
 */
package app.dmessage.tasks;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.DMessage;
import com.meltanix.dmessage2.R;

import storage.FileStorage;
import util.AppHelper;

import java.io.File;

public class NotificationHelper {

	/**
	 * Built on the first playNotificationSound call from the package name and R.raw.msg_in, then
	 * reused by every later call.
	 */
	public static Uri soundUri;

	/**
	 * Shared builder for the sync progress notification. updateSyncProgress dereferences it, so it
	 * must be assigned before that is called, and cancelSyncNotification resets it to null.
	 */
	public static Notification.Builder syncBuilder;

	/**
	 * Removes the notification posted under R.drawable.sync and drops the builder, so the next
	 * sync has to start from a new one.
	 */
	public static void cancelSyncNotification(Context context) {
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(R.drawable.sync);
		syncBuilder = null;
	}

	/**
	 * Posts nothing at all below Android O. It uses the high-importance channel 10002 so the alert
	 * shows with lights and vibration. contact becomes the collapsed text and the summary, and
	 * message becomes the expanded text.
	 */
	public static void showMessageNotification(Context context, String contact,
			String message) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		createNotificationChannel(context, NotificationManager.IMPORTANCE_HIGH, "10002",
				"sample_notification hi", true);
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.message)
				.setContentTitle(context.getString(R.string.message))
				.setContentText(contact)
				.setStyle(new Notification.BigTextStyle().bigText(message)
						.setSummaryText(contact)).setDefaults(Notification.DEFAULT_VIBRATE)
				.setLights(Color.GREEN, 300, 1000).setAutoCancel(true)
				.setDeleteIntent(PendingIntent
						.getBroadcast(context, 0, new Intent("com.meltanix.dmessage2.cancelMessage"),
								PendingIntent.FLAG_UPDATE_CURRENT))
				.setChannelId("10002");
		// Runs before build() because it can change the builder's sound and defaults. The message
		// text itself is passed as speech, so it is read aloud when text-to-speech is available.
		playNotificationSound(context, message, builder);
		Notification not = builder.build();
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(R.drawable.message, not);
	}

	/**
	 * Promotes the service to the foreground with an ongoing notification that opens DMessage when
	 * tapped. The sync and notes actions are always added, and the files action is added only when
	 * FileStorage.rootPath exists on disk.
	 */
	public static void showForegroundNotification(Service service,
			int iconResId, int textResId) {
		ensureDefaultChannel(service);
		PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
				new Intent(service, DMessage.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		int apiVersion = Build.VERSION.SDK_INT;
		PendingIntent syncIntent = null;
		// The sync action is always added below, but it gets an intent only when connected.
		if (Connection.state == Connection.CONNECTED)
			syncIntent = PendingIntent.getBroadcast(service, 0,
					new Intent("com.meltanix.dmessage2.sync"), PendingIntent.FLAG_UPDATE_CURRENT);

		PendingIntent filesIntent = null;
		if (new File(FileStorage.rootPath).exists())
			filesIntent = PendingIntent.getActivity(service, 0,
					FileStorage.openPathIntent(FileStorage.rootPath), PendingIntent.FLAG_UPDATE_CURRENT);

		PendingIntent notesIntent = null;
		// The notes intent is created only when the notes package is installed. Unlike the files
		// action, the notes action is added either way.
		if (AppHelper.isPackageInstalled(service, "com.meltanix.dnote"))
			notesIntent = PendingIntent.getActivity(service, 0,
					FileStorage.notesIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(service)
				.setSmallIcon(iconResId).setColor(Color.rgb(0x5d, 0x9b, 0xf6))
				.setContentTitle(service.getString(R.string.app_name))
				.setContentText(service.getString(textResId))
				.setContentIntent(contentIntent).setOngoing(true)
				.addAction(android.R.drawable.stat_notify_sync,
						service.getString(R.string.sync), syncIntent);
		if (filesIntent != null)
			builder.addAction(android.R.drawable.stat_notify_sdcard,
					service.getString(R.string.files), filesIntent);
		builder.addAction(android.R.drawable.stat_notify_chat,
				service.getString(R.string.notes), notesIntent);
		// The channel id is set only on O and later, and ensureDefaultChannel has already created
		// channel 10001.
		if (apiVersion >= Build.VERSION_CODES.O) {
			builder.setChannelId("10001");
		}
		// The id R.drawable.meltanix_green keeps the foreground notification apart from the message
		// and sync notifications.
		service.startForeground(R.drawable.meltanix_green, builder.build());
	}

	/**
	 * req is shown as the notification's number and tts is the text to speak instead of playing
	 * the sound. removable adds a delete intent that broadcasts cancelMessage when the
	 * notification is dismissed. A null intent leaves the notification with no tap action.
	 */
	public static void showNewMessageNotification(Context context, String title,
			String text, Intent intent, int req, String tts, boolean removable) {
		ensureDefaultChannel(context);

		PendingIntent pending = null;
		if (intent != null) {
			pending = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// Shortens only the collapsed text: a 250-character text becomes its first 200 characters
		// plus "...", 203 in all. The full text stays in the big-text style. text must not be
		// null.
		String shortText = text;
		if (text.length() > 200) {
			shortText = text.substring(0, 200) + "...";
		}

		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.message)
				.setContentTitle(title)
				.setContentText(shortText)
				.setContentIntent(pending)
				.setStyle(new Notification.BigTextStyle().bigText(text)
						.setSummaryText(title))
				.setNumber(req)
				.setDefaults(Connection.instance.isSpeechDisabled() ? 0
						: Notification.DEFAULT_VIBRATE)
				.setLights(Color.GREEN, 300, 1000)
				.setAutoCancel(true);
		if (removable) {
			builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0,
					new Intent("com.meltanix.dmessage2.cancelMessage"),
					PendingIntent.FLAG_UPDATE_CURRENT));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("10001");
		}

		if (!Connection.instance
				.isSpeechDisabled()) {
			playNotificationSound(context, tts, builder);
		}

		Notification not = builder.build();
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(R.drawable.message, not);
	}

	/**
	 * Does nothing unless the ringer mode is normal, so silent and vibrate modes both skip it.
	 * Non-empty speech with a TextToSpeech present is queued behind any current utterance, and the
	 * builder is left unchanged. Otherwise the bundled sound is set along with vibration.
	 */
	public static void playNotificationSound(Context context, String speech,
			Notification.Builder builder) {
		AudioManager am = (AudioManager)context
				.getSystemService(Context.AUDIO_SERVICE);
		if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			return;
		}

		if (speech != null && !speech.isEmpty()) {
			TextToSpeech tts = Connection.instance.tts;
			if (tts != null) {
				tts.speak(speech, TextToSpeech.QUEUE_ADD, null, null);
				return;
			}
		}

		if (soundUri == null) {
			soundUri = Uri.parse("android.resource://" + context.getPackageName()
					+ "/" + R.raw.msg_in);
		}
		// Default sound is only used when no custom sound is available
		int defaults = Notification.DEFAULT_SOUND;
		if (soundUri != null) {
			builder.setSound(soundUri);
			defaults = 0;
		}
		// setDefaults replaces any earlier defaults, so vibration is OR'd back in here to keep it
		// alongside the sound.
		builder.setDefaults(defaults | Notification.DEFAULT_VIBRATE);
	}

	/**
	 * Sets the text "progress/total: action name". For example, progress 3, total 10, category 2
	 * and name a.txt give "3/10: " followed by the receive_item string and " a.txt". An unknown
	 * category leaves action empty. Posting under R.drawable.sync replaces the previous progress.
	 */
	public static void updateSyncProgress(Context context, int progress,
			int total, String name, int actionCategory) {
		String action = "";
		switch (actionCategory) {
			case 0:
				action = context.getString(R.string.delete_on_server_item);
				break;
			case 1:
				action = context.getString(R.string.delete_item);
				break;
			case 2:
				action = context.getString(R.string.receive_item);
				break;
			case 3:
				action = context.getString(R.string.send_item);
				break;
		}
		String text = progress + "/" + total + ": " + action + " " + name;
		syncBuilder.setContentText(text);
		Notification not = syncBuilder.build();
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(R.drawable.sync, not);
	}

	/**
	 * Returns the notification without posting it. NewApi is suppressed because setChannelId is
	 * called only behind the version check.
	 */
	@SuppressLint("NewApi")
	public static Notification buildNotification(Context context, int icon,
			String title, String text, Intent intent) {
		ensureDefaultChannel(context);

		PendingIntent pending = null;
		if (intent != null) {
			pending = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		int apiVersion = Build.VERSION.SDK_INT;
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(icon).setContentTitle(title)
				.setContentText(text).setContentIntent(pending);
		if (apiVersion >= Build.VERSION_CODES.O) {
			builder.setChannelId("10001");
		}
		return builder.build();
	}

	/**
	 * Can be called before every notification, since createNotificationChannel returns early for
	 * an id that already exists.
	 */
	public static void ensureDefaultChannel(Context context) {
		createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW, "10001",
				"sample_notification", false);
	}

	/**
	 * Does nothing below O. alert turns both lights and vibration on or off.
	 */
	public static void createNotificationChannel(Context context,
			int importance, String id, String name, boolean alert) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;
		NotificationManager manager = (NotificationManager)context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// An existing channel keeps its original name, importance and alert settings, and the new
		// arguments are ignored.
		if (manager.getNotificationChannel(id) != null)
			return;
		NotificationChannel channel = new NotificationChannel(id, name,
				importance);
		channel.enableLights(alert);
		channel.enableVibration(alert);
		manager.createNotificationChannel(channel);
	}
}
