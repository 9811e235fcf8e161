package app.dmessage.tasks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The debug log: timestamped lines in a file under logDir while it is enabled.
 */
public class DebugLog {
	public static String logDir;

	public Object logFile;
	public PrintWriter logWriter;

	/** Begins writing to a new file in logDir whose name starts with the prefix. */
	public synchronized void start(String prefix) {
		if (logDir == null) return;
		if (logWriter != null) logWriter.close();
		new File(logDir).mkdirs();
		String name = logDir + prefix + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + ".log";
		try {
			logWriter = new PrintWriter(new FileWriter(name, true), true);
			logFile = name;
		} catch (IOException e) {
			logFile = null;
			logWriter = null;
		}
	}

	/** Names a fresh log, such as a sync run's, by its prefix and starts its file. */
	public void setPrefix(String prefix) {
		start(prefix);
	}

	public boolean isEnabled() {
		return logWriter != null;
	}

	public synchronized void add(String line) {
		PrintWriter w = logWriter;
		if (w == null) return;
		w.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line);
	}

	public void error(Throwable e) {
		StringWriter s = new StringWriter();
		e.printStackTrace(new PrintWriter(s));
		add("error: " + s);
	}
}
