/*
 * Binder interface that adds no methods to IInterface and is identified by a fixed descriptor
 * string. Stub.asInterface returns null for a null binder, the local object when one of this type
 * is registered in-process, and a Proxy otherwise.
 */
package dynamic;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {
	class Stub extends ipc.BaseStub
			implements ObjectWrapper {
		public static ObjectWrapper asInterface(IBinder iBinder) {
			if (iBinder == null)
				return null;
			IInterface iInterface = iBinder
					.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
			if (iInterface instanceof ObjectWrapper)
				return (ObjectWrapper)iInterface;
			return new Proxy(iBinder);
		}

		public static final class Proxy extends ipc.BaseProxy
				implements ObjectWrapper {

			public Proxy(IBinder iBinder) {
				super(iBinder,
						"com.google.android.gms.dynamic.IObjectWrapper", 0);
			}
		}

		public Stub() {
			super("com.google.android.gms.dynamic.IObjectWrapper");
		}
	}
}
