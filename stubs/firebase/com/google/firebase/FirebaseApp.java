// Stand-in for FirebaseApp: applicationContext is the application Context and checkNotDeleted()
// checks that it is usable.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
	private static FirebaseApp instance;

	public final Context applicationContext;

	private FirebaseApp(Context context) {
		this.applicationContext = context;
	}

	/** The app of the running Application: a new one when the Application is another. */
	public static synchronized FirebaseApp getInstance() {
		Context context = currentApplication();
		if (instance == null || instance.applicationContext != context)
			instance = new FirebaseApp(context);
		return instance;
	}

	public void checkNotDeleted() {
		if (applicationContext == null)
			throw new IllegalStateException("FirebaseApp has no application Context: the Application is not created yet");
	}

	// The process's Application, as the framework's ActivityThread knows it. A device and
	// Robolectric both set it before any app code runs.
	private static Context currentApplication() {
		try {
			return (Context)Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
