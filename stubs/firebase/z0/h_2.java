// Stand-in for the Play services Task (com.google.android.gms.tasks.Task) that Firebase returns, as
// obfuscated in the app: n() isSuccessful, i() getException, j() getResult.
package z0;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class h_2 {
	private boolean complete;
	private Object result;
	private Exception exception;
	private final ArrayList<c_2> listeners = new ArrayList<>();

	public synchronized boolean n() {
		return complete && exception == null;
	}

	public synchronized Exception i() {
		return exception;
	}

	public synchronized Object j() {
		return result;
	}

	/** The listener runs on the main looper once the task is complete, also when added after that. */
	public h_2 addOnSuccessListener(c_2 listener) {
		synchronized (this) {
			if (!complete) {
				listeners.add(listener);
				return this;
			}
		}
		post(listener);
		return this;
	}

	public void complete(Object result) {
		finish(result, null);
	}

	public void fail(Exception exception) {
		finish(null, exception);
	}

	private void finish(Object result, Exception exception) {
		ArrayList<c_2> waiting;
		synchronized (this) {
			if (complete)
				throw new IllegalStateException("Task is already complete");
			this.complete = true;
			this.result = result;
			this.exception = exception;
			waiting = new ArrayList<>(listeners);
			listeners.clear();
		}
		for (c_2 listener : waiting)
			post(listener);
	}

	private void post(final c_2 listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.b(h_2.this);
			}
		});
	}
}
