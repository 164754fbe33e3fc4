// Stands in for Firebase's FirebaseInstanceId: a push token made once per install and kept in the default preferences.
package com.google.firebase.iid;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
	// Not among the keys the app's logout removes, so the token lasts as long as the install
	private static final String KEY_TOKEN = "firebase_instance_id_token";
	private static FirebaseInstanceId sInstance;

	public static synchronized FirebaseInstanceId getInstance() {
		if (sInstance == null)
			sInstance = new FirebaseInstanceId();
		return sInstance;
	}

	public synchronized String getToken() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FirebaseApp.getInstance().getApplicationContext());
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}
}
