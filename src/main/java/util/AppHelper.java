package util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.meltanix.dmessage2.NDK;

import java.io.File;

/**
 * Helpers shared by the screens and the service: paths, intents, dialogs and the password key.
 */
public class AppHelper {
	public static int debugLevel = 0;

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** A package's folder on external storage, ending with a separator. */
	public static String getPackagePath(Context context, String packageName) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + packageName + "/";
	}

	/** The root of the synced files, one folder per contact. */
	public static String getStoragePath(Context context) {
		return getPackagePath(context, context.getPackageName()) + "files/";
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** This install's key for the stored password, made once and kept in private preferences. */
	public static String readCryptKey(Context context) {
		android.content.SharedPreferences prefs = context.getSharedPreferences("cryptKey", Context.MODE_PRIVATE);
		String key = prefs.getString("key", "");
		if (key.isEmpty()) {
			key = NDK.mkAuthKey();
			prefs.edit().putString("key", key).commit();
		}
		return key;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** An intent for a file, its MIME type guessed from the extension when null. */
	public static Intent createIntent(Context context, String action, String path, String mime) {
		if (mime == null)
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
		return new Intent(action).setDataAndType(Uri.fromFile(new File(path)), mime == null ? "*/*" : mime);
	}

	public static void showDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void reportError(Context context, Exception e) {
		Toast.makeText(context, e.getClass().getSimpleName() + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
	}

	/** A sync run that did nothing on either side gets no result notification. */
	public static boolean shouldSuppress(String text) {
		return text.equals("Sync is done\tFiles: no actions\nNotes: no actions");
	}
}
