package installations;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/** A file lock shared between processes. */
public final class CrossProcessLock {
	public FileLock lock;

	/** Locks the file name in the app's files folder across processes; null when that fails. */
	public static CrossProcessLock acquire(Context context, String name) {
		try {
			CrossProcessLock l = new CrossProcessLock();
			l.lock = new RandomAccessFile(new File(context.getFilesDir(), name), "rw").getChannel().lock();
			return l;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public void release() {
		try {
			lock.release();
			lock.channel().close();
		} catch (IOException e) {
		}
	}
}
