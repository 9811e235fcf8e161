package ipc;

import android.os.IBinder;
import android.os.IInterface;

/** Wraps a binder of another process for the interface named by descriptor. */
public class BaseProxy implements IInterface {
	public final IBinder remote;
	public final String descriptor;
	public final int code;

	public BaseProxy(IBinder remote, String descriptor, int code) {
		this.remote = remote;
		this.descriptor = descriptor;
		this.code = code;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}
}
