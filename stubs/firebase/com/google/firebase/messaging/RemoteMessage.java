// Stand-in for Firebase's RemoteMessage: the data of a push and its notification, whose title
// getTitle gives.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
	public static final class Notification {
		private final String title;

		public Notification(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}

	private final Map<String, String> data;
	private final Notification notification;

	public RemoteMessage(Map<String, String> data, Notification notification) {
		this.data = data;
		this.notification = notification;
	}

	public Map<String, String> getData() {
		return data;
	}

	/** Null when the push carried no notification. */
	public Notification getNotification() {
		return notification;
	}
}
