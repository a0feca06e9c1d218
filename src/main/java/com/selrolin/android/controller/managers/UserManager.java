package com.selrolin.android.controller.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.selrolin.android.model.User;
import com.selrolin.android.view.AlphaTaxiApplication;

import java.nio.charset.StandardCharsets;

/**
 * Keeps the current user, its login and the validity of its token password.
 */
public class UserManager {

	/** How long the token password stays valid after the registration time. */
	public static final long TOKEN_PASS_VALIDITY_MILLIS = 30 * 60 * 1000L;

	private static final String PREFERENCES = "user";
	private static final String KEY_REGISTER_USER_TIME = "register_user_time";

	private static final UserManager instance = new UserManager();

	private User user;

	public static UserManager getInstance() {
		return instance;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void handleSuccessfulLogin(User user) {
		setUser(user);
	}

	public void handleSuccessfulRegisteredFirstCard() {
		// Throws NullPointerException when no user is current.
		user.setAkosCBUser(true);
	}

	/**
	 * The HTTP Basic value of the current user, null with none.
	 */
	public String getBasicUserAuth() {
		if (user == null) {
			return null;
		}
		// The text is encoded as UTF-8, so a password such as été-2024 keeps its accented letters.
		// NO_WRAP keeps the Base64 on one line, as a header value needs.
		byte[] credentials = (user.getEmail() + ":" + user.getPassword()).getBytes(StandardCharsets.UTF_8);
		return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
	}

	public void saveRegisterUserTime(long time) {
		getPreferences().edit().putLong(KEY_REGISTER_USER_TIME, time).apply();
	}

	/**
	 * Clears the current user's token password once its validity has passed since the saved
	 * registration time.
	 */
	public void scheduleExpiringTokenPass() {
		// The user is captured now, so that user's token is cleared even if another user becomes
		// current before the delay ends.
		final User expiringUser = user;
		// Example: a saved time T gives an expiry of T + 1,800,000 ms (30 minutes). With no saved
		// time the base is 0, so the expiry is long past.
		long expiry = getPreferences().getLong(KEY_REGISTER_USER_TIME, 0) + TOKEN_PASS_VALIDITY_MILLIS;
		// A past expiry gives a delay of 0, so the token is cleared on the next turn of the main
		// loop.
		long delay = Math.max(0, expiry - System.currentTimeMillis());
		// Runs on the main looper, so the clearing happens on the main thread.
		new Handler(Looper.getMainLooper()).postDelayed(() -> expiringUser.setTokenPassword(null), delay);
	}

	private SharedPreferences getPreferences() {
		return AlphaTaxiApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
