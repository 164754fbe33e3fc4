// Stands in for Firebase's FirebaseApp: keeps the application context for the other Firebase stand-ins.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp sInstance;
	private final Context mContext;

	private FirebaseApp(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized FirebaseApp initializeApp(Context context) {
		sInstance = new FirebaseApp(context);
		return sInstance;
	}

	public static synchronized FirebaseApp getInstance() {
		if (sInstance == null)
			throw new IllegalStateException("FirebaseApp is not initialized");
		return sInstance;
	}

	public Context getApplicationContext() {
		return mContext;
	}
}
