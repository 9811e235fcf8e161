package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** A local binder object: queryLocalInterface(descriptor) on it returns itself. */
public class BaseStub extends Binder implements IInterface {
	public BaseStub(String descriptor) {
		attachInterface(this, descriptor);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}
}
