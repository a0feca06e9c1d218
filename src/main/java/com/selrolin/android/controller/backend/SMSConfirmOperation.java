/*
 * Posts the user id, SMS code and password to the SMS check endpoint without basic auth, checks
 * the JSON status with its own rules, and parses the subscriber and logs them in. After the login,
 * the registration time is saved as the current epoch milliseconds and the token-password expiry
 * is scheduled, in that order. The password given to the constructor is both sent and copied onto
 * the returned user.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.User;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Calendar;

import net.comptoirs.android.common.controller.backend.BaseOperation;
import net.comptoirs.android.common.controller.backend.CTHttpError;
import net.comptoirs.android.common.controller.backend.CTHttpResponse;
import net.comptoirs.android.common.controller.backend.ServerConnection;
import net.comptoirs.android.common.helper.Utilities;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
*
* 	Sends the SMS code received by the user to the backend to confirm
* 	the phone number, then logs the user in
*/
public class SMSConfirmOperation extends BaseOperation {

	long userID;
	String smsCode;
	private final String password;

	public SMSConfirmOperation(long userID, String smsCode, String password, int tag, boolean progressDialog, Activity activity) {
		super(tag, progressDialog, activity);
		this.userID = userID;
		this.smsCode = smsCode;
		this.password = password;
	}

	@Override
	public Object doMain() throws Exception {

		CTHttpResponse response = doSmsConfirmationRequest();

		JSONObject jsonResponse = new JSONObject((String) response.response);

		User user = getParsedUser(jsonResponse);
		user.setPassword(password);

		UserManager userManager = UserManager.getInstance();
		userManager.handleSuccessfulLogin(user);
		userManager.saveRegisterUserTime(Calendar.getInstance().getTimeInMillis());
		
		UserManager.getInstance().scheduleExpiringTokenPass();

		return user;
	}

	// Do request to backend to check if sms code is correct
	public CTHttpResponse doSmsConfirmationRequest() throws UnsupportedEncodingException {

		MultipartEntity requestEntity = new MultipartEntity();
		// The id is sent as decimal text, e.g. 123 becomes "123"; only the password uses
		// ServerKeys.CHAR_SET_ENCODE.
		requestEntity.addPart("userId", new StringBody("" + userID));
		requestEntity.addPart("smsCode", new StringBody(smsCode));
		requestEntity.addPart("password", new StringBody(password, ServerKeys.CHAR_SET_ENCODE));

		CTHttpResponse response = doRequest("https://api.booking.example/ws/subscribers/checksmscode", "POST", null, null, 
				requestEntity, null, ServerConnection.ResponseType.RESP_TYPE_STRING);

		return response;
	}

	// Take response from server and parse it into a User object
	public User getParsedUser(JSONObject jsonResponse) throws JSONException, ParseException {

		// Throws a CTHttpError if the status code is not 200
		checkResults(jsonResponse);

		User user = CommonParser.getSubscriberParsedUser(jsonResponse);

		// getString throws JSONException when tokenPassword is missing, even if a user was parsed.
		String tokenPass = jsonResponse.getString("tokenPassword");

		if (user != null) {
			user.setTokenPassword(tokenPass);
		}

		return user;
	}

	/**
	 * Status codes arrive as strings. A code of 400 becomes a CTHttpError with the fixed message
	 * Code incorrect, any other non-empty code besides 200 carries the server's statusMessage, and
	 * an empty or missing code passes. The code is turned into a double, e.g. "404" gives 404.0,
	 * so a non-numeric code throws NumberFormatException instead.
	 */
	private void checkResults(JSONObject jsonResponse) {

		if (jsonResponse != null) {

			String statusCode = jsonResponse.optString("statusCode");
			String statusMessage = jsonResponse.optString("statusMessage");

			if (!Utilities.isNullString(statusCode)) {

				if ("400".equals(statusCode)) {
					throw new CTHttpError("Code incorrect", Double.valueOf(statusCode), null);
				} else if (!"200".equals(statusCode)) {
					throw new CTHttpError(statusMessage, Double.valueOf(statusCode), null);
				}
			}
		}
	}

}
