/*
 * Talks to the sync server over HTTP. init loads the server address, user name, password and a
 * persisted auth key from preferences. buildUrl turns an action into a query URL carrying those
 * credentials, and sendRequest posts a UTF-8 body through postBytes and logs a summary of each
 * exchange. login stores a 32-character reply as the session uuid that later authenticated URLs
 * append. The static helpers stream files up or down and read replies as text.
 */
package app.dmessage.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.NDK;
import com.meltanix.dmessage2.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppHelper;

public class SyncClient {

	public String server;
	public String username;
	public String secretKey;
	public String clientId;
	public String deviceModel;
	public String authKey;
	/**
	 * Set by init and cleared by any IO failure or a logout request; while false, sendRequest
	 * returns an empty string without touching the network.
	 */
	public boolean loggedIn = false;
	/**
	 * Session id from a successful login, persisted under the UUID preference; buildUrl appends it
	 * only when non-empty.
	 */
	public String uuid;

	public DebugLog log;

	/**
	 * Sends no body; the query is appended directly to the action name, so it travels inside the
	 * act parameter of the URL.
	 */
	public String syncFiles(String query){
		return sendAuthed("syncFiles" + query, "");
	}

	public String syncNotes(String query){
		return sendAuthed("syncNotes3" + query, "");
	}

	/**
	 * Returns the number of bytes written. Parent directories are made only after the response
	 * stream opens, so a failed connection creates nothing on disk.
	 */
	public static long downloadToFile(String url, File output, int timeout) throws IOException {
		long size = 0;
		URL wrapped = new URL(url);
		URLConnection conn = wrapped.openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoInput(true);

		((HttpURLConnection)conn).setRequestMethod("POST");
		conn.setDoOutput(true);

		try (InputStream in = conn.getInputStream()) {
			output.getParentFile().mkdirs();

			try (FileOutputStream out = new FileOutputStream(output)) {
				byte[] buf = new byte[10240];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					size += len;
				}
			}
		}

