package storage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.AppHelper;

/**
 * The synced files: their root (set by Connection and DMessage), the folder and notes intents,
 * and the photo picked for a contact.
 */
public class FileStorage {
	public static String rootPath;
	public static String syncPath;
	/** The contact whose photo is being picked. */
	public static String pickUser;

	public static Intent openPathIntent(String path) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), "resource/folder");
	}

	/** Starts the notes app. */
	public static Intent notesIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.meltanix.dnote");
	}

	public static void pickPhoto(Activity activity, String user, int request) {
		pickUser = user;
		activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), request);
	}

	/**
	 * Copies the picked image into the contact's folder, syncs and sends it as a file:// message,
	 * as DMessage.SaveImagesClickListener does for shared images.
	 */
	public static void handleResult(Activity activity, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;
		String name = "image_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".jpg";
		File f = new File(AppHelper.getStoragePath(activity) + pickUser + '/' + name);
		try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
			f.getParentFile().mkdirs();
			Files.copy(in, f.toPath());
		} catch (IOException e) {
			AppHelper.reportError(activity, e);
			return;
		}
		String msg = String.format(activity.getString(R.string.fileCopied2Sync), 1);
		if (!Connection.manualSync(activity))
			msg += "\n" + activity.getString(R.string.need2SyncManually);
		else
			Connection.runCommand("doSync " + pickUser);
		Connection.sendMessage(pickUser, "file://" + name);
		AppHelper.showDialog(activity, "Sync", msg);
	}
}
