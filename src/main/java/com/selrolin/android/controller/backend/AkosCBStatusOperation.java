/*
 * Fetches the signed-in user's AkosCB status. doMain sends a GET with the current user's Basic
 * credentials, parses the body as JSON, checks the server's status code and returns the status
 * string.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.UserManager;

import net.comptoirs.android.common.controller.backend.BaseOperation;
import net.comptoirs.android.common.controller.backend.CTHttpResponse;
import net.comptoirs.android.common.controller.backend.ServerConnection;

import org.json.JSONObject;

/**
 * Asks the server for the current user's AkosCB status.
 */
public class AkosCBStatusOperation extends BaseOperation {

	public AkosCBStatusOperation(int tag, boolean progressDialog, Activity activity) {
		super(tag, progressDialog, activity);
	}

	@Override
	public Object doMain() throws Exception {
		// With no current user getBasicUserAuth gives null, and the request then goes without an
		// Authorization header.
		CTHttpResponse response = doRequest("https://api.booking.example/ws/akoscbuser",
				"GET", null, null, null,
				UserManager.getInstance().getBasicUserAuth(),
				ServerConnection.ResponseType.RESP_TYPE_STRING);
		JSONObject jsonResponse = new JSONObject((String) response.response);
		// Must run before reading status: a statusCode present and not 200 ends in CTHttpError
		// with the server's message.
		ensureRequestSucceeded(jsonResponse);
		return jsonResponse.getString("status");
	}
}