		return size;
	}

	/**
	 * On a Connection.ConnectionThread the connection is recorded in its activeRequest. A null
	 * body leaves HttpURLConnection's default GET; an empty array still sets POST with
	 * Content-Length 0 but writes nothing.
	 */
	public static String postBytes(String url, byte[] content, int timeout) throws IOException {
		URL wrapped = new URL(url);
		URLConnection conn = wrapped.openConnection();
		if (Thread.currentThread() instanceof Connection.ConnectionThread)
			((Connection.ConnectionThread) Thread.currentThread()).activeRequest = (HttpURLConnection) conn;
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoInput(true);

		if(content != null) {
			((HttpURLConnection)conn).setRequestMethod("POST");
			conn.setDoOutput(true);

			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("Content-Length", Integer.toString(content.length));

			if(content.length > 0){
				try (OutputStream out = conn.getOutputStream()) {
					out.write(content);
					out.flush();
				}
			}
		}

		try (InputStream in = conn.getInputStream()) {
			return readStream(in);
		}
	}

	/**
	 * A null file skips the method and body setup, so only the reply is read.
	 */
	public static String uploadFile(String url, File file, int timeout) throws IOException {
		URL wrapped = new URL(url);
		URLConnection conn = wrapped.openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoInput(true);

		if(file != null) {
			((HttpURLConnection)conn).setRequestMethod("POST");
			conn.setDoOutput(true);

			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("Content-Length", Long.toString(file.length()));

			try (OutputStream out = conn.getOutputStream()) {
				try (FileInputStream in = new FileInputStream(file)) {
					int n;
					byte[] buf = new byte[10240];
					while((n = in.read(buf)) >= 0) {
						out.write(buf, 0, n);
					}
					out.flush();
				}
			}
		}

		try (InputStream in = conn.getInputStream()) {
			return readStream(in);
		}
	}

	/**
	 * InputStreamReader gets no charset here, so bytes are decoded with the platform default.
	 */
	public static String readStream(InputStream in) throws IOException {
		StringBuilder out = new StringBuilder();
		InputStreamReader reader = new InputStreamReader(in);
		char[] buf = new char[1024];
		int read;
		while((read = reader.read(buf)) != -1) {
			out.append(buf, 0, read);
		}

		return out.toString();
	}

	public final String sendRequest(String act, String msg, boolean authed){
		if(!loggedIn){
			return "";
		}
		String resp = "";

		// The logout request itself still goes out, but every later call is skipped.
		if("logout".equals(act)) {
			loggedIn = false;
		}

		// login carries credentials and returns the session id, so only sizes are logged for it
		boolean hideContent = "login".equals(act);
		log.add("s:" + act + (hideContent ? " (" + msg.getBytes(StandardCharsets.UTF_8).length + "b)" : describePayload(msg)));

		Date before = new Date();

		try {
			if(msg.isEmpty()){
				resp = postBytes(buildUrl(act, authed), null, 15000);
			}else{
				resp = postBytes(buildUrl(act, authed), msg.getBytes(StandardCharsets.UTF_8), 15000);
			}

			String respInfo = hideContent ? " (" + resp.getBytes(StandardCharsets.UTF_8).length + "b)" : describePayload(resp);
			// Elapsed seconds to one decimal, e.g. 1234 ms logs as [1.2s].
			log.add(act + " = " + respInfo + String.format(Locale.getDefault(), " [%.1fs]", (new Date().getTime() - before.getTime()) / 1000.0));
		} catch (IOException e) {
			String prefix = "";
			if (e instanceof FileNotFoundException) {
				prefix = "not found: ";
			}
			log.add(act + " - " + prefix + e.getMessage());
			// The client stays logged out until init runs again.
			loggedIn = false;
		}
		return resp;
	}

	/**
	 * forSync prefixes the client id with sync_. A reply of exactly 32 characters is taken as the
	 * uuid, stored, and reported by returning an empty string; any other reply is returned
	 * unchanged.
	 */
	public String login(boolean forSync){
		JSONObject auth = new JSONObject();
		Connection app = Connection.instance;

		try {
			String id = (forSync ? "sync_" : "") + this.clientId;
			auth.put("id", id).put("dev", deviceModel).put("authkey", authKey).put("token", PreferenceManager.getDefaultSharedPreferences(app).getString("token", ""));
		} catch (JSONException e) {
		}

		String resp = sendRequest("login", auth.toString(), true);
		if(resp.length() == 32) {
			uuid = resp;
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UUID", uuid).apply();
			return "";
		}else{
			return resp;
		}
	}

	public String sendAuthed(String act, String msg) {
		return sendRequest(act, msg, true);
	}

	public final String buildUrl(String act, boolean authed){
		StringBuilder sb = new StringBuilder();;
		sb.append(server);
		sb.append("/?act=");
		sb.append(act);
		if(authed){
			String secretToken = NDK.hashYMD(secretKey);
			sb.append("&usr=");
			sb.append(URLEncoder.encode(username));
			sb.append("&pwd=");
			sb.append(secretToken);
			if(!AppHelper.isEmpty(uuid)){
				sb.append("&uuid=");
				sb.append(uuid);
			}
		}
		return sb.toString();
	}

	/**
	 * Over 80 UTF-8 bytes logs only the size, shorter text is shown in full, empty logs nothing.
	 * Bytes are counted, so 50 two-byte characters log as (100b).
	 */
	public final String describePayload(String payload){
		byte[] payload_bytes = payload.getBytes(StandardCharsets.UTF_8);
		if(payload_bytes.length > 80){
			return " (" + payload_bytes.length + "b)";
		}else if(payload.length() > 0){
			return " (" + payload + ")";
		}else{
			return "";
		}
	}

	/**
	 * Must run before any request, since it sets log and loggedIn, both of which sendRequest uses.
	 */
	public void init(Context c, DebugLog logger){
		this.log = logger;
		this.loggedIn = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		server = prefs.getString("server", "");
		if(!server.startsWith("http://") && !server.startsWith("https://")){
			server = "https://" + server;
		}
		username = prefs.getString("username", "");
		secretKey = Settings.getPassword(c);
		clientId = "and" + AppHelper.getDeviceId(c);
		deviceModel = Build.MANUFACTURER + " " + Build.MODEL;

		authKey = prefs.getString("authKey", "");
		// Generated once and persisted, so every later login sends the same key.
		if(authKey.isEmpty()){
			authKey = NDK.mkAuthKey();
			prefs.edit().putString("authKey", authKey).apply();
		}
		uuid = prefs.getString("UUID", "");
	}

}
