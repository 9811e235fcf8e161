package data;

import java.util.Date;

/** The start of a timed sync step; SyncStats.summary measures from it. */
public class TimeInfo {
	public final Date start = new Date();

	public TimeInfo(int kind) {
	}
}
