/*
 * Persists one flag, whether the push device token reached the server, in private shared
 * preferences so it outlives the process; each call rereads the preferences through the
 * application context.
 */
package com.selrolin.android.controller.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrolin.android.view.AlphaTaxiApplication;

/**
 * Remembers whether the push device token has reached the server.
 */
public class PushNotificationManager {

	private static final String PREFERENCES = "push_notification";
	private static final String KEY_SENT_TO_SERVER = "notification_sent_to_server";

	private static final PushNotificationManager instance = new PushNotificationManager();

	public static PushNotificationManager getInstance() {
		return instance;
	}

	public boolean isNotificationSentToServer() {
		// False until something saves true.
		return getPreferences().getBoolean(KEY_SENT_TO_SERVER, false);
	}

	public void saveNotificationSentToServer(boolean sent) {
		// apply writes to disk in the background, but the next read already sees the value.
		getPreferences().edit().putBoolean(KEY_SENT_TO_SERVER, sent).apply();
	}

	private SharedPreferences getPreferences() {
		// Needs AlphaTaxiApplication.onCreate to have run first, or the context is null.
		return AlphaTaxiApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
