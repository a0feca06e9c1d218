package com.selrolin.android.controller.backend;

import com.selrolin.android.model.User;
import com.selrolin.android.model.UserConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing shared by the operations.
 */
public class CommonParser {

	/**
	 * The subscriber of a server answer as a User, null when the answer holds none.
	 */
	public static User getSubscriberParsedUser(JSONObject jsonResponse) throws JSONException {
		JSONObject subscriber = jsonResponse.optJSONObject("subscriber");
		if (subscriber == null) {
			return null;
		}
		// A missing config, or a config without akosCBEnabled, leaves AkosCB disabled.
		JSONObject config = subscriber.optJSONObject("config");
		// id and email are required: getInt and getString throw JSONException when either is
		// absent. A missing akosCBUser reads as false.
		return new User(subscriber.getInt("id"),
				subscriber.getString("email"),
				subscriber.optBoolean("akosCBUser"),
				new UserConfig(config != null && config.optBoolean("akosCBEnabled")));
	}
}
