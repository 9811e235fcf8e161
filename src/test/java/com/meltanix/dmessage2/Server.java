package com.meltanix.dmessage2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * The server stand-in, started as the README starts it on a free loopback port, and a peer: an
 * account on the other side that speaks the protocol over HTTP.
 */
final class Server implements AutoCloseable {
	final Process process;
	final String url;

	Server(String... args) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/server/ChatServer.java", "0"));
		cmd.addAll(List.of(args));
		process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		url = line.substring(line.indexOf("http://"));
	}

	/** A line on the server's standard input, such as "alert bob hello". */
	void command(String line) throws IOException {
		Writer w = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		w.write(line + "\n");
		w.flush();
	}

	@Override
	public void close() {
		process.destroy();
	}

	static String proof(String password) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		byte[] d = MessageDigest.getInstance("SHA-256").digest((password + ":" + f.format(new Date())).getBytes(StandardCharsets.UTF_8));
		StringBuilder s = new StringBuilder();
		for (byte b : d)
			s.append(String.format("%02x", b));
		return s.toString();
	}

	/** Another account's device. */
	final class Peer {
		final String user, password;
		String uuid = "";

		Peer(String user, String password, String device) throws Exception {
			this.user = user;
			this.password = password;
			uuid = post("login", "{\"id\":\"" + device + "\",\"dev\":\"peer\",\"authkey\":\"k\",\"token\":\"\"}");
		}

		String post(String act, String body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(url + "/?act=" + act + "&usr=" + URLEncoder.encode(user, "UTF-8")
					+ "&pwd=" + proof(password) + "&uuid=" + uuid).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}

		/** The lines queued for this device (waits for at least one). */
		List<String> ack() throws Exception {
			JSONArray a = new JSONArray(post("ack", ""));
			List<String> lines = new ArrayList<>();
			for (int i = 0; i < a.length(); i++)
				lines.add(a.getString(i));
			return lines;
		}

		/** The first queued line that starts with the prefix, skipping others. */
		String next(String prefix) throws Exception {
			for (int round = 0; round < 10; round++)
				for (String line : ack())
					if (line.startsWith(prefix))
						return line;
			throw new AssertionError("no line " + prefix);
		}
	}
}
