// Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging.RemoteMessage), as obfuscated
// in the app: h() getData, i() getNotification, whose field a is the title.
package r1;

import java.util.Map;

public final class o_2 {
	public static final class Notification {
		public final String a;

		public Notification(String title) {
			this.a = title;
		}
	}

	private final Map<String, String> data;
	private final Notification notification;

	public o_2(Map<String, String> data, Notification notification) {
		this.data = data;
		this.notification = notification;
	}

	public Map<String, String> h() {
		return data;
	}

	/** Null when the push carried no notification. */
	public Notification i() {
		return notification;
	}
}
