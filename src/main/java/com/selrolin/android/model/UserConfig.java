package com.selrolin.android.model;

/**
 * The services that the server enables for a user.
 */
public class UserConfig {

	private final boolean akosCBEnabled;

	public UserConfig(boolean akosCBEnabled) {
		this.akosCBEnabled = akosCBEnabled;
	}

	public boolean isAkosCBEnabled() {
		return akosCBEnabled;
	}
}
