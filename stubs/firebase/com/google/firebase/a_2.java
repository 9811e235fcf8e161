// Stand-in for FirebaseApp (com.google.firebase.FirebaseApp), as obfuscated in the app: a is the
// application Context and a() checks that it is usable.
package com.google.firebase;

import android.content.Context;

public final class a_2 {
	private static a_2 instance;

	public final Context a;

	private a_2(Context context) {
		this.a = context;
	}

	/** The app of the running Application: a new one when the Application is another. */
	public static synchronized a_2 getInstance() {
		Context context = currentApplication();
		if (instance == null || instance.a != context)
			instance = new a_2(context);
		return instance;
	}

	public void a() {
		if (a == null)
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
