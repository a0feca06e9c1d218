/*
 * A subscriber whose id, email and config are fixed at construction while the password, token
 * password and AkosCB flag change later. The constructor leaves both passwords null; UserManager
 * builds Basic credentials from the email and password and clears the token password on a timer.
 */
package com.selrolin.android.model;

/**
 * A subscriber of the booking service.
 */
public class User {

	private final int id;
	private final String email;
	private String password;
	private String tokenPassword;
	private boolean akosCBUser;
	private final UserConfig config;

	public User(int id, String email, boolean akosCBUser, UserConfig config) {
		this.id = id;
		this.email = email;
		this.akosCBUser = akosCBUser;
		this.config = config;
	}

	public int getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTokenPassword() {
		return tokenPassword;
	}

	public void setTokenPassword(String tokenPassword) {
		this.tokenPassword = tokenPassword;
	}

	public boolean isAkosCBUser() {
		return akosCBUser;
	}

	public void setAkosCBUser(boolean akosCBUser) {
		this.akosCBUser = akosCBUser;
	}

	public UserConfig getConfig() {
		return config;
	}
}
