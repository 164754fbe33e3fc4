// Stands in for Firebase's RemoteMessage: a delivered push, built from the extras the host delivers.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	/** Extras keys the host uses; every other String extra is data. */
	public static final String KEY_FROM = "from";
	public static final String KEY_COLLAPSE_KEY = "collapse_key";
	public static final String KEY_NOTIFICATION_BODY = "gcm.notification.body";

	private final String mFrom;
	private final String mCollapseKey;
	private final Map<String, String> mData = new HashMap<String, String>();
	private final Notification mNotification;

	public RemoteMessage(Bundle extras) {
		mFrom = extras.getString(KEY_FROM);
		mCollapseKey = extras.getString(KEY_COLLAPSE_KEY);
		String body = extras.getString(KEY_NOTIFICATION_BODY);
		// Only the body becomes a Notification here, unlike Firebase's RemoteMessage.Notification,
		// which also carries a title, an icon and other fields.
		mNotification = body == null ? null : new Notification(body);
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			if (value instanceof String && !key.equals(KEY_FROM) && !key.equals(KEY_COLLAPSE_KEY)
					&& !key.startsWith("gcm.") && !key.startsWith("google."))
				mData.put(key, (String) value);
		}
	}

	public String getFrom() {
		return mFrom;
	}

	public Map<String, String> getData() {
		return mData;
	}

	public String getCollapseKey() {
		return mCollapseKey;
	}

	public Notification getNotification() {
		return mNotification;
	}

	public static class Notification {
		private final String mBody;

		Notification(String body) {
			mBody = body;
		}

		public String getBody() {
			return mBody;
		}
	}
}
